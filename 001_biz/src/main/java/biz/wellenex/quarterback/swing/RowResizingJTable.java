/*
 * A JTable that sets its row height to the tallest preferred height among its default renderer and
 * editor components. The height is recomputed whenever a default renderer or editor is set and
 * whenever the look and feel is updated.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Component;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class RowResizingJTable extends JTable
{
    public RowResizingJTable()
    {
	super();
    }

    public RowResizingJTable(TableModel dm)
    {
	super(dm);
    }

    public RowResizingJTable(TableModel dm, TableColumnModel cm)
    {
	super(dm, cm);
    }

    public RowResizingJTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm)
    {
	super(dm, cm, sm);
    }

    public RowResizingJTable(int numRows, int numColumns)
    {
	this(new DefaultTableModel(numRows, numColumns));
    }

    public RowResizingJTable(Object[][] rowData, Object[] columnNames)
    {
	super(rowData, columnNames);
    }

    protected void computeRowHeight()
    {
	// Starting at -1 means a table with no default renderers or editors keeps its row height,
	// since only heights above 1 are applied.
	int height=-1;
	Enumeration enu=null;
        // A NullPointerException ends the loop early but keeps the maximum found up to that point.
        try
	    {
		enu=defaultRenderersByColumnClass.keys();
		while (enu.hasMoreElements())
		    {
			// Each renderer is asked for its component with a null value at row 0, column 0, and
			// that component's preferred height counts toward the maximum.
			Component c=getDefaultRenderer((Class)enu.nextElement()).getTableCellRendererComponent(this, null, false, false, 0, 0);
			if (c instanceof JComponent)
                            ((JComponent) c).updateUI(); // refresh ...
			height=Math.max(height, c.getPreferredSize().height);
		    }
            }
        catch (NullPointerException npe)
            {
            }
        try
	    {
		enu=defaultEditorsByColumnClass.keys();
		while (enu.hasMoreElements())
		    {
			Component c=getDefaultEditor((Class)enu.nextElement()).getTableCellEditorComponent(this, null, false, 0, 0);
			if (c instanceof JComponent)
                            ((JComponent) c).updateUI(); // refresh ...
			height=Math.max(height, c.getPreferredSize().height);
		    }
		// setRowHeight sits inside the editor loop's try, so an exception there leaves the row
		// height unchanged even if the renderers gave a value.
		if (height>1)
		    setRowHeight(height);
            }
        catch (NullPointerException npe)
            {
            }
    }

    public void updateUI()
    {
	// The height is computed before super.updateUI; computeRowHeight calls updateUI on each
	// renderer and editor component itself, so their preferred sizes already follow the current
	// look and feel.
	computeRowHeight();
	super.updateUI();
    }

    public void setDefaultRenderer(Class columnClass, TableCellRenderer renderer)
    {
	super.setDefaultRenderer(columnClass, renderer);
	computeRowHeight();
    }

    public void setDefaultEditor(Class columnClass, TableCellEditor editor)
    {
	super.setDefaultEditor(columnClass, editor);
	computeRowHeight();
    }
}
