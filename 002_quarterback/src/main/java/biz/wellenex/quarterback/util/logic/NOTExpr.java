package biz.wellenex.quarterback.util.logic;

/**
 * NOTExpr provides the negation (logical NOT) of its LogicExpr.
 *
 */
public class NOTExpr implements LogicExpr
{
    private LogicExpr e1;

/**
 * Constructs an object negating the result its single sub-expression
 * 
 * @param _e1 non-{@code null} logical condition expression (LogicExpr)
 * @pre {@code _e1} instance non-{@code null}
 */
   public NOTExpr( LogicExpr _e1)
    {
        // Not checked here; a null e1 fails only when evaluate is called.
        e1 = _e1;
    }

/**
 * Evaluates the expression by negating the result from {@code e1.evaluate}.
 * 
 * <em>The following is true only if the sub-expression
 * returned by {@code getInternalVars()} is well-behaved.</em>
 * 
 * @param universe  should meet any requirements
 *   of the seed expression's {@code evaluate}
 * @return  true if the sub-expression evaluates false
 * @pre  {@code universe} should be non-{@code null}
 *   if the result would otherwise cause a {@code NullPointerException}
 * @post valid expression or else an exception should be thrown
 */
    @Override
	public boolean evaluate( Object universe )
    {
        // Exceptions from e1 propagate without being caught, so a failing sub-expression never
        // turns into true.
        return !(e1.evaluate( universe ));
    }

/**
 * <em>The following is true only if the sub-expression is well-
 * behaved.</em>
 * {@inheritDoc}
 *
 * @return  {@inheritDoc}
 *     Parsers in more than one context of use will need to provide
 *     different context-specific mapping instances.
 */
    @Override
	public Object[] getInternalVars()
    {
        // A single element, read back by NOTExprCP.str2Obj and cast to LogicExpr.
        Object [] internals = new Object[1];
        internals[0] = e1;
        return internals;
    }
}
