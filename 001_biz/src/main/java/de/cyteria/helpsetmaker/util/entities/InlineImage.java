/*
 * Writes a small image inside running text from a REF/ALT parameter map. When REF is undefined or
 * its location cannot be resolved, it writes the reference in square brackets instead.
 * hasProcessingProblem reports bit 1 under the same condition, looked up for target 100.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class InlineImage extends Entity {

	private boolean defined;

	public InlineImage ( final Map params ) {
		defined =
				 params.containsKey ( "REF" )
				 && params.get ( "REF" ).toString ().length () > 0;
		setAttr ( "DEFINED", new Boolean ( defined ).toString () );
		setAttr (
				"REF",
				defined ? params.get ( "REF" ).toString ()
				: "[undefined]" );
		// ALT defaults to REF, which is "[undefined]" when no reference was given.
		setAttr (
				"ALT",
				params.containsKey ( "ALT" ) ? params.get (
				"ALT" ).toString () : getAttr ( "REF" ) );
	}

	public int hasProcessingProblem ( final int targets ) {
		if ( ( targets & 1 ) > 0 ) {
			if ( !defined
					 || getFromEngine (
					100, 200,
					getAttr ( "REF" ) )
					== null ) {
				return 1;
			}
		}
		return 0;
	}

	public void printTo ( final int target, final Writer w )
			throws IOException {
		final String urli = new Boolean ( getAttr ( "DEFINED" ) ).booleanValue ()
												? getFromEngine (
				target, 200, getAttr ( "REF" ) )
												: null;
		if ( urli != null ) {
			if ( target == 300 ) {
				w.write ( "\\includegraphics[height=1.5ex]{" + urli + "}" );
			} else {
				// Targets 100 and 200 get a plain img tag; every other target gets the
				// self-closing form.
				w.write ( "<img src=\"" + urli
				+ "\" alt=\"" + getAttr ( "ALT" ) + "\""
				+ ( target != 100 && target != 200 ? " />" : ">" ) );

			}
		} else {
			// Example: an unresolved REF arrow prints [arrow], passed through text conversion for
			// the target.
			w.write ( convertNormalText ( target,
					"[" + getAttr ( "REF" ) + "]" ) );
		}
	}

}
