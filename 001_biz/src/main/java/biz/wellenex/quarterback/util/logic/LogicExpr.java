package biz.wellenex.quarterback.util.logic;

import java.util.Map;

/*If Java had templates, a LogicExpr using a specific type of keys
and values and working on a universe of that same type of key-value
pairs could be characterized as follows:
<pre>
LogicExpr ::= EntityTag(Map&lt;KeyType, ValueType>) |
              OR(LogicExpr, LogicExpr) |
              AND(LogicExpr, LogicExpr) |
              NOT(LogicExpr) |
              EQ(KeyType, ValueType) |
              NEQ(KeyType, ValueType) |
              GT(KeyType, ValueType extends Comparable&lt;? super ValueType>) |
              LT(KeyType, ValueType extends Comparable&lt;? super ValueType>) |
              GTE(KeyType, ValueType extends Comparable&lt;? super ValueType>) |
              LTE(KeyType, ValueType extends Comparable&lt;? super ValueType>) |
              LIKE(KeyType, String) |
              HAS(KeyType) |
              IN(KeyType, Collection&lt;ValueType>) |
              CONST(boolean);
</pre>
*/

public interface LogicExpr extends Cloneable {

	/**
	 * Supplies the member indices of the universe; every result set is a subset of this array.
	 */
	public interface UniverseGenerator {
		/**
		 * Each leaf, NOT and true constant calls this again, so one query over a tree may call it
		 * many times.
		 */
		int[] generateUniverse();
	} 
	
	// aspects of an expression tree
	/**@return determines whether the expression is at all
	 * able to perform its task.
	 */
	boolean isReady( );
	
	/**@return determines whether the expression tree starting
	 * with this expression is at all able to
	 * perform its task.
	 */
	boolean isTreeReady();
	
	/** Evaluates this expression using the given &lt;i>universe&lt;/i>.
	 * @require &lt;UL>
	 * &lt;LI>universe != null
	 * &lt;LI>universe instanceof Map
	 * &lt;/UL>
	 * @param universe the context of this evaluation.
	 * The string keys inside &lt;i>universe&lt;/i> map to objects.
	 * How the string keys map to classes is specific to the evaluating class.
	 * @return true if the evaluation is successful and otherwise false
	 */
	boolean evaluate( Object universe );

	/**Returns the result set of this expression, i. e. the indices
	 * of the members of the universe for which the expression evaluates
	 * as true.
	 * @param generator describes the universe
	 * @return the result set of this expression.
	 */
	int[] getResultSet(UniverseGenerator generator);
	
	/**Returns an SQL expression equivalent to this expression
	 * evaluated with identifier names depending on
	 * the keys in identifiers.
	 * @param identifiers a map that maps the keys used in the expression
	 * to name strings denoting the table qualified columns holding the values.
	 * @return the dynamic SQL for this query.
	 */
	String sqlString( Map identifiers );
	
	
	/**
	 * The expression's operands and values, e.g. key and value for a comparison or the child for
	 * NOT.
	 */
	Object[] getInternalVars();


	/**Changes all values according to the given Converter.
	 * @param c the instance executing said conversion.
	 */	
	void convertValues(Converter c);
	
	// overrides:
	
	/**@see java.lang.Object#clone()
	 * @return a deep copy of this object
	 */
	Object clone() throws CloneNotSupportedException;

	
	/**
	 * Applied by convertValues to each stored value. Some callers cast the result to Comparable,
	 * so it must return one for them.
	 */
	public interface Converter {
		Object convert(Object orig);
	}
}
