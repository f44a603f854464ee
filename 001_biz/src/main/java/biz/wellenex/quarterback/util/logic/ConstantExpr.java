/*
 * A fixed true or false expression whose result never depends on the universe or the identifiers.
 * getResultSet returns the whole generated universe for true and an empty array for false. TRUE
 * and FALSE are shared instances, but equals compares only the flag, so new ConstantExpr(true)
 * equals TRUE.
 */
package biz.wellenex.quarterback.util.logic;

import java.util.Map;

/* A logical constant.
*/
public class ConstantExpr implements LogicExpr {
	public static final ConstantExpr TRUE = new ConstantExpr(true);

	public static final ConstantExpr FALSE = new ConstantExpr(false);

	
	private boolean myvalue;

	public ConstantExpr(boolean mx) {
		myvalue = mx;
	}


	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		// The only field is a boolean, so the shallow copy from super.clone() is already complete.
		return super.clone();
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#equals(Object)
	 */
	public boolean equals( Object o ) {
		return ( o != null && o instanceof ConstantExpr
				&& ( (ConstantExpr) o ).myvalue == myvalue );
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
		return true;
	}
	
	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#evaluate(Object)
	 */
	public boolean evaluate( Object universe ) {
		return myvalue;
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#getResultSet(LogicExpr.UniverseGenerator)
	 */
	public int[] getResultSet( LogicExpr.UniverseGenerator generator ) {
		return myvalue ? generator.generateUniverse() : new int[0];
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#sqlString(Map)
	 */
	public String sqlString( Map identifiers ) {
		// Renders as "1=1" or "1=0", a condition that can be embedded in a larger and or not
		// clause like any other.
		return "1=" + ( myvalue ? "1" : "0" );
	}

	public Object[] getInternalVars() {
		return new Object[] { myvalue ? Boolean.TRUE : Boolean.FALSE };
	}
	
	/**
	 * The constant holds no value for a converter to act on.
	 */
	public void convertValues(LogicExpr.Converter c) {
	}
}
