package biz.wellenex.quarterback.swing;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
JTable which adjusts its row heights according to the default renderers
and editors registered.
*/

public class RowResizingJTable
    extends
    JTable {

    /**
       Provides an uninitialized JTable.
    */
    public RowResizingJTable() {
	super();
    }

    /**
       Provides a JTable with specified data model.
    */
    public RowResizingJTable(TableModel dm) {
	super(dm);
    }

    /**
       Provides a JTable with specified table column model and data model.
    */
    public RowResizingJTable(TableModel dm, TableColumnModel cm) {
	super(dm, cm);
    }

    /**
       Provides a JTable with specified table column model, data model,
       and list selection model (e.g. single or multiple selection).
    */
    public RowResizingJTable(TableModel dm,
			     TableColumnModel cm,
			     ListSelectionModel sm) {
	super(dm, cm, sm);
    }

    /**
       Provides a JTable with "numrows" rows and "numcols" columns
       of empty cells.
    */
    public RowResizingJTable(int numrows, int numcols) {
	this(new DefaultTableModel(numrows, numcols));
    }

    /**
       Provides a JTable consisting of Vectors of rows and columns.
    */
    public RowResizingJTable(Vector rowdata, Vector colnames) {
	super(rowdata, colnames);
    }

    /**
       Provides a JTable consisting of Arrays of rows x columns.
    */
    public RowResizingJTable(Object[][] rowdata, Object[] colnames) {
	super(rowdata, colnames);
    }

    protected void computeRowHeight () {
	Enumeration enu = null;
	int height = -1;

	try {
	    enu = defaultRenderersByColumnClass.keys();
	    while (enu.hasMoreElements()) {
		Component c = (Component)
		    (getDefaultRenderer((Class)enu.nextElement())
		     .getTableCellRendererComponent(this, null, false, false, 0 ,0));
		if (c instanceof JComponent) {
		    ((JComponent)c).updateUI();
		}
		height = Math.max(height, c.getPreferredSize().height);
	    }
	} catch(NullPointerException npe) {}

	try {
	    enu = defaultEditorsByColumnClass.keys();
	    while (enu.hasMoreElements()) {
		Component c = (Component)
		    (getDefaultEditor((Class)enu.nextElement())
		     .getTableCellEditorComponent(this, null, false, 0, 0));
		if (c instanceof JComponent) {
		    ((JComponent)c).updateUI();
		}
		height = Math.max(height, c.getPreferredSize().height);
	    }
	    if (height > 1) {
		setRowHeight(height);
	    }
	} catch(NullPointerException npe) {}
    }

    public void updateUI () {
	computeRowHeight();
	super.updateUI();
    }


    public void setDefaultRenderer(Class columnClass,
				   TableCellRenderer renderer) {
	super.setDefaultRenderer(columnClass, renderer);
	computeRowHeight();
    }

    public void setDefaultEditor(Class columnClass,
				 TableCellEditor editor) {
	super.setDefaultEditor(columnClass, editor);
	computeRowHeight();
    }
}
