/*
 * Table that accepts only TableRow children and takes class, border and NOHEADER from a parameter
 * map. An empty table prints nothing. For target 300 it opens a centered tabulary with one C
 * column per cell of the first row, adding rules when bordered. Other targets get a table tag with
 * class and border attributes and line breaks around it.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

public class Table extends GenericContainer {

	public Table ( final Map parameters ) {
		super ( "table", new String[] { "class", "border"}, true );
		this.setAttrIfApplicable ( "class", ( String ) parameters.get ( "CLASS" ),
			String.class );
		this.setAttrIfApplicable (
				"border", ( String ) parameters.get ( "BORDER" ), Integer.class );
		this.setAttrIfApplicable ( "NOHEADER", ( String ) parameters.get (
				"NOHEADER" ), Boolean.class );
	}

	public boolean hasBorder () {
		final String bord = getAttr ( "border" );
		// A border counts only when it parses to a positive integer; a non-numeric value throws
		// NumberFormatException.
		return bord != null
				   && bord.length () > 0
				   && Integer.parseInt ( bord
				) > 0;
	}

	// only table rows are accepted as children
	public Entity addElement ( final Entity elem ) {
		// Rejected children are dropped without notice, and the table itself is returned.
		return elem instanceof TableRow ? super.addElement ( elem ) : this;
	}

	public void printTo ( final int target, final Writer w )
			throws IOException {
		if ( elements.size () == 0 ) {
			return;
		}
		if ( target == 300 ) {

			// one centered column per cell of the first row
			final TableRow firstrow = ( TableRow ) elements.get ( 0 );
			final StringBuffer sb = new StringBuffer ();
			final boolean bordered = hasBorder ();
			if ( bordered ) {
				// Example: a bordered first row with three cells gives |C|C|C|, and an unbordered
				// one gives CCC.
				sb.append ( "|" );
			}
			final Iterator it = firstrow.elements ();
			while ( it.hasNext () ) {
				it.next ();
				sb.append ( "C" );
				if ( bordered ) {
					sb.append ( "|" );
				}
			}
			w.write ( "\n\\begin{table}\\begin{center}\\begin{tabulary}"
								+ "{\\textwidth}"
								+ "{" + sb.toString () + "}\n" );
			if ( bordered ) {
				w.write (
						"\\hline\n" );
			}
			printChildrenTo ( target, w );
			w.write ( "\n\\end{tabulary}\\end{center}\\end{table}\n" );
		} else {
			super.printTo ( target, w );
		}
	}
}
