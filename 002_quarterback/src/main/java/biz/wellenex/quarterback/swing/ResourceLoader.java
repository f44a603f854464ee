package biz.wellenex.quarterback.swing;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
This Class helps to load diverse resources from anywhere:
loading can occur from a path which may include jar files;
any resource is searched for on an "iconpath"
which may be added to by {@link #addIconPath(String)}.
The class may be set to use a classloader different from the
system classloader.
*/
public final class ResourceLoader {

    /**
     * Prefixes are kept in the order they were added, and the first one under which the resource
     * exists wins.
     */
    private static List iconprefixes =
	new ArrayList();

    /**
     * null means the system class loader is used.
     */
    private static ClassLoader cl = null;

    private ResourceLoader() {}

    /**
       Returns a {@link URL} object for the resource denoted by the
       resourcefile parameter. This parameter denotes a pathname
       without leading slash; the search path is built from the beginning
       of the path to that resource.
    */
    public static final URL getURL(String resourcefile) {
	// No icon prefixes are applied here. The result is null if the resource is not found.
	return (cl != null)
	    ? cl.getResource(resourcefile)
	    : ClassLoader.getSystemResource(resourcefile);
    }


    private static final URL getImageURL(String resourcefile) {
	URL purl = null;
	Iterator it = iconprefixes.iterator();
	// Only one branch of the conditional runs, so each pass consumes exactly one prefix. With no
	// prefixes registered the result is always null.
	while (it.hasNext() && (purl == null)) {
	    purl = (cl != null)
		? cl.getResource(((String) it.next()) + resourcefile)
		: ClassLoader.getSystemResource(((String) it.next())
						+ resourcefile);
	}
	return purl;
    }

    /**
       Returns a {@link java.awt.image.BufferedImage} object suitable
       for directly manipulating or saving for the resource denoted by the
       resourcefile parameter. This parameter denotes a pathname
       without leading slash; the search path is built from the beginning
       of prefix and the path to that resource.

     */
    public static final
	java.awt.image.BufferedImage getBufferedImage(String resourcefile) {

	try {
	    URL purl = getImageURL(resourcefile);
	    if (purl != null) {
		// The result is null when the image is not found, cannot be read, or ImageIO has no reader
		// for it.
		return javax.imageio.ImageIO.read(purl);
	    }
	} catch(NullPointerException npe) {
	} catch(java.io.IOException ioe) {
	}
	return null;
    }

    /**
       Returns an {@link javax.swing.ImageIcon} object for the resource
       denoted by the
       resourcefile parameter. This parameter denotes a pathname
       without leading slash; the search path is built from beginning
       of prefix and the path to that resource.
       A description string may be added.
       If there is errors in obtaining/building the proper image icon,
       a dummy ImageIcon with a one pixel wide and high
       transparent image is returned instead.
    */
    public static final ImageIcon getImageIcon(
	String resourcefile,
	String description) {
	try {
	    URL purl = getImageURL(resourcefile);
	    if (purl != null) {
		return (description != null)
		    ? new ImageIcon(purl, description)
		    : new ImageIcon(purl);
	    }
	} catch(NullPointerException npe) {
	}
	return new ImageIcon(ImageMixer.getOnePixelTransparentPNGImageData());
    }

    /**
       Returns an {@link javax.swing.ImageIcon} object for the resource
       denoted by the
       resourcefile parameter. This parameter denotes a pathname
       without leading slash; the search path is built from beginning
       of prefix and the path to that resource.
       If there is errors in obtaining/building the proper image icon,
       a dummy ImageIcon with a one pixel wide and high
       transparent image is returned instead.
    */

    public static ImageIcon getImageIcon(
	String resourcefile) {
	return getImageIcon(resourcefile, null);
    }

    public static Icon getIcon(
	String resourcefile,
	String description) {
	return getImageIcon(resourcefile, description);
    }

    public static Icon getIcon(
	String resourcefile) {
	return getImageIcon(resourcefile);
    }

    /**
       Adds the path <code>px</code> to the stack of prefixes in which
       icons are looked for.
       The string must have a terminating slash ("/").
       If the same string is already on the stack, the call is a noop.
    */
    public static void addIconPath(String px) {
	// Prefixes are compared by equals and concatenated directly: "icons/" + "a.png" gives
	// "icons/a.png".
	if (!iconprefixes.contains(px))
	    iconprefixes.add(px);
    }

    /** Allows for substituting the system classloader by another one.
     */
    public static void setClassLoader (ClassLoader clx) {cl = clx;}
}
