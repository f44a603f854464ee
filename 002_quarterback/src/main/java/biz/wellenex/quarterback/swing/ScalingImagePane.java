package biz.wellenex.quarterback.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
<P>A JComponent which draws an image in its component area but adapts
the size and aspect of the drawn image to current size of the component
and rescales it whenever the component is resized:

 <ul>
 <li>It maintains the width/height aspect of the drawn image.</li>
 <li>Only when the current scaling does not fit
     into the area available any more in the containing component,
     or the new scaling deviates from the current one beyond the
     thresholds, the new scaling is used.
     Otherwise, the previous scaling is re-used.</li>
 <li>An unchanged image and an unchanged image area result in the identical
     image size. This helps to prevent flicker through rounding errors.</li>
 </ul>
</P>
*/
public class ScalingImagePane
    extends
    JComponent
    implements
    SwingConstants {

    private Image baseimage;
    /**
     * 0.0 means no scale has been computed for the current image yet, and the next rescale is then
     * forced.
     */
    private double currentscale;
    private int imagewidth;
    private int imageheight;
    /**
     * These give the top-left corner of the drawn image in component coordinates, insets included.
     */
    private int scaledx;
    private int scaledy;
    private int scaledwidth;
    private int scaledheight;

    private int horizalign;
    private int vertalign;
    private double maximumscale;

    // maximum and minimum thresholds for the new scale when rescaling:
    private double minthreshold;
    private double maxthreshold;

    // rubber-band selection, in image pixels:
    private boolean rectselectable;
    private Point selectionstart;
    /**
     * The selection is held in image pixels, so it survives rescaling. Painting maps it back with
     * currentscale.
     */
    private Rectangle selection;
    /**
       Constructor which allows for all properties being set at once.
       ha/va: alignment of image within component;
       can be {@link ScalingImagePane#LEFT}, {@link ScalingImagePane#CENTER},
       or {@link ScalingImagePane#RIGHT};
       for va also: {@link ScalingImagePane#TOP} or {@link ScalingImagePane#BOTTOM}.
       Other values take {@link ScalingImagePane#CENTER} as default.
       mxs: maximum scale. A value lesser than 1.0 keeps irregular images
         from eating the complete screen.
       minth/maxth: minimum/maximum thresholds for computed new scaling:
         Only if the ratio of new to current scale is either less than
	 minth or more than maxth an actual rescaling takes place.
    */
    public ScalingImagePane (int ha, int va, double mxs,
			     double minth, double maxth,
			     final Image img) {
	super();
	setHorizontalAlignment (ha);
	setVerticalAlignment (va);
	setMaximumScale(mxs);
	setMinimumThreshold(minth);
	setMaximumThreshold(maxth);

	addComponentListener(
	    new ComponentAdapter() {
		public void componentResized(ComponentEvent e) {rescale();}
	    });

	MouseAdapter selector = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
		    // A press starts a new selection and clears the old one.
		    if (!rectselectable || baseimage == null) return;
		    selectionstart = toImagePoint(e.getPoint());
		    setSelectedRectangle(null);
		}
		public void mouseDragged(MouseEvent e) {
		    if (selectionstart == null) return;
		    Point p = toImagePoint(e.getPoint());
		    Rectangle r = new Rectangle(selectionstart);
		    r.add(p);
		    // A Rectangle made from a point has size 0, and add grows it to cover p. A drag with
		    // zero width or height leaves no selection.
		    setSelectedRectangle(r.isEmpty() ? null : r);
		}
		public void mouseReleased(MouseEvent e) {
		    selectionstart = null;
		}
	    };
	addMouseListener(selector);
	addMouseMotionListener(selector);

	// The image is set last, once the listeners exist. For null it returns at once, since
	// baseimage is still null.
	setImage(img);
    }
    /**
       Constructor which sets the alignment and scaling properties
       but assumes no image being used at first.
       ha/va: alignment of image within component;
       can be {@link #LEFT}, {@link #CENTER},
       or {@link #RIGHT};
       for va also: {@link #TOP} or {@link #BOTTOM}.
       Other values take {@link #CENTER} as default.
       mxs: maximum scale. A scaling lesser than 1.0 keeps irregular images
         from eating the complete screen.
       minth/maxth: minimum/maximum thresholds for computed new scaling:
         Only if the ratio of new to current scale is either less than
	 minth or more than maxth an actual rescaling takes place.
    */
    public ScalingImagePane (int ha, int va, double mxs,
			     double minth, double maxth) {
	this(ha, va, mxs, minth, maxth, null);
    }


    /**
	Creates a JComponent with the given horizontal and vertical
	alignment of the image and a maximum scaling of <code>mxs</code>;
	the thresholds of rescaling are both set to 1.0 so
	all rescaling will happen.
    */
    public ScalingImagePane (int ha, int va, double mxs) {
	this(ha, va, mxs, 1.0, 1.0, null);
    }

    /**
	Creates a JComponent with the given horizontal and vertical
	alignment of the image and a maximum scaling of 1.0;
	the thresholds of rescaling are both set to 1.0.
    */
    public ScalingImagePane (int ha, int va) {
	this(ha, va, 1.0, 1.0, 1.0, null);
    }

    /**
	Creates a JComponent with centered alignment,
	a maximum scaling of 1.0 and both thresholds of
	rescaling set to 1.0.
    */

    public ScalingImagePane () {
	this(CENTER,CENTER, 1.0,1.0,1.0, null);
    }

    public void setHorizontalAlignment (int ha) {
	horizalign = ha;
    }
    public int getHorizontalAlignment () {
	return horizalign;
    }

    public void setVerticalAlignment (int ha) {
	vertalign = ha;
    }
    public int getVerticalAlignment () {
	return vertalign;
    }

    /**
       Sets the maximum scale to <code>newmaxscale</code>.
    */
    public void setMaximumScale (double newmaxscale) {
	maximumscale = newmaxscale;
    }

    /**
       Retrieves the maximum scale.
    */
    public double getMaximumScale () {
	return maximumscale;
    }

    /**
       Sets the minimum threshold to <code>nt</code>.
    */
    public void setMinimumThreshold (double nt) {
	minthreshold = nt;
    }

    /**
       Retrieves the minimum threshold.
    */
    public double getMinimumThreshold () {
	return minthreshold;
    }

    /**
       Sets the maximum threshold to <code>nt</code>.
    */
    public void setMaximumThreshold (double nt) {
	maxthreshold = nt;
    }

    /**
       Retrieves the maximum threshold.
    */
    public double getMaximumThreshold () {
	return maxthreshold;
    }

    /**
       Sets the image in the pane to <code>image</code>.
       This implies rescaling if the effective new image differs
       from the old.
    */
    public void setImage (final Image image) {
	// The same image object keeps the current scale and the selection.
	if (image == baseimage) {
	    return;
	}
	baseimage = image;
	currentscale = 0.0;
	setSelectedRectangle(null);
	if (baseimage != null) {
	    // ImageIcon waits for the image to load, so its size is known here. A null image keeps the
	    // previous size values.
	    ImageIcon loaded = new ImageIcon(baseimage);
	    imagewidth = loaded.getIconWidth();
	    imageheight = loaded.getIconHeight();
	}
	rescale();
    }

    /**
       Retrieves the current image in the pane.
    */
    public Image getImage () {
	return baseimage;
    }


    /**
       Allows or forbids selecting a rectangle of the image with the mouse.
    */
    public void setRectangleSelectable (boolean rs) {
	rectselectable = rs;
	if (!rs) {
	    setSelectedRectangle(null);
	}
    }

    /**
       Is a rectangle of the image selected?
    */
    public boolean isRectangleSelected () {
	return selection != null;
    }

    /**
       Retrieves the selected rectangle in image pixels, or null if there is none.
    */
    public Rectangle getSelectedRectangle () {
	// A copy is returned so callers cannot change the selection in place.
	return selection == null ? null : new Rectangle(selection);
    }

    /** Sets the selection and fires the property change "SELECTEDRECTANGLE". */
    private void setSelectedRectangle (Rectangle r) {
	Rectangle old = selection;
	selection = r;
	repaint();
	// No event is fired when old and new values are equal, such as both null.
	firePropertyChange("SELECTEDRECTANGLE", old, r);
    }

    /** Converts a point of the component to image pixels, within the image. */
    private Point toImagePoint (Point p) {
	// Before any scaling, component pixels are taken 1:1.
	double scale = currentscale > 0.0 ? currentscale : 1.0;
	// For example, scaledx 20, scale 0.5 and p.x 120 give image x 200. The result is clamped to
	// 0..imagewidth inclusive, so a drag past the edge covers the full width.
	int x = (int) Math.round((p.x - scaledx) / scale);
	int y = (int) Math.round((p.y - scaledy) / scale);
	return new Point(Math.max(0, Math.min(imagewidth, x)),
			 Math.max(0, Math.min(imageheight, y)));
    }

    public void rescale() {
	if (baseimage == null) {
	    return;
	}

	// Get component bounds:
	Dimension d = getSize();
	Insets insets = getInsets();
	// All-zero insets are treated like none.
	if ((insets.bottom == 0) && (insets.top == 0)
	    && (insets.left == 0) && (insets.right == 0)) {
	    insets = null;
	}

	int panelwidth = (int) d.getWidth();
	int panelheight = (int) d.getHeight();

	if (insets != null) {
	    panelwidth -= insets.left + insets.right;
	    panelheight -= insets.top + insets.bottom;
	}

	// For example, a 400x300 panel and an 800x400 image give heightscale 0.75 and widthscale 0.5.
	// With maximum scale 1.0 the image is drawn at 400x200.
	double heightscale = (double) panelheight / (double) imageheight;
	double widthscale = (double) panelwidth / (double) imagewidth;
	double newscale =
	    Math.min(Math.min(heightscale, widthscale), maximumscale);
	// With no scale yet the ratio is 0, and the currentscale test below forces rescaling anyway.
	double scaleratio =
	    (currentscale == 0.0) ? 0.0 :  (newscale / currentscale);

	// Include a "dead zone" in the scaleratio in which no new
	// scaling takes place in rescale:

	if ((currentscale <= 0.0)
	    || ((scaledheight > panelheight)
		|| (scaledwidth > panelwidth))
	    || (scaleratio > maxthreshold)
	    || (scaleratio < minthreshold)) {
	    // Rescaling happens when there is no scale yet, when the drawn image no longer fits, or
	    // when the ratio leaves minthreshold..maxthreshold. With thresholds 0.9/1.1, current 0.5
	    // and new 0.52, the ratio is 1.04 and the size is kept. With both thresholds at 1.0 every
	    // change rescales. Sizes are truncated to whole pixels.
	    scaledwidth = (int) (imagewidth * newscale);
	    scaledheight = (int) (imageheight * newscale);
	    currentscale = newscale;
	}

	// Any value other than LEFT or RIGHT centres the image, and likewise any value other than TOP
	// or BOTTOM below.
	scaledx = (horizalign==LEFT)
	    ? 0
	    : ((horizalign == RIGHT)
	       ? (panelwidth - scaledwidth)
	       : ((panelwidth - scaledwidth) / 2));
	scaledx += (insets != null) ? insets.left : 0;
	scaledy = (vertalign==TOP)
	    ? 0
	    : ((vertalign == BOTTOM)
	       ? (panelheight - scaledheight)
	       : ((panelheight - scaledheight) / 2));
	scaledy += (insets != null) ? insets.top : 0;

	repaint();
    }

    public void paint (Graphics g) {
	super.paint(g);
	if (baseimage != null) {
	    g.drawImage(baseimage, scaledx, scaledy,
			scaledwidth, scaledheight, this);
	    if (selection != null) {
		// XOR mode keeps the frame visible on any colour. Paint mode is restored right after so
		// later drawing is unaffected.
		g.setXORMode(java.awt.Color.white);
		g.drawRect(scaledx + (int) (selection.x * currentscale),
			   scaledy + (int) (selection.y * currentscale),
			   (int) (selection.width * currentscale),
			   (int) (selection.height * currentscale));
		g.setPaintMode();
	    }
	}
    }


}
