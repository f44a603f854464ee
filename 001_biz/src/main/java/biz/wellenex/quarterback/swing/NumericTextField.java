package biz.wellenex.quarterback.swing;

import java.text.DecimalFormatSymbols;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * TextField to accept only numeric input.<BR>
 * By default only integer input (digits and minus) is accepted; in floating
 * mode floating point numbers with the language dependent decimal separator
 * and an exponent are accepted, too.
 */
public class NumericTextField extends JTextField {
	private final static char COMMA=',';
	private final static char FULLSTOP='.';

	private char currentseparator;

	private char getCurrentSeparator() {
		return (new DecimalFormatSymbols(getLocale())). getDecimalSeparator();
	}

	protected boolean floating;

	/**
	 * Create a text field with language dependent separator and floating point number support.
	 * @param cols		the text field column count
	 * @param floatingx	set floating mode
	 */
	public NumericTextField(int cols, boolean floatingx) {
		super(cols);
		floating = floatingx;
		// The separator is taken from the component's locale once, here; later locale changes are
		// not picked up by the filters.
		currentseparator=getCurrentSeparator();

		// following only needed in floating mode
		if (floating)
			setDocument(new PlainDocument() {
				// Replaces the integer document that JTextField created through
				// createDefaultModel.
				public void insertString(int offs, String str, AttributeSet a)
						throws BadLocationException {
					if (str==null)
						return;
					StringBuffer sb=new StringBuffer(str);
					String tex=NumericTextField.this.getText();
					int i=0;
					// State is taken from the whole current text, so the result keeps at most one
					// separator, one minus before the exponent and one exponent.
					boolean isstopset=tex.indexOf(currentseparator)>=0;
					boolean isminusset=tex.indexOf('-')>=0;
					boolean isexpset=tex.indexOf('E')>=0||tex.indexOf('e')>=0;
					char lastchar=(tex.length()==0)?0:tex.charAt(
							tex.length()-1);

					while (i<sb.length()) {
						char currchar=sb.charAt(i);
						// exponent check
						if (currchar=='E'||currchar=='e') {
							if (isexpset)
								sb.deleteCharAt(i);
							else if (lastchar=='-'||lastchar==0) {
								// an exponent needs a preceding number
								sb.deleteCharAt(i);
							} else {
								// After an exponent a new minus is allowed, and no further
								// separator is accepted.
								isminusset=false;
								isstopset=true;
								isexpset=true;
								lastchar=currchar;
								++i;
							}
						} else if (currchar=='-'&&!isminusset&&(offs+i==0||"Ee".indexOf(
								(i>0)?sb.charAt(i-1):tex.charAt(offs-1))>=0)) {
							// A minus is kept only at offset 0 or directly after E or e.
							isminusset=true;
							lastchar=currchar;
							++i;
						} else if (Character.isDigit(currchar)) {
							++i;
							lastchar=currchar;
						} else // wrong separator char
						if ((currchar==COMMA||currchar==FULLSTOP)
								&&!isstopset) {
							// Either a comma or a full stop is rewritten to the locale separator.
							// Pasting "1,5e-3" into an empty field where the separator is '.'
							// inserts "1.5e-3".
							sb.setCharAt(i, currentseparator);
							isstopset=true;
							lastchar=currchar;
							++i;
						} else {
							sb.deleteCharAt(i);
						}
					}
					if (sb.length()>0)
						super.insertString(offs, sb.toString(), a);
				}
			});
	}

	/**
	 * Create a text field with language dependent separator support.
	 * @param cols		the text field column count
	 */
	public NumericTextField(int cols) {
		this(cols, false);
		currentseparator=getCurrentSeparator();
	}

	/**
	 * Create an integer textfield document.
	 * @return the document
	 */
	protected Document createDefaultModel() {
		return new IntegerDocument() {
			public void insertString(int offs, String str, AttributeSet a)
					throws BadLocationException {
				if (str==null)
					return;
				StringBuffer sb=new StringBuffer(str);
				int i=0;
				boolean isminusset=NumericTextField.this.getText().indexOf('-')>=0;

				while (i<sb.length()) {
					char currchar=sb.charAt(i);

					// A minus is kept only at offset 0 and only if the text has none yet; every
					// other non-digit is dropped.
					if (currchar=='-'&&!isminusset&&offs+i==0) {
						isminusset=true;
						++i;
					}
					// is it a digit?
					else if (Character.isDigit(currchar)) {
						++i;
					} else
						sb.deleteCharAt(i);
				}
				if (sb.length()>0)
					super.insertString(offs, sb.toString(), a);
			}
		};
	}

	/**
	 * Set the textfield text according to the int value.
	 * @param value		the int value
	 */
	public void setInt(int value) {
		setText(Integer.toString(value));
	}

	/**
	 * Set the textfield text according to the double value.
	 * @param value		the double value
	 */
	public void setDouble(double value) {
		setText(Double.toString(value));
	}

	/**
	 * Set the textfield text according to the Integer value.
	 * Set to "" if null.
	 * @param value		the Integer object value
	 */
	public void setInteger(Integer value) {
		setText((value==null)?"":value.toString());
	}

	/**
	 * Set the textfield text according to the Double value.
	 * Set to "" if null.
	 * @param value		the Double object value
	 */
	public void setDoubleAsObject(Double value) {
		setText((value==null)?"":value.toString());
	}

	public boolean isFloating() {
		return floating;
	}

	/**
	 * Return the int value of the textfield content.
	 * @param defaultv the default value
	 * @return the value
	 */
	public int getInt(int defaultv) {
		String text=getText();
		// handle possible decimal point
		if (text.indexOf(currentseparator)>=0)
			text=new String(text.substring(
					0, text.indexOf(currentseparator)));
		// handle case of "-" minus sign entered
		if (text.equals("-"))
			text=null;
		// The text is cut at the separator, so "12.7" gives 12 without rounding. A lone minus or
		// empty text gives defaultv; values beyond int range throw NumberFormatException.
		return (text==null||text.length()==0)?defaultv:Integer.parseInt(text);
	}

	/**
	 * Return the int value of the textfield content (0 if empty).
	 * @return the value
	 */
	public int getInt() {
		return getInt(0);
	}

	/**
	 * Return the double value of the textfield content.
	 * @return the value
	 */
	public double getDouble() {
		return getDoubleAsObject().doubleValue();
	}

	public Integer getInteger() {
		String text=getText();

		// handle possible decimal point
		if (text.indexOf(currentseparator)>=0)
			text=new String(text.substring(0, text.indexOf(currentseparator)));
		// handle case of "-" minus sign entered
		if (text.equals("-"))
			text=null;
		// Empty text or a lone minus gives 0, never null.
		return (text==null||text.length()==0)?new Integer(
				0):new Integer(text);
	}

	public Double getDoubleAsObject() {
		// A comma becomes '.' only when the locale separator is a comma. A trailing minus is
		// dropped, then a trailing separator or E gets a 0: "2e-" becomes "2e0" (2.0) and "3,"
		// becomes "3.0".
		String text=getText();

		// a comma as decimal separator is converted to the Java format
		if (text.indexOf(',')>=0)
		if (currentseparator==',')
			text=(new String(text)).replace(',', '.');
		// drop a trailing minus sign
		if (text.endsWith("-"))
			text=text.substring(0, text.length()-1);
		// accept "m." without number behind decimal point as "m.0" etc.
		if (text.endsWith(".")||text.endsWith(",")||text.endsWith("E")||text
				.endsWith("e"))
			text=text+"0";
		// empty entry gives 0.0
		return (text==null||text.length()==0)?new Double(
				0.0):new Double(text);
	}

	public boolean isEmpty() {
		return getText()==null||getText().length()==0;
	}

	// 'handmade double number field'/'int number field' differ in
	// insertString() method only
	private static class IntegerDocument extends PlainDocument {
		/**
		 * Accepts digits and minus anywhere; the subclass from createDefaultModel restricts the
		 * minus before calling this.
		 */
		public void insertString(int offs, String str, AttributeSet a)
				throws BadLocationException {
			if (str==null)
				return;
			StringBuffer sb=new StringBuffer(str);
			int i=0;

			while (i<sb.length()) {
				char currchar=sb.charAt(i);

				// is it a digit or a minus?
				if (Character.isDigit(currchar)||currchar=='-')
					++i;
				else
					sb.deleteCharAt(i);
			}
			if (sb.length()>0)
				super.insertString(offs, sb.toString(), a);
		}
	}
}
