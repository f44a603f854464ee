package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

/**
 * A row of a table. 
 */
public class TableRow extends GenericContainer {

	/**
	 * Initialize the table row. The <i>headerrow</i> flag is stored
	 * as the HEADERROW attribute of this row.
	 * @param headerrow <b>true</b> to indicate that this is a header row
	 */
	public TableRow(boolean headerrow) {
		super("tr");
		// The flag is stored as the string "true" or "false", so code reading HEADERROW must
		// compare text, not a boolean.
		setAttr("HEADERROW", Boolean.toString(headerrow));
	}
	
	/**
	 * Items in the table row must be table cells; other entities are ignored.
	 * @param elem the table cell to add
	 * @return the result of adding the cell, or this row if it is no cell
	 */
	@Override
	public Entity addElement(Entity elem) {
		// Anything other than a TableCell is dropped without error, so every child printed below
		// is a cell.
		if (elem instanceof TableCell) return super.addElement(elem);
		return this;
	}

	/**
	 * Override the printer to print rows as required by the target format.
	 * @param mode the printing mode
	 * @param writer the output writer
	 * @throws IOException on error writing to output
	 */
	@Override
	public void printTo(int mode, Writer writer) throws IOException {
		/* The LaTeX mode requires custom printing functionality so that the
		 * row delimiters are correct. Otherwise, the default row printing is
		 * effective.
		 */
		if (mode == 300) {
			for (Iterator<Entity> it = elements(); it.hasNext(); ) {
				/* cells are separated by " & ", the last cell ends the row.
				 */
				Entity e = it.next();
				e.printTo(mode, writer);
				// A row with cells A, B, C prints "A & B & C\\" and a newline; a row with no cells
				// writes nothing here.
				writer.write(it.hasNext() ? " & " : "\\\\\n");
			}
			/* if the table has a border, we have to add a hline to have
			 * it drawn correctly.
			 */
			if (((Table)father).hasBorder()) writer.write("\\hline\n");
		} else {
			super.printTo(mode, writer);
		}
	}

}
