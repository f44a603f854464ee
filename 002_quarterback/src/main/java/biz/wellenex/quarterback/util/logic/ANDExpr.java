package biz.wellenex.quarterback.util.logic;

/**
 * ANDExpr implements the logical AND operation.
 *
 */
public class ANDExpr implements LogicExpr
{
    private LogicExpr e1, e2;

    /**
     * @param _e1  the first sub-expression
     * @param _e2  the second sub-expression
     * @pre  {@code _e1} and {@code _e2} must be non-{@code null}
     */
    public ANDExpr( LogicExpr _e1, LogicExpr _e2 )
    {
        e1 = _e1;
        e2 = _e2;
    }

/**
 * Evaluates the expression.
 * 
 * <em>The following is only true if both sub-expressions
 * returned by {@code getInternalVars()} are well-behaved.</em>
 *
 * @param universe  the universe for evaluation
 * @return  {@code true} if both sub-expressions 
 *   evaluate {@code true}
 * @pre  {@code universe} must be non-{@code null} 
 *   iff this specific LogicExpr cannot evaluate correctly otherwise 
 */
    @Override
	public boolean evaluate( Object universe )
    {
        // Short-circuits: e2 is evaluated only when e1 returns true, so e2 may rely on whatever e1
        // checks (such as a key being present) to avoid failing on the same universe.
        if ( e1.evaluate( universe) && e2.evaluate( universe ) )
            return true;
        else
            return false;
    }

/**
 * <em>The following is only true if both sub-expressions are well-behaved.</em>
 * 
 * {@inheritDoc}
 */
    @Override
	public Object[] getInternalVars()
    {
        // The order e1 then e2 is the format that ANDExprCP.str2Obj reads back by index, so
        // swapping or adding entries breaks stored expressions.
        Object [] internals = new Object[2];
        internals[0] = e1;
        internals[1] = e2;
        return internals;
    }
}
