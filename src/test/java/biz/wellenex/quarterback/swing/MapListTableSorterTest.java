/*
 * Sorts a MapListTableModel through MapListTableSorter attached to a JTable, and checks that a
 * sort happens only when asked for. Rows are read straight from the table's model, so the checks
 * see the model's row order, not only what the view shows. A header click is simulated on a moved
 * column, and a later change to a row by index has to stay where it was set.
 */
package biz.wellenex.quarterback.swing;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.Test;

public class MapListTableSorterTest {

    private static Map row(int nr, String name) {
        Map m = new HashMap();
        m.put("NR", new Integer(nr));
        m.put("NAME", name);
        return m;
    }

    private static String column(JTable t, int modelcolumn) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < t.getRowCount(); i++) {
            // Values are read by model row and model column, so column order in the view has no
            // effect here.
            sb.append(t.getModel().getValueAt(i, modelcolumn)).append(' ');
        }
        return sb.toString().trim();
    }

    private static void clickHeader(JTable t, int viewcolumn) {
        JTableHeader h = t.getTableHeader();
        // A point 2 pixels inside the header cell of the given view column, so the click falls on
        // that column.
        int x = h.getHeaderRect(viewcolumn).x + 2;
        MouseEvent e = new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, 0, x, 2, 1, false);
        MouseListener[] ls = h.getMouseListeners();
        for (int i = 0; i < ls.length; i++) {
            // Only the sorter's listener gets the event; the header's other listeners are skipped.
            if (ls[i] instanceof MapListTableSorter) ls[i].mouseClicked(e);
        }
    }

    @Test
    public void clickedColumnOrdersTheRowsOnceAndLaterChangesStayInPlace() {
        MapListTableModel model = new MapListTableModel(new String[] {"NR", "NAME"});
        model.add(row(3, "Anna"));
        model.add(row(1, "Carla"));
        model.add(row(2, "Berta"));
        JTable t = new JTable(model);
        MapListTableSorter.addTo(t, "NR");
        // Rows were added as 3, 1, 2; attaching the sorter with NR orders them at once.
        assertEquals("1 2 3", column(t, 0));

        t.moveColumn(1, 0); // NAME is shown first now
        // After the move, view column 0 is NAME, which is model column 1, so the click has to be
        // mapped from view to model column.
        clickHeader(t, 0);
        assertEquals("Anna Berta Carla", column(t, 1));

        // as TableCellSizeAdjustorDemo's "Change all" walks the rows by index
        model.set(0, row(3, "Zora"));
        assertEquals("Zora Berta Carla", column(t, 1));
    }
}
