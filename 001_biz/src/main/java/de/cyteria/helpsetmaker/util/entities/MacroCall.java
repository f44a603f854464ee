/*
 * Macro invocation: the first child carries the macro name, and the remaining children become the
 * parameter values passed to the resolved Macro.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

public class MacroCall
	extends Paragraph
{

	private Macro macro = null;

	public MacroCall () {}

	public Macro getMacro ()
	{
		if ( macro == null ) {
			Entity name = this;
			// Follows first children down until it reaches a Text; if there is none, the name is
			// empty. A null result is looked up again on the next call.
			while ( !( name instanceof Text ) && name.elements.size () > 0 ) {
				name = ( Entity ) name.elements.get ( 0 );
			}
			macro = getMacro ( name instanceof Text
												 ? ( ( Text ) name ).getText () : "" );
		}
		return macro;
	}

	public void printTo ( final int target, final Writer w )
			throws IOException
	{
		final Macro m = getMacro ();
		// An unknown macro prints nothing.
		if ( m != null ) {
			m.printFromCall ( target, w,
												elements.subList ( 1, elements.size () ) );
		}

	}

}
