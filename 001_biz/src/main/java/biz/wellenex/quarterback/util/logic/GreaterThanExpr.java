/*
 * Strict greater-than for ArithmeticExpr: compareTo result above zero for Map evaluation, int
 * comparison for result sets, and ">" in SQL.
 */
package biz.wellenex.quarterback.util.logic;

public class GreaterThanExpr extends ArithmeticExpr {

	public GreaterThanExpr( Object kx, Comparable vx ) {
		super( kx, vx );
	}

	public GreaterThanExpr( Object kx, int vx ) {
	    super( kx, vx );
	}
	
	public GreaterThanExpr( Object kx, double vx ) {
	    super( kx, vx );
	}

	
	protected boolean doEvaluate( Comparable universevalue ) {
		return universevalue.compareTo( value ) > 0;
	}


    protected boolean doCompare(int universevalue) {
        // The constant is truncated by intValue, e.g. value 2.5 becomes 2, so 3 passes and 2 does
        // not.
        return value instanceof Number && universevalue > ((Number) value).intValue();
    }

    protected String getSQLComparatorSign() {
        return ">";
    }
}
