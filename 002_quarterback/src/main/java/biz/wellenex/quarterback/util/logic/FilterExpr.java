package biz.wellenex.quarterback.util.logic;

/**
 * FilterExpr filters another LogicExpr
 *
 */
public abstract class FilterExpr implements LogicExpr
{
    /**
     * Protected and not final, so a subclass may assign it after construction; getInternalVars
     * returns whatever is current, including null.
     */
    protected LogicExpr e1;

/**
 * Instantiates a new filter.
 * 
 * @param e1  the expression to filter; may be {@code null} but will then
 *   need to be set post-construction.
 */
    public FilterExpr( LogicExpr e1)
    {
        this.e1 = e1;
    }

    /**
     * {@inheritDoc}
     * 
     * @param universe  {@inheritDoc}
     * @return  {@inheritDoc}
     * @pre  {@code universe} may be {@code null}; any subsequent
     *   null-pointer exceptions will be due to a lack of protection
     *   against them in the seed expression(s)
     */
    @Override
	abstract public boolean evaluate( Object universe);

/**
 * {@inheritDoc}
 *
 * @return  {@inheritDoc}
 *     Parsers in more than one context of use will need to provide
 *     different context-specific mapping instances.
 */
    @Override
	public Object[] getInternalVars()
    {
        // Same one-element layout as NOTExpr, holding the filtered expression.
        Object [] internals = new Object[1];
        internals[0] = e1;
        return internals;
    }
}
