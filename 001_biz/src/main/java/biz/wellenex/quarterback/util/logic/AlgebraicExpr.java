/*
 * Base for operators over an ordered list of child expressions, which subclasses read directly
 * through the protected field. clone copies the tree by cloning each child, equals compares the
 * two lists pairwise in order, and isTreeReady and convertValues walk down into every child.
 */
package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.EqualityUtilities;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**@invar &lt;UL>
 * &lt;LI>expressions != null
 * &lt;LI>forall (VAR i; expressions.get(i) instanceof LogicExpr)
 * &lt;/UL>
 */
public abstract class AlgebraicExpr implements LogicExpr {
	/**
	 * Ordered and mutable; getExpressions hands out this same list, so changes made through it
	 * alter this expression.
	 */
	protected List expressions;

	protected AlgebraicExpr() {
		expressions = new LinkedList();
	}

	protected AlgebraicExpr( LogicExpr e1x, LogicExpr e2x ) {
		this(); // call default constructor

		expressions.add( e1x );
		expressions.add( e2x );
	}

	protected AlgebraicExpr( Object[] os ) {
		this();
		// Elements are appended in array order without a type check, while the invariant and the
		// later casts expect each to be a LogicExpr.
		expressions.addAll( Arrays.asList( os ) );
	}


	public Object clone() throws CloneNotSupportedException {
		AlgebraicExpr retval = (AlgebraicExpr) super.clone();
		// A fresh list is needed because super.clone() would leave both objects sharing one list;
		// each child is then cloned on its own.
		retval.expressions = new LinkedList();
		Iterator it = expressions.iterator();
		while ( it.hasNext() )
			retval.expressions.add( ( (LogicExpr) it.next() ).clone() );
		return retval;
	}

	public boolean equals( Object o ) {
		if ( o != null && o instanceof AlgebraicExpr ) {

			AlgebraicExpr other = (AlgebraicExpr) o;

			// Equal sizes are checked first so that it2.next() below never runs past the end of
			// the other list.
			if ( expressions.size() != other.expressions.size() )
				return false;

			Iterator it1 = expressions.iterator( );
			Iterator it2 = other.expressions.iterator( );

			// Order counts: the same children in a different order are not equal.
			while ( it1.hasNext() )
				if ( !EqualityUtilities.equals( it1.next( ), it2.next( ) ) )
					return false;

			return true;
		}
		return false;
	}

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#isReady()
	 */
	public boolean isReady() {
		return true;
	}
	

	/**@see
	 * biz.wellenex.quarterback.util.logic.LogicExpr#isTreeReady()
	 */
	public boolean isTreeReady() {
		// isReady is always true here, but it is checked so a subclass that overrides it is still
		// honoured.
		if (!isReady())
			return false;
		Iterator eit = expressions.iterator();
		while (eit.hasNext()) {
			if (!((LogicExpr) eit.next()).isTreeReady())
				return false;
		}
		return true;
	}

	public List getExpressions() {
		return expressions;
	}
	
	public Object[] getInternalVars() {
		return expressions.toArray();
	}
	
	public void convertValues(LogicExpr.Converter c) {
		Iterator eit = expressions.iterator();
		while (eit.hasNext()) {
			((LogicExpr) eit.next()).convertValues(c);
		}
	}
}
