/*
 * Checks how ValueHistoryStorage combines absolute values with a relative step between them, both
 * after absolutify and when quantified.
 */
package biz.wellenex.quarterback.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.SortedMap;

import org.junit.Test;

public class ValueHistoryStorageTest {

    private static final EDate d1 = new EDate(2020, 1, 1, 0, 0, 0), d2 = new EDate(2020, 1, 2, 0, 0, 0), d3 = new EDate(2020, 1, 3, 0, 0, 0);

    /** An unbounded storage: 10 at d1, 5 more at d2, 20 at d3. */
    private static ValueHistoryStorage relativeStep() {
        ValueHistoryStorage vhs = new ValueHistoryStorage();
        vhs.setAbsolute(d1, 10);
        vhs.cumulateRelative(d2, 5);
        vhs.setAbsolute(d3, 20);
        return vhs;
    }

    @Test
    public void absoluteValuesStayAsSetAroundARelativeStep() {
        ValueHistoryStorage vhs = relativeStep();
        // After absolutify, d2 holds 10 + 5 = 15, while d1 and d3 keep the absolute values set for
        // them.
        vhs.absolutify();
        assertEquals(10, vhs.get(d1));
        assertEquals(15, vhs.get(d2));
        assertEquals(20, vhs.get(d3));
    }

    @Test
    public void unboundedStorageQuantifiesOverItsStoredDates() {
        // The quantum is the distance from d1 to d2; without absolutify, d2 is still expected at
        // 10 + 5 = 15, and only d1 and d2 are expected as keys.
        SortedMap days = relativeStep().getQuantifiedMap(d2.distance(d1));
        assertEquals(Arrays.asList(new Object[] {d1, d2}), new ArrayList(days.keySet()));
        assertEquals(Arrays.asList(new Object[] {new Double(10), new Double(15)}), new ArrayList(days.values()));
    }
}
