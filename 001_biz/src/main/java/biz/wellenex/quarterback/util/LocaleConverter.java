/*
 * Converts a Locale to a string of its language, country and variant joined by underscores, and
 * parses such a string back into a Locale.
 */
package biz.wellenex.quarterback.util;

import java.util.Locale;
import java.util.StringTokenizer;

public class LocaleConverter {

    /**
     * Serialize a locale into a unique string
     */
    public static String localeToString(Locale lo) {
        StringBuffer sb = new StringBuffer(lo.getLanguage());
        String c = lo.getCountry();
        // An empty country ends the string, so the variant is dropped as well: a Locale with
        // language "de", no country and variant "X" gives just "de".
        if (c == null || c.length() <= 0) {
            return sb.toString();
        }
        sb.append("_" + c);
        c = lo.getVariant();
        if (c == null || c.length() <= 0) {
            return sb.toString();
        }
        sb.append("_" + c);
        return sb.toString();
    }

    public static Locale stringToLocale(String s) {
        // StringTokenizer treats consecutive underscores as one separator and ignores tokens after
        // the third; an empty string makes nextToken() throw NoSuchElementException.
        StringTokenizer str = new StringTokenizer(s, "_");
        String l = str.nextToken();
        if (!str.hasMoreTokens()) {
            return new Locale(l);
        }
        String c = str.nextToken();
        if (!str.hasMoreTokens()) {
            return new Locale(l, c);
        }
        return new Locale(l, c, str.nextToken());
    }

}
