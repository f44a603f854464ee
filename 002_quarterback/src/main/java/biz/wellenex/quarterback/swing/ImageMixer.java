package biz.wellenex.quarterback.swing;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

/**
 * Just a few things that, for some reason, are not part of javax.swing.
 * 
 */
 public final class ImageMixer implements SwingConstants {
    /**
     * Static helpers only; never instantiated.
     */
    private ImageMixer() {
	}

    /**
     * Returns a 128 byte Array containing an one pixel wide and high
     * transparent PNG image. These images in PNG-format can be used in
     * ImageIcons.
     */
    public static byte[] getOnePixelTransparentPNGImageData() {
       // This is the shared array itself, not a copy; a write by a caller changes every later
       // image built from it.
       return emptypic;
    }

    public static Image getEmptyImage(int width, int height) {
       // getScaledInstance with SCALE_FAST may produce its pixels only when the image is first
       // drawn.
       return new ImageIcon(emptypic).getImage().getScaledInstance(width,
	   height, Image.SCALE_FAST);
    }

    private static final byte emptypic[];
    static {
	// A new byte array is zero-filled, so only the non-zero bytes are assigned below.
	final byte[] e = new byte[128];
	e[0] = (byte) 0x89;
	e[1] = 0x50;// P
	e[2] = 0x4E;
	e[3] = 0x47;
	e[4] = 0x0D;
	e[5] = 0x0A;
	e[6] = 0x1A;
	e[7] = 0x0A;
	// length and name of the IHDR-chunk, 0000000D for the length and 49484452
	// for IHDR
	e[11] = 0x0D;

	e[12] = 0x49;
	e[13] = 0x48;
	e[14] = 0x44;
	e[15] = 0x52;

	// width and height, one pixel in length
	e[19] = 1;
	e[23] = 1;

	// bit depth 8, RGBA
	e[24] = 8;
	e[25] = 6;

	// CRC for IHDR-chunk
	e[29] = 0x1F;
	e[30] = 0x15;
	e[31] = (byte) 0xC4;
	e[32] = (byte) 0x89;

	// bKGD-chunk
	e[36] = 0x06;

	e[37] = 0x62;
	e[38] = 0x4B;
	e[39] = 0x47;
	e[40] = 0x44;
	// bKGD-color
	e[42] = (byte) 0xFF;

	e[44] = (byte) 0xFF;

	e[46] = (byte) 0xFF;

	// CRC
	e[47] = (byte) 0xA0;
	e[48] = (byte) 0xBD;
	e[49] = (byte) 0xA7;
	e[50] = (byte) 0x93;
	e[53] = 0;

	// pHYs-chunk
	e[54] = 0x09;

	e[55] = 0x70;
	e[56] = 0x48;
	e[57] = 0x59;
	e[58] = 0x73;

	e[61] = 0x0B;
	e[62] = 0x12;
	e[65] = 0x0B;
	e[66] = 0x12;
	// unit is the metre
	e[67] = 0x01;

	// CRC
	e[68] = (byte) 0xD2;
	e[69] = (byte) 0xDD;
	e[70] = 0x7E;
	e[71] = (byte) 0xFC;
	e[72] = 0;

	// tIME-chunk
	e[75] = 0x07;
	e[76] = 0x74;
	e[77] = 0x49;
	e[78] = 0x4D;
	e[79] = 0x45;
	e[80] = 0x07;
	e[81] = (byte) 0xD4;

	// month, day, hour, minute, second
	e[82] = 0x01;
	e[83] = 0x1A;
	e[84] = 0x0F;
	e[85] = 0x25;
	e[86] = 0x13;

	// CRC
	e[87] = 0x20;
	e[88] = (byte) 0xAE;
	e[89] = (byte) 0xBC;
	e[90] = (byte) 0xD6;
	e[91] = 0x00;

	// data-chunk
	e[94] = 0x0D;

	e[95] = 0x49;
	e[96] = 0x44;
	e[97] = 0x41;
	e[98] = 0x54;

	e[99] = 0x78;
	e[100] = (byte) 0xDA;

	e[101] = 0x63;
	e[102] = 0x60;
	e[103] = 0x60;
	e[104] = 0x60;
	e[105] = 0x60;
	e[109] = 5;
	e[111] = 1;

	// CRC
	e[112] = 0x7A;
	e[113] = (byte) 0xA8;
	e[114] = 0x57;
	e[115] = 0x50;
	e[116] = 0;

	// IEND-chunk
	e[120] = 0x49;
	e[121] = 0x45;
	e[122] = 0x4E;
	e[123] = 0x44;
	e[124] = (byte) 0xAE;
	e[125] = 0x42;
	e[126] = 0x60;
	e[127] = (byte) 0x82;
		emptypic = e;
    };

    /**
     * Takes the given array of images and creates a new image containing the
     * given elements. The orientation is HORIZONTAL or else vertical. The
     * alignment is CENTER, TOP (horizontal) or LEFT (vertical); any other value
     * aligns the images to the bottom or the right.
     */
    public static BufferedImage combineBufferedImages(BufferedImage[] images,
	    int orientation, int alignment, int gap) {
		// A null or empty array is rejected; the message is a key string.
		if ( images == null || images.length == 0) throw new IllegalArgumentException("error.noimagesgiven");
		int width, height;
			width = height = 0;
		// Example: images 10x4 and 6x8 with gap 2 give 10+6+2 = 18 wide and 8 high horizontally,
		// or 10 wide and 4+8+2 = 14 high vertically.
		if (orientation == HORIZONTAL) {
			for ( int i =0;i<images.length;i++) {
				width+= images[i].getWidth();
				height = Math.max(height,images[i].getHeight());
			}
			width+= gap*(images.length-1);
		} else {
			for (int i=0;i<images.length;i++) {
				width = Math.max(width,images[i].getWidth());
				height += images[i].getHeight();
			}
			height+=gap*(images.length-1);
		}	
		BufferedImage retval = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);

		int x = 0, y = 0;

		for ( int i = 0;i<images.length;i++) {
			if (orientation == HORIZONTAL) {
				// With CENTER the 10x4 image sits at y = (8-4)/2 = 2; odd differences round down.
				y = (alignment == CENTER)? (height-images[i].getHeight())/2:
				 (alignment==TOP?0:height-images[i].getHeight());
			} else {
				x = (alignment == CENTER)?(width - images[i].getWidth())/2:
				 (alignment==LEFT?0:width-images[i].getWidth());
			}
			BufferedImage source = images[i];
			// setData copies raw samples, so an indexed image is expanded to ARGB first; otherwise
			// its palette indices would be written as colour values.
			if ( images[i].getColorModel() instanceof IndexColorModel ) {
				source = ((IndexColorModel)images[i].getColorModel()).convertToIntDiscrete(images[i].getData(),true);
			} 
			// The translated child places the samples at (x, y); area covered by no source stays
			// zero, which is transparent in TYPE_INT_ARGB.
			retval.setData(source.getData().createTranslatedChild(x,y));
			// Only the coordinate along the orientation advances; in the example the second image
			// starts at x = 10 + 2 = 12.
			if (orientation == HORIZONTAL) x+=images[i].getWidth()+gap; else
				y+= images[i].getHeight()+gap;
		}
		return retval;
    }

    /**
     * Combines the images horizontally and centered with the given gap.
     */
    public static BufferedImage combineBufferedImages(BufferedImage[] images, int gap) {
	return combineBufferedImages(images, HORIZONTAL, CENTER, gap);
    }

    /**
     * Combines the images horizontally and centered without gap.
     */
    public static BufferedImage combineBufferedImages(BufferedImage[] images) {
	// In SwingConstants both HORIZONTAL and CENTER equal 0, so these zeros mean horizontal,
	// centered and no gap.
	return combineBufferedImages(images, 0, 0, 0);
    }
}
