/*
 * Models a conjunction over the child list kept by AlgebraicExpr, giving three views of one
 * condition. evaluate tests a single Map universe, getResultSet narrows the first child's index
 * set with each further child's set, and sqlString joins the children's SQL with "and". With no
 * children, evaluate returns false, getResultSet returns an empty array and sqlString returns an
 * empty string.
 */
package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.QuickIntArray;

import java.util.Iterator;
import java.util.Map;

/* A class modelling a logical AND operation.
 */
public class ANDExpr extends AlgebraicExpr {

	public ANDExpr( ) {}

	public ANDExpr( LogicExpr e1x, LogicExpr e2x ) {
		super( e1x, e2x );
	}

	public ANDExpr( Object[] os ) {
		super( os );
	}

	
	public boolean equals( Object o ) {
		// The instanceof test keeps another AlgebraicExpr subclass with the same children from
		// being equal to an ANDExpr.
		return (o instanceof ANDExpr) && super.equals(o);
	}

	public boolean evaluate( Object universe ) {
		Iterator it = expressions.iterator();
		while ( it.hasNext() ) {
			// Stops at the first child that is false, so later children are never evaluated once
			// the result is known.
			if ( ((LogicExpr) it.next()).evaluate( universe ) ) continue;
			return false;
		}
		// Every child was true; the size test makes an AND with no children false instead of
		// vacuously true.
		return expressions.size() > 0;
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#getResultSet(LogicExpr.UniverseGenerator)
	 */
	public int[] getResultSet( LogicExpr.UniverseGenerator generator ) {
		Iterator it = expressions.iterator();
		if ( !it.hasNext() )
			return new int[0];

		// The first child's result seeds the set, and each later child's result is applied with
		// intersectWith in list order.
		QuickIntArray result = new QuickIntArray(
				((LogicExpr) it.next()).getResultSet( generator ) );
		while (it.hasNext()) {
			result.intersectWith(
					new QuickIntArray(
							((LogicExpr) it.next()).getResultSet( generator ) ) );
		}
		return result.getContent();
	}


	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#sqlString(Map)
	 */
	public String sqlString( Map identifiers ) {
		Iterator it = expressions.iterator();
		if ( !it.hasNext() )
			return "";

		// Each child is wrapped in its own parentheses and the whole in one more pair, e.g.
		// children a and b give "((a) and (b))".
		StringBuffer sb = new StringBuffer( "((" ).append( ( (LogicExpr) it.next() )
				.sqlString( identifiers ) ).append( ")" );

		while ( it.hasNext() )
			sb.append( " and (" ).append( ( (LogicExpr) it.next() )
					.sqlString( identifiers ) ).append( ")" );

		return sb.append( ")" ).toString();
	}

}
