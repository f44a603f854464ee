/*
 * Builds a tree of LogicExpr nodes, namely equality, membership, like, greater-than, NOT, OR and
 * AND, and checks it four ways: evaluation on maps of column values, rendering to an SQL condition
 * with a map from keys to column names, the combined result sets of OR and AND, and cloning and
 * equality. ConstantSet is a leaf with a fixed result set for the set checks.
 */
package biz.wellenex.quarterback.util.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LogicExprTest {

    private static Map row(String name, int age, String city) {
        Map m = new HashMap();
        m.put("NAME", name);
        m.put("AGE", new Integer(age));
        m.put("CITY", city);
        return m;
    }

    /** (CITY = Bonn or CITY in (Köln, Aachen)) and not NAME like "X" and AGE > 30 */
    private static LogicExpr tree() {
        LogicExpr city = new ORExpr(new EqualsExpr("CITY", "Bonn"),
                                    new InExpr("CITY", Arrays.asList(new String[] {"Köln", "Aachen"})));
        // All three parts of the AND must hold: a city match, a name without the like pattern and
        // an age above 30.
        return new ANDExpr(new Object[] {city, new NOTExpr(new LikeExpr("NAME", "X")),
                                         new GreaterThanExpr("AGE", 30)});
    }

    @Test
    public void treeIsEvaluatedOnMaps() {
        LogicExpr e = tree();
        assertTrue(e.evaluate(row("Anna", 40, "Bonn")));
        assertTrue(e.evaluate(row("Berta", 31, "Aachen")));
        // Only the NOT part can fail for this row, so the like test must hold for a name with only
        // a lowercase x.
        assertFalse(e.evaluate(row("Max", 40, "Bonn")));      // like X
        // The comparison is strict: an age of exactly 30 does not pass.
        assertFalse(e.evaluate(row("Anna", 30, "Köln")));     // not older than 30
        assertFalse(e.evaluate(row("Anna", 40, "Berlin")));   // neither OR branch
    }

    @Test
    public void orNeedsOnlyOneBranchAndEmptyIsFalse() {
        assertTrue(new ORExpr(new ConstantExpr(false), new ConstantExpr(true)).evaluate(row("A", 1, "B")));
        assertFalse(new ORExpr(new ConstantExpr(false), new ConstantExpr(false)).evaluate(row("A", 1, "B")));
        // An OR with no branches evaluates to false.
        assertFalse(new ORExpr().evaluate(row("A", 1, "B")));
    }

    @Test
    public void treeBecomesSql() {
        Map ids = new HashMap();
        ids.put("CITY", "city");
        ids.put("NAME", "name");
        ids.put("AGE", "age");
        // Keys are swapped for the mapped column names, the like pattern gets % on both sides, and
        // the number 30 is written quoted.
        assertEquals("((((city='Bonn') or (city in ('Köln','Aachen')))) and (not (name like '%X%')) and (age>'30'))",
                     tree().sqlString(ids));
    }

    @Test
    public void orResultSetIsTheUnion() {
        // ConstantSet ignores the generator, so null is enough here.
        LogicExpr.UniverseGenerator none = null;
        LogicExpr a = new ConstantSet(new int[] {5, 1, 3});
        LogicExpr b = new ConstantSet(new int[] {3, 7});
        // The inputs are unsorted, yet the union comes back sorted without the duplicate 3: 5, 1,
        // 3 and 3, 7 give 1, 3, 5, 7.
        assertArrayEquals(new int[] {1, 3, 5, 7}, new ORExpr(a, b).getResultSet(none));
        // AND of the same two sets keeps only the shared 3.
        assertArrayEquals(new int[] {3}, new ANDExpr(a, b).getResultSet(none));
    }

    @Test
    public void orClonesAndEqualsByContent() throws Exception {
        LogicExpr e = tree();
        LogicExpr c = (LogicExpr) e.clone();
        // The clone must equal the original by content.
        assertEquals(e, c);
        // OR and AND with the same children must not be equal, so the node type counts in
        // equality.
        assertFalse(new ORExpr(new ConstantExpr(true), new ConstantExpr(false))
                    .equals(new ANDExpr(new ConstantExpr(true), new ConstantExpr(false))));
    }

    /** A leaf with a fixed result set. */
    private static class ConstantSet extends ConstantExpr {
        private final int[] set;

        ConstantSet(int[] set) {
            // The constant true comes from ConstantExpr; only the result set is overridden.
            super(true);
            this.set = set;
        }

        public int[] getResultSet(LogicExpr.UniverseGenerator generator) {
            return set;
        }
    }
}
