/*
 * Tests whether a value occurs anywhere among a universe's values, whatever its key. evaluate
 * relies on Map.containsValue, while getResultSet treats a Number value as a single index that
 * either is or is not in the generated universe.
 */
package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.EqualityUtilities;
import biz.wellenex.quarterback.util.QuickIntArray;

import java.util.Map;

public class ContainsExpr implements LogicExpr {

	/**
	 * Unlike the keyed expressions, there is no key: only the sought value is held.
	 */
	private Object value;

	public ContainsExpr( Object vx ) {
		value = vx;
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#clone()
	 */

	public Object clone() throws CloneNotSupportedException {
		ContainsExpr retval = (ContainsExpr) super.clone();
		// An EDate value is copied so the clone does not share it; any other value is shared with
		// the original.
		if ( value instanceof EDate ) {
			retval.value =  new EDate( (EDate) value );
		}
		return retval;
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#equals(Object)
	 */
	public boolean equals( Object o ) {
		return (o != null && o instanceof ContainsExpr )
				&& EqualityUtilities.equals( value, ((ContainsExpr)o).value );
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
		// Map.containsValue tests the map's values with equals, so keys play no part.
		return ( (Map) universe ).containsValue( value );
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#getResultSet(LogicExpr.UniverseGenerator)
	 */
	public int[] getResultSet( LogicExpr.UniverseGenerator generator ) {
		// e.g. value 5 with universe {2, 5, 9} gives {5}, and 5.7 is truncated to 5 by intValue; a
		// value that is not a Number gives an empty array.
		return value instanceof Number
				&& new QuickIntArray(
						generator.generateUniverse() )
						.contains( ( (Number) value ).intValue() )
			? new int[] { ( (Number) value ).intValue() } : new int[0];
	}

	public Object[] getInternalVars() {
		return new Object[] { value };
	}
	
	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#sqlString(Map)
	 */	
	public String sqlString( Map identifiers ) {
		return null;
	}
	
	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#convertValues(LogicExpr.Converter)
	 */
	public void convertValues(LogicExpr.Converter c) {
		// The converted result is cast to Comparable even though the field is declared as Object.
		Comparable newvalue = (Comparable) c.convert(value);
		if (newvalue != value)
			value = newvalue;
	}
}
