package biz.wellenex.quarterback.util.logic;

import java.util.Hashtable;

/**
 * ContainsExpr requires that the universe plugged into it must contain the
 * object it was instantiated with among its values.
 */
public class ContainsExpr implements LogicExpr
{
    private Object key;

    /**
     * Creates a predicate that evalutes {@code true} when the object is
     * found among the universe's values, else {@code false}
     * 
     * @param key non-{@code null} object bound to the predicate.
     */
    public ContainsExpr(Object key)
    {
        this.key = key;
    }

    /**
     * Checks whether or not the given universe contains the object as a value
     * @param universe  the {@code Hashtable} that is to contain the object.
     * @return  {@code true} if found, else {@code false}
     * @pre  {@code universe} is a non-{@code null} instance of {@code Hashtable}
     * @see  #key
     */
    @Override
	public boolean evaluate(Object universe)
    {
        // Hashtable.contains searches the values, not the keys, using equals; a null key throws
        // NullPointerException, and a universe that is not a Hashtable throws ClassCastException.
        return ((Hashtable)universe).contains( key );
    }

    /**
     * {@inheritDoc}
     * @return  {@inheritDoc}
     *    Parsers in more than one context of use will need to provide
     *    different context-specific mapping instances.
     */
    @Override
	public Object[] getInternalVars()
    {
        // A single element, read back as myvars[0] by ContainsExprCP.str2Obj.
        Object [] Internals = new Object[1];
        Internals[0] = key;
        return Internals;
    }
}
