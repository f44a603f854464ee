package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.gjsa.ClassParser;
import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.gjsa.Str2ObjParamParser;
import biz.wellenex.quarterback.gjsa.Str2ObjParser;

import java.util.Vector;

/**
 * The class {@link biz.wellenex.quarterback.util.logic.LogicExprClassParsers
 * LogicExprClassParsers} sets up the class parsers for a group of LogicExprs.
 */
public class LogicExprClassParsers 
{
    /**
     * Never instantiated; the class only groups load and the parser types.
     */
    private LogicExprClassParsers() {}

/**
 * Loads the class parsers.
 */
    public static void load()
    {
        // Each expression type is registered under its own id: cont, in, and, or, not, cnst, eq.
        loadBoth( new ContainsExprCP() );
        loadBoth( new InExprCP() );
        loadBoth( new ANDExprCP() );
        loadBoth( new ORExprCP() );
        loadBoth( new NOTExprCP() );
        loadBoth( new ConstantExprCP() );
        loadBoth( new EqualsExprCP() );
    }

/**
 * Loads both directions of class parser registrations
 */
    private static void loadBoth( ClassParser cp )
    {
        // Registering with both parsers keeps the two directions paired; registering with only one
        // would let a type be written but not read back, or read but not written.
        Str2ObjParser.addClassParser( cp );
        Obj2StrParser.addClassParser( cp );
    }

/**
 * * ContainsExprCP The no-argument constructor of this ContainsExprCP should be
 * called only by load
 */
    private static class ContainsExprCP implements ClassParser
    {
/**
 * load must be its only user!
 */
        ContainsExprCP() {}

/**
 * Checks whether given object is a ContainsExpression
 *
 * @param  obj an {@code Object} instance
 * @return  the generated string  if the content was assignment-compatible
 *     with the scheme, or else return {@code null} if the object did not match
 *     the target class.
 * @see  biz.wellenex.quarterback.util.logic.ContainsExpr
 * @see  biz.wellenex.quarterback.gjsa.ClassParser#obj2Str
 * @see  biz.wellenex.quarterback.gjsa.Obj2StrParser#parseObject(Object)
 * @pre  {@code obj} may be {@code null}
 * @post valid String instance iff {@code obj} can be
 *      cast to {@link biz.wellenex.quarterback.util.logic.ContainsExpr}
 *      or else {@code null} and thus no alteration of any protected or private fields
 */
        @Override
		public String obj2Str( Object obj )
        {
            // instanceof is false for null, so null and every other type return null, which
            // signals no match; the written form is the getInternalVars array.
            if (obj instanceof ContainsExpr)
                return biz.wellenex.quarterback.gjsa.Obj2StrParser.parseObject( ((ContainsExpr)obj).getInternalVars() );
            return null;
        }

        /**
         * Expects the Object[] written by obj2Str; anything else throws ClassCastException, and an
         * empty array throws ArrayIndexOutOfBoundsException.
         */
        @Override
		public Object str2Obj( Str2ObjParamParser loempa )
        {
            Object [] myvars = (Object [])loempa.parseObject();
            return new ContainsExpr(myvars[0]);
        }

/**
 * Gets the class reference ID.
 *
 * @return the class identification for the parsers' third party users.
 */
        @Override
		public String getID()
        {
            // Changing an id makes data written under the old id unreadable by this parser.
            return "cont";
        }
    }
/**
 * * InExprCP The no-argument constructor of this InExprCP should be
 * called only by load
 */
    private static class InExprCP implements ClassParser
    {
/**
 * load must be its only user!
 */
        InExprCP() { }
/**
 * Checks whether given object is a InExpression
 *
 * @param  obj an {@code Object} instance
 * @return  the generated string  if the content was assignment-compatible
 *     with the scheme, or else return {@code null} if the object did not match
 *     the target class.
 * @see  biz.wellenex.quarterback.util.logic.InExpr
 * @see  biz.wellenex.quarterback.gjsa.ClassParser#obj2Str
 * @see  biz.wellenex.quarterback.gjsa.Obj2StrParser#parseObject(Object)
 * @pre  {@code obj} may be {@code null}
 * @post valid String instance iff {@code obj} can be
 *      cast to {@link biz.wellenex.quarterback.util.logic.InExpr}
 *      or else {@code null} and thus no alteration of any protected or private fields
 */
        @Override
		public String obj2Str( Object obj )
        {
            // The written form is the three-element array of key, collection and boxed
            // nulldefault.
            if (obj instanceof InExpr)
                return biz.wellenex.quarterback.gjsa.Obj2StrParser.parseObject( ((InExpr)obj).getInternalVars() );
            return null;
        }

        @Override
		public Object str2Obj( Str2ObjParamParser loempa )
        {
            Object [] myvars = (Object [])loempa.parseObject();
            // Element 1 must parse back as a Vector and element 2 as a Boolean, or the casts throw
            // ClassCastException.
            return new InExpr(myvars[0],(Vector)myvars[1],((Boolean)myvars[2]).booleanValue());
        }

        @Override
		public String getID()
        {
            return "in";
        }
    }
/**
 * * ANDExprCP The no-argument constructor of this ANDExprCP should be
 * called only by load
 */
    private static class ANDExprCP implements ClassParser
    {
/**
 * load must be its only user!
 */
        ANDExprCP() { }
/**
 * Checks whether given object is an ANDExpression
 *
 * @param  obj an {@code Object} instance
 * @return  the generated string  if the content was assignment-compatible
 *     with the scheme, or else return {@code null} if the object did not match
 *     the target class.
 * @see  biz.wellenex.quarterback.util.logic.ANDExpr
 * @see  biz.wellenex.quarterback.gjsa.ClassParser#obj2Str
 * @see  biz.wellenex.quarterback.gjsa.Obj2StrParser#parseObject(Object)
 * @pre  {@code obj} may be {@code null}
 * @post valid String instance iff {@code obj} can be
 *      cast to {@link biz.wellenex.quarterback.util.logic.ANDExpr}
 *      or else {@code null} and thus no alteration of any protected or private fields
 */
        @Override
		public String obj2Str( Object obj )
        {
            // Both sub-expressions are inside the array, so writing them relies on their own
            // parsers being registered too.
            if (obj instanceof ANDExpr)
                return biz.wellenex.quarterback.gjsa.Obj2StrParser.parseObject( ((ANDExpr)obj).getInternalVars() );
            return null;
        }

        @Override
		public Object str2Obj( Str2ObjParamParser loempa )
        {
            Object [] myvars = (Object []) loempa.parseObject();
            // Nested expressions must parse back as LogicExpr instances, so every sub-expression
            // type needs a registered parser.
            return new ANDExpr((LogicExpr)myvars[0],(LogicExpr)myvars[1]);
        }

        @Override
		public String getID()
        {
            return "and";
        }
    }
/**
 * * ORExprCP The no-argument constructor of this ORExprCP should be
 * called only by load
 */
    private static class ORExprCP implements ClassParser
    {
/**
 * load must be its only user!
 */
        ORExprCP() { }
/**
 * Checks whether given object is an ORExpression
 *
 * @param  obj an {@code Object} instance
 * @return  the generated string  if the content was assignment-compatible
 *     with the scheme, or else return {@code null} if the object did not match
 *     the target class.
 * @see  biz.wellenex.quarterback.util.logic.ORExpr
 * @see  biz.wellenex.quarterback.gjsa.ClassParser#obj2Str
 * @see  biz.wellenex.quarterback.gjsa.Obj2StrParser#parseObject(Object)
 * @pre  {@code obj} may be {@code null}
 * @post valid String instance iff {@code obj} can be
 *      cast to {@link biz.wellenex.quarterback.util.logic.ORExpr}
 *      or else {@code null} and thus no alteration of any protected or private fields
 */
        @Override
		public String obj2Str( Object obj )
        {
            // Only ORExpr instances are handled here; their array comes from the inherited
            // getInternalVars.
            if (obj instanceof ORExpr)
                return biz.wellenex.quarterback.gjsa.Obj2StrParser.parseObject( ((ORExpr)obj).getInternalVars() );
            return null;
        }

        @Override
		public Object str2Obj( Str2ObjParamParser loempa )
        {
            Object [] myvars = (Object []) loempa.parseObject();
            // Only elements 0 and 1 are read, so the result always has exactly two operands.
            return new ORExpr((LogicExpr)myvars[0],(LogicExpr)myvars[1]);
        }

        @Override
		public String getID()
        {
            return "or";
        }
    }
/**
 * * NOTExprCP The no-argument constructor of this NOTExprCP should be
 * called only by load
 */
    private static class NOTExprCP implements ClassParser
    {
/**
 * load must be its only user!
 */
        NOTExprCP() { }
/**
 * Checks whether given object is a NOTExpression
 *
 * @param  obj an {@code Object} instance
 * @return  the generated string  if the content was assignment-compatible
 *     with the scheme, or else return {@code null} if the object did not match
 *     the target class.
 * @see  biz.wellenex.quarterback.util.logic.NOTExpr
 * @see  biz.wellenex.quarterback.gjsa.ClassParser#obj2Str
 * @see  biz.wellenex.quarterback.gjsa.Obj2StrParser#parseObject(Object)
 * @pre  {@code obj} may be {@code null}
 * @post valid String instance iff {@code obj} can be
 *      cast to {@link biz.wellenex.quarterback.util.logic.NOTExpr}
 *      or else {@code null} and thus no alteration of any protected or private fields
 */
        @Override
		public String obj2Str( Object obj )
        {
            // The one-element array holds the negated expression, which is written through its own
            // parser.
            if (obj instanceof NOTExpr)
                return biz.wellenex.quarterback.gjsa.Obj2StrParser.parseObject( ((NOTExpr)obj).getInternalVars() );
            return null;
        }

        @Override
		public Object str2Obj( Str2ObjParamParser loempa )
        {
            Object [] myvars = (Object []) loempa.parseObject();
            // Element 0 must parse back as a LogicExpr, or the cast throws.
            return new NOTExpr((LogicExpr)myvars[0]);
        }

        @Override
		public String getID()
        {
            return "not";
        }
    }
/**
 * * EqualsExprCP The no-argument constructor of this EqualsExprCP should be
 * called only by load
 */
    private static class EqualsExprCP implements ClassParser
    {
/**
 * The constructor should be called only by load
 */
        EqualsExprCP() { }
/**
 * Checks whether given object is an EqualsExpression
 *
 * @param  obj an {@code Object} instance
 * @return  the generated string  if the content was assignment-compatible
 *     with the scheme, or else return {@code null} if the object did not match
 *     the target class.
 * @see biz.wellenex.quarterback.util.logic.EqualsExpr
 * @see  biz.wellenex.quarterback.gjsa.ClassParser#obj2Str
 * @see  biz.wellenex.quarterback.gjsa.Obj2StrParser#parseObject(Object)
 * @pre  {@code obj} may be {@code null}
 * @post valid String instance iff {@code obj} can be
 *      cast to {@link biz.wellenex.quarterback.util.logic.EqualsExpr}
 *      or else {@code null} and thus no alteration of any protected or private fields
 */
        @Override
		public String obj2Str( Object obj )
        {
            // The array holds key and value; a null value is written as part of it.
            if ( obj instanceof EqualsExpr )
                return biz.wellenex.quarterback.gjsa.Obj2StrParser.parseObject(
                        ((EqualsExpr)obj).getInternalVars() );
            return null;
        }

        @Override
		public Object str2Obj( Str2ObjParamParser loempa )
        {
            Object [] myvars = (Object []) loempa.parseObject();
            // Both elements are passed through uncast, so a null value comes back as null and
            // matches only an absent key.
            return new EqualsExpr(myvars[0],myvars[1]);
        }

        @Override
		public String getID()
        {
            return "eq";
        }
    }
/**
 * * ConstantExprCP The no-argument constructor of this ConstantExprCP should be
 * called only by load
 */
    private static class ConstantExprCP implements ClassParser
    {
/**
 * The constructor should be called only by load
 */
        ConstantExprCP() { }
/**
 * Checks whether given object is a ConstantExpression
 *
 * @param  obj an {@code Object} instance
 * @return  the generated string  if the content was assignment-compatible
 *     with the scheme, or else return {@code null} if the object did not match
 *     the target class.
 * @see  biz.wellenex.quarterback.util.logic.ConstantExpr
 * @see  biz.wellenex.quarterback.gjsa.ClassParser#obj2Str
 * @see  biz.wellenex.quarterback.gjsa.Obj2StrParser#parseObject(Object)
 * @pre  {@code obj} may be {@code null}
 * @post valid String instance iff {@code obj} can be
 *      cast to {@link biz.wellenex.quarterback.util.logic.ConstantExpr}
 *      or else {@code null} and thus no alteration of any protected or private fields
 */
        @Override
		public String obj2Str( Object obj )
        {
            // The array holds one boxed Boolean.
            if ( obj instanceof ConstantExpr )
                return biz.wellenex.quarterback.gjsa.Obj2StrParser.parseObject(
                        ((ConstantExpr)obj).getInternalVars() );
            return null;
        }

        @Override
		public Object str2Obj( Str2ObjParamParser loempa )
        {
            Object [] myvars = (Object []) loempa.parseObject();
            // Creates a new instance rather than returning TRUE or FALSE, so a parsed constant is
            // never the same object as ConstantExpr.TRUE.
            return new ConstantExpr(((Boolean)myvars[0]).booleanValue());
        }

        @Override
		public String getID()
        {
            return "cnst";
        }
    }
}
