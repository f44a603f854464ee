/*
 * Builds a captioned picture from a PIC/TEXT/LABEL parameter map; a missing or empty PIC marks it
 * undefined and fills placeholder values. The picture's location comes from getFromEngine with key
 * 200, and null means it could not be resolved. For target 300 printTo writes a scaled image
 * command, and for other targets a centered paragraph with the img tag and an emphasized caption.
 */
package de.cyteria.helpsetmaker.util.entities;

import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class Image
	extends Entity
{
	/**
	 * The fixed US locale makes the decimal separator a dot, and two fraction digits give values
	 * such as 0.80.
	 */
	private static final NumberFormat doubleformatter = NumberFormat.getNumberInstance(
			new Locale ( "en", "US" ) );

	static {
		doubleformatter.setMinimumFractionDigits(2);
		doubleformatter.setMaximumFractionDigits(2);
	}

	private boolean defined;

	public Image(final Map params) {
		// A missing PIC key and a PIC whose text is empty both count as undefined.
		this.defined = (params.containsKey("PIC")
			&& params.get("PIC").toString().length() > 0);
		setAttr("DEFINED", new Boolean(defined).toString());
		setAttr("COUNTER", "0");

		if (defined) {
			setAttr("PIC", params.get("PIC").toString());
			// TEXT and LABEL default to the PIC value when they are absent.
			setAttr("TEXT",
				params.containsKey("TEXT")
				? params.get("TEXT").toString()
				: getAttr("PIC"));
			setAttr("LABEL",
				params.containsKey("LABEL")
				? params.get("LABEL").toString()
				: getAttr("PIC"));
		} else {
			setAttr("PIC", "[undefined]");
			setAttr(
				"TEXT", RB.getString(getRB(), "text.undefined"));
			setAttr("LABEL", "[undefined]");
		}
	}

	@Override
	public int hasProcessingProblem(final int targets) {
		// The check runs only when bit 1 of targets is set, and the lookup always uses target 100.
		if ((targets & 1) > 0) {
			if (!defined
				|| getFromEngine(100,
					200, getAttr("PIC"))
				== null) {
				return 1;
			}
		}
		return 0;
	}

	public void setCounter(final int counter) {
		setAttr("COUNTER", Integer.toString(counter));
	}

	@Override
	public void printTo(final int target, final Writer w)
		throws IOException
	{

		if (target == 300) {
			String urli = getFromEngine(target, 200,
                                        getAttr("PIC"));
                        // An unresolved location writes the not-found template with the PIC name
                        // in place of the image.
                        if(urli == null)
                          w.write("\n\n" + MF.format(RB.getString(getRB(), "tmpl.picnotfound"), convertNormalText(target, getAttr("PIC"))));
			else
			  try {
				// If the engine returns null, parseInt throws NumberFormatException, which is
				// caught below, so nothing is written for this image.
				final int width =
					Integer.parseInt(
					getFromEngine(target, 260,
					getAttr("PIC")));
				final int normwidth =
					Integer.parseInt(
					getDocumentProperty("latex.image.pixels", "640"));
				double factor =
					Double.parseDouble(
						getDocumentProperty("latex.image.maxwidth",
						"0.8"));
				// Narrower pictures are scaled down in proportion. Example: width 320, pixels 640
				// and maxwidth 0.8 give 0.4, formatted as 0.40 and written as .40\textwidth.
				if (width < normwidth) {
					factor *= (width / (double) normwidth);
				}
				String s = doubleformatter.format(factor);
				if (s.startsWith("0")) {
					s = s.substring(1);
				}
				w.write("\n\\hsmimage{" + urli + "}{"
					+ s
					+ "\\textwidth}{"
					+ convertNormalText(target, getAttr("TEXT"))
					+ "}\n");

			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		} else {
			// Targets 100 and 200 get a plain br; every other target gets the self-closing form.
			w.write("<br" + (target != 100 && target != 200
				? "/" : "") + ">");
			w.write("<p align=\"center\">\n");
			final Iterator it = elements();
			while (it.hasNext()) {
				((Entity) it.next()).printTo(target, w);
			}
			// Reads the DEFINED attribute, not the field.
			if (new Boolean(getAttr("DEFINED")).booleanValue()) {
				final String urli = getFromEngine(target, 200,
					getAttr("PIC"));
				if(urli == null)
					w.write(MF.format(RB.getString(getRB(), "tmpl.picnotfound"), getAttr("PIC")));
				else
					w.write("<img src=\""
						+ urli
						+ "\""
						+ getFromEngine(target,
						250,
						getAttr("PIC"))
						+ (target != 100 && target != 200
						? " />" : ">"));
				w.write("<br" + (target != 100 && target != 200
					? "/" : "") + ">");
				w.write("\n<em>" + convertNormalText(target,
					getAttr("TEXT")) + "</em>");
			} else {
				// Undefined pictures show a template filled with COUNTER, which starts at 0 and is
				// changed through setCounter.
				w.write("<em>" + convertNormalText(target,
					MF.format(RB.getString(getRB(), "tmpl.undefined"),
					getAttr("COUNTER"))) + "</em>");
			}
			w.write("</p>");
			if (target != 100 && target != 200) {
				w.write("<br/>\n");
			} else {
				w.write("<br>\n");
			}

		}
	}
}
