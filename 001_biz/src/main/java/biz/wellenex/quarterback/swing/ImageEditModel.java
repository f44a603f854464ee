package biz.wellenex.quarterback.swing;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.ImageIcon;

/**
 * This class handles the required state information of an editable image and
 * offers conversion and manipulation methods.
 */

public class ImageEditModel {

  /**
   * Quality changes smaller than this count as no change, so float noise neither re-encodes the
   * image nor fires events.
   */
  private static final float DELTA = 0.001f;

  /**
   * originalbytes hold the data as set. resultbytes cache the encoding of losslessimage for the
   * current lossy mode and quality.
   */
  private byte[] originalbytes,
    resultbytes;
  /**
   * losslessimage is the working image that all edits act on. lossyimage is the decoded result
   * bytes when lossy, and otherwise the same object as losslessimage.
   */
  private BufferedImage losslessimage,
    lossyimage;
  /**
   * resultchanged marks resultbytes as stale. lossychanged marks lossyimage as stale relative to
   * resultbytes.
   */
  private boolean originallossy,
    lossy,
    edited,
    resultchanged,
    lossychanged;
  private float lossyquality;
  private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

  /**
   * Create an instance of an object that handles all details of changing this
   * image data.
   */
  public ImageEditModel() {
    lossyquality = 0.7f;
    originalbytes = null;
    // Starts as true so that the first fireEdited(false) in setImage is a real change and fires
    // imageChanged.
    edited = true;
  }

  /**
   * Adds a PropertyChangeListener to the listener list. The listener is
   * registered for all properties.
   * @param listener The PropertyChangeListener to be added.
   */
  public void addPropertyChangeListener(final PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(listener);
  }

  /**
   * Adds a PropertyChangeListener for a specific property. The listener will be
   * invoked only when a call on firePropertyChange names that specific
   * property. The same listener object may be added more than once. For each
   * property, the listener will be invoked the number of times it was added for
   * that property. If propertyName or listener is null, no exception is thrown
   * and no action is taken.
   * @param propertyName The name of the property to listen on.
   * @param listener The PropertyChangeListener to be added
   * @see #removePropertyChangeListener
   */
  public void addPropertyChangeListener(
    final String propertyName,
    final PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(propertyName, listener);
  }

  /**
   * Returns an array of all the property change listeners registered on this
   * component.
   * @return All of this component's PropertyChangeListeners or an empty array.
   * @see #addPropertyChangeListener
   * @see #removePropertyChangeListener
   * @see #getPropertyChangeListeners(java.lang.String)
   */
  public PropertyChangeListener[] getPropertyChangeListeners() {
    return pcs.getPropertyChangeListeners();
  }

  /**
   * Returns an array of all the listeners which have been associated with the
   * named property.
   * @param propertyName The name of the property to lookup listeners.
   * @return All of the PropertyChangeListeners associated with the named
   * property or an empty array if no listeners have been added.
   * @see #addPropertyChangeListener
   * @see #removePropertyChangeListener
   * @see #getPropertyChangeListeners
   */
  public PropertyChangeListener[] getPropertyChangeListeners(
    final String propertyName) {
    return pcs.getPropertyChangeListeners(propertyName);
  }

  /**
   * Checks if there are any listeners for a specific property.
   * @param propertyName the name of the property.
   * @return true if there are one or more listeners for the given property
   * @see #addPropertyChangeListener(java.lang.String,
   * java.beans.PropertyChangeListener)
   * @see #removePropertyChangeListener
   * @see #getPropertyChangeListeners(java.lang.String)
   */
  public boolean hasListeners(final String propertyName) {
    return pcs.hasListeners(propertyName);
  }

  /**
   * Removes a PropertyChangeListener from the listener list. This method should
   * be used to remove PropertyChangeListeners that were registered for all
   * properties. If listener is null, no exception is thrown and no action is
   * taken.
   * @param listener The PropertyChangeListener to be removed
   * @see #addPropertyChangeListener
   */
  public void removePropertyChangeListener(
    final PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(listener);
  }

  /**
   * Removes a PropertyChangeListener for a specific property.
   * @param propertyName The name of the property that was listened on.
   * @param listener The PropertyChangeListener to be removed
   * @see #addPropertyChangeListener
   */
  public void removePropertyChangeListener(
    final String propertyName, final PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(propertyName, listener);
  }

  /**
   * This method loads a new image from file. The file type depends on the
   * extension of the filename.
   * @param filename the name of the file to load.
   * @exception IOException in case of i/o problems.
   */
  public void loadImage(final String filename) throws IOException {
    // Takes the last four characters in upper case, e.g. "a.jpg" gives ".JPG". A name of four
    // characters or fewer is used whole, and ".jpeg" is not accepted.
    String ending = filename.substring(filename.length() > 4 ? filename.
                                       length() - 4 : 0).
                      toUpperCase();
    if (!".JPG".equals(ending) && !".PNG".equals(ending) && !".GIF".equals(
      ending)) {
      throw new IllegalStateException("error.unknownfiletype");
    }
    // Only JPEG counts as lossy; PNG and GIF are treated as lossless.
    final boolean ly = ".JPG".equals(ending);
    FileInputStream fis = new FileInputStream(filename);
    // The buffer is sized by available(). A short read fails with a message holding the read count
    // and the expected count.
    byte[] b = new byte[fis.available()];
    int readresult = fis.read(b);
    fis.close();
    if (readresult != b.length) {
      throw new IllegalStateException("error.filesize|" + readresult + "|" +
                                      b.length);
    }
    setImage(b, ly);
  }

  /**
   * Sets the original image data for this class.
   * @param imagedatax the original image data.
   * @param lossyx whether the original image data is lossy.
   */
  public void setImage(final byte[] imagedatax, final boolean lossyx) {
    originalbytes = imagedatax;
    originallossy = lossyx;
    // Fired before restoreImage decodes, so listeners still see the previous losslessimage at this
    // point.
    pcs.firePropertyChange("newImage", null, null);
    restoreImage();
  }

  /**
   * Returns a byte array that represents the image data presently represented
   * by this object.
   * @return the current image data.
   */
  public byte[] getImage() {
    createResultBytes();
    // An unedited model returns the original bytes unchanged. After clear this is null.
    return edited ? resultbytes : originalbytes;
  }

  /**
   * Stores the current image file to the given filename. The extension of the
   * filename should match the result lossyness.
   * @param filename the name of the file that should store the modified image.
   * @exception IOException in case of i/o problems.
   */
  public void storeImage(final String filename) throws IOException {
    createResultBytes();
    String ending = filename.substring(filename.length() > 4 ? filename.
                                       length() - 4 : 0).
                      toUpperCase();
    if (!".JPG".equals(ending) && !".PNG".equals(ending) && !".GIF".equals(
      ending)) {
      throw new IllegalStateException("error.unknownfiletype");
    }
    final boolean ly = ".JPG".equals(ending);
    // The extension must match the current mode, e.g. a lossy result cannot go to ".png". The
    // check runs before the file is opened, so a mismatch creates no file.
    if (ly != lossy) {
      throw new IllegalStateException("error.lossynessdoesnotmatch");
    }
    FileOutputStream fos = new FileOutputStream(filename);
    fos.write(getImage());
    fos.close();
  }

  /**
   * Clear all current image data.
   */
  public void clear() {
    originalbytes = null;
    losslessimage = null;
    lossyimage = null;
    resultbytes = null;
    pcs.firePropertyChange("cleared", null, null);
    // originalbytes is null from here on, so createResultBytes does nothing until a new image is
    // set.
    fireEdited(false);
  }

  /**
   * Sets the new lossyness state of this image.
   * @param lx the new lossyness.
   */
  public void setLossy(final boolean lx) {
    if (lx != lossy) {
      lossy = lx;
      fireEdited(true);
      // The old value is !lossy because lossy was just flipped, so old and new always differ.
      pcs.firePropertyChange("lossy", !lossy, lossy);
    }
  }

  /**
   * Returns the current lossyness state of this image.
   * @return true iff the represented image is lossy.
   */
  public boolean isLossy() {
    return lossy;
  }

  /**
   * Checks if the current image data is edited with respect to the original
   * image data.
   * @return true iff the current image data is edited.
   */
  public boolean isEdited() {
    return edited;
  }

  /**
   * Sets the quality of the lossy image.
   * @param lq the new quality.
   */
  public void setLossyQuality(final float lq) {
    // e.g. a change from 0.7 to 0.7005 is ignored.
    if (Math.abs(lq - lossyquality) > DELTA) {
      final float oldlossyquality = lossyquality;
      lossyquality = lq;
      fireEdited(true);
      pcs.firePropertyChange("lossyQuality", new Float(oldlossyquality),
                             new Float(lossyquality));
    }
  }

  /**
   * Returns the quality of the lossy image.
   * @return the quality.
   */
  public float getLossyQuality() {
    return lossyquality;
  }

  /**
   * Returns the lossless buffered image.
   * @return the lossless buffered image.
   */
  public BufferedImage getLossLessBufferedImage() {
    return losslessimage;
  }

  /**
   * Returns the lossy buffered image.
   * @return the lossy buffered image.
   */
  public BufferedImage getLossyBufferedImage() {
    createLossyImage();
    return lossyimage;
  }

  /**
   * Returns the width of the represented image.
   * @return the width of the represented image.
   */
  public int getImageWidth() {
    return losslessimage == null ? -1 : losslessimage.getWidth();
  }

  /**
   * Returns the height of the represented image.
   * @return the height of the represented image.
   */
  public int getImageHeight() {
    return losslessimage == null ? -1 : losslessimage.getHeight();
  }

  // private method to set edited state. Further method to realize change messages
  private void fireEdited(boolean newval) {
    // Any true call marks the result stale even when edited was already true; a false call never
    // clears it.
    resultchanged |= newval;
    // imageChanged fires only on an actual transition of edited.
    if (newval == edited) {
      return;
    }
    final boolean oldval = edited;
    edited = newval;
    pcs.firePropertyChange("imageChanged", oldval, edited);
  }

  // puts the original image back to the represented image
  private void restoreImage() {
    lossy = originallossy;
    try {
      // Any failure, including null originalbytes, leaves losslessimage null. ImageIO.read also
      // returns null when no reader matches.
      losslessimage = ImageIO.read(new ByteArrayInputStream(originalbytes));
    }
    catch (Exception e) {
      losslessimage = null;
    }
    // Passing !lossy as the old value makes this event fire every time.
    pcs.firePropertyChange("imageLossy", !lossy, lossy);
    fireEdited(false);
    // Set explicitly because fireEdited(false) cannot set it, and the restored image must be
    // encoded again.
    resultchanged = true;
  }

  // generates the current result bytes
  private void createResultBytes() {
    // Encoding is lazy: it runs only when the result is stale and an image is loaded.
    if (resultchanged && originalbytes != null) {
      resultchanged = false;
      // Writes JPG when lossy and PNG otherwise, so a GIF original becomes PNG. With no writer
      // found, resultbytes become an empty array.
      Iterator iter = ImageIO.getImageWritersByFormatName(lossy ? "JPG" :
        "PNG");
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      if (iter.hasNext()) {
        ImageWriter writer = (ImageWriter)iter.next();
        ImageWriteParam iwp = writer.getDefaultWriteParam();
        if (lossy) {
          // ImageWriteParam accepts setCompressionQuality only in MODE_EXPLICIT, so the mode must
          // be set first.
          iwp.setCompressionMode(
            javax.imageio.ImageWriteParam.MODE_EXPLICIT);
          iwp.setCompressionQuality(lossyquality);
        }
        MemoryCacheImageOutputStream mcios = new MemoryCacheImageOutputStream(
          baos);
        writer.setOutput(mcios);
        if (lossy) {
          // Copies onto an RGB image to drop the alpha channel before JPEG encoding. Transparent
          // areas keep the new image's initial black.
          BufferedImage img2 = new BufferedImage(losslessimage.getWidth(),
            losslessimage.getHeight(), BufferedImage.TYPE_INT_RGB);
          Graphics g = img2.getGraphics();
          g.drawImage(new ImageIcon(losslessimage).getImage(), 0, 0, null);
          g.dispose();
          IIOImage iioimg = new IIOImage(img2, null, null);
          try {
            writer.write(null, iioimg, iwp);
            mcios.close();
          }
          catch (IOException ioe) {
            ;
          }
        } else {
          IIOImage iioimg = new IIOImage(losslessimage, null, null);
          try {
            writer.write(null, iioimg, iwp);
            mcios.close();
          }
          catch (IOException ioe) {
            ;
          }
        }
      }
      // lossychanged makes the next getLossyBufferedImage decode these bytes again. The
      // imageChanged event with null values is always delivered.
      resultbytes = baos.toByteArray();
      lossychanged = true;
      pcs.firePropertyChange("imageChanged", null, null);
    }
  }

  // generates the lossy image
  private void createLossyImage() {
    if (lossy) {
      createResultBytes();
      if (lossychanged) {
        try {
          lossyimage = ImageIO.read(new ByteArrayInputStream(resultbytes));
        }
        catch (IOException e) {
          lossyimage = null;
        }
        lossychanged = false;
      }
    } else {
      // In lossless mode, both getters return the same object.
      lossyimage = losslessimage;
    }
  }

  /**
   * Tries to set the result image length to be smaller than the given limit, if
   * the current image data is lossy.
   * @param size the maximum size allowed.
   * @param maxquality the maximum quality to allow.
   * @return the resulting size.
   */
  public int setLossyQualityBySize(int size, float maxquality) {
    // A lossless result cannot be tuned, so its size is returned even when it exceeds size.
    if (!lossy) {
      createResultBytes();
      return resultbytes.length;
    }
    // The accepted window is 90% to 100% of size, e.g. size 100000 accepts 90000 to 100000 bytes.
    final int minsize = (int)(size * 0.9f);
    // Bisects the quality, starting at maxquality / 2 and halving the step until it falls below
    // .02. With maxquality 1 the steps are .25, .125, .0625 and .03125, and the quality never
    // reaches maxquality.
    float newq = maxquality / 2f;
    setLossyQuality(newq);
    createResultBytes();
    for (float qdiff = newq / 2f;
         (resultbytes.length < minsize || resultbytes.length > size)
         && qdiff > .02f; qdiff = qdiff / 2f) {
      newq += resultbytes.length < minsize ? qdiff : -qdiff;
      setLossyQuality(newq);
      createResultBytes();
    }
    return resultbytes.length;
  }

  /**
   * Rescales the image data to the given dimension. If wanted an optional
   * aspect ratio check will be performed.
   * @param newx the new image width.
   * @param newy the new image height.
   * @param keepratio - choose whether the ratio can be changed or not. If the ratio should be kept, the smaller of the x and y scale ratios is used for both dimensions.
   */
  public void rescaleImage(int newx, int newy, boolean keepratio) {
    if (keepratio) {
      // e.g. 400x300 to 200x200: xratio .5 < yratio .667, so newy = 150 and the result is 200x150.
      float oldx = (float)losslessimage.getWidth();
      float oldy = (float)losslessimage.getHeight();
      float xratio = (float)newx / oldx;
      float yratio = (float)newy / oldy;
      if (xratio < yratio) {
        newy = (int)(oldy * xratio);
      } else {
        newx = (int)(oldx * yratio);
      }
    }
    // An unchanged size returns without redrawing and without marking the image edited.
    if (newx == losslessimage.getWidth()
          && newy == losslessimage.getHeight()) {
      return;
    }
    Image img = losslessimage.getScaledInstance(newx, newy, Image.
      SCALE_SMOOTH);
    // ARGB keeps any transparency of the scaled image.
    losslessimage = new BufferedImage(newx, newy, BufferedImage.
                                      TYPE_INT_ARGB);
    losslessimage.getGraphics().drawImage(img, 0, 0, null);
    fireEdited(true);
  }

  /**
   * Crop this image.
   * @param croprect the rectangle to crop.
   */
  public void cropImage(Rectangle croprect) {
    if (croprect == null) {
      return;
    }
    // getSubimage shares its data with the source; copying into a new image detaches it. The
    // rectangle must lie inside the image.
    Image img = losslessimage.getSubimage(croprect.x, croprect.y, croprect.
      width, croprect.height);
    losslessimage = new BufferedImage(croprect.width, croprect.height,
                                      BufferedImage.TYPE_INT_ARGB);
    losslessimage.getGraphics().drawImage(img, 0, 0, null);
    fireEdited(true);
  }

  /**
   * This method softens the image by the given amount from 0 (none) to 1 (full
   * smoothing effect).
   * @param factor - the amount.
   */
  public void softenImage(float factor) {
    // The kernel weights sum to 1 (4 * factor + 1 - 4 * factor), so overall brightness is kept.
    // Factor 0 leaves pixels unchanged, and 0.2 weights all five cells equally. EDGE_NO_OP copies
    // border pixels unchanged.
    losslessimage
      = new ConvolveOp(new Kernel(3, 3,
                                  new float[] {0, factor, 0, factor,
                                  1 - 4 * factor, factor,
                                  0, factor, 0}),
                       ConvolveOp.EDGE_NO_OP, null).
        filter(losslessimage, null);
    fireEdited(true);
  }

}
