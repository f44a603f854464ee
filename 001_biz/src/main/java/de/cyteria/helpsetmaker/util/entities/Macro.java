/*
 * Macro definition whose first list entry is its name and whose remaining entries are parameter
 * names. Its body is printed only through printFromCall; printTo writes nothing. Each call pushes
 * a map from names to values for the length of the body, so getParameter sees the innermost active
 * call and nested calls stay apart.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Macro
	extends GenericContainer
{
	private String name;
	private List parameters;
	private Stack paramvaluemaps;

	public Macro ( final List parameterList )
	{
		name = ( String ) ( parameterList.get ( 0 ) );
		// subList is a view over the given list, so later changes to that list show through here.
		parameters = parameterList.subList ( 1, parameterList.size () );
		paramvaluemaps = new Stack<>();
	}

	public String getName ()
	{return name;}

	private Map buildParameterMap ( final List paramvalues )
	{
		final Map map = new HashMap<>();
		final Iterator nameit = parameters.iterator ();
		final Iterator valueit = paramvalues.iterator ();
		// The shorter of the two lists decides how many pairs exist; extra names or extra values
		// are ignored.
		while ( nameit.hasNext () && valueit.hasNext () ) {
			map.put ( nameit.next (), valueit.next () );
		}
		return map;
	}

	public Entity getParameter ( final String name )
	{
		// Outside a printFromCall the stack is empty, and peek throws EmptyStackException.
		return ( Entity ) ( ( ( Map ) paramvaluemaps.peek () ).get ( name ) );
	}

	@Override
	public void printTo ( final int target, final Writer w )
	{
	}

	public void printFromCall ( final int target, final Writer w,
															final List paramvalues )
			throws IOException
	{
		paramvaluemaps.push ( buildParameterMap ( paramvalues ) );
		printChildrenTo ( target, w );
		paramvaluemaps.pop ();
	}

}
