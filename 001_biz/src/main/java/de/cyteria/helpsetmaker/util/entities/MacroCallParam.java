/*
 * Holds one argument of a macro call and prints its children in order, with no markup around them.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

public class MacroCallParam
	extends Entity
{
	public void printTo ( final int target, final Writer w )
			throws IOException
	{
		final Iterator it = elements ();
		while ( it.hasNext () ) {
			( ( Entity ) it.next () ).printTo ( target, w );
		}
	}

}
