package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

/**
 * A text entity. This is a node in the page structure tree which
 * stores a plain text string. On output via the printTo method,
 * the text is converted to the output format.
 */
public class Text extends Entity {
	
	private String mytext;
	
	/**
	 * Initialize this node with a text string.
	 * @param text the text stored in this node
	 */
	public Text(String text) {	
		// The text is stored as given; nothing here checks it for null or empty.
		mytext = text;
	}
	
	/**
	 * Get the text stored in this node.
	 * @return  the text stored in this node
	 */
	public String getText() { return mytext; }

	/**
	 * Output this string entity. The entity's text is printed using the
	 * {@link #convertNormalText(int, java.lang.String) }
	 * routine.
	 * @param mode the printing mode
	 * @param w the output stream
	 * @throws IOException on error writing to output
	 */
	@Override
	public void printTo(int mode, Writer w) throws IOException {
		// The text is never written raw; every mode goes through convertNormalText, which receives
		// the mode.
		w.write(convertNormalText(mode, mytext));
	}
	
}
