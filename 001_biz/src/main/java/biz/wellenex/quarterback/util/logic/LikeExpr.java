/*
 * Case-insensitive substring match of one keyed value against a pattern stored in upper case.
 * evaluate upper-cases the text of the universe value and searches it for the pattern, sqlString
 * wraps the pattern in % for a like clause, and getResultSet always returns an empty array.
 */
package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.DBAbstractor;
import biz.wellenex.quarterback.util.EqualityUtilities;

import java.util.Map;

/**@invar &lt;UL>
 * &lt;LI>key != null
 * &lt;LI>value == value.toUpperCase()
 * &lt;/UL>
 */
public class LikeExpr implements LogicExpr {

	private Object key;
	/**
	 * Kept in upper case from construction on, so evaluate only needs to upper-case the universe
	 * side.
	 */
	private String value;

	public LikeExpr( Object kx, String vx ) {
		key = kx;
		// vx must not be null, since toUpperCase is called on it here.
		value = vx.toUpperCase();
	}

	
	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#clone()
	 */

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#equals(Object)
	 */	

	public boolean equals( Object o ) {

		if ( o != null && o instanceof LikeExpr ) {

			LikeExpr other = (LikeExpr) o;
			return EqualityUtilities.equals( key, other.key )
			&& EqualityUtilities.equals( value, other.value );
		}
		return false;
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
		Object unival = ( (Map) universe ).get( key );

		// e.g. pattern "abc", stored as "ABC", matches a universe value "xAbCy"; a missing key
		// gives false, and an empty pattern matches any non-null value because indexOf("") is 0.
		return unival == null ? false : unival.toString().toUpperCase()
				.indexOf( value ) > -1;
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#getResultSet(LogicExpr.UniverseGenerator)
	 */
	public int[] getResultSet( LogicExpr.UniverseGenerator generator ) {
		return new int[0];
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#sqlString(Map)
	 */	

	public String sqlString( Map identifiers ) {
		// e.g. key mapped to "t.name" gives t.name like '%P%', P being escBinary of the stored
		// upper-case pattern; the column itself is not upper-cased here.
		return identifiers.get( key ).toString() + " like " + "'%"
				+ DBAbstractor.escBinary(value) + "%'";
	}

	public Object[] getInternalVars() {
		return new Object[] { key, value };
	}
	
	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#convertValues(LogicExpr.Converter)
	 */
	public void convertValues(LogicExpr.Converter c) {
		// The converter's result is turned into text with toString, and that text replaces the
		// pattern as it is.
		String newvalue = c.convert(value).toString();
		if (newvalue != value)
			value = newvalue;
	}
}
