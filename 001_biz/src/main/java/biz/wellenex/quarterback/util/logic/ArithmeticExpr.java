/*
 * Common base for comparing one keyed value against a constant; subclasses give only the
 * comparison in three forms. evaluate looks the key up in a Map universe and hands a Comparable
 * result to doEvaluate, getResultSet keeps the generated ints that pass doCompare, and sqlString
 * builds "column, sign, quoted value" from getSQLComparatorSign.
 */
package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.DBAbstractor;
import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.EqualityUtilities;
import biz.wellenex.quarterback.util.NumberComparator;
import biz.wellenex.quarterback.util.QuickIntArray;

import java.util.Map;

/**@invar &lt;UL>
 * &lt;LI>key != null
 * &lt;LI>value != null
 * &lt;LI>value instanceof Comparable
 * &lt;/UL>
 */
public abstract class ArithmeticExpr implements LogicExpr {
	protected static transient NumberComparator numbercomparator;
	static {
		numbercomparator = new NumberComparator();
	}

	protected Object key;
	protected Comparable value;

	protected ArithmeticExpr( Object kx, Comparable vx ) {
		key = kx;
		value = vx;
	}

	/**
	 * The int and double forms box the constant as Integer or Double, so doCompare in the
	 * subclasses sees a Number.
	 */
	protected ArithmeticExpr( Object kx, int vx ) {
		key = kx;
		value = new Integer(vx);
	}

	protected ArithmeticExpr( Object kx, double vx ) {
		key = kx;
		value = new Double(vx);
	}


	/**
	 * Called with the universe value as the receiver, so subclasses compute
	 * universevalue.compareTo(value).
	 */
	protected abstract boolean doEvaluate( Comparable universevalue );



	/**
	 * Compares a plain int from the generated universe; the subclasses shown return false when
	 * value is not a Number.
	 */
	protected abstract boolean doCompare(int universevalue);

	protected abstract String getSQLComparatorSign();

	/**
	 * @throws CloneNotSupportedException
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone() copies fields shallowly; an EDate value is copied so the clone gets its
		// own object, while other values stay shared.
		ArithmeticExpr retval = (ArithmeticExpr) super.clone();

		if ( value instanceof EDate ) {
			retval.value = new EDate( (EDate) value );
		}
		return retval;
	}
	
	
	public boolean equals( Object o ) {
		if ( o != null && o instanceof ArithmeticExpr ) {

			ArithmeticExpr other = (ArithmeticExpr) o;
			return EqualityUtilities.equals( key, other.key )
			&& EqualityUtilities.equals( value, other.value );
		}
		return false;
	}

	
	/**@see biz.wellenex.quarterback.util.logic.LogicExpr#isReady()
	 */
	public boolean isReady() {
		return true;
	}

	/**@see biz.wellenex.quarterback.util.logic.LogicExpr#isTreeReady()
	 */
	public boolean isTreeReady() {
		return true;
	}
	
	public final boolean evaluate( Object universe ) {
		Object unival = ( (Map) universe ).get( key );
		// A missing key or a value that is not Comparable gives false without consulting the
		// subclass.
		if ( unival != null && unival instanceof Comparable )
			return doEvaluate( (Comparable) unival );

		return false;
	}


	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#getResultSet(LogicExpr.UniverseGenerator)
	 */
	public int[] getResultSet( LogicExpr.UniverseGenerator generator ) {
		// e.g. a GreaterThanExpr with value 3 and a universe of {1, 4, 7} inserts 4 and 7.
		int[] universe = generator.generateUniverse();
		QuickIntArray result = new QuickIntArray();
		for ( int i = 0; i < universe.length; i++ )
			if ( doCompare( universe[i] ) )
				result.insert( universe[i] );
		return result.getContent();
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#sqlString(Map)
	 */
	public String sqlString( Map identifiers ) {

		// e.g. key mapped to "t.age" with sign "<" gives t.age<'X', X being DBAbstractor.escBinary
		// of value.toString(); a key with no mapping appears as the text null.
		return identifiers.get( key ) + getSQLComparatorSign() + "'"
				+ DBAbstractor.escBinary(value.toString()) + "'";
	}

	public Object[] getInternalVars() {
		return new Object[] { key, value };
	}
	
	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#convertValues(LogicExpr.Converter)
	 */
	public void convertValues(LogicExpr.Converter c) {
		// The converter result is cast to Comparable; a ClassCastException follows if it is not
		// one, and the field changes only when a different instance is returned.
		Comparable newvalue = (Comparable) c.convert(value);
		if (newvalue != value)
			value = newvalue;
	}
}
