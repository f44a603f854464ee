package biz.wellenex.quarterback.swing;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

/**
 * This class offers static methods to do all sorts of image manipulations.
 */
public final class ImageMixer implements SwingConstants {

  private final static byte[] emptypic = {
      (byte)137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0,
      0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0, 31, 21, (byte)196, (byte)137, 0, 0,
      0, 6, 98, 75, 71, 68, 0, -1, 0, -1, 0, -1, -96, (byte)189, (byte)167,
      (byte) 147, 0, 0, 0, 9, 112, 72, 89, 115, 0, 0, 11, 18, 0, 0, 11, 18, 1,
      -46, -35, 126, -4, 0, 0, 0, 7, 116, 73, 77, 69, 7, -44, 1, 26, 15, 37,
      19, 32, -82, -68, -42, 0, 0, 0, 13, 73, 68, 65, 84, 120, -38, 99, 96, 96,
      96, 96, 0, 0, 0, 5, 0, 1, 122, -88, 87, 80, 0, 0, 0, 0, 73, 69, 78, 68,
      -82, 66, 96, -126};

  /**
   * Only static methods; no instances.
   */
  private ImageMixer() {
    ;
  }

  /**
   * Returns a byte array that describes a one pixel PNG image with transparent
   * color.
   * @return the one pixel definition.
   */
  public static byte[] getOnePixelTransparentPNGImageData() {
    // Returns the shared array itself without copying, so callers must not modify it.
    return emptypic;
  }

  /**
   * Returns a new one pixel image that can be used as an empty transparent
   * image.
   * @param width - the width of the result image.
   * @param height - the height of the result image.
   * @return the one pixel image.
   */
  public static Image getEmptyImage(int width, int height) {
    // SCALE_FAST is enough because every pixel of the source is the same.
    return new ImageIcon(emptypic).getImage().getScaledInstance(width, height,
      Image.SCALE_FAST);
  }

  /**
   * Combine a list of images into one image.
   * @param images - list of images to combine.
   * @param orientation - the orientation of the images
   * (SwingConstants.HORIZONTAL or SwingConstants.VERTICAL).
   * @param alignment - the alignment of smaller images inside a combined line
   * (left, center or right/top, middle or botttom).
   * @param gap - a horizontal or vertical space between images.
   * @return the combined images in an BufferedImage.
   */
  public static BufferedImage combineBufferedImages(BufferedImage[] images,
    int orientation, int alignment, int gap) {
    // An empty array would give a zero-sized BufferedImage, which its constructor rejects.
    if (images == null || images.length == 0) {
      throw new IllegalArgumentException("error.noimagesgiven");
    }
    int width = 0,
      height = 0;
    // Any orientation other than HORIZONTAL is laid out vertically.
    if (orientation == SwingConstants.HORIZONTAL) {
      for (int i = 0; i < images.length; i++) {
        width += images[i].getWidth();
        height = Math.max(height, images[i].getHeight());
      }
      // Gaps go only between images, e.g. widths 10, 20, 30 with gap 5 give 60 + 2 * 5 = 70.
      width += gap * (images.length - 1);
    } else {
      for (int i = 0; i < images.length; i++) {
        width = Math.max(width, images[i].getWidth());
        height += images[i].getHeight();
      }
      height += gap * (images.length - 1);
    }
    BufferedImage retval = new BufferedImage(width, height,
      BufferedImage.TYPE_INT_ARGB);
    int x = 0,
      y = 0;
    for (int i = 0; i < images.length; i++) {
      if (orientation == SwingConstants.HORIZONTAL) {
        // CENTER centers, TOP places at 0, and any other value aligns to the bottom, e.g. height
        // 40 and image 25 gives y = 15 / 2 = 7.
        y = alignment == SwingConstants.CENTER ?
          (height - images[i].getHeight()) / 2 :
          alignment == SwingConstants.TOP ? 0 :
          height - images[i].getHeight();
      } else {
        // CENTER centers, LEFT places at 0, and any other value aligns to the right.
        x = alignment == SwingConstants.CENTER ?
          (width - images[i].getWidth()) / 2 :
          alignment == SwingConstants.LEFT ? 0 :
          width - images[i].getWidth();
      }
      BufferedImage source = images[i];
      // setData copies raw samples, so each source must first be in the same ARGB int layout as
      // retval. Indexed images are expanded and other types are redrawn.
      if (source.getColorModel() instanceof IndexColorModel) {
        source = ((IndexColorModel)images[i].getColorModel())
          .convertToIntDiscrete(images[i].getData(), true);
      } else if (source.getType() != BufferedImage.TYPE_INT_ARGB) {
        source = new BufferedImage(images[i].getWidth(),
          images[i].getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics sg = source.createGraphics();
        sg.drawImage(images[i], 0, 0, null);
        sg.dispose();
      }
      // Samples are copied, not composited: alpha is overwritten rather than blended, and the gaps
      // stay fully transparent.
      retval.setData(source.getData().createTranslatedChild(x, y));
      if (orientation == SwingConstants.HORIZONTAL) {
        // The offset advances by the original image size plus the gap.
        x += images[i].getWidth() + gap;
      } else {
        y += images[i].getHeight() + gap;
      }
    }
    return retval;
  }

  /**
   * Overlay a list of images into one same sized image.
   * @param images - list of images to combine.
   * @param xalign - the x alignment of smaller images (left, center or
   * right).
   * @param yalign - the y alignment of smaller images (top, middle or botttom).
   * @return the overlayed images in an BufferedImage.
   */
  public static BufferedImage overlayBufferedImages(BufferedImage[] images,
    int xalign, int yalign) {
    if (images == null || images.length == 0) {
      throw new IllegalArgumentException("error.noimagesgiven");
    }
    int width = 0,
      height = 0;
    for (int i = 0; i < images.length; i++) {
      width = Math.max(width, images[i].getWidth());
      height = Math.max(height, images[i].getHeight());
    }
    BufferedImage retval = new BufferedImage(width, height,
      BufferedImage.TYPE_INT_ARGB);
    // Images are drawn in array order with alpha blending, so later images lie on top.
    Graphics g = retval.createGraphics();
    for (int i = 0; i < images.length; i++) {
      BufferedImage source = images[i];
      // LEFT and RIGHT align to the edges; any other value centers, e.g. width 50 and image 31
      // gives x = 9.
      int x = xalign == SwingConstants.LEFT ? 0 :
        xalign == SwingConstants.RIGHT ? width - source.getWidth() :
        (width - source.getWidth()) / 2;
      // TOP and BOTTOM align to the edges; any other value centers.
      int y = yalign == SwingConstants.TOP ? 0 :
        yalign == SwingConstants.BOTTOM ? height - source.getHeight() :
        (height - source.getHeight()) / 2;
      g.drawImage(source, x, y, null);
    }
    g.dispose();
    return retval;
  }

  /**
   * Combine a list of images into a horizontal image.
   * @param images - list of images to combine.
   * @param gap - a horizontal or vertical space between images.
   * @return the combined images in an BufferedImage.
   */
  public static BufferedImage combineBufferedImages(BufferedImage[] images,
    int gap) {
    return combineBufferedImages(images, SwingConstants.HORIZONTAL,
      SwingConstants.CENTER, gap);
  }

  /**
   * Combine a list of images into a horizontal image.
   * @param images - list of images to combine.
   * @return the combined images in an BufferedImage.
   */
  public static BufferedImage combineBufferedImages(BufferedImage[] images) {
    return combineBufferedImages(images, SwingConstants.HORIZONTAL,
      SwingConstants.CENTER, 0);
  }
}
