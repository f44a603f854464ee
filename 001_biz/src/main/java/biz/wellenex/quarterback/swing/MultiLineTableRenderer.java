/*
 * Renders table cells as wrapped, possibly styled text in a JTextPane, which it hands to the table
 * inside a borderless JScrollPane, and keeps row heights in step with that text. Each render
 * measures the pane's preferred height and records it in a map keyed by column and row. With no
 * row-height listeners, the renderer sets the table row to the largest recorded height in that
 * row. Once a listener is added, it fires preferred-height events instead and leaves sizing to the
 * listeners. The first render with a table binds the renderer to that table and its model, and a
 * model swap or structure change empties the recorded heights.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class MultiLineTableRenderer
extends JTextPane
implements TableCellRenderer, TableRowHeightProvider, TableModelListener, PropertyChangeListener {

	protected static Border noFocusBorder = new EmptyBorder( 1, 1, 1, 1 );
	
	private JScrollPane jsp; 
	
	private EventListenerList listenerList = new EventListenerList();
	private TableRowHeightEvent trhEvent = null;
	
	/**
	 * Keyed by "column/row", e.g. "2/5", holding the last measured preferred height of each
	 * rendered cell; a missing key reads as -1.
	 */
	private HashMap lastfiredpreferredheight = new HashMap();
	
	private JTable attachedtable;
	private TableModel attachedmodel;

	/**
	 * True while row-height listeners are registered; it chooses between firing events and
	 * resizing rows directly.
	 */
	private boolean eventmode = false;
	
	public MultiLineTableRenderer() {
		super();
        firePropertyChange( "wrapStyleWord", false, true );
		jsp = new JScrollPane( this );
		jsp.setBorder( null );
		setBorder( null );
	}
	
	public MultiLineTableRenderer( String contenttype ) {
		this();
		setContentType( contenttype );
	}
	
	/**
	 * Both methods return true so the pane is sized to the scroll pane's viewport, making text
	 * wrap at the cell width rather than scroll sideways.
	 */
	public boolean getScrollableTracksViewportHeight() {
		return true;
	}
	
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	// ------------------------------------------------------------	
	// implementing TableCellRenderer:
	
    public Component getTableCellRendererComponent(
		JTable jTable, Object obj, boolean isSelected, 
		boolean hasFocus, int row, int col) {
    		
    	// Rebinding clears the recorded heights, so heights from one table never mix with
    	// another's.
    	if ( jTable != attachedtable ) rebindToTable( jTable );

		setBackground( isSelected ? 
			(Color)UIManager.get("Table.selectionBackground") : 
			(Color)UIManager.get("Table.background") );
			
		if ( hasFocus ) {
			if ( jTable.isCellEditable(row,col) ) {
				super.setForeground( UIManager.getColor("Table.focusCellForeground") );
				super.setBackground( UIManager.getColor("Table.focusCellBackground") );
			}
			setBorder( UIManager.getBorder("Table.focusCellHighlightBorder") );
		} else {
			setBorder( noFocusBorder );
		}
			
		// Cell values must be Strings; any other type fails this cast.
		setText( (String) obj );

		int prefheight = (int)(getPreferredSize().getHeight());
		
		if ( eventmode )
			fireTableRowHeightEvent( 1, col, row, prefheight );
		else {
			// Recorded before the loop so this cell's own height takes part in the maximum;
			// unmeasured cells read -1 and drop out, e.g. heights 48 and 32 in a row's two columns
			// give 48.
			lastfiredpreferredheight.put( col + "/" + row, new Integer(prefheight) );
			int rowheight = prefheight;
			for ( int c = 0; c < jTable.getColumnCount(); c++ )
				rowheight = Math.max( rowheight, getPreferredRowHeight( c, row ) );
			// The row height is only set when it changes, because setting it makes the table lay
			// out and repaint again.
			if ( rowheight != jTable.getRowHeight( row ) )
				jTable.setRowHeight( row, rowheight );
		}

		return jsp;
    }

	// ------------------------------------------------------------	
	// implementing TableRowHeightProvider:

	public void addTableRowHeightListener(TableRowHeightListener l) {
		listenerList.add( TableRowHeightListener.class, l ); 
		eventmode = true;
		// With the map cleared, every cell's next render differs from the stored -1, so new
		// listeners hear about every rendered cell.
		lastfiredpreferredheight.clear();
	}

	public void removeTableRowHeightListener(TableRowHeightListener l) {
		listenerList.remove( TableRowHeightListener.class, l ); 
		if ( listenerList.getListenerCount() == 0 ) eventmode = false;
	}
	
	// type 1: preferred row height change, type 2: row height change
	protected void fireTableRowHeightEvent(int type, int columnindex, int rowindex, int newvalue) {

		Object[] listeners = listenerList.getListenerList();

		if ( listeners.length == 0 ) return;

		// The old value comes from the map, so an event fires only when a cell's height changes;
		// the map is updated before listeners run, so they already see the new value.
		int oldvalue = getPreferredRowHeight( columnindex, rowindex );

		if ( oldvalue == newvalue ) return;

		lastfiredpreferredheight.put( columnindex + "/" + rowindex, new Integer(newvalue) );

		trhEvent = null;
			
		// EventListenerList stores class/listener pairs, so the walk steps by two from the end;
		// one event is built lazily and shared by all listeners.
		for ( int i = listeners.length - 2; i >= 0; i-=2 ) {
			if ( listeners[i] == TableRowHeightListener.class ) {
				if ( trhEvent == null )
					trhEvent = new TableRowHeightEvent(
							this, type, columnindex, rowindex, oldvalue, newvalue );
				if ( type == 1 )
					((TableRowHeightListener)listeners[i+1]).preferredTableRowHeightChange(trhEvent);
				else if ( type == 2 )
					((TableRowHeightListener)listeners[i+1]).tableRowHeightChange(trhEvent);
			}          
		}
	}
	
	public int getPreferredRowHeight(int column, int row) {
		Integer i = (Integer) lastfiredpreferredheight.get( column + "/" + row );
		return i == null ? -1 : i.intValue();
	}
	
	// ------------------------------------------------------------
	// observe for table model replacement
	
	private void rebindToTable( JTable newtable ) {

		if ( attachedtable != null ) attachedtable.removePropertyChangeListener( this );
		
		attachedtable = newtable;

		if ( attachedtable != null )
			attachedtable.addPropertyChangeListener( this );
			
		rebindToModel();
	}

	private void rebindToModel() {
		
		if ( attachedmodel != null ) attachedmodel.removeTableModelListener( this );

		attachedmodel = attachedtable != null ? attachedtable.getModel() : null;
		
		if ( attachedmodel != null ) attachedmodel.addTableModelListener( this );

		lastfiredpreferredheight.clear();
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		// Only a replaced model on the bound table matters; the table stays bound and just moves
		// the model listener.
		if ( evt.getSource() == attachedtable && "model".equals( evt.getPropertyName() ) )
			rebindToModel(); 
	}
	
	public void tableChanged(TableModelEvent e) {
		// A first row of -1 is TableModelEvent.HEADER_ROW, sent when the model's structure
		// changes; other events keep the recorded heights.
		if ( e.getSource() == attachedmodel && e.getFirstRow() == -1 )
			lastfiredpreferredheight.clear();
	}

}
