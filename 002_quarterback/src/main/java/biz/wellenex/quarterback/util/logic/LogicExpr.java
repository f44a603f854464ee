package biz.wellenex.quarterback.util.logic;

/**
 * LogicExpr defines the two methods needed
 * to filter objects based on whether this matching LogicExpr will
 * generate true on the object's essential aspects.
 */
public interface LogicExpr
{
/**
 * Evaluates the logic described by the instance using any data passed
 * as the universe used for the evaluation.
 * 
 * @param universe  the universe to be used for the evaluation using
 *   the defining parameters/instructions stored in the instance
 * @return   {@code true} if this comparison is the case for 
 *     the instance
 * @pre  {@code universe} must be non-{@code null} 
 *   iff this specific LogicExpr cannot evaluate correctly otherwise 
 */
    abstract public boolean evaluate(Object universe);
/**
 * Get a handle to the array of objects that this LogicExpr has as
 * internal variables.
 * 
 * @return  an {@code Object} of that array with each value
 *   either directly mappable by the user or serializable in
 *   some manner.
 * @pre valid instance
 * @post a valid array
 */
    abstract public Object [] getInternalVars();
}
