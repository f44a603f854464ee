/*
 * Checks how ValueHistoryStorage combines absolute values with a relative step: 10 set on day one,
 * plus 5 on day two, 20 set on day three.
 */
package biz.wellenex.quarterback.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ValueHistoryStorageTest {

    @Test
    public void absoluteValuesStayAsSetAroundARelativeStep() {
        EDate d1 = new EDate(2020, 1, 1, 0, 0, 0), d2 = new EDate(2020, 1, 2, 0, 0, 0), d3 = new EDate(2020, 1, 3, 0, 0, 0);
        ValueHistoryStorage vhs = new ValueHistoryStorage();
        vhs.setAbsolute(d1, 10);
        vhs.cumulateRelative(d2, 5);
        vhs.setAbsolute(d3, 20);
        // absolutify turns the relative step into an absolute value: day two becomes 10 + 5 = 15,
        // while day three keeps the 20 it was set to and does not become 25.
        vhs.absolutify();
        assertEquals(10, vhs.get(d1));
        assertEquals(15, vhs.get(d2));
        assertEquals(20, vhs.get(d3));
    }
}
