/*
 * Tests one keyed value for equality with a constant. evaluate reads the key from a Map universe
 * and compares with equals, and sqlString renders column='value'. getResultSet always returns an
 * empty array, ignoring the generator. getKey and getValue expose both parts to callers.
 */
package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.DBAbstractor;
import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.EqualityUtilities;

import java.util.Map;

/**
 * @invar &lt;UL>
 * &lt;LI>key != null
 * &lt;LI>value != null
 * &lt;/UL>
 */

/* Using DBAbstractor.
 */
public class EqualsExpr implements LogicExpr {

	/**
	 * Looked up both in the universe map by evaluate and in the identifiers map by sqlString.
	 */
	private Object key;
	private Object value;

	public EqualsExpr( Object kx, Object vx ) {
		key = kx;
		value = vx;

	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#clone()
	 * @throws CloneNotSupportedException
	 */

	public Object clone() throws CloneNotSupportedException {
		EqualsExpr retval = (EqualsExpr) super.clone();
		// An EDate value is copied so the clone gets its own instance; other values remain shared.
		if ( value instanceof EDate ) {
			retval.value = new EDate( (EDate) value );
		}
		return retval;
	}


	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#equals(Object)
	 */

	public boolean equals( Object o ) {
		if ( o != null && o instanceof EqualsExpr ) {

			EqualsExpr other = (EqualsExpr) o;
			return EqualityUtilities.equals(key, other.key )
			&& EqualityUtilities.equals(value, other.value );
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
	
	public Object getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
	
	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#evaluate(Object)
	 */
	public boolean evaluate( Object universe ) {
		Object unival = ( (Map) universe ).get( key );

		// An absent key or null entry matches only a null value; otherwise the universe's equals
		// decides, so an Integer 3 does not equal a Long 3.
		return unival == null ? value == null : unival.equals( value );

	}

	/**
	 * @see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#getResultSet(LogicExpr.UniverseGenerator)
	 */
	public int[] getResultSet( LogicExpr.UniverseGenerator generator ) {
		// No index computation is made: whatever the generator holds, the result set is empty.
		return new int[0];
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#sqlString(Map)
	 */
	public String sqlString( Map identifiers ) {

		// value.toString() requires a non-null value, as the invariant states, and a key missing
		// from identifiers appears as the text null.
		return identifiers.get( key ) + "=" + "'"
				+ DBAbstractor.escBinary(value.toString()) + "'";
	}

	public Object[] getInternalVars() {
		return new Object[] { key, value };
	}
	
	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#convertValues(LogicExpr.Converter)
	 */
	public void convertValues(LogicExpr.Converter c) {
		// Cast to Comparable; the field is reassigned only when the converter returns a different
		// instance.
		Comparable newvalue = (Comparable) c.convert(value);
		if (newvalue != value)
			value = newvalue;
	}
}
