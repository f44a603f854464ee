package biz.wellenex.quarterback.util.logic;

import java.util.Collection;
import java.util.Hashtable;

/**
 * InExpr requires that the value of a key-referenced-value is
 * in a container-determined collection (defined by its hashCode
 * and equals methods).
 */
public class InExpr implements LogicExpr
{
    private Object key;
    private Collection value;
    /**
     * Returned only when the key is absent, since a Hashtable holds no null values.
     */
    private boolean nulldefault;

/**
 * Calls {@link #InExpr(Object, Collection, boolean)} with the
 * {@code boolean} parameter set to {@code false}
 * 
 * @param key  the key for the value
 * @param value  the values from which the reference from 
 *   {@code key} should match
 */
    public InExpr  ( Object key, Collection value )
    {
       // With this constructor a missing key always evaluates false.
       this( key, value, false );
    }

/**
 * Creates an expression that evaluates the chosen key's value
 * against a given collection of values.
 * 
 * @param key  the key for the value
 * @param value  the set of values that may match
 * @param nulldefault  result for {@code null} handling: returned
 *   as the result in case the key is not in the {@code Hashtable}
 *   passed to {@code #evaluate(Object)}
 */
    public InExpr  ( Object key, Collection value, boolean nulldefault )
    {
        this.key = key;
        this.value = value;
        this.nulldefault = nulldefault;
    }

/**
 * Evaluates the expression for the given universe
 * @param universe  the {@code Hashtable} containing the value expected.
 * @return  {@code true} if the {@code nulldefault} is true and the key's
 *  value is {@code null} or {@code Collection.contains} the universe's
 *  content.
 */
    @Override
	public boolean evaluate(Object universe)
    {
        // A null key throws NullPointerException, and a universe that is not a Hashtable throws
        // ClassCastException.
        Object unival = ((Hashtable)universe).get(key);
        if ( unival == null )
            return nulldefault;
        // Membership follows the collection's own contains. Example: value [a, b] with key mapped
        // to b gives true; with key mapped to c it gives false; with the key missing it gives
        // nulldefault.
        return value.contains( unival );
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
        Object [] myvars = new Object[3];
        myvars[0] = key;
        myvars[1] = value;
        // Boxed because InExprCP.str2Obj casts element 2 to Boolean and element 1 to Vector, so
        // the collection must come back as a Vector to be read.
        myvars[2] = this.nulldefault?Boolean.TRUE:Boolean.FALSE;
        return myvars;
    }
}
