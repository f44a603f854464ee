package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.RB;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;

/**
 * Produces views of languages/countries as {@link javax.swing.ImageIcon}s.
 */

public class LocaleFlag {
	private LocaleFlag() { // prevent instanziation
	}

	private static Map emptyflagcache = new HashMap();
	private static Map localetoiconcache = new HashMap();

	private static ResourceBundle rb = RB.getBundle(LocaleFlag.class);

	private static Image createLanguageOnlyImage(Image image, int flagmode) {

		if (flagmode == 4)
			return image;

		// otherwise: brighten in mode 3, gray out in all other modes
		ImageFilter filter = flagmode == 3 ? new BrightenFilter(true, 70) : new GrayFilter(true, 20);
		ImageProducer prod = new FilteredImageSource(image.getSource(), filter);
		Image grayImage = Toolkit.getDefaultToolkit().createImage(prod);
		return grayImage;
	}

	/**
	 * Returns an {@link javax.swing.ImageIcon} with a view of a {@link Locale}.
	 * If no flag is found, a scaled empty image is returned.
	 * 
	 * @param locale the {@link Locale} whose flag is to be found; country and
	 *               variant may be empty strings ("").
	 * @param flagmode 1 = show no flag for languages without a specific country
	 *        (return onepix.png scaled to the flag size) <br>
	 *        3 = for languages without a specific country show the flag
	 *        brightened <br>
	 *        4 = show full-color flags in all cases <br>
	 *        any other value = for languages without a specific country show
	 *        the flag grayed out
	 * @param flagheight the height in pixel the image is to be resized to.
	 */

	public static ImageIcon getLocaleFlag(final Locale locale,
			int flagmode, int flagheight) {
		ImageIcon theicon = (ImageIcon) localetoiconcache.get(
				LocaleSelector.localeToID(locale) +
						"-" + flagmode + "-" + flagheight);
		boolean languageonly;

		if (theicon == null) {
			languageonly = false;

			/* Hierarchy of names to try */
			List ids = new LinkedList();

			String l = locale.getLanguage(), c = locale.getCountry(), v = locale.getVariant();

			if (c == null)
				c = "";
			if (v == null)
				v = "";

			languageonly = "".equals(c);

			if (languageonly) {
				if (flagmode != 1) { // language-only but not strict
					if (!"".equals(v)) {
						ids.add(l + "_" + v);
					}
					ids.add(l);
				}
			} else {
				if (!"".equals(v)) {
					ids.add(l + "_" + c + "_" + v);
				}
				ids.add(l + "_" + c);
				if (!"".equals(v)) {
					ids.add(c + "_" + v);
				}
				ids.add(c);
			}

			/*
			 * Now go through all possible flag locations in the hierarchy and pick the
			 * first one found.
			 */

			Iterator it = ids.iterator();
			while (it.hasNext()) {
				String orig = (String) it.next();
				String rbrev = RB.getString(rb, orig);
				theicon = ResourceLoader.getImageIconOrNull("flags/" + rbrev + ".png");
				if (theicon == null)
					continue;

				if (theicon.getIconHeight() > flagheight) {
					theicon = new ImageIcon(
							theicon.getImage().getScaledInstance(-1, flagheight, Image.SCALE_SMOOTH));
				}

				if (languageonly) {
					theicon = new ImageIcon(createLanguageOnlyImage(theicon.getImage(), flagmode));
				}

				break;
			}

			if (theicon == null) {
				theicon = (ImageIcon) emptyflagcache.get(new Integer(flagheight));
				if (theicon == null) {
					theicon = ResourceLoader.getImageIcon("onepix.png");
					theicon = new ImageIcon(theicon.getImage().getScaledInstance(3 * flagheight / 2, flagheight,
							Image.SCALE_FAST));
					emptyflagcache.put(new Integer(flagheight), theicon);
				}
			}
			localetoiconcache
					.put(LocaleSelector.localeToID(locale) + "-" + flagmode + "-" + flagheight, theicon);
			return theicon;
		} else {
			return theicon;
		}
	}

	private static class BrightenFilter extends RGBImageFilter {
		private boolean brighter;
		private int percent;

		public BrightenFilter(boolean brighter_, int percent_) {
			this.brighter = brighter_;
			this.percent = percent_;
			canFilterIndexColorModel = true;
		}

		public int filterRGB(int x, int y, int rgb) {
			return (rgb & 0xFF000000)
					| (filter(rgb >> 16) << 16)
					| (filter(rgb >> 8) << 8)
					| (filter(rgb));
		}

		private int filter(int color) {
			color &= 0xFF;
			return Math.max(0, Math.min(255,
					brighter
							? 255 - ((255 - color) * (100 - percent) / 100)
							: color * (100 - percent) / 100));
		}
	}
}
