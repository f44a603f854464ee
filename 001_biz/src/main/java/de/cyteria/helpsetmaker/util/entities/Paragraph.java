/*
 * Paragraph block: target 300 writes the children followed by a blank line, and other targets use
 * GenericContainer's tag output.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

public class Paragraph
	extends GenericContainer
{

	/**
	 * The second argument becomes GenericContainer's linebreak flag.
	 */
	protected Paragraph ( final String id, final boolean splithtml4tagname )
	{
		super ( id, splithtml4tagname );
	}

	public Paragraph ()
	{
		this ( "p", true );
	}

	public void printTo ( final int target, final Writer w )
			throws IOException
	{
		if ( target == 300 ) {
			printChildrenTo ( target, w );
			w.write ( "\n\n" );
		} else {
			super.printTo ( target, w );
		}
	}

}
