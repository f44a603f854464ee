package de.cyteria.helpsetmaker.engine;

import biz.wellenex.quarterback.util.DOMHelp;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;
import biz.wellenex.quarterback.util.StoppableThread;

import de.cyteria.helpsetmaker.util.HSMUtilities;
import de.cyteria.helpsetmaker.util.ImageRescaler;
import de.cyteria.helpsetmaker.util.PrintModes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Provides a list of directories containing the {@link DocumentTreeNode}s'
 * images.
 *
 */
public class ImageLibrary {

    /**
     * Use this flag for {@link ImageLibrary#rescanImageLibrary(int) } for
     * scanning for images that are in the image library roots directories, but
     * not in the image library, yet. This will proceed recursively and keep all
     * known entries, but not overwrite their image properties, as long as their
     * modification timestamp doesn't change.
     */
    public final static int SCANMODE_NEWFILES = 1;

    /**
     * Use this flag for {@link ImageLibrary#rescanImageLibrary(int) } for
     * scanning for properties of all images that are in the current image
     * library. This will proceed {@link #SCANMODE_NEWFILES recursively and keep
     * all known entries}. Missing files will be removed from the image library.
     */
    public final static int SCANMODE_DATA = 2;

    /**
     * Use this flag for {@link ImageLibrary#rescanImageLibrary(int) } for
     * wiping the current image library entries, then pursuing the
     * {@link #SCANMODE_NEWFILES recursive approach}.
     */
    public final static int SCANMODE_REBUILD = 3;
    private List roots;

    /**
     * Maps image IDs to a Map that carries the ID's metadata: foundry,
     * timestamp, width, height.
     */
    private Map images;
    private Map thumbnames;
    private Set registered;
    private ProjectEngine peng;
    private ImageRescaler imagerescaler = new ImageRescaler();
    private volatile ImageScanner libraryscanner;
    private ThumbnailStorage thumbnailstorage;
    public final static String IMG_PREFIX = "\n:image ";
    public final static int LEN_IMG_PREFIX = IMG_PREFIX.length();

    public ImageLibrary(ProjectEngine p) {
        peng = p;
        roots = new ArrayList();
        images = new ConcurrentHashMap();
        thumbnames = new ConcurrentHashMap();
        registered = new HashSet();
        thumbnailstorage = new ThumbnailStorage(this, peng);
    }

    /**
     * Retrieves legacy image library information.
     *
     * @param p the legacy property set containing old-style image library
     * information.
     */
    public void legacyLoad(Properties p) {
        roots.clear();
        images.clear();
        registered.clear();
        String prop = null;
        int i = 0;
        Map submap = null;
        do {
            prop = p.getProperty("roots." + i++);
            if (prop != null) {
                if ('\\' != File.separatorChar) {
                    prop = prop.replace('\\', File.separatorChar);
                }
                if ('/' != File.separatorChar) {
                    prop = prop.replace('/', File.separatorChar);
                }
                File f = new File(prop);
                if (!f.isAbsolute()) {
                    prop = peng.getBaseDirectory() + File.separator + prop;
                }
                roots.add(prop);
            }
        } while (prop != null);
        i = 0;
        do {
            prop = p.getProperty("images." + i + ".name");
            if (prop != null && (prop.endsWith(".png") || prop.endsWith(".gif") || prop.endsWith(".jpg"))) {
                submap = new Hashtable();
                submap.put("foundry", p.getProperty("images." + i + ".foundry"));
                try {
                    submap.put("width", new Integer(p.getProperty("images." + i + ".width")));
                } catch (NumberFormatException npe) {
                }
                try {
                    submap.put("height", new Integer(p.getProperty("images." + i + ".height")));
                } catch (NumberFormatException npe) {
                }
                images.put(prop, submap);
            }
            i++;
        } while (prop != null);
        i = 0;
        do {
            prop = p.getProperty("registered." + i++);
            if (prop != null) {
                registered.add(prop);
            }
        } while (prop != null);
    }

    /**
     * Turns the paths in the image library definition into useful absolute
     * paths
     *
     * @param path the path to use.
     * @return the adjusted path.
     */
    private String normalizePath(String path) {
        if ('\\' != File.separatorChar) {
            path = path.replace('\\', File.separatorChar);
        }
        if ('/' != File.separatorChar) {
            path = path.replace('/', File.separatorChar);
        }
        File f = new File(path);
        if (!f.isAbsolute()) {
            path = peng.getBaseDirectory() + File.separator + path;
        }
        return path;
    }

    /** Loads the image library definition.
     * 
     * @param n A document node carrying the library definition.
     * @param cia A ConversionInteractor used to compare legacy image library
     * definitions. May be null, if no legacy tags were encountered.
     */
    public void load(Node n, ProjectEngine.ConversionInteractor cia) {
        Node firstchild = null;
        String firstnodevalue = null;
        Element imageelem;
        if (!"ImageLibrary".equals(n.getNodeName())) {
            throw new IllegalStateException("error.imagelibraryoutof|" + n.getNodeName());
        }
        List oldroots = new ArrayList<String>(roots);
        Map oldimages = new HashMap(images);
        Set oldregistered = new HashSet(registered);
        roots.clear();
        images.clear();
        registered.clear();
        thumbnames.clear();
        Map m;
        for (Iterator it = DOMHelp.getNodeListIterator(n.getChildNodes()); it.hasNext();) {
            n = (Node) it.next();
            firstchild = n.getFirstChild();
            firstnodevalue = firstchild == null ? null : firstchild.getNodeValue();
            if ("Root".equals(n.getNodeName()) && firstnodevalue != null) {
                roots.add(normalizePath(firstnodevalue));
            } else if ("Image".equals(n.getNodeName())) {
                imageelem = (Element) n;
                String name = imageelem.getAttribute("Name");
                String foundry;
                Integer width;
                Integer height;
                if (name == null) {
                    continue;
                }
                m = new ConcurrentHashMap();
                if ((foundry = imageelem.getAttribute("Foundry")) != null) {
                    m.put("foundry", normalizePath(foundry));
                }
                try {
                    if ((width = new Integer(imageelem.getAttribute("Width"))).intValue() > -1) {
                        m.put("width", width);
                    }
                } catch (Exception e) {
                }
                try {
                    if ((height = new Integer(imageelem.getAttribute("Height"))).intValue() > -1) {
                        m.put("height", height);
                    }
                } catch (Exception e) {
                }
                for (Iterator imageit = DOMHelp.getNodeListIterator(imageelem.getChildNodes()); imageit.hasNext();) {
                    Node imn = (Node) imageit.next();
                    Node imfirstchild = imn.getFirstChild();
                    String imfirstnodevalue = imfirstchild == null ? null : imfirstchild.getNodeValue();
                    if ("Foundry".equals(imn.getNodeName()) && imfirstnodevalue != null) {
                        m.put("foundry", normalizePath(imfirstnodevalue));
                        continue;
                    }
                    if ("Timestamp".equals(imn.getNodeName())) {
                        try {
                            Long timestamp = new Long(imfirstnodevalue);
                            if (timestamp > -1) {
                                m.put("timestamp", timestamp);
                            }
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    if ("Width".equals(imn.getNodeName())) {
                        try {
                            width = new Integer(imfirstnodevalue);
                            if (width > -1) {
                                m.put("width", width);
                            }
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    if ("Height".equals(imn.getNodeName())) {
                        try {
                            height = new Integer(imfirstnodevalue);
                            if (height > -1) {
                                m.put("height", height);
                            }
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    int[] pms = PrintModes.instance.getAllSymbols();
                    for (int i = 0; i < pms.length; i++) {
                        int mode = pms[i];
                        if (("Width." + PrintModes.instance.numericToSymbol(mode)).equals(imn.getNodeName())) {
                            try {
                                width = new Integer(imfirstnodevalue);
                                if (width > -1) {
                                    m.put("width." + PrintModes.instance.numericToSymbol(mode).toLowerCase(), width);
                                }
                            } catch (Exception e) {
                            }
                            break;
                        }
                        if (("Height." + PrintModes.instance.numericToSymbol(mode)).equals(imn.getNodeName())) {
                            try {
                                height = new Integer(imfirstnodevalue);
                                if (height > -1) {
                                    m.put("height." + PrintModes.instance.numericToSymbol(mode).toLowerCase(), height);
                                }
                            } catch (Exception e) {
                            }
                            break;
                        }
                    }
                }
                images.put(name, m);
            } else if ("Registered".equals(n.getNodeName())) {
                registered.add(firstnodevalue);
            } else if ("ThumbName".equals(n.getNodeName())) {
                imageelem = (Element) n;
                Node imfirstchild = n.getFirstChild();
                thumbnames.put(imageelem.getAttribute("Image"), imfirstchild == null ? imageelem.getAttribute("Thumb") : imfirstchild.getNodeValue());
            } else if ("ThumbnailSize".equals(n.getNodeName())) {
                try {
                    thumbnailstorage.setThumbnailSize(Integer.parseInt(firstnodevalue));
                } catch (Exception e) {
                }
            }
        }
        if (cia != null) {
            if (oldroots != null) {
                Collections.sort(oldroots);
                if (roots.equals(oldroots)) {
                    cia.addConvertLogMessage(MF.format(RB.getString(cia.getRB(), "msg.comparesuccess.tmpl"), RB.getString(cia.getRB(), "label.roots")));
                } else {
                    cia.addConvertLogMessage(MF.format(RB.getString(cia.getRB(), "msg.comparefailure.tmpl"), RB.getString(cia.getRB(), "label.roots"), oldroots, roots));
                    cia.setConvertFailure(true);
                }
            }
            if (oldimages != null && images.equals(oldimages)) {
                cia.addConvertLogMessage(MF.format(RB.getString(cia.getRB(), "msg.comparesuccess.tmpl"), RB.getString(cia.getRB(), "label.images")));
            } else {
                cia.addConvertLogMessage(MF.format(RB.getString(cia.getRB(), "msg.comparefailure.tmpl"), RB.getString(cia.getRB(), "label.images"), oldimages, images));
                cia.setConvertFailure(true);
            }
            if (oldregistered != null && registered.equals(oldregistered)) {
                cia.addConvertLogMessage(MF.format(RB.getString(cia.getRB(), "msg.comparesuccess.tmpl"), RB.getString(cia.getRB(), "label.registered")));
            } else {
                cia.addConvertLogMessage(MF.format(RB.getString(cia.getRB(), "msg.comparefailure.tmpl"), RB.getString(cia.getRB(), "label.registered"), oldregistered, registered));
                cia.setConvertFailure(true);
            }
            if (cia.isConvertFailure()) {
                return;
            }
        }
        if (!peng.isBatchMode()) {
            rescanImageLibrary(SCANMODE_NEWFILES);
        }
    }

    /** Stores the image library definition.
     * 
     * @param doc A document to use for creating new document elements.
     * @return The serialized image library definition.
     */
    public Element store(Document doc) {
        String prop;
        Element ilobj = doc.createElement("ImageLibrary");
        List elements = new ArrayList();

        // Roots:
        for (Iterator it = roots.iterator(); it.hasNext();) {
            prop = it.next().toString();
            if (prop.startsWith(peng.getBaseDirectory() + File.separator)) {
                prop = prop.substring(peng.getBaseDirectory().length() + 1);
            }
            elements.add(prop);
        }
        Collections.sort(elements);
        for (Iterator it = elements.iterator(); it.hasNext();) {
            ilobj.appendChild(DOMHelp.createSingleTextElement(doc, "Root", (String) it.next()));
        }

        // Images:
        Element imageelem;
        elements = new ArrayList(images.keySet());
        Collections.sort(elements);
        for (Iterator it = elements.iterator(); it.hasNext();) {
            String key = (String) it.next();
            imageelem = doc.createElement("Image");
            imageelem.setAttribute("Name", key);
            if ((prop = getFoundry(key)).startsWith(peng.getBaseDirectory() + File.separator)) {
                prop = prop.substring(peng.getBaseDirectory().length() + 1);
            }
            imageelem.appendChild(DOMHelp.createSingleTextElement(doc, "Foundry", prop));
            long timestamp = getTimestamp(key);
            if (timestamp > -1) {
                imageelem.appendChild(DOMHelp.createSingleTextElement(doc, "Timestamp", Long.toString(timestamp)));
            }
            int origwidth = getWidth(-1, key);
            if (origwidth > -1) {
                imageelem.appendChild(DOMHelp.createSingleTextElement(doc, "Width", Integer.toString(origwidth)));
            }
            int origheight = getHeight(-1, key);
            if (origheight > -1) {
                imageelem.appendChild(DOMHelp.createSingleTextElement(doc, "Height", Integer.toString(origheight)));
            }
            int[] pms = PrintModes.instance.getAllSymbols();
            int l;
            for (int i = 0; i < pms.length; i++) {
                int mode = pms[i];
                if ((l = getWidth(mode, key)) > -1 && l != origwidth) {
                    imageelem.appendChild(DOMHelp.createSingleTextElement(doc, "Width." + PrintModes.instance.numericToSymbol(mode), Integer.toString(l)));
                }
                if ((l = getHeight(mode, key)) > -1 && l != origheight) {
                    imageelem.appendChild(DOMHelp.createSingleTextElement(doc, "Height." + PrintModes.instance.numericToSymbol(mode), Integer.toString(l)));
                }
            }
            ilobj.appendChild(imageelem);
        }

        // Registered:
        elements = new ArrayList(registered);
        Collections.sort(elements);
        for (Iterator it = elements.iterator(); it.hasNext();) {
            ilobj.appendChild(DOMHelp.createSingleTextElement(doc, "Registered", (String) it.next()));
        }

        //Thumbnames:
        Element thumbelem;
        TreeMap tm = new TreeMap(thumbnames);
        for (Iterator it = tm.entrySet().iterator(); it.hasNext();) {
            Map.Entry me = (Map.Entry) it.next();
            thumbelem = DOMHelp.createSingleTextElement(doc, "ThumbName", (String) me.getValue());
            thumbelem.setAttribute("Image", (String) me.getKey());
            ilobj.appendChild(thumbelem);
        }

        //Thumbnail size:
        ilobj.appendChild(DOMHelp.createSingleTextElement(doc, "ThumbnailSize", Integer.toString(thumbnailstorage.getThumbnailSize())));

        return ilobj;
    }

    /**
     * Gets the foundry of the image with the given image ID.
     *
     * @param key The image ID.
     * @return The absolute path of the image foundry.
     */
    private String getFoundry(String key) {
        if (images.containsKey(key)) {
            String prop = (String) ((Map) images.get(key)).get("foundry");
            if ('\\' != File.separatorChar) {
                prop = prop.replace('\\', File.separatorChar);
            }
            if ('/' != File.separatorChar) {
                prop = prop.replace('/', File.separatorChar);
            }
            File f = new File(prop);
            if (!f.isAbsolute()) {
                prop = peng.getBaseDirectory() + File.separator + prop;
            }
            return prop;
        }
        return null;
    }

    /**
     * Returns the image filename associated with the given image ID.
     * @param imageid the image ID
     * @return the image file name
     */
    public String getLocalFilename(String imageid) {
        String theroot = getFoundry(imageid);
        if (theroot == null) {
            return null;
        }
        return theroot + File.separator + imageid;
    }

    /**
     * Gets the modification timestamp of the given image ID
     * @param key the image ID
     * @return the image file's timestamp
     */
    public long getTimestamp(String key) {
        long retval = -1;
        try {
            retval = ((Long) (((Map) images.get(key)).get("timestamp"))).longValue();
        } catch (NullPointerException npe) {
        } catch (NumberFormatException nfe) {
        }
        return retval;
    }

    /**
     * Get the width of the given image <i>in a particular output mode</i>
     * @param mode the output mode. -1 gives the original image width.
     * @param key the image ID 
     * @return the image width in pixels.
     */
    public int getWidth(int mode, String key) {
        int retval = -1;
        if (mode > -1) {
            try {
                return ((Integer) (((Map) images.get(key)).get("width." + PrintModes.instance.numericToSymbol(mode).toLowerCase()))).intValue();
            } catch (NullPointerException npe) {
            } catch (NumberFormatException nfe) {
            }
        }
        try {
            retval = ((Integer) (((Map) images.get(key)).get("width"))).intValue();
        } catch (NullPointerException npe) {
        } catch (NumberFormatException nfe) {
        }
        return retval;
    }

    /**
     * Get the height of the given image <i>in a particular output mode</i>
     * @param mode the output mode. -1 gives the original image height.
     * @param key the image ID
     * @return the image height in pixels.
     */
    public int getHeight(int mode, String key) {
        int retval = -1;
        if (mode > -1) {
            try {
                return ((Integer) (((Map) images.get(key)).get("height." + PrintModes.instance.numericToSymbol(mode).toLowerCase()))).intValue();
            } catch (NullPointerException npe) {
            } catch (NumberFormatException nfe) {
            }
        }
        try {
            retval = ((Integer) (((Map) images.get(key)).get("height"))).intValue();
        } catch (NullPointerException npe) {
        } catch (NumberFormatException nfe) {
        }
        return retval;
    }

    /**
     * Set the roots list of the image library
     * @param r directory (roots) to be used as image repository.
     */
    public void setRoots(String[] r) {
        roots.clear();
        for (int i = r.length - 1; i >= 0; i--) {
            roots.add(r[i]);
        }
        rescanImageLibrary(SCANMODE_NEWFILES);
    }

    /**
     * Retrieve the roots list of the image library
     * @return Array of directories (roots) to be used as image repository.
     */
    public String[] getRoots() {
        String[] retval = new String[roots.size()];
        Iterator it;
        int i = retval.length;
        for (it = roots.iterator(); it.hasNext();) {
            retval[--i] = it.next().toString();
        }
        return retval;
    }

    /** This should be called if the image library roots directories have
     * changed content and the contents are not exactly known. */
    public void rescanImageLibrary(int scanmode) {
        while (libraryscanner != null) {
            ImageScanner previous = libraryscanner;
            if (previous != null && !previous.isAlive()) {
                libraryscanner = null;
                break;
            }
            try {
                libraryscanner.stopGracefully();
            } catch (NullPointerException npe) {
            }
            synchronized (this) {
                try {
                    wait(200);
                } catch (InterruptedException ie) {
                }
            }
        }
        libraryscanner = new ImageScanner(scanmode);
        if (peng.isBatchMode()) {
            libraryscanner.run();
        } else {
            libraryscanner.start();
        }
    }

    /**
     * Returns a map of all images, with the image ID as key.
     * @return The images Map.
     */
    public Map getImages() {
        return images;
    }

    /**
     * Set the thumbnail image size to use for all thumbnail creation
     * @param thumbnailsize
     */
    public void setThumbnailSize(int thumbnailsize) {
        thumbnailstorage.setThumbnailSize(thumbnailsize);
    }

    /**
     * Get the thumbnail image size to use for all thumbnail creation
     */
    public int getThumbnailSize() {
        return thumbnailstorage.getThumbnailSize();
    }

    /**
     * Set the (pre-scaled) width of the given image <i>in a particular output
     * mode</i>
     * @param mode The output mode.
     * @param key The image ID
     * @param width The image width in pixels. Any negative value deletes the
     * current value.
     */
    public void setModeSpecificWidth(int mode, String key, int width) {
        Map m = (Map) images.get(key);
        String subkey = "width." + PrintModes.instance.numericToSymbol(mode).toLowerCase();
        if (width < 0) {
            m.remove(subkey);
        } else {
            m.put(subkey, new Integer(width));
        }
    }

    /**
     * Set the (pre-scaled) height of the given image <i>in a particular output
     * mode</i>
     * @param mode The output mode.
     * @param key The image ID
     * @param height The image height in pixels. Any negative value deletes the
     * current value.
     */
    public void setModeSpecificHeight(int mode, String key, int height) {
        Map m = (Map) images.get(key);
        String subkey = "height." + PrintModes.instance.numericToSymbol(mode).toLowerCase();
        if (height < 0) {
            m.remove(subkey);
        } else {
            m.put(subkey, new Integer(height));
        }
    }

    /**
     * Gets the absolute path to the (possibly rescaled) image for preview
     * purposes
     * @param imageid The image's ID
     * @return The absolute path to the image.
     */
    public String getScaledLocalFilename(String imageid) {
        String theroot = getFoundry(imageid);
        if (theroot == null) {
            return null;
        }
        String sourcefilename = theroot + File.separator + imageid;
        try {
            if (!Boolean.valueOf(peng.getDocumentProperty("preview.unscaledimages", "false"))) {
                int origwidth = getWidth(-1, imageid);
                int origheight = getHeight(-1, imageid);
                int maxsize = Integer.parseInt(peng.getDocumentProperty("preview.maximagesize", "200"));
                if (maxsize > 0 && (origwidth > maxsize || origheight > maxsize)) {
                    String thumbdir = getThumbnailDir();
                    String retval = thumbdir + File.separator +
                            imagerescaler.copyRescaledImage(sourcefilename,
                            thumbdir, getThumbname(imageid) + ".jpg", origwidth, origheight, maxsize, maxsize, 2, -1.0F);
                    if (!imagerescaler.targetExisted()) {
                        setModeSpecificWidth(100, imageid, imagerescaler.didRescale() ? imagerescaler.getScaledImageWidth() : -1);
                        setModeSpecificHeight(100, imageid, imagerescaler.didRescale() ? imagerescaler.getScaledImageHeight() : -1);
                    } else if (getWidth(100, imageid) == origwidth || getHeight(100, imageid) == origheight) {
                        try {
                            BufferedImage img = ImageIO.read(new File(retval));
                            setModeSpecificWidth(100, imageid, img.getWidth());
                            setModeSpecificHeight(100, imageid, img.getHeight());
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                    return retval;
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        setModeSpecificWidth(100, imageid, -1);
        setModeSpecificHeight(100, imageid, -1);
        return sourcefilename;
    }

    /**
     * Caches an image in the specified output mode. If needed, this will copy
     * the image to the output mode's directory. The output mode's property
     * target image size values (e.g. <i>html4</i>.maximagewidth) are
     * considered: If they are defined, the image will be scaled down to the
     * maximum values.
     * @param imageid The image ID of the source image.
     * @param mode The output mode.
     * @param targetroot The absolute path of the target target directory. The
     * actual target file will be in a 'pics' subdirectory of targetroot.
     * @param source This can be the output node to hyperlink to the image target path (e.g. useful in HTML documents).
     * @return the target image path relative to the source node's location.
     * This will typically be something like "pics/context/image.png" or
     * "pics/context/image.jpg".
     */
    public String exportImage(String imageid, int mode, String targetroot, DocumentTreeNode source) {
        String sourceroot = getFoundry(imageid);
        if (sourceroot == null) {
            return null;
        }
        int origwidth = getWidth(-1, imageid);
        int origheight = getHeight(-1, imageid);
        File imagefile = new File(imageid);
        String imageparent = imagefile.getParent();
        String reltargetdir = "pics" + (imageparent == null ? "" : File.separator + imageparent);
        while (reltargetdir.charAt(reltargetdir.length() - 1) == File.separatorChar) {
            reltargetdir = reltargetdir.substring(0, reltargetdir.length() - 1);
        }
        String sourcefilepath = sourceroot + File.separator + imageid;
        String targetfiledir = targetroot + File.separator + reltargetdir;
        String targetfilename = imagefile.getName();
        int currpos;
        try {
            String propprefix = (mode == 500 ? "html4" : PrintModes.instance.numericToSymbol(mode).toLowerCase());
            boolean scaleimage = Boolean.valueOf(peng.getDocumentProperty(propprefix + ".scaleimages", "false"));
            int maxwidth = Integer.parseInt(peng.getDocumentProperty(propprefix + ".maximagewidth", "0"));
            int maxheight = Integer.parseInt(peng.getDocumentProperty(propprefix + ".maximageheight", "0"));
            if (scaleimage && maxwidth > 0 && maxheight > 0 && (origwidth > maxwidth || origheight > maxheight)) {
                targetfilename = imagerescaler.copyRescaledImage(sourcefilepath, targetfiledir, null, origwidth, origheight, maxwidth, maxheight, 2 | (mode == 300 ? 4 : 0), -1.0F);
                if (!imagerescaler.targetExisted()) {
                    setModeSpecificWidth(mode, imageid, imagerescaler.didRescale() ? imagerescaler.getScaledImageWidth() : -1);
                    setModeSpecificHeight(mode, imageid, imagerescaler.didRescale() ? imagerescaler.getScaledImageHeight() : -1);
                } else if (getWidth(mode, imageid) == origwidth || getHeight(mode, imageid) == origheight) {
                    try {
                        BufferedImage img = ImageIO.read(new File(targetfiledir + File.separator + targetfilename));
                        setModeSpecificWidth(mode, imageid, img.getWidth());
                        setModeSpecificHeight(mode, imageid, img.getHeight());
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            } else {
                targetfilename = HSMUtilities.copyFile(sourcefilepath, targetfiledir, null, mode == 300);
                setModeSpecificWidth(mode, imageid, -1);
                setModeSpecificHeight(mode, imageid, -1);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
        if (File.separatorChar != '/') {
            reltargetdir = reltargetdir.replace(File.separatorChar, '/');
        }
        reltargetdir = reltargetdir + "/" + targetfilename;
        if (mode == 300) {
            // this mode references images without their file extension
            String ruc = reltargetdir.toLowerCase();
            for (String currentend : Arrays.asList(".png", ".jpg", ".gif")) {
                if (ruc.endsWith(currentend)) {
                    reltargetdir = reltargetdir.substring(0, reltargetdir.length() - currentend.length());
                    break;
                }
            }
        } else {
            // climb up one directory level per path separator in the source's filename
            String relreforig = source.getFilename();
            currpos = relreforig.indexOf('/');
            while (currpos > -1) {
                if (currpos > 0) {
                    reltargetdir = "../" + reltargetdir;
                }
                currpos = relreforig.indexOf('/', currpos + 1);
            }
        }
        return reltargetdir;
    }

    /**
     * Gets a System-dependent absolute root path containing the Thumbnails
     * directory of the current Helpset Maker project. This will create the
     * thumbnails directory, if it doesn't currently exist.
     * @return The Thumbnails directory's absolute path.
     */
    public String getThumbnailDir() {
        File thumbdir = new File(peng.getBaseDirectory() + File.separator + "thumbnails");
        boolean exist = true;
        if (!thumbdir.isDirectory()) {
            exist = thumbdir.mkdirs();
        }
        return (exist ? thumbdir.getAbsolutePath() : null);
    }

    /**
     * Gets a thumbnail image filename stub (basename without extension) for a
     * given image ID.
     * @param fileid The image ID.
     * @return The thumbnail image filename stub.
     */
    public String getThumbname(String fileid) {
        if (!thumbnames.containsKey(fileid) && images.containsKey(fileid)) {
            thumbnames.put(fileid, peng.getRandomHexId());
        }
        return (String) thumbnames.get(fileid);
    }

    /**
     * Gets the thumbnail Icon for a given image ID.
     * @param fileid The image ID.
     * @return The thumbnail Icon.
     */
    public Icon getThumbnail(String fileid) {
        return thumbnailstorage.getThumbnail(fileid);
    }

    private class ImageScanner extends StoppableThread {

        private ImageRescaler scannerrescaler = new ImageRescaler();
        private String thumbnaildir;
        private int scanmode;

        public ImageScanner(int mode) {
            scanmode = mode;
        }

        private void loadFromRoot(String root, String subdir) {

            String foundry = root.startsWith(peng.getBaseDirectory() + File.separator) ? root.substring(peng.getBaseDirectory().length() + 1) : root;
            File fulldir = new File(root + (subdir.length() > 0 ? File.separator + subdir : ""));
            String[] content = fulldir.list();
            if (content == null || content.length == 0) {
                return;
            }
            String storename, storenamel;
            Map entries;
            long diskfiletimestamp;

            for (int i = 0; i < content.length && !shouldbestopped; i++) {
                storename = (subdir.length() > 0 ? subdir + File.separator : "")
                        + content[i];
                File testi = new File(root + File.separator + storename);
                storenamel = storename.toLowerCase();
                if (testi.isDirectory()) {
                    if (!testi.toString().endsWith(".xvpics") && !shouldbestopped) {
                        loadFromRoot(root, storename);
                    }
                } else if (testi.isFile() && testi.canRead()
                        && (storenamel.endsWith(".jpg") || storenamel.endsWith(".png") || storenamel.endsWith(".gif"))) {
                    entries = (Map) images.get(storename);
                    if (entries == null) {
                        entries = new ConcurrentHashMap();
                        images.put(storename, entries);
                    }
                    entries.put("foundry", foundry);
                    diskfiletimestamp = testi.lastModified();
                    if (!entries.containsKey("timestamp") || diskfiletimestamp != ((Long) entries.get("timestamp")).longValue()) {
                        String thumbbase = getThumbname(storename);
                        try {
                            int thumbnailsize = thumbnailstorage.getThumbnailSize();
                            scannerrescaler.copyRescaledImage(testi.getAbsolutePath(),
                                    thumbnaildir, thumbbase + ".jpg", -1, -1,
                                    thumbnailsize, thumbnailsize,
                                    11,
                                    0.01F);
                            entries.put("width", new Integer(scannerrescaler.getOriginalImageWidth()));
                            entries.put("height", new Integer(scannerrescaler.getOriginalImageHeight()));
                            thumbnailstorage.setThumbnail(storename, scannerrescaler.getResultImage());
                            entries.put("timestamp", new Long(diskfiletimestamp));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            continue;
                        }
                    }
                    entries.put("loaded", Boolean.TRUE);
                }
            }
        }

        @Override
        public void run() {

            thumbnaildir = getThumbnailDir();
            Map m;
            if (scanmode == SCANMODE_REBUILD) {
                images.clear();
            }
            for (Iterator it = images.entrySet().iterator(); it.hasNext();) {
                m = (Map) ((Map.Entry) it.next()).getValue();
                m.remove("loaded");
                if (scanmode == SCANMODE_DATA) {
                    m.remove("timestamp");
                }
            }
            thumbnailstorage.setExternalThumbnailCreationMode(true);
            try {
                for (Iterator it = roots.iterator(); it.hasNext() && !shouldbestopped;) {
                    loadFromRoot(it.next().toString(), "");
                }
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        peng.fireImagePropertyChange();
                    }
                });
            } finally {
                thumbnailstorage.setExternalThumbnailCreationMode(false);
            }
            //remove all entries whose files were not found during this scan:
            for (Iterator it = images.entrySet().iterator(); it.hasNext();) {
                if (!((Map) ((Map.Entry) it.next()).getValue()).containsKey("loaded")) {
                    it.remove();
                }
            }
            if (libraryscanner == this) {
                libraryscanner = null;
            }
        }
    }
}
