/*
 * Tests whether one keyed value is a member of a collection of constants, with a chosen result
 * when the key yields null. evaluate uses Collection.contains, and getResultSet gathers the Number
 * members as ints and intersects them with the generated universe. sqlString renders an in list,
 * or "is null" for an empty collection. convertValues swaps in a new list of converted elements.
 */
package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.DBAbstractor;
import biz.wellenex.quarterback.util.EqualityUtilities;
import biz.wellenex.quarterback.util.QuickIntArray;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**@invar &lt;UL>
 * &lt;LI>key != null
 * &lt;LI>value != null
 * &lt;LI>value instanceof Collection
 * &lt;/UL>
 */
/* Using DBAbstractor
 */
public class InExpr implements LogicExpr {

	private Object key;
	private Collection value;
	/**
	 * The result evaluate gives when the universe holds no non-null value for key; the
	 * two-argument constructor sets it to false.
	 */
	private boolean nulldefault;

	public InExpr( Object kx, Collection vx ) {
		this( kx, vx, false );
	}
	
	public InExpr( Object kx, Collection vx, boolean nx ) {
		key = kx;
		value = vx;
		nulldefault = nx;
	}

	
	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#clone()
	 */

	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: clone and original share one value collection until convertValues gives
		// one of them a new list.
		return super.clone();
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#equals(Object)
	 */	

	public boolean equals( Object o ) {
		if ( o != null && o instanceof InExpr ) {

			InExpr other = (InExpr) o;

			// The null handling takes part in equality, so identical key and values with a
			// different nulldefault are not equal.
			return nulldefault == other.nulldefault
			&& EqualityUtilities.equals( key, other.key )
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

		// e.g. with nulldefault true and the key absent from the universe, the result is true
		// without looking at value.
		return unival == null ? nulldefault : value.contains( unival );
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#getResultSet(LogicExpr.UniverseGenerator)
	 */
	public int[] getResultSet( LogicExpr.UniverseGenerator generator ) {
		QuickIntArray universe = 
			new QuickIntArray( generator.generateUniverse() );
		QuickIntArray result = new QuickIntArray();
		Iterator it = value.iterator();
		while ( it.hasNext() ) {
			Object o = it.next();
			// Members that are not Numbers, such as strings, are skipped; fractional ones are
			// truncated by intValue.
			if ( o instanceof Number ) {
				result.insert( ( (Number) o ).intValue() );
			}
		}
		// e.g. value {2, 7, "x"} with universe {1, 2, 3} collects {2, 7} and keeps only 2.
		return result.intersectWith( universe ).getContent();
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#sqlString(Map)
	 */	

	public String sqlString( Map identifiers ) {
		// toString is called on the lookup result, so key must be mapped in identifiers.
		StringBuffer retval = new StringBuffer( identifiers.get( key ).toString() );

		// An empty collection renders as "is null" instead of an empty in list.
		if ( value.isEmpty( ) )
			retval.append( " is null" );
		else {
			retval.append( " in " );
			// The separator starts as "(" so the first member opens the list and later ones are
			// prefixed by a comma, e.g. two members give col in ('A','B') with A and B produced by
			// escBinary.
			String sep = "(";
			Iterator it = value.iterator();
			while ( it.hasNext() ) {
				retval.append( sep ).append( "'" )
						.append( DBAbstractor.escBinary(it.next().toString()))
						.append( "'" );
				sep = ",";
			}
			retval.append( ")" );
		}

		return retval.toString();
	}

	public Object[] getInternalVars() {
		return new Object[] { key, value, nulldefault ? Boolean.TRUE : Boolean.FALSE };
	}
	
	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#convertValues(LogicExpr.Converter)
	 */
	public void convertValues(LogicExpr.Converter c) {
		// A new list is built in iteration order, so the old collection, possibly shared with a
		// clone, is left untouched.
		Collection newvalues = new LinkedList();
		Iterator it = value.iterator();
		while(it.hasNext()) {
			newvalues.add(c.convert(it.next()));
		}
		value = newvalues;
	}
}
