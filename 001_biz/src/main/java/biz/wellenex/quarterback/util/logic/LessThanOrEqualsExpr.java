package biz.wellenex.quarterback.util.logic;

public class LessThanOrEqualsExpr extends ArithmeticExpr {

	public LessThanOrEqualsExpr( Object kx, Comparable vx ) {
		super( kx, vx );
	}

	public LessThanOrEqualsExpr( Object kx, int vx ) {
		super( kx, vx );
	}
	
	public LessThanOrEqualsExpr( Object kx, double vx ) {
		super( kx, vx );
	}

	
	protected boolean doEvaluate( Comparable universevalue ) {
		return universevalue.compareTo( value ) <= 0;
	}


	protected boolean doCompare(int universevalue) {
		// Same as universevalue <= bound. A non-Number value selects nothing, and 2.5 truncates to
		// 2.
		return value instanceof Number ? ( (Number) value ).intValue() >= universevalue : false;
	}

	protected String getSQLComparatorSign() {
		return "<=";
	}
}
