/*
 * Writes a headline only when the SIZE attribute is present, and nothing otherwise. For target 300
 * it chooses a LaTeX sectioning command from SIZE shifted by the document level; other targets get
 * an h tag of that size. The content is the TEXT attribute if set, otherwise the children.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

public class Headline extends GenericContainer {

	public void printTo ( int target, final Writer w )
			throws IOException {
		final String size = getAttr ( "SIZE" );
		final String text = getAttr ( "TEXT" );
		if ( size != null ) {

			if ( target == 300 ) {
				try {

					final int docl = getDocumentLevel ();

					if ( docl == 0 ) {
						w.write ( "\n\\paragraph{" );
					} else {
						// Example: SIZE 2 at document level 2 gives 3, a subsubsection. Any value
						// other than 1 or 2, including 0 or negative, also gives a subsubsection.
						final int s = Integer.parseInt ( size ) + docl - 1;

						switch ( s ) {
							case 1:
								w.write ( "\n\\section*{" );
								break;
							case 2:
								w.write ( "\n\\subsection*{" );
								break;
							case 3:
							default:
								w.write ( "\n\\subsubsection*{" );
								break;
						}
					}
				} catch ( final NumberFormatException nfe ) {
					// A non-numeric SIZE is written as a paragraph heading.
					w.write ( "\n\\paragraph{" );
				}
			} else {
				w.write ( "<h" + size + ">" );
			}

			if ( text != null ) {
				w.write (
						convertNormalText ( target, text ) );
			} else {
				super.printChildrenTo ( target, w );
			}
			w.write ( target == 300 ? "}\n" : "</h" + size + ">\n" );
		}
	}

}
