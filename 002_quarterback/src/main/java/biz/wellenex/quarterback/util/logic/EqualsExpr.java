package biz.wellenex.quarterback.util.logic;

import java.util.Hashtable;

/**
 * EqualsExpr requires that the universe plugged into it must have the
 * value bound to its key.
 */
public class EqualsExpr implements LogicExpr
{
    private Object key, value;

    /**
     * Constructs an expression comparing the contents of the
     * {@code key} with the given {@code value}
     * @param key  the non-{@code null} object mapping to the key in the
     *   universe
     * @param value  {@code null} or an instance thereof
     */
    public EqualsExpr(Object key, Object value)
    {
        this.key = key;
        this.value = value;
    }

    /**
     * Evaluates the expression based on the given universe;
     * @param universe  a {@code Hashtable} with the key-value pair
     *    as an entry.
     * @return  {@code true} if either {@code value} and the
     *   contents of the table are {@code null} or if {@code value.equals}
     *   matches the contents of the {@code Hashtable} entry under
     *   the bound {@code key}; otherwise {@code false}.
     */
    @Override
	public boolean evaluate(Object universe)
    {
        Object unival = ((Hashtable)universe).get(key);
        // A Hashtable cannot hold null values, so null here means only that the key is absent; an
        // absent key matches only a null value.
        if ( unival == null )
            return (value == null);
        // Compares with the universe's equals, not value's; when value is null and the key is
        // present this is false.
        return unival.equals(value);
    }

    /**
     * {@inheritDoc}
     * @return  {@inheritDoc}
     *     Parsers in more than one context of use will need to provide
     *     different context-specific mapping instances.
     */
    @Override
	public Object[] getInternalVars()
    {
        // The order key then value is what EqualsExprCP.str2Obj reads back; value may be null in
        // the array.
        Object [] myvars = new Object[2];
        myvars[0] = key;
        myvars[1] = value;
        return myvars;
    }
}
