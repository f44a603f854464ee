package biz.wellenex.quarterback.swing;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 Small utility class to aid loading images and other binaries.
 All public methods are static.
 <p>
 If a ClassLoader is set (with setClassLoader(ClassLoader),
 default is to use none),
 resources are looked up through it.
 Otherwise the system class loader is used.
 */
public final class ResourceLoader
{			
	/**
	 * Prefixes are tried in insertion order, and the first one that resolves wins.
	 */
	private static List /*String*/ iconprefixes=new ArrayList();
	private static List /*String*/ resourceprefixes=new ArrayList();
	private static ClassLoader cl=null;

	/** Not to be instantiated; all methods are static. */
	private ResourceLoader() {}
	
	/** Gets a URL object for the given resource name.
	 If a ClassLoader is set, it is used, otherwise the system class loader.
	 */
	public static final URL getURL(String resourcefile)
	{
		// No prefix is applied here; the name is looked up as given.
		return(cl!=null?
			(cl.getResource(resourcefile)):
			(ClassLoader.getSystemResource(resourcefile)));
	}

	/** Gets a URL object for the given image name.
	 Iterates through the prefixes from iconprefixes, returns null if nothing found.
	 */
	private static final URL getImageURL(String resourcefile)
	{
		URL purl=null;
		Iterator it=iconprefixes.iterator();
		// With no prefixes added, this always returns null.
		while (it.hasNext() && (purl==null))
		{
			// Only one branch of the conditional runs, so each pass consumes exactly one prefix.
			purl= (cl!=null?
				(cl.getResource((String)it.next()+resourcefile)):
				(ClassLoader.getSystemResource((String)it.next()+resourcefile)));
		}
		return purl;
	}

	/** Gets a URL object for the given resource name.
	 Iterates through the prefixes from resourceprefixes, returns null if nothing found.
	 */
	public static final URL getResourceURL(String resourcefile)
	{
		URL purl=null;
		Iterator it=resourceprefixes.iterator();
		while (it.hasNext() && (purl==null))
		{
			purl= (cl!=null?
				(cl.getResource((String)it.next()+resourcefile)):
				(ClassLoader.getSystemResource((String)it.next()+resourcefile)));
		}
		return purl;
	}
	
	
	/** Loads an image as BufferedImage.
	 Returns null if the image cannot be found or read.
	 */
	public static final BufferedImage getBufferedImage(String	resourcefile)
	{
		try
		{
			URL purl=getImageURL(resourcefile);
			if (purl == null)
				return null;
			else
				return ImageIO.read(purl);
		}
		catch (NullPointerException npe)
		{
			return null;
		}
		catch (IOException ioe)
		{
			return null;
		}
	}

	/** Loads an image as ImageIcon with the given description.
	 Returns null if the image cannot be found or read.
	 */
	public static final ImageIcon getImageIconOrNull(String resourcefile, String icondescription)
	{
		try
		{
			URL purl=getImageURL(resourcefile);
			if (purl == null)
				return null;
			else
			{
				// ImageIO.read returns null for a format no reader handles. The
				// NullPointerException that follows is caught below and becomes a null result.
				ImageIcon retval=new ImageIcon(ImageIO.read(purl));
				if (null != icondescription)
					retval.setDescription(icondescription);
				return retval;
			}
		}
		catch (NullPointerException npe)
		{
			return null;
		}
		catch (IOException ioe)
		{
			return null;
		}
	}

	/** Loads an image as ImageIcon;
	 returns a 1-pixel transparent ImageIcon if nothing's found.
	 */
	public static final ImageIcon getImageIcon(String resourcefile, String icondescription)
	{
		ImageIcon retval=getImageIconOrNull(resourcefile, icondescription);
		// Callers never get null; a missing image becomes a one-pixel transparent icon.
		return retval == null ? new ImageIcon(ImageMixer.getOnePixelTransparentPNGImageData()) : retval;
	}

	/** Loads an image as ImageIcon; returns null if nothing's found. */
	public static ImageIcon getImageIconOrNull(String resourcefile)
	{
		return getImageIconOrNull(resourcefile, null);
	}

	/** Loads an image as ImageIcon;
	 returns a 1-pixel transparent ImageIcon if nothing's found.
	 */
	public static ImageIcon getImageIcon(String resourcefile)
	{
		return getImageIcon(resourcefile, null);
	}

	/** Utility method around getImageIcon returning the Icon type. */
	public static Icon getIcon(String resourcefile, String icondescription)
	{
		return getImageIcon(resourcefile, icondescription);
	}

	/** Utility method around getImageIcon returning the Icon type. */
	public static Icon getIcon(String resourcefile)
	{
		return getImageIcon(resourcefile);
	}

	/** Adds a String to the prefixes list for ImageIcons.
	 Doubles are ignored.
	 */
	public static void addIconPath(String px)
	{
		// Duplicates are detected with equals, so the order of first addition is kept.
		if (!iconprefixes.contains(px))
			iconprefixes.add(px);
	}
	
	/** Adds a String to the prefixes list for general resources.
	 Doubles are ignored.
	 */
	public static void addResourcePath(String px)
	{
		if (!resourceprefixes.contains(px))
			resourceprefixes.add(px);
	}

	/**
	 Sets a Classloader.
	 Default is to leave it null (system class loader).
	 For it to have an effect, make the call before the first loads.
	 */
	public static void setClassLoader(ClassLoader clx) {cl=clx;}
}
