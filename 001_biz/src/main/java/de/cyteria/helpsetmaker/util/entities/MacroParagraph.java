/*
 * When the first child is a call to a macro whose body starts with a Division, only the children
 * are printed and the paragraph markup is dropped. In every other case it prints as a normal
 * paragraph.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

public class MacroParagraph
	extends Paragraph
{

	public MacroParagraph () {}

	public void printTo ( final int target, final Writer w )
			throws IOException
	{
		//@todo sollte die tests nicht mehr nötig machen!
		if ( elements.size () > 0 ) {
			final Entity e = ( Entity ) elements.get ( 0 );
			if ( e instanceof MacroCall ) {
				final Macro m = ( ( MacroCall ) e ).getMacro ();
				if ( m != null ) {
					if ( m.elements.size () > 0 ) {
						final Entity me = ( Entity ) m.elements.get ( 0 );
						if ( me instanceof Division ) {
							printChildrenTo ( target, w );
							return;
						}
					}
				}
			}
		}
		super.printTo ( target, w );
	}

}
