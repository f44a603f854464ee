/*
 * A Swing panel that holds one encoded image as bytes, decodes it into a BufferedImage, and lets
 * the user crop a selected rectangle, rescale it through a dialog, and switch between PNG
 * (lossless) and JPEG (lossy) output with a quality slider. Each edit replaces losslessimage,
 * marks the editor edited, re-encodes it into resultbytes with createResultBytes, and then
 * showImage refreshes the pane and the size label. getImage hands out resultbytes once edited and
 * originalbytes otherwise, and undo simply decodes originalbytes again. The public mutators
 * re-post themselves onto the event dispatch thread, where all listeners also run.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.Hotkeys;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A small image editor that has just the functions we need. Can handle
 * only one image with limited actions: crop, rescale, and quality setting.
 */

public class TinyImageEditor extends JPanel {
    /**
     * Static, so every editor instance shares one set of key bindings; it is used only for the
     * rescale dialog.
     */
    private static Hotkeys hotkeys = new Hotkeys();

    /**
     * Formats the rescale factor as a percentage with exactly two decimals (set in the static
     * block), so a factor of 0.5 is shown as 50.00 percent in the default locale's style.
     */
    private static final NumberFormat percentformatter = NumberFormat
	    .getPercentInstance();

    private ResourceBundle rb = RB.getBundle(this);

    private ScalingImagePane sip;

    private JButton rescalebutton;

    private JButton cropbutton;

    private JButton jqbutton;

    private JButton undobutton;

    private JRadioButton lossybutton;

    private JRadioButton losslessbutton;

    private JLabel imageinfolabel;

    private Box buttonbox;

    /**
     * The bytes last passed to setImage, kept by reference; null means no image, and most methods
     * return early on it.
     */
    private byte[] originalbytes;

    /*
     * a lossless representation of our image, a BufferedImage that is either
     * created by the operations we apply, or that is "originalbytes" read in
     */
    private BufferedImage losslessimage;

    /**
     * The JPEG result decoded back into pixels so the preview shows the compression artefacts; it
     * is the same object as losslessimage when the output is PNG, and null if the JPEG could not
     * be read back.
     */
    private BufferedImage lossyimage;

    /**
     * Output of the last createResultBytes call; getImage returns it only while edited is true.
     */
    private byte[] resultbytes;

    /**
     * The caller's lossy flag, restored on every undo.
     */
    private boolean originallossy;

    /**
     * Current output choice: JPEG when true, PNG when false.
     */
    private boolean lossy;

    /**
     * Drives what getImage returns, the undo button state and the EDITED property change event.
     */
    private boolean edited;

    /**
     * Width and height of losslessimage, or 0 when it could not be decoded; the rescale dialog
     * uses them as its starting point and base for the factor.
     */
    private int xsize;

    private int ysize;

    /**
     * New-to-old size ratio in the rescale dialog; a negative value tells its document listener to
     * ignore changes.
     */
    private float resizefactor;

    /**
     * JPEG quality in the range 0 to 1 as ImageWriteParam expects; the quality slider maps it to 0
     * to 100.
     */
    private float lossyquality;

    static {
	percentformatter.setMinimumFractionDigits(2);
	percentformatter.setMaximumFractionDigits(2);
    }

    /**
     * Builds the info label, image pane and button row, wires the buttons, and starts with
     * everything hidden until setImage supplies an image.
     */
    public TinyImageEditor() {
	setLayout(new BorderLayout());
	add("North", imageinfolabel = new JLabel(" "));
	imageinfolabel.setHorizontalAlignment(JLabel.CENTER);
	imageinfolabel.setBorder(new CompoundBorder(BorderFactory
		.createEmptyBorder(3, 3, 3, 3), new CompoundBorder(
		BorderFactory.createBevelBorder(BevelBorder.LOWERED),
		BorderFactory.createEmptyBorder(3, 3, 3, 3))));
	add("Center", sip = new ScalingImagePane());
	buttonbox = Box.createHorizontalBox();
	buttonbox.add(Box.createHorizontalGlue());
	buttonbox.add(cropbutton = TOM.makeJButton(rb, "button.crop"));
	buttonbox.add(rescalebutton = TOM.makeJButton(rb, "button.rescale"));
	buttonbox.add(Box.createHorizontalStrut(15));
	buttonbox
		.add(losslessbutton = TOM.makeJRadioButton(rb, "button.lossless"));
	buttonbox.add(lossybutton = TOM.makeJRadioButton(rb, "button.lossy"));
	ButtonGroup bgr = new ButtonGroup();
	bgr.add(losslessbutton);
	bgr.add(lossybutton);
	buttonbox.add(jqbutton = TOM.makeJButton(rb, "button.jpegquality"));
	buttonbox.add(Box.createHorizontalStrut(15));
	buttonbox.add(undobutton = TOM.makeJButton(rb, "button.undo"));
	buttonbox.add(Box.createHorizontalGlue());
	buttonbox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	add("South", buttonbox);

	cropbutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    processCrop();
			}
		    });
	rescalebutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    showRescaleDialog();
			}
		    });
	jqbutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    showJpegQualityDialog();
			}
		    });
	undobutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    restoreImage();
			}
		    });

	lossyquality = 0.7f;
	// Both radio buttons share this listener; comparing with the current flag skips clicks that do
	// not change the mode, so re-selecting the active button does not mark the image edited.
	ActionListener lossyal = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    boolean newlossy = lossybutton.isSelected();
		    if (newlossy == lossy)
			return;
		    lossy = newlossy;
		    jqbutton.setEnabled(lossy);
		    setEdited(true);
		    createAndShowResultBytes();
		}
	    };
	losslessbutton.addActionListener(lossyal);
	lossybutton.addActionListener(lossyal);

	sip.setRectangleSelectable(true);
	// Any property change of the pane re-checks the selection, so crop is only enabled while a
	// rectangle is selected.
	sip.addPropertyChangeListener(new PropertyChangeListener() {
		    public void propertyChange(PropertyChangeEvent evt) {
			cropbutton.setEnabled(sip.isRectangleSelected());
		    }
		});

	originalbytes = null;
	imageinfolabel.setVisible(false);
	sip.setVisible(false);
	buttonbox.setVisible(false);
	// once we have set an image, having none is a change
	edited = true;
    }

    /**
     * Called off the event thread it re-posts itself and returns at once. Setting edited to false
     * makes getImage return the now-null originalbytes.
     */
    public void clear() {
	if (!SwingUtilities.isEventDispatchThread()) {
	    SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    clear();
			}
		    });
	    return;
	}
	originalbytes = null;
	imageinfolabel.setVisible(false);
	sip.setVisible(false);
	buttonbox.setVisible(false);
	setEdited(false);
    }

    /**
     * sets an image to be edited. It doesn't have to have the right format,
     * but should be supported by ImageIO (which may depend on additional image
     * libraries being available).
     */
    public void setImage(final byte[] imagedata, final boolean imagelossy) {
	// Called off the event thread the work is queued, so an immediate getImage may still see the
	// previous image. The array is stored, not copied, and restoreImage then decodes it and resets
	// all edit state.
	if (!SwingUtilities.isEventDispatchThread()) {
	    SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    setImage(imagedata, imagelossy);
			}
		    });
	    return;
	}
	originalbytes = imagedata;
	originallossy = imagelossy;
	imageinfolabel.setVisible(true);
	sip.setVisible(true);
	buttonbox.setVisible(true);
	restoreImage();
    }

    /**
     * gets the edited image. May return the original bytes if there have been
     * no edits. May return null if there has been no image.
     */
    public byte[] getImage() {
	return edited ? resultbytes : originalbytes;
    }

    public boolean isLossy() {
	return lossy;
    }

    public boolean isEdited() {
	return edited;
    }

    /**
     * Fires the EDITED event only on an actual change, and the undo button is enabled exactly
     * while edited.
     */
    private void setEdited(boolean newval) {
	if (newval == edited)
	    return;
	boolean oldval = edited;
	edited = newval;
	undobutton.setEnabled(edited);
	firePropertyChange("EDITED", oldval, edited);
    }

    /**
     * Resets to the original bytes. If decoding throws, crop and rescale stay disabled because
     * there are no pixels to work on. lossy is set before the radio button is selected, so the
     * shared listener would see no change and not re-mark the image edited.
     */
    private void restoreImage() {
	if (originalbytes == null)
	    return;
	lossy = originallossy;
	setEdited(false);
	try {
	    losslessimage = ImageIO.read(new ByteArrayInputStream(
					     originalbytes));
	    cropbutton.setEnabled(true);
	    rescalebutton.setEnabled(true);
	} catch (Exception e) {
	    losslessimage = null;
	    cropbutton.setEnabled(false);
	    rescalebutton.setEnabled(false);
	}
	if (lossy)
	    lossybutton.setSelected(true);
	else
	    losslessbutton.setSelected(true);
	jqbutton.setEnabled(lossy);

	showImage();
    }

    /**
     * Unedited images show the decoded original and report the original byte count; edited ones
     * show resultbytes and, for JPEG, its decoded preview.
     */
    private void showImage() {
	if (originalbytes == null)
	    return;
	sip.setImage(edited && lossy ? lossyimage : losslessimage);
	xsize = losslessimage == null ? 0 : losslessimage.getWidth();
	ysize = losslessimage == null ? 0 : losslessimage.getHeight();
	int resultlength = edited ? resultbytes.length : originalbytes.length;
	// kilobytes, rounded to three decimals
	float kbytes = Math.round(resultlength / 1024f * 1000f) / 1000f;
	// For example 2560 bytes gives 2560 / 1024 = 2.5, times 1000 is 2500, which rounds to 2500 and
	// divides back to 2.5 kilobytes.
	imageinfolabel.setText(MF.format(RB.getString(rb, "imageinfo.tmpl"),
		    new Double(kbytes), new Integer(xsize), new Integer(ysize)));
	// Crop stays off after every redraw until the pane reports a selected rectangle through the
	// property listener.
	cropbutton.setEnabled(false);
    }

    private void createResultBytes() {
	if (originalbytes == null)
	    return;
	// Only the first registered writer for the format is used. Without any writer the stream stays
	// empty and resultbytes becomes a zero-length array.
	Iterator iter = ImageIO.getImageWritersByFormatName(lossy ? "JPG"
							    : "PNG");
	// using a ByteArrayOutputstream does not require closing it
	// afterwards, unlike writing to a file
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	if (iter.hasNext()) {
	    ImageWriter writer = (ImageWriter) iter.next();
	    ImageWriteParam iwp = writer.getDefaultWriteParam();
	    if (lossy) {
		// setCompressionQuality takes effect only in explicit compression mode.
		iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		iwp.setCompressionQuality(lossyquality);
	    }
	    MemoryCacheImageOutputStream mcios = new MemoryCacheImageOutputStream(
		baos);
	    writer.setOutput(mcios);
	    IIOImage iioimg = new IIOImage(losslessimage, null, null);
	    try {
		writer.write(null, iioimg, iwp);
		mcios.close();
	    } catch (IOException ioe) {
		// the image can't be written in the lossy format: it stays lossless
		if (lossy) {
		    // Falls back to PNG and re-encodes once; the recursion ends because the lossless
		    // branch never calls itself again.
		    lossy = false;
		    losslessbutton.setSelected(true);
		    jqbutton.setEnabled(false);
		    createResultBytes();
		    return;
		}
	    }
	}
	// toByteArray() makes a (memory) copy, so it is kept in a field
	resultbytes = baos.toByteArray();
	// Reads the JPEG bytes back so the preview matches what getImage will return.
	if (lossy) {
	    try {
		lossyimage = ImageIO
		    .read(new ByteArrayInputStream(resultbytes));
	    } catch (IOException e) {
		lossyimage = null;
	    }
	} else
	    lossyimage = losslessimage;
    }

    private void createAndShowResultBytes() {
	createResultBytes();
	showImage();
    }

    /**
     * Modal dialog for JPEG quality. The old quality and edited flag are captured so Cancel can
     * put both back.
     */
    private void showJpegQualityDialog() {
	JDialog jd = new JDialog(QSwingUtilities
				 .getOutermostFrameOf(TinyImageEditor.this),
				 RB.getString(rb, "jpeg.frametitle"), true);
	jd.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	JPanel controller = (JPanel) jd.getContentPane();
	final JLabel explainlabel = TOM.makeJLabel(rb, "jpeg.explain");
	final float oldlossyquality = lossyquality;
	final boolean oldedited = edited;
	final JSlider slider = new JSlider(0, 100,
					   (int) (lossyquality * 100));
	slider.setMajorTickSpacing(10);
	slider.setPaintTicks(true);
	slider.setPaintTrack(true);
	slider.setPaintLabels(true);
	slider.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
	JButton okbutt = TOM.makeJButton(rb, "dlg.okbutton");
	final JButton cancelbutt = TOM.makeJButton(rb, "dlg.cancelbutton");
	Box buttonbox = Box.createHorizontalBox();
	buttonbox.add(Box.createHorizontalGlue());
	buttonbox.add(okbutt);
	buttonbox.add(cancelbutt);
	buttonbox.add(Box.createHorizontalGlue());
	controller.add("North", explainlabel);
	controller.add("Center", slider);
	controller.add("South", buttonbox);
	jd.pack();
	// Enforces a minimum width of 400 pixels so the slider labels have room.
	if (jd.getSize().width < 400)
	    jd.setSize(new Dimension(400, jd.getSize().height));
	jd.setResizable(false);

	// Disables the controls and shows the computing text, then defers the re-encoding with
	// invokeLater so the label can repaint before the slow work runs. A second invokeLater
	// re-enables the controls afterwards. Encoding is skipped when the slider value equals the
	// current quality.
	final ActionListener slideral = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    okbutt.setEnabled(false);
		    cancelbutt.setEnabled(false);
		    slider.setEnabled(false);
		    explainlabel.setText(RB.getString(rb, "dlg.compute"));
		    SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				    float newquality = slider.getValue() / 100f;
				    if (newquality != lossyquality) {
					lossyquality = newquality;
					createAndShowResultBytes();
				    }
				    SwingUtilities.invokeLater(new Runnable() {
						public void run() {
						    okbutt.setEnabled(true);
						    cancelbutt.setEnabled(true);
						    slider.setEnabled(true);
						    explainlabel
							.setText(RB.getString(rb, "jpeg.explain"));
						}
					    });
				}
			    });
		}
	    };
	// Restores the quality and edited state and re-encodes, so the preview and resultbytes match
	// the settings from before the dialog opened.
	cancelbutt.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    lossyquality = oldlossyquality;
		    setEdited(oldedited);
		    createAndShowResultBytes();
		    jd.dispose();
		}
	    });
	// The queued re-encode from slideral runs after the dialog is disposed, so the final slider
	// value is still applied.
	okbutt.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    slideral.actionPerformed(null);
		    setEdited(true);
		    jd.dispose();
		}
	    });
	final Timer slidertimer = new Timer(500, slideral);
	// handle slider changes only after 500 ms without further change
	slidertimer.setCoalesce(true);
	// A single-shot timer; restart() pushes the deadline back on every settled change, so only the
	// last value is encoded.
	slidertimer.setRepeats(false);
	slider.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
		    if (slider.getValueIsAdjusting())
			// ignoring change events during dragging
			return;
		    slidertimer.restart();
		}
	    });
	jd.addComponentListener(new ComponentAdapter() {
		public void componentShown(ComponentEvent e) {
		    // runs after the dialog has become visible
		    SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				    // Opening the dialog marks the image edited and encodes it immediately, so the
				    // preview shows the JPEG result from the start.
				    if (!edited) {
					setEdited(true);
					createAndShowResultBytes();
				    }
				    // bring the image to the current settings
				    slideral.actionPerformed(null);
				}
			    });
		}
	    });
	QSwingUtilities.showWindow(jd);
    }

    /**
     * Modal dialog for rescaling. Width and height stay linked through a common factor, shown
     * read-only in the third field.
     */
    private void showRescaleDialog() {
	JDialog jd = new JDialog(QSwingUtilities
				 .getOutermostFrameOf(TinyImageEditor.this),
				 RB.getString(rb, "resize.frametitle"), true);
	jd.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	JPanel p = (JPanel) jd.getContentPane();
	p.setLayout(GBC.gbl);
	final JLabel explainlabel = TOM.makeJLabel(rb, "resize.explain");
	p.add(explainlabel, GBC.relemC);
	final NumericTextField xfield = new NumericTextField(6);
	final NumericTextField yfield = new NumericTextField(6);
	final JTextField factorfield = new JTextField(6);
	xfield.setMinimumSize(xfield.getPreferredSize());
	yfield.setMinimumSize(yfield.getPreferredSize());
	factorfield.setMinimumSize(factorfield.getPreferredSize());
	factorfield.setEditable(false);
	factorfield.setFocusable(false);
	QSwingUtilities.addLabelAndElementToPanel(p, rb, "resize.xlabel",
		xfield, GBC.elemC, GBC.relemC);
	QSwingUtilities.addLabelAndElementToPanel(p, rb, "resize.ylabel",
		yfield, GBC.elemC, GBC.relemC);
	QSwingUtilities.addLabelAndElementToPanel(p, rb, "resize.factorlabel",
		factorfield, GBC.elemC, GBC.relemC);
	final JButton okbutt = TOM.makeJButton(rb, "dlg.okbutton");
	final JButton cancelbutt = TOM.makeJButton(rb, "dlg.cancelbutton");
	Box buttonbox = Box.createHorizontalBox();
	buttonbox.add(Box.createHorizontalGlue());
	buttonbox.add(okbutt);
	buttonbox.add(cancelbutt);
	buttonbox.add(Box.createHorizontalGlue());
	p.add(buttonbox, GBC.rhorizelemC);
	jd.pack();
	jd.setResizable(false);
	cancelbutt.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    jd.dispose();
		}
	    });
	// Shows the computing text and locks the inputs, then runs the rescale in a later event so the
	// text can repaint first, and closes the dialog when done.
	okbutt.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    explainlabel.setText(RB.getString(rb, "dlg.compute"));
		    okbutt.setEnabled(false);
		    cancelbutt.setEnabled(false);
		    xfield.setEditable(false);
		    yfield.setEditable(false);
		    SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				    processRescale(xfield.getInt(), yfield
						   .getInt());
				    jd.dispose();
				}
			    });
		}
	    });
	DocumentListener dl = new DocumentListener() {
		public void changedUpdate(DocumentEvent e) {
		    doUpdate(e);
		}

		public void insertUpdate(DocumentEvent e) {
		    doUpdate(e);
		}

		public void removeUpdate(DocumentEvent e) {
		    doUpdate(e);
		}

		// Only the field that has focus drives the other. The setInt on the other field fires its
		// own event, but that field is unfocused and returns at once. Example: with an 800x600
		// image, typing 400 as width gives factor 400 / 800 = 0.5, height (int)(600 * 0.5) = 300,
		// shown as 50.00 percent.
		private void doUpdate(DocumentEvent e) {
		    if (resizefactor < 0)
			// no update triggered from update
			return;
		    int newsize = 0;
		    if (e.getDocument().equals(xfield.getDocument())) {
			if (!xfield.hasFocus())
			    // only user input changes the other field
			    return;
			newsize = xfield.getInt();
			final float newresizefactor = (float) newsize / xsize;
			resizefactor = newresizefactor;
			yfield.setInt((int) (ysize * resizefactor));
		    } else {
			if (!yfield.hasFocus())
			    // only user input changes the other field
			    return;
			newsize = yfield.getInt();
			final float newresizefactor = (float) newsize / ysize;
			resizefactor = newresizefactor;
			xfield.setInt((int) (xsize * resizefactor));
		    }
		    factorfield.setText(percentformatter.format(resizefactor));
		    // OK is enabled only for a positive typed size.
		    okbutt.setEnabled(newsize > 0);
		}
	    };
	xfield.getDocument().addDocumentListener(dl);
	yfield.getDocument().addDocumentListener(dl);
	// Pressing Enter in either size field acts as clicking OK.
	ActionListener fieldal = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    okbutt.doClick();
		}
	    };
	xfield.addActionListener(fieldal);
	yfield.addActionListener(fieldal);
	resizefactor = -1; // do not react to setInt()
	xfield.setInt(xsize);
	yfield.setInt(ysize);
	// After the initial values are filled in, the factor is set to 1, shown as 100.00 percent, and
	// updates are active again.
	resizefactor = 1;
	factorfield.setText(percentformatter.format(resizefactor));
	HotkeyMaker.forContainer(p, hotkeys, "scaledlg", null, null);
	QSwingUtilities.showWindow(jd);
    }

    /**
     * Smoothly scales to exactly newx by newy, which need not keep the aspect ratio. The
     * TYPE_INT_RGB target has no alpha channel, so the result is opaque.
     */
    private void processRescale(int newx, int newy) {
	final Image img = losslessimage
	    .getScaledInstance(newx, newy, Image.SCALE_SMOOTH);
	losslessimage = new BufferedImage(newx, newy,
					  BufferedImage.TYPE_INT_RGB);
	// draw the scaled image into a BufferedImage that can be encoded again
	losslessimage.getGraphics().drawImage(img, 0, 0, null);
	setEdited(true);
	createAndShowResultBytes();
    }

    /**
     * Does nothing when no rectangle is selected. getSubimage throws if the rectangle is not
     * inside the image. Its result shares pixel data with the full image, so drawing it into a new
     * BufferedImage gives an independent image of just the crop size.
     */
    private void processCrop() {
	Rectangle croprect = sip.getSelectedRectangle();
	if (croprect == null)
	    return;
	// rapid crop by returning a part of the whole image
	final Image img = losslessimage.getSubimage(croprect.x, croprect.y,
						    croprect.width,
						    croprect.height);
	losslessimage = new BufferedImage(croprect.width, croprect.height,
					  BufferedImage.TYPE_INT_RGB);
	// now we have a copy of the part in the background that can be saved to
	// a new JPEG
	losslessimage.getGraphics().drawImage(img, 0, 0, null);
	setEdited(true);
	createAndShowResultBytes();
    }
}
