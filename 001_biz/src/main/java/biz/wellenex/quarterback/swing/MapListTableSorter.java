package biz.wellenex.quarterback.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Sorts the rows of a JTable's MapListTableModel once by the column whose header is clicked,
 * with the model's sort by column (its sort replace key).
 */
public class MapListTableSorter extends MouseAdapter {

    private final JTable table;

    private MapListTableSorter(JTable table) {
        this.table = table;
    }

    /**
     * Sorts the table's rows by the column of initialkey now, and by a column whenever its header is clicked.
     * The table's model must be a MapListTableModel.
     */
    public static void addTo(JTable table, String initialkey) {
        MapListTableModel model = (MapListTableModel) table.getModel();
        model.sortData(initialkey);
        table.getTableHeader().addMouseListener(new MapListTableSorter(table));
    }

    public void mouseClicked(MouseEvent e) {
        int viewcolumn = table.getColumnModel().getColumnIndexAtX(e.getX());
        // getColumnIndexAtX gives -1 for a click right of the last column; such a click sorts
        // nothing.
        if (viewcolumn < 0) return;
        MapListTableModel model = (MapListTableModel) table.getModel();
        // The header reports view columns. Converting to the model column keeps the sort on the
        // clicked data after columns have been moved.
        model.sortData(table.convertColumnIndexToModel(viewcolumn));
    }
}
