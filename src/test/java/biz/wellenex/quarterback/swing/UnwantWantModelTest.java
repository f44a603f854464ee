/*
 * Drives an UnwantWantModel over three sorted NumberedStringListModels, one each for don't-care,
 * wanted and unwanted items. trimContent takes the full set of items, keeps the ones already
 * placed, drops the ones no longer present and adds new ones to don't-care; moveElements shifts
 * items by index between lists. A property listener records which side each change is reported as.
 */
package biz.wellenex.quarterback.swing;

import static org.junit.Assert.assertEquals;

import biz.wellenex.quarterback.util.NumberedString;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UnwantWantModelTest {

    private static NumberedStringListModel sorted() {
        NumberedStringListModel m = new NumberedStringListModel();
        m.setSorting(true);
        return m;
    }

    private static List names(ChangeableListModel m) {
        List l = new ArrayList();
        for (int i = 0; i < m.getSize(); i++) l.add(m.getElementAt(i).toString());
        return l;
    }

    private static List items(int[] nrs) {
        List l = new ArrayList();
        // Each item gets the name n plus its number, so the names show where each number ended up.
        for (int i = 0; i < nrs.length; i++) l.add(new NumberedString(nrs[i], "n" + nrs[i]));
        return l;
    }

    @Test
    public void movesAndTrimmingKeepTheListsAndReportTheChangedSide() {
        UnwantWantModel uwm = new UnwantWantModel(sorted(), sorted(), sorted());
        final List fired = new ArrayList();
        uwm.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                fired.add(e.getPropertyName());
            }
        });
        ChangeableListModel[] lists = uwm.getListModels();
        uwm.trimContent(items(new int[] {1, 2, 3, 4}));
        assertEquals(Arrays.asList(new String[] {"n1", "n2", "n3", "n4"}), names(lists[UnwantWantModel.DONTCARE]));
        // Filling the don't-care list fires no event.
        assertEquals(0, fired.size()); // only the don't-care list changed

        // Don't-care holds n1 to n4, so indices 0 and 2 are n1 and n3; indices are taken in the
        // source list as it is before the move.
        uwm.moveElements(new int[] {0, 2}, UnwantWantModel.DONTCARE, UnwantWantModel.WANT);
        assertEquals(Arrays.asList(new String[] {"n1", "n3"}), names(lists[UnwantWantModel.WANT]));
        // After the first move don't-care holds n2 and n4, so index 0 now means n2.
        uwm.moveElements(new int[] {0}, UnwantWantModel.DONTCARE, UnwantWantModel.UNWANT);
        assertEquals(Arrays.asList(new String[] {"n2"}), names(lists[UnwantWantModel.UNWANT]));
        // Each move reports the list that received the items, by name.
        assertEquals(Arrays.asList(new String[] {"WANT", "UNWANT"}), fired);

        // 2 (unwanted) and 3 (wanted) are gone, 5 is new
        uwm.trimContent(items(new int[] {1, 4, 5}));
        assertEquals(Arrays.asList(new String[] {}), names(lists[UnwantWantModel.UNWANT]));
        assertEquals(Arrays.asList(new String[] {"n1"}), names(lists[UnwantWantModel.WANT]));
        assertEquals(Arrays.asList(new String[] {"n4", "n5"}), names(lists[UnwantWantModel.DONTCARE]));
        // Both sides lost an item in one call, so a single BOTH event follows the two earlier
        // ones.
        assertEquals("BOTH", fired.get(2));
    }
}
