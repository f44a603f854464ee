package biz.wellenex.quarterback.util.logic;

/**
 * ORExpr implements the logical OR operation.
 *
 */
public class ORExpr implements LogicExpr
{
    private LogicExpr e1, e2;

    /**
     * Creates a disjunction of the results of the two arguments.
     * @param _e1  the first condition to compare
     * @param _e2  the second condition to compare
     * @pre  {@code _e1} and {@code _e2} are non-{@code null} instances
     */
    public ORExpr( LogicExpr _e1, LogicExpr _e2 )
    {
        e1 = _e1;
        e2 = _e2;
    }

    /**
     * Evaluates the contents based on the universe argument.
     * 
     * <em>The following is true only if both sub-expressions
     * returned by {@code getInternalVars()} are well-behaved.</em>
     * 
     * @param universe  should meet any requirements of
     *    its two sub-expressions' {@code evaluate}
     * @return  {@code true} if at least one sub-expression
     *    evaluates {@code true} 
     * @pre  {@code universe} should be non-{@code null}
     *    if the result would otherwise cause a {@code NullPointerException} 
     */
    @Override
	public boolean evaluate( Object universe )
    {
        if ( e1.evaluate( universe) || e2.evaluate( universe ) )
            return true;
        else
            return false;
    }

/**
 * <em>The following is true only if both sub-expressions are
 * both well-behaved.</em>
 * 
 * {@inheritDoc}
 * @return  {@inheritDoc}
 *     Parsers in more than one context of use will need to provide
 *     different context-specific mapping instances.
 */
    @Override
	public Object[] getInternalVars()
    {
        Object [] internals = new Object[2];
        internals[0] = e1;
        internals[1] = e2;
        return internals;
    }
}
