/*
 * Placeholder in a macro body that prints the value bound to its name in the nearest enclosing
 * Macro's current call. Without a name, an enclosing macro or a bound value, it prints nothing.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

public class MacroParam
	extends Paragraph
{

	private String name;

	public MacroParam ( final String paramName )
	{
		name = paramName;
	}

	public void printTo ( final int target, final Writer w )
			throws IOException
	{
		if ( name == null ) {
			return;
		}
		final Macro m = ( Macro ) getFirstAncestorOfClass ( Macro.class );
		if ( m != null ) {
			final Entity e = m.getParameter ( name );
			if ( e != null ) {
				e.printTo ( target, w );
			}
		}
	}

}
