package biz.wellenex.quarterback.util;

import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * MF contains static helpers to fill MessageFormat templates.
 */
public final class MF {

    private MF() {
    }

    /**
     * Formats the template with the given arguments, which are handed to MessageFormat as they are (null allowed).
     */
    public static String format(String tmpl, Object... args) {
        return MessageFormat.format(tmpl, args);
    }

    /**
     * Formats the template with the elements of the list; if skipfirst is set, element 0 (usually the template's key) is left out.
     */
    public static String format(String tmpl, List args, boolean skipfirst) {
        int start = skipfirst ? 1 : 0;
        Object[] oo = new Object[Math.max(0, args.size() - start)];
        for (int i = 0; i < oo.length; i++) {
            oo[i] = args.get(i + start);
        }
        return format(tmpl, oo);
    }

    /**
     * Formats a "key|arg|arg..." string: the key names the template in the bundle, the other parts are its arguments.
     */
    public static String format(ResourceBundle rb, String keyandargs) {
        StringTokenizer st = new StringTokenizer(keyandargs, "|");
        String key = st.nextToken();
        Object[] oo = new Object[st.countTokens()];
        for (int i = 0; i < oo.length; i++) {
            oo[i] = st.nextToken();
        }
        return format(RB.getString(rb, key), oo);
    }
}
