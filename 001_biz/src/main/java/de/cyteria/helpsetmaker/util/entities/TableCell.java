/*
 * Table cell written as th or td according to the header flag. Target 300 wraps the children in
 * braces, each brace on its own line.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class TableCell extends GenericContainer {

	public TableCell(final boolean header,
			final Map parameters) {
		super(header ? "th" : "td");
	}

	public void printTo(final int target, final Writer w)
			throws IOException {
		if (target == 300) {
			w.write("{\n");
			printChildrenTo(target, w);
			w.write("}\n");
		} else {
			super.printTo(target, w);
		}
	}
}
