/*
 * Maps the five ways a flag can represent a Locale between the numbers 0 to 4 and their symbol
 * names, and reports the symbol set's name and version.
 */
package biz.wellenex.quarterback.util;

import biz.wellenex.quarterback.gjsa.ChatSymbolHolder;

/**
 * Symbol set of the ways flags may be used when representing a Locale.
 */
public final class LocaleFlagTypes extends ChatSymbolHolder {

    public static final LocaleFlagTypes instance = new LocaleFlagTypes();

    @Override
    public String numericToSymbol(int numeric) {
        // Numbers outside 0 to 4 fall through the switch and give null.
        switch (numeric) {
            case 0:
                return "NONE";
            case 1:
                return "COUNTRYONLY";
            case 2:
                return "GRAYEDLANGUAGE";
            case 3:
                return "BRIGHTENEDLANGUAGE";
            case 4:
                return "NORMALLANGUAGE";
        }
        return null;
    }

    @Override
    public int symbolToNumeric(String symbol) {
        // Names are matched exactly and case-sensitively; an unknown name gives -1, and a null
        // symbol throws NullPointerException from equals().
        if (symbol.equals("BRIGHTENEDLANGUAGE"))
            return 3;
        if (symbol.equals("COUNTRYONLY"))
            return 1;
        if (symbol.equals("GRAYEDLANGUAGE"))
            return 2;
        if (symbol.equals("NONE"))
            return 0;
        if (symbol.equals("NORMALLANGUAGE"))
            return 4;
        return -1;
    }

    @Override
    public String getSymbolSetName() {
        return ("LocaleFlagTypes");
    }

    @Override
    public int[] getSymbolSetVersion() {
        // A new array is built on each call, so a caller changing it cannot affect later results.
        return new int[] { 1, 0, 0 };
    }

    /**
     * These constants must stay equal to the numbers used in numericToSymbol() and
     * symbolToNumeric().
     */
    public static final int NONE = 0;
    public static final int COUNTRYONLY = 1;
    public static final int GRAYEDLANGUAGE = 2;
    public static final int BRIGHTENEDLANGUAGE = 3;
    public static final int NORMALLANGUAGE = 4;

}
