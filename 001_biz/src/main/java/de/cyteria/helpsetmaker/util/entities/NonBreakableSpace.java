/*
 * Run of non-breaking spaces; the count starts at 1 and changes through addToSize or setSize.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

public class NonBreakableSpace
	extends Entity
{

	private boolean linebegin;
	private int size;

	public NonBreakableSpace ( final boolean linebegin )
	{
		this.linebegin = linebegin;
		this.size = 1;
	}

	public void addToSize ( final int addsize )
	{
		size += addsize;
	}

	public int getSize ()
	{return size;}

	public void setSize ( final int size )
	{this.size = size;}

	public void printTo ( final int target, final Writer w )
			throws IOException
	{
		if ( target == 300 ) {
			// For target 300, a space at the start of a line becomes a horizontal space, so size 3
			// gives \hspace*{3em}; elsewhere a single tilde is written, whatever the size. Other
			// targets write size &nbsp; entities, and none at zero or below.
			w.write ( linebegin ? "\\hspace*{" + size + "em}" : "~" );
		} else if ( size > 0 ) {
			for ( int i = 0;i < size;i = i + 1 ) {
				w.write ( "&nbsp;" );
			}
		}
	}

}
