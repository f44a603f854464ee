package biz.wellenex.quarterback.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 *  RB contains static methods to obtain Locale specific strings from property files or their descendents that are found along their inheritance line. Bundles names are formed by adding a "_p" to the class name.
 */

public final class RB {
    private static Locale fallbacklocale = null;

    private RB() {
    }

//@ requires true @
//@ also
//@ ensures fallbacklocale == l @
    public static void setFallbackLocale(Locale l) {
        fallbacklocale = l;
    }

    /**
     * Returns the ResourceBundle suitable for the arguments's class, or one of its ancestors. Returns a HierarchichalResourceBundle that may be empty.
     **/

//@ ensures \result != null
    public static ResourceBundle getBundle(Object o, Locale l) {
        return getBundle(o.getClass(), l);
    }
    /**
     * Returns the ResourceBundle suitable for the arguments's class, or one of its ancestors. Returns a HierarchichalResourceBundle that may be empty.
     **/

/*@ ensures \result != null @
    also
    ensures fallbacklocale == null && \result == getBundle(o,Locale.getDefault())
    || fallbacklocale != null;
*/
    public static ResourceBundle getBundle(Object o) {
        return getBundle(o.getClass());
    }

    /**
     *Returns the  ResourceBundle suitable for the class, or one of its ancestors. Returns a HierarchichalResourceBundle. This bundle may be empty.
     **/

//@ ensures \result != null @
    public static ResourceBundle getBundle(Class c, Locale l) {
        return getBundle(c.getName(), l);
    }

    /**
     * Returns the ResourceBundle suitable for the class, or one of its ancestors. Returns a HierarchichalResourceBundle that may be empty.
     **/
    public static ResourceBundle getBundle(Class c) {
        return getBundle(c.getName());
    }

    /**
     * Returns the  ResourceBundle suitable for the class, "_p" , or one of the class' ancestors. Returns a HierarchichalResourceBundle that may be empty.The property file addressed should usually contain text to be presented to the user, but not business logic message or SQL operations. This bundle may be empty.
     **/
    public static ResourceBundle getBundle(String s, Locale l) {
        // Walks from the named class up through its superclasses. At each level it adds s+"_p" in
        // locale l, then in the fallback locale if one is set and differs from l. Levels with no
        // bundle add nothing.
        if (l == null) l = Locale.getDefault();
        HierarchicalResourceBundle retval = new  HierarchicalResourceBundle();
        while (s != null) {
            try {
                retval.addBundle(ResourceBundle.getBundle(s + '_' + "p", l));
            } catch (MissingResourceException mre) {}
            if (fallbacklocale != null && !fallbacklocale.equals(l))
                try {
                    retval.addBundle(ResourceBundle.getBundle(s + '_' + "p", fallbacklocale));
                } catch (MissingResourceException mre) {}
            try {
                // Stops when s is not a loadable class name or when the top of the hierarchy is
                // reached (Object has no superclass, and the resulting exception is caught).
                s = Class.forName(s).getSuperclass().getName();
            } catch (Throwable t) {
                s=null;
            }
        }
        return retval;
    }

    /**
     * Returns the  ResourceBundle suitable for the class, "_p", or one of the class' ancestors. Returns a HierarchichalResourceBundle that may be empty. The property file addressed should usually contain text to be presented to the user, but not business logic message or SQL operations.
     * uses default locale
     **/

//@ ensures \result != null @
    public static ResourceBundle getBundle(String s) {
        return getBundle(s,Locale.getDefault());
    }

    /**
     * Returns the  ResourceBundle suitable for the class, "_p", or one of the class' ancestors, as a HierarchichalResourceBundle. The property file addressed should usually contain text to be presented to the user, but not business logic message or SQL operations.
     * Always checks all inheritance lines to ensure a "down to the bone" resource bundle instead of the first found one that might contain only some of the needed resources. Throws Exception if no ResourceBundle is found.
     * @exception MissingResourceException if no ResourceBundle was found.
     **/
    public static ResourceBundle getBundleWithException(String s, Locale l) {
    ResourceBundle retval=getBundle(s,l);
    // The cast holds because getBundle(String, Locale) always returns a
    // HierarchicalResourceBundle.
    if ( ((HierarchicalResourceBundle)retval).isEmpty())
        throw new MissingResourceException("No resource bundle found",s,"<bundle>");
    return retval;
    }

    /**
     * Returns the  ResourceBundle suitable for the class, "_p", or one of the class' ancestors, as a HierarchichalResourceBundle. The property file addressed should usually contain text to be presented to the user, but not business logic message or SQL operations.
     * Always checks all inheritance lines to ensure a "down to the bone" resource bundle instead of the first found one that might contain only some of the needed resources. Throws Exception if no ResourceBundle is found.
     * Uses default locale.
     * @exception MissingResourceException if no ResourceBundle was found.
     **/
    public static ResourceBundle getBundleWithException(String s) {
    ResourceBundle retval=getBundle(s);
    if ( ((HierarchicalResourceBundle)retval).isEmpty())
        throw new MissingResourceException("No resource bundle found",s,"<bundle>");
    return retval;
    }


    /**
     * Returns the String property with the given propery name from the ResourceBundle, or the property name itself if it is missing.
     * @param propname must not be null.
     **/

    public static String getString(ResourceBundle rb, String propname) {
        try {
            return rb.getString(propname);
        } catch (MissingResourceException mre) {
            // A missing key comes back as the key itself, so callers always get a non-null text.
            return propname;
        }
    }

    /** Returns the Locale stored in description.

    The description has to be in the format language[_country[_variant[...]]]. Returns the default locale in case description is null or has a length of 0.

*/
    public static Locale getLocale(String description)
     {
     if(description == null || description.length()==0) return Locale.getDefault();
    StringTokenizer str=new StringTokenizer(description,"_");
    // "de_CH_x" gives Locale("de","CH","x"), and "de" gives Locale("de",""). Any tokens after the
    // variant are ignored.
    String lang=str.nextToken();
    String country=str.hasMoreTokens() ? str.nextToken() : "";
    return str.hasMoreTokens() ? new Locale(lang,country,str.nextToken()) : new Locale(lang,country);
     }

}
