package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

/**
 * A paragraph of fixed-width (teletype) characters.
 */
public class Teletype extends Paragraph {

	/**
	 * Initialize an empty teletype; content may be added with
	 * {@link #addElement(de.cyteria.helpsetmaker.util.entities.Entity) }
	 */
	public Teletype() { super("tt", false); }
	
	/**
	 * Print the begintrunk followed by all children followed by the endtrunk.
	 * @param mode the printing mode
	 * @param w the output stream
	 * @throws IOException on error writing to output
	 */
	@Override
	public void printTo(int mode, Writer w) throws IOException {
		if (mode == 300) {
			// In mode 300 the children are wrapped in a ttfamily environment with no newline
			// before or after, so the text stays inline.
			w.write("\\begin{ttfamily}");
			printChildrenTo(mode, w);
			w.write("\\end{ttfamily}");
		} else
			super.printTo(mode, w);
	}

}
