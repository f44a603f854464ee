package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.QuickIntArray;

import java.util.Iterator;
import java.util.Map;

/**
 * ORExpr implements the logical OR operation.
 *
 */
public class ORExpr extends AlgebraicExpr
{
    public ORExpr( ) {}

    /**
     * Creates a disjunction of the results of the two arguments.
     * @param _e1  the first condition to compare
     * @param _e2  the second condition to compare
     * @pre  {@code _e1} and {@code _e2} are non-{@code null} instances
     */
    public ORExpr( LogicExpr _e1, LogicExpr _e2 )
    {
        super( _e1, _e2 );
    }

    public ORExpr( Object[] os )
    {
        super( os );
    }

    /**
     * Equality holds only between ORExpr instances and is then decided by super.equals.
     */
    public boolean equals( Object o )
    {
        return (o instanceof ORExpr) && super.equals(o);
    }

    /**
     * Evaluates the contents based on the universe argument.
     * 
     * <em>The following is true only if all sub-expressions
     * returned by {@code getInternalVars()} are well-behaved.</em>
     * 
     * @param universe  should meet any requirements of
     *    its sub-expressions' {@code evaluate}
     * @return  {@code true} if at least one sub-expression
     *    evaluates {@code true} 
     * @pre  {@code universe} should be non-{@code null}
     *    if the result would otherwise cause a {@code NullPointerException} 
     */
    public boolean evaluate( Object universe )
    {
        // Stops at the first true operand, so later operands are not evaluated. With no operands
        // the result is false.
        Iterator it = expressions.iterator();
        while ( it.hasNext() )
        {
            if ( ((LogicExpr) it.next()).evaluate( universe ) )
                return true;
        }
        return false;
    }

    /**@see
     * biz.wellenex.quarterback.util.logic.LogicExpr#getResultSet(LogicExpr.UniverseGenerator)
     */
    public int[] getResultSet( LogicExpr.UniverseGenerator generator )
    {
        // Unites the result sets of all operands; with no operands the result is the content of
        // the freshly created array.
        QuickIntArray result = new QuickIntArray( true, true );
        Iterator it = expressions.iterator();
        while ( it.hasNext() )
        {
            result.uniteWith(
                    new QuickIntArray(
                            ((LogicExpr) it.next()).getResultSet( generator ) ) );
        }
        return result.getContent();
    }

    /**@see
     * biz.wellenex.quarterback.util.logic.LogicExpr#sqlString(Map)
     */
    public String sqlString( Map identifiers )
    {
        Iterator it = expressions.iterator();
        // With no operands the result is an empty string, not "()", so callers joining it must
        // handle that case.
        if ( !it.hasNext() )
            return "";

        // Each operand is wrapped in its own parentheses so that its precedence survives. For
        // example, operands A and B give "((A) or (B))", and a single operand gives "((A))".
        StringBuffer sb = new StringBuffer( "((" ).append( ( (LogicExpr) it.next() )
                .sqlString( identifiers ) ).append( ")" );

        while ( it.hasNext() )
            sb.append( " or (" ).append( ( (LogicExpr) it.next() )
                    .sqlString( identifiers ) ).append( ")" );

        return sb.append( ")" ).toString();
    }
}
