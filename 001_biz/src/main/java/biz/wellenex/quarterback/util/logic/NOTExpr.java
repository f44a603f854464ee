/*
 * Negates a single child that may be supplied after construction through setChild. Because the
 * child can be absent, isReady and isTreeReady report false while it is null. evaluate inverts the
 * child's result, getResultSet takes the generated universe with the child's result set removed by
 * restWith, and sqlString wraps the child's SQL as "not (...)".
 */
package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.EqualityUtilities;
import biz.wellenex.quarterback.util.QuickIntArray;

import java.util.Map;

/* A class modelling a logical NOT operation.
 */
public class NOTExpr implements LogicExpr {
	private LogicExpr e1;

	public NOTExpr() {
		// Left without a child until setChild is called; evaluate, sqlString, clone and
		// convertValues all dereference e1.
		e1 = null;
	}

	public NOTExpr( LogicExpr e1x ) {
		e1 = e1x;
	}

	public void setChild( LogicExpr e1x ) {
		e1 = e1x;
	}

	
	public LogicExpr getChild() {
		return e1;
	}

	
	public Object clone() throws CloneNotSupportedException {
		NOTExpr retval = (NOTExpr) super.clone();
		// The child is cloned as well, so the copy owns its own subtree.
		retval.e1 = (LogicExpr) e1.clone();
		return retval;
	}

	
	public boolean equals( Object o ) {
		return (o != null && o instanceof NOTExpr)
		&& EqualityUtilities.equals(e1, ((NOTExpr) o).e1);		
	}
	
	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#isReady()
	 */
	public boolean isReady() {
		// Only the presence of a child is checked here; isTreeReady also asks the child's subtree.
		return e1 != null;
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#isTreeReady()
	 */
	public boolean isTreeReady() {
		return e1 != null && e1.isTreeReady();
	}
	
	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#evaluate(Object)
	 */
	public boolean evaluate( Object universe ) {
		return !e1.evaluate( universe );
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#getResultSet(LogicExpr.UniverseGenerator)
	 */
	public int[] getResultSet( LogicExpr.UniverseGenerator generator ) {
		// e.g. universe {1, 2, 3, 4} and child result {2, 4} leave {1, 3}.
		return new QuickIntArray(generator.generateUniverse())
				.restWith(
						new QuickIntArray(
								e1.getResultSet( generator ) ) )
				.getContent();
	}


	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#sqlString(Map)
	 */	
	public String sqlString( Map identifiers ) {
		// e.g. a child rendering "1=1" gives "not (1=1)", the parentheses keeping the child's own
		// operators grouped.
		return "not (" + e1.sqlString( identifiers ) + ")";
	}

	
	public Object[] getInternalVars() {
		return new Object[] {e1};
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#convertValues(LogicExpr.Converter)
	 */	
	public void convertValues(LogicExpr.Converter c) {
		e1.convertValues(c);
	}	
}
