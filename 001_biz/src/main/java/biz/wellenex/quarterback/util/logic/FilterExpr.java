/*
 * Abstract wrapper around a single child expression, leaving evaluate and getResultSet to
 * subclasses. Readiness of the tree, SQL text and value conversion are passed straight to the
 * child, and clone copies the child as well.
 */
package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.EqualityUtilities;

import java.util.Map;

/**@invar e1 != null*/
public abstract class FilterExpr implements LogicExpr {
	
	protected LogicExpr e1;
	
	
	public FilterExpr(LogicExpr e1x) {
		e1 = e1x;
	}

	
	public Object clone() throws CloneNotSupportedException {
		FilterExpr retval = (FilterExpr) super.clone();
		// Cloning the child gives the copy its own subtree instead of sharing it with the
		// original.
		retval.e1 = (LogicExpr) e1.clone();
		return retval;
	}

	
	public boolean equals( Object o ) {
		// The exact class is not compared, so two different FilterExpr subclasses with equal
		// children count as equal.
		return (o != null && o instanceof FilterExpr)
		&& EqualityUtilities.equals(((FilterExpr) o).e1, e1);		
	}
	
	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#isReady()
	 */
	public boolean isReady() {
		return true;
	}
	
	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#isTreeReady()
	 */
	public boolean isTreeReady() {
		return e1.isTreeReady();
	}

	
	public Object[] getInternalVars() {
		return new Object[] {e1};
	}

	
	public String sqlString( Map identifiers ) {
		return e1.sqlString(identifiers);
	}
	
	
	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#convertValues(LogicExpr.Converter)
	 */
	public void convertValues(LogicExpr.Converter c) {
		e1.convertValues(c);
	}	
	
}
