package biz.wellenex.quarterback.util.logic;

/**
 * ConstantExpr is a non-opaque source of true or false values.
 *
 */
public class ConstantExpr implements LogicExpr
{
    /** permanently {@code true} ( Singleton smell )*/
    public static final ConstantExpr TRUE = new ConstantExpr(true);
    /** permanently {@code false} ( Singleton smell )*/
    public static final ConstantExpr FALSE = new ConstantExpr(false);

    /**
     * Set once in the constructor and never changed afterwards, which is what lets TRUE and FALSE
     * be shared everywhere.
     */
    private boolean myvalue;

/**
 * Constructs a source of constant true or false values.
 * 
 * @param value  the constant value.
 * @see  #TRUE
 * @see  #FALSE
 */
    public ConstantExpr(boolean value)
    {
        myvalue = value;
    }

/**
 * Returns the constant value bound to this ConstantExpr at its
 * construction
 * 
 * @param universe  disregarded
 * @return  the constant value
 * @pre  {@code universe} may be {@code null}
 */
    @Override
	public boolean evaluate(Object universe)
    {
        return myvalue;
    }

/**
 * {@inheritDoc}
 *
 * @return  {@inheritDoc}
 *    Parsers in more than one context of use will need to provide
 *    different context-specific mapping instances.
 */
    @Override
	public Object[] getInternalVars()
    {
        Object [] myinternals = new Object[1];
        // Boxed as a Boolean because ConstantExprCP.str2Obj casts element 0 back to Boolean; any
        // other type there fails on reading.
        myinternals[0] = myvalue?Boolean.TRUE:Boolean.FALSE;
        return myinternals;
    }
}
