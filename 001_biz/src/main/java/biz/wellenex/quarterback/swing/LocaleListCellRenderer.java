package biz.wellenex.quarterback.swing;

import java.awt.Component;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;

/**
 * A <code>ListCellRenderer</code> for drawing {@link java.util.Locale}s nicely
 * and {@link java.lang.String}s in them, optionally showing flags.
 * 
 * The cell renderer draws an icon if available
 * ({@link LocaleFlag#getLocaleFlag(Locale, int, int)}) and also
 * shows the name of the {@link Locale} in its own language.
 * 
 * If the value supplied is a {@link java.lang.String}, it is attempted to
 * convert it to a {@link java.util.Locale} by using
 * {@link LocaleSelector#iDToLocale(String)}; if that fails, the string is shown
 * as it is.
 */
public class LocaleListCellRenderer extends DefaultListCellRenderer {

	private int flagmode, flagheight;
	private boolean showisocode;

	public LocaleListCellRenderer(int flagmode, int flagheight, boolean showisocode) {
		this.flagmode = flagmode;
		this.flagheight = flagheight;
		this.showisocode = showisocode;
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		setIconTextGap(4);
	}

	public LocaleListCellRenderer() {
		this(4, 12, false);
	}

	// Cache of locale ID strings to their Locale objects
	private static Map stringtolocalecache = new HashMap();

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {

		if (value instanceof String) {
			String key = (String) value;
			try {
				value = stringtolocalecache.get(key);
				if (value == null) {
					value = LocaleSelector.iDToLocale(key);
					stringtolocalecache.put(key, value);
				}
			} catch (Exception e) {
				value = key;
			}
		}

		JLabel retval = (JLabel) super.getListCellRendererComponent(list,

				(value instanceof Locale) ? "" : value,
				index,
				isSelected,
				cellHasFocus);

		if (value instanceof Locale) {
			Locale locale = (Locale) value;

			String cntstr = locale.getDisplayCountry(locale);
			{
				String vari = locale.getDisplayVariant(locale);
				if (vari.length() > 0)
					cntstr = (cntstr.length() > 0 ? cntstr + ", " : "") + vari;
			}
			if (showisocode)
				cntstr = (cntstr.length() > 0 ? cntstr + ", " : "") +
						LocaleSelector.localeToID(locale);

			retval
					.setText(locale.getDisplayLanguage(locale)
							+ (cntstr.length() > 0 ? " (" + cntstr + ")" : ""));

			if (flagmode != 0) {
				retval.setIcon(LocaleFlag.getLocaleFlag(locale, flagmode, flagheight));
				setHorizontalAlignment(SwingConstants.LEADING);
			} else {
				setHorizontalAlignment(SwingConstants.CENTER);
			}
		}

		return retval;
	}
}
