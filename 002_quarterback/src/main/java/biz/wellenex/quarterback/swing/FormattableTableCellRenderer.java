package biz.wellenex.quarterback.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

	/**
	 * A FormattableTableCellRenderer
	 * formats the table-cell values using the
	 * abstract format method.
	 */
public abstract class FormattableTableCellRenderer extends DefaultTableCellRenderer implements SwingConstants {

    public FormattableTableCellRenderer() {
    }

    /**
     * The alignment is a SwingConstants value such as LEFT, CENTER or RIGHT, which subclasses can
     * name directly.
     */
    public FormattableTableCellRenderer(int alignment) {
        this();
        setHorizontalAlignment(alignment);
    }

    /**
     * If format throws ClassCastException, value keeps the raw cell value and is rendered as is;
     * any other exception reaches the table.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isselected, boolean hasfocus, int row, int column) {
        try {
            value = format(value);
        } catch (ClassCastException e) {
            ;
        }
        return super.getTableCellRendererComponent(table, value, isselected, hasfocus, row, column);
    }

    /**
	 * Formats a value. Should throw a ClassCastException if the given object is of improper class; the value is then shown unformatted.
	 * @return the formatted value.
	 */
    public abstract Object format(final Object o);
}
