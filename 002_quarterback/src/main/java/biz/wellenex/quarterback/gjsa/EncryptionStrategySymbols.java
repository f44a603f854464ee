package biz.wellenex.quarterback.gjsa;

/**
 * This class contains encryption strategy symbols as defined for gjsa and
 * quarterback.
 */
public class EncryptionStrategySymbols extends ChatSymbolHolder {

    /**
     * Values 1 to 5 are the numeric forms. Each constant must appear in both converters so they
     * stay inverse.
     */
    public static final int always = 4;

    public static final int alwaysforced = 5;

    public static final int never = 1;

    public static final int onrequired = 2;

    public static final int onwanted = 3;

    public int symbolToNumeric(String symbol) {
        // symbol must not be null. Matching is case-sensitive, and unknown text gives -1.
        if (symbol.equals("always"))
            return always;
        else if (symbol.equals("alwaysforced"))
            return alwaysforced;
        else if (symbol.equals("never"))
            return never;
        else if (symbol.equals("onrequired"))
            return onrequired;
        else if (symbol.equals("onwanted"))
            return onwanted;
        else
            return -1;
    }

    public String numericToSymbol(int numeric) {
        switch (numeric) {
            case always:
                return "always";
            case alwaysforced:
                return "alwaysforced";
            case never:
                return "never";
            case onrequired:
                return "onrequired";
            case onwanted:
                return "onwanted";
            default:
                return null;
        }
    }

    public String getSymbolSetName() {
        return "EncryptionStrategySymbols";
    }

    /**
     * This method returns the symbol set version as an int array.<BR>
     * elem [0] is the major version.<BR>
     * elem [1] is the minor version.<BR>
     * elem [2] is the bugfix number.
     * 
     * @return the int array that specifies the symbolset version
     */
    public int[] getSymbolSetVersion() {
        // Yields {0, 0, 3}, i.e. version 0.0.3.
        int[] version = new int[3];
        version[2] = 3;
        return version;
    }
}
