package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.MapComparator;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Sorts the rows of a JTable's MapListTableModel by the column whose header is clicked.
 * The order is kept as the model's constraining comparator, so rows added later
 * are sorted in, and it is held by key, so it survives changes of the header.
 */
public class MapListTableSorter extends MouseAdapter {

    private final JTable table;

    private MapListTableSorter(JTable table) {
        this.table = table;
    }

    /**
     * Sorts the table's rows by initialKey now, and by a column whenever its header is clicked.
     * The table's model must be a MapListTableModel.
     */
    public static void addTo(JTable table, String initialKey) {
        MapListTableModel model = (MapListTableModel) table.getModel();
        int index = model.getColumnIndex(initialKey);
        sortBy(model, index >= 0 ? model.getSortReplaceKey(index) : initialKey);
        table.getTableHeader().addMouseListener(new MapListTableSorter(table));
    }

    private static void sortBy(MapListTableModel model, String key) {
        model.setConstrainingComparator(new MapComparator(key));
        if (model.getData() != null) {
            model.sortData();
            model.fireTableDataChanged();
        }
    }

    public void mouseClicked(MouseEvent e) {
        int viewcolumn = table.getColumnModel().getColumnIndexAtX(e.getX());
        if (viewcolumn < 0) return;
        int modelcolumn = table.convertColumnIndexToModel(viewcolumn);
        MapListTableModel model = (MapListTableModel) table.getModel();
        sortBy(model, model.getSortReplaceKey(modelcolumn));
    }
}
