package biz.wellenex.quarterback.swing;

import java.text.DecimalFormatSymbols;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
Text field for numeric user input - integers or doubles.
*/

public
class NumericTextField extends	JTextField {

    private static final char COMMA = ',';

    private static final char FULLSTOP = '.';

    // Decimal separator of the locale, determined at construction time.
    char currentseparator;

    protected boolean floating;

    private char getCurrentSeparator() {
	DecimalFormatSymbols dfs =
	    new DecimalFormatSymbols(getLocale());
	return dfs.getDecimalSeparator();
    }


    /**
       Creates a Numeric TextField with the specified number of columns
       (see {@link JTextField#JTextField(int)}) and a floating/integer
       property as specified in <code>isfl</code>.
       If the parameter <code>isfl</code> is not <code>true</code> no
       comma (decimal separator, <code>.</code>) can be entered.
     */
    public NumericTextField(int columns, boolean isfl) {
	// The JTextField constructor installs the integer-filtering model from createDefaultModel
	// before this body runs. Floating fields replace it below.
	super(columns);
	this.floating = isfl;
	currentseparator = getCurrentSeparator();
	if (floating) {
            setDocument(new PlainDocument() {
		    public void insertString(int offs, String str,
					     AttributeSet a)
			throws BadLocationException {
			if (str == null) {
			    return;
			}
			StringBuffer sbss = new StringBuffer(str);
			// The flags are taken from the whole current text, not only from the text before the
			// caret, so for example a second minus is refused anywhere once one exists.
			String tex = NumericTextField.this.getText();
			int i = 0;
			boolean isstopset =
			    (tex.indexOf(currentseparator) >= 0);
			boolean isminusset = (tex.indexOf('-') >= 0);
			boolean isexpset =
			    tex.indexOf('E') >= 0
			    || tex.indexOf('e') >= 0;
			// lastchar is the last character of the existing text, not the one before the
			// insertion point. 0 stands for an empty field.
			char lastchar =
			    tex.length() == 0
			    ? 0
			    : (tex.charAt(tex.length()-1));
			while (i < sbss.length()) {
			    char currchar = sbss.charAt(i);
			    if (currchar == 'E' || currchar == 'e') {
				if (isexpset) {
				    sbss.deleteCharAt(i);
				} else {
				    // An exponent is refused in an empty field and directly after a minus.
				    if (lastchar == '-'
					|| lastchar == 0) {
					sbss.deleteCharAt(i);
				    } else {
					// After the exponent one more minus is allowed for its sign, and no further
					// decimal separator is accepted.
					isminusset = false;
					isstopset = true; // no more COMMA
					isexpset = true;
					lastchar = currchar;
					i++;
				    }
				}
			    } else if (currchar == '-') {
				// A minus is kept only at the very start or right after E/e. The previous
				// character comes from the inserted text if there is one there, otherwise from the
				// field before the offset.
				char prevchar = (i > 0)
				    ? sbss.charAt(i-1)
				    : (offs > 0 ? tex.charAt(offs-1) : 0);
				if (isminusset
				    || !(prevchar == 0 || prevchar == 'E'
					 || prevchar == 'e')) {
				    sbss.deleteCharAt(i);
				} else {
				    isminusset = true;
				    lastchar = currchar;
				    i++;
				}
			    } else if (Character.isDigit(currchar)) {
				lastchar = currchar;
				i++;
			    } else if (currchar == COMMA
				       || currchar == FULLSTOP) {
				if (isstopset) {
				    sbss.deleteCharAt(i);
				} else {
				    // Both ',' and '.' are accepted and stored as the locale separator. With a
				    // comma locale, typing "3.5" yields "3,5".
				    sbss.setCharAt(i,
						   currentseparator);
				    isstopset = true;
				    lastchar = currchar;
				    i++;
				}
			    } else {
				// Any other character is dropped, so pasting "1 000" inserts "1000".
				sbss.deleteCharAt(i);
			    }
			}
			if (sbss.length() > 0) {
			    super.insertString(offs, sbss.toString(), a);
			}
		    }
		});
	}
    }

    /**
       Creates a Integer Numeric TextField with the specified number of columns
       (see {@link JTextField#JTextField(int)}).
       No comma (decimal separator, <code>.</code>) can be entered.
     */
    public NumericTextField(int columns) {
	this(columns, false);
	currentseparator = getCurrentSeparator();
    }

    /**
     * This filter alone lets digits and minus signs through in any number and position.
     */
    static class IntegerDocument extends PlainDocument {

	public void insertString(int offs, String str,
				 AttributeSet a)
	    throws BadLocationException {
	    if (str == null) {
		return;
	    }
	    StringBuffer sbss = new StringBuffer(str);
	    int i = 0;
	    while (i < sbss.length()) {
		char currchar = sbss.charAt(i);
		if (Character.isDigit(currchar)
		    || (currchar == '-')) {
		    i++;
		} else {
		    sbss.deleteCharAt(i);
		}
	    }
	    if (sbss.length() > 0) {
		super.insertString(offs, sbss.toString(), a);
	    }
	}
    }

    protected Document createDefaultModel() {
	return new IntegerDocument() {


		public void insertString(int offs, String str,
					 AttributeSet a)
		    throws BadLocationException {
		    if (str == null) {
			return;
		    }
		    StringBuffer sbss = new StringBuffer(str);
		    int i = 0;
		    boolean isminusset =
			(NumericTextField.this.getText().indexOf('-') >= 0);
		    while (i < sbss.length()) {
			char currchar = sbss.charAt(i);
			if (currchar == '-') {
			    // offs + i is where this minus would land, so it is kept only at offset 0 and only
			    // once.
			    if (isminusset || offs + i != 0) {
				sbss.deleteCharAt(i);
			    } else {
				isminusset = true;
				i++;
			    }
			} else if (Character.isDigit(currchar)) {
			    i++;
			} else {
			    sbss.deleteCharAt(i);
			}
		    }
		    if (sbss.length() > 0) {
			// super is IntegerDocument.insertString, which filters the text a second time before
			// storing it.
			super.insertString(offs, sbss.toString(), a);
		    }
		}
	    };
    }


    /**
       Initialises the text field with the string representation of
       <code>initval</code>
    */
    public void setInt(int initval) {
	setText(Integer.toString(initval));
    }

    /**
       Initialises the text field with the string representation of
       <code>initval</code>
    */
    public void setDouble(double initval) {
	setText(Double.toString(initval));
    }


    /**
       @return the entered text field content as integer
    */
    public int getInt() {
	String s = getText();
	// truncate after comma:
	if (s.indexOf(currentseparator) >= 0) {
	    s = new String(s.substring(0, s.indexOf(currentseparator)));
	}
	// A lone minus left while typing, or "-,5" after truncation, reads as 0.
	if (s.equals("-")) {
	    s = null;
	}
	return (s == null || s.length() == 0)
	    ? 0
	    : Integer.parseInt(s);
    }

    /**
       @return the entered text field content as double
    */
    public double getDouble() {
	return getDoubleAsObject().doubleValue();
    }

    /**
       Initialises the text field with the string representation of
       <code>initval</code>
    */
    public void setInteger(Integer initval) {
	setText(initval == null
		? ""
		: (initval.toString()));
    }

    /**
       Initialises the text field with the string representation of
       <code>initval</code>
    */
    public void setDoubleAsObject(Double initval) {
	setText(initval == null
		? ""
		: (initval.toString()));
    }


    /**
       @return the entered text field content as new Integer object;
       if the content is "", <code>null</code>, or only a minus sign,
       Integer(0) is returned.
    */
    public Integer getInteger() {
	String s = getText();
	// truncate after comma:
	if (s.indexOf(currentseparator) >= 0) {
	    s = new String(s.substring(0, s.indexOf(currentseparator)));
	}
	if (s.equals("-")) {
	    s = null;
	}
	return (s == null || s.length() == 0)
	    ? new Integer(0)
	    : new Integer(s);
    }

    /**
       @return the entered text field content as Double; if the content
       is "", <code>null</code>, or some form of "0" with comma, minus, or exp,
       Double(0.0) is returned.
    */
    public Double getDoubleAsObject() {
	String s = getText();
	// Double parsing needs '.', so "3,5" becomes "3.5".
	if (s.indexOf(COMMA) >= 0 && currentseparator == ',') {
	    s = new String(s).replace(',', '.');
	}
	// Partial input is completed: "1e-" becomes "1e" and then "1e0", "2." becomes "2.0", and "-"
	// becomes "", which reads as 0.
	if (s.endsWith("-")) {
	    s = s.substring(0, s.length()-1);
	}
	if (s.endsWith(".") || s.endsWith(",")
	    || s.endsWith("E") || s.endsWith("e")) {
	    s = s + "0";
	}
	return (s == null || s.length() == 0)
	    ? new Double(0)
	    : new Double(s);
    }

    /**
       @return <code>true</code> iff there is no content entered so far.
    */
    public boolean isEmpty() {
	return (getText() == null || getText().length() == 0)
	    ? true
	    : false;
    }
}
