package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.QuickIntArray;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/** This class adjusts the size of the <CODE>TableColumn</CODE>s and
 *  the row height of a <CODE>JTable</CODE> to the
 *  size of their contents. It does so by checking the preferred size
 *  of each individual cell. Instances are created by
 *  <CODE>adjustorForTable</CODE>.
 *
 *  <P>A column is recalculated completely if the cell that held its
 *  maximum width or height shrinks below the fraction
 *  <I>divident</I>/<I>divisor</I> of that maximum. The
 *  defaults are 3 and 4.
 */
public final class TableCellSizeAdjustor implements TableModelListener,
               TableColumnModelListener, ChangeListener, PropertyChangeListener,
			    TableRowHeightListener {

  public static final int ADJUST_WIDTH = 1;
  public static final int ADJUST_HEIGHT = 2;
  public static final int ADJUST_BOTH = 3;
  public static final int ADJUST_HEIGHT_GLOBALLY = 4;
  public static final int ADJUST_BOTH_HEIGHT_GLOBALLY = 7;
  public static final int WIDTHOFFSET = 6;

  private static final int RESIZECOMPLETELY = 0;
  private static final int SETHEIGHT = 1;
  private static final int SETWIDTH = 2;
  private static final int SETBOTH = 3;
  private static final int DONOTHING = 4;
  /**
   * Key for the cached row maximum inside each column map; -1 cannot clash with a model column
   * index.
   */
  private static final Integer ROWMAX = new Integer(-1);

  private JTable jt;
  private TableModel tm;
  private TableColumnModel tcm;

  private boolean adjustwidth, adjustheight, adjustheightglobally,
                  toggleadjust, checkeditor, enabled, postponeadjustment;
  private int[] maxwidth, maxwidthidx, maxheight, maxheightidx;
  private TableColumn[] tablecolumn;
  private int maxrow, allmaxheight, columncount;
  private boolean recalccompletely;
  private List ajis;
  private int divident, divisor;


  private TableCellRenderer headerrenderer;
  private JViewport parentviewport;
  private int fixedwidth;
  private QuickIntArray fillingcolumns;
  private QuickIntArray lockedcolumns;
  private RowHeightStorage rowheightstorage;
  private Set rowheightproviders;

  private boolean checkheader=true;


  private class RowHeightStorage {
    private Map storage;

    public RowHeightStorage() {
      storage = new HashMap();
    } // end of RowHeightStorage()

    public void setValue(int row, int column, int value) {
      Integer rowi = new Integer(row), columni = new Integer(column), valuei = new Integer(value);
      Map columnmap = (Map) storage.get(rowi);
      if (columnmap == null) {
	if (value>-1) {
	  columnmap=new HashMap();
	  storage.put(rowi, columnmap);
	  columnmap.put(columni, valuei);
	  columnmap.put(ROWMAX, valuei);
	} // end if
      } else {
	Integer oldvalue = (Integer) columnmap.get(columni);
	Integer oldmax = (Integer) columnmap.get(ROWMAX);
	if (value>-1) {
	  columnmap.put(columni, valuei);
	  if (oldmax!=null) {
	    int oldmaxx = oldmax.intValue();
	    // A larger value becomes the cached row maximum. If the overwritten cell held the maximum,
	    // the new smaller value may no longer be it, so the cache is dropped and getRowHeight
	    // recomputes it. Cells of 20 and 30, with the 30 lowered to 10, give a row height of 20.
	    if (oldmaxx < value)
	      columnmap.put(ROWMAX, valuei);
	    else if (oldvalue!=null && oldvalue.intValue() >= oldmaxx)
	      columnmap.remove(ROWMAX);
	  } // end if
	} else {
	  columnmap.remove(columni);
	  // A removed cell that held the maximum invalidates the cache. The row entry goes only once
	  // no column value and no cached maximum remain, after which getRowHeight returns the static
	  // height.
	  if (oldmax != null && oldvalue!=null && oldvalue.intValue() >= oldmax.intValue()) 
	    columnmap.remove(ROWMAX);
	  if (columnmap.size()==0)
	    storage.remove(rowi);
	} // end if-else
      } // end if-else
    } // end of setValue(int, int, int)

    public void dropCache() {
      storage.clear();
    } // end of dropCache()

    public int getRowHeight(int row, int staticheight) {
      Map columnmap = (Map) storage.get(new Integer(row));
      if (columnmap==null) return staticheight;
      Integer maxvalue = (Integer) columnmap.get(ROWMAX);
      if (maxvalue!=null) 
	return maxvalue.intValue();
      // Rebuilds the cached maximum dropped by setValue.
      int maxx = -1;
      Iterator it = columnmap.values().iterator();
      while (it.hasNext()) 
	maxx = Math.max(maxx, ((Integer) it.next()).intValue());
      columnmap.put(ROWMAX, new Integer(maxx));
      return maxx;
    } // end of getRowHeight(int, int)
  } // end of class RowHeightStorage

  private class AdjustmentInstruction {
    public int firstrow, lastrow; // -1 refers to the header row
    public int column;

    public AdjustmentInstruction(int fx, int lx, int cx) {
      firstrow=fx;
      lastrow=lx;
      column=cx;
    } // end of AdjustmentInstruction(int, int, int)

    public boolean equals(AdjustmentInstruction aji) {
      return firstrow == aji.firstrow &&
	lastrow==aji.lastrow &&
	column == aji.column;
    } // end of equals(AdjustmentInstruction)

    /**
     * Merges aji into this instruction when both name the same column and their row ranges overlap
     * or touch. A false result makes insertAJI append aji separately. ALL_COLUMNS merges only with
     * another ALL_COLUMNS instruction.
     */
    public boolean combine(AdjustmentInstruction aji) {
      if (aji.column == column) {
	if (aji.firstrow>=firstrow && aji.lastrow<=lastrow)
          return true;
        else if (aji.firstrow<=firstrow && aji.lastrow>=lastrow) {
          firstrow = aji.firstrow;
          lastrow = aji.lastrow;
          return true;
        } // end if-else
        else if (aji.firstrow <= lastrow+1 && aji.lastrow >= lastrow) {
          lastrow = aji.lastrow;
          return true;
        } // end if
        else if (aji.firstrow <= firstrow && aji.lastrow >= firstrow-1) {
          firstrow = aji.firstrow;
          return true;
        } // end if
        return false;
      } // end if
      return false;
    } // end of combine(AdjustmentInstruction)

    public String toString() {
      return "<AdjustmentInstruction: 1st row: "+firstrow+", last row: "+lastrow+", column: "+(column==-1?"ALL":Integer.toString(column))+">";
    } // end of toString()
  } // end of class

  /** Creates a new <CODE>TableCellSizeAdjustor</CODE> for the given
   *  table. Equivalent to
   *  <CODE>adjustorForTable(jt, ADJUST_BOTH, false, true)</CODE>. */
  public static TableCellSizeAdjustor adjustorForTable(JTable jt) {
    return new TableCellSizeAdjustor(jt, ADJUST_BOTH, false, true);
  } // end of adjustorForTable(JTable)

  /** Creates a new <CODE>TableCellSizeAdjustor</CODE> for the given
   *  table. Equivalent to
   *  <CODE>adjustorForTable(jt, mode, false, true)</CODE>. */
  public static TableCellSizeAdjustor adjustorForTable(JTable jt, int mode) {
    return new TableCellSizeAdjustor(jt, mode, false, true);
  } // end of adjustorForTable(JTable, int)

  /** Creates a new <CODE>TableCellSizeAdjustor</CODE> for the given
   *  table. Equivalent to
   *  <CODE>adjustorForTable(jt, ADJUST_BOTH, checkEditor, true)</CODE>. */
  public static TableCellSizeAdjustor adjustorForTable(JTable jt, boolean checkEditor) {
    return new TableCellSizeAdjustor(jt, ADJUST_BOTH, checkEditor, true);
  } // end of adjustorForTable(JTable, boolean)

  /** Creates a new <CODE>TableCellSizeAdjustor</CODE> for the given
   *  table. Equivalent to
   *  <CODE>adjustorForTable(jt, mode, checkEditor, true)</CODE>. */
  public static TableCellSizeAdjustor adjustorForTable(JTable jt, int mode, boolean checkEditor) {
    return new TableCellSizeAdjustor(jt, mode, checkEditor, true);
  } // end of adjustorForTable(JTable, int, boolean)

  /** Creates a new <CODE>TableCellSizeAdjustor</CODE> for the given
   *  table, specifying also the <CODE>checkEditor</CODE> flag.
   *
   *  <P><CODE>adjustorForTable</CODE> passes the given
   *  <CODE>mode</CODE> to the new instance of
   *  <CODE>TableCellSizeAdjustor</CODE>. The modes are:
   *  <UL>
   *   <LI><CODE>ADJUST_WIDTH</CODE> adjusts the width
   *   <LI><CODE>ADJUST_HEIGHT</CODE> adjusts the row height
   *   <LI><CODE>ADJUST_BOTH</CODE> adjusts both width and height.
   *  </UL>
   *  If <CODE>checkEditor</CODE> is <CODE>true</CODE> then the
   *  <CODE>CellEditor</CODE>s for any individual cell are checked
   *  for their dimensions, too. If the result is greater than that
   *  for the <CODE>CellRenderer</CODE>s, it is used. */
  public static TableCellSizeAdjustor adjustorForTable(JTable jt,
						       int mode,
						       boolean checkEditor,
						       boolean checkHeader) {
    return new TableCellSizeAdjustor(jt, mode, checkEditor, checkHeader);
  } // end of adjustorForTable(JTable, int, boolean, boolean)

  private TableCellSizeAdjustor(JTable table, int mode, boolean checkEditor,
				boolean checkHeader) {
    jt = table;
    // Widths are set per column; an auto-resize mode would let JTable redistribute them.
    jt.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    jt.addPropertyChangeListener(this);
    tm = jt.getModel();
    tcm = jt.getColumnModel();
    tm.addTableModelListener(this);
    tcm.addColumnModelListener(this);
    // mode is a bit set: ADJUST_BOTH is 1|2, and ADJUST_BOTH_HEIGHT_GLOBALLY sets all three bits.
    adjustwidth = (mode & ADJUST_WIDTH)>0;
    adjustheight = (mode & ADJUST_HEIGHT)>0;
    adjustheightglobally = (mode & ADJUST_HEIGHT_GLOBALLY)>0;
    toggleadjust = true;
    checkeditor = checkEditor;
    checkheader = checkHeader;
    ajis = new ArrayList();
    divident = 3;
    divisor = 4;
    recalccompletely = true;
    maxrow = 0;
    enabled = true;
    postponeadjustment = false;
    headerrenderer = new JTableHeader().getDefaultRenderer();
    bindToParentViewport();
    fillingcolumns = new QuickIntArray(true, true);
    rowheightstorage = new RowHeightStorage();
    rowheightproviders = new HashSet();
    fixedwidth = -1;
    lockedcolumns = new QuickIntArray(true, true);
    jt.putClientProperty("cellsizeadjustor", this);

    Object o = jt.getClientProperty("headerconfigurator");
    if (o != null && o instanceof TableHeaderConfigurator) {
      ((TableHeaderConfigurator) o).setTableCellSizeAdjustor(this);
    } // end if

  } // end of TableCellSizeAdjustor(JTable, int, boolean, boolean)

  /** Rebinds the listeners to model and column model of the
   *  table. Use this method if you have changed the model or the
   *  column model of the table. */
  public void reBindListeners() {
    rebindToModel();
    rebindToColumnModel();
  } // end of reBindListeners()

  private void bindToParentViewport() {
    Component c = jt.getParent();
    if (c instanceof JViewport) {
      parentviewport = (JViewport) c;
      parentviewport.addChangeListener(this);
    } // end if
  } // end of bindToParentViewport()

  private void rebindToModel() {
    TableModel newtm = jt.getModel();
    if (newtm != tm) {
      if (tm != null) 
	tm.removeTableModelListener(this);
      tm = newtm;
      tm.addTableModelListener(this);
      recalccompletely = true;
      toggleAdjustment();
    } // end if
  } // end of rebindToModel()

  private void rebindToColumnModel() {
    TableColumnModel newtcm = jt.getColumnModel();
    if (newtcm != tcm) {
      if (tcm != null)
	tcm.removeColumnModelListener(this);
      tcm = newtcm;
      tcm.addColumnModelListener(this);
      recalccompletely = true;
      toggleAdjustment();
    } // end if
  } // end of rebindToColumnModel()


  /** Sets the fractions for readjustment of the column width etc.
   *  (see the class description above). */
  public void setReadjustFraction(int newDivident, int newDivisor) {
    divident = newDivident; divisor = newDivisor;
  } // end of setReadjustFraction(int, int)

  /** Sets the indexes of columns that are neither adjusted nor
   *  used as filling columns. */
  public void setLockedColumns(QuickIntArray qia) {
    if (qia == null)
      lockedcolumns.clear();
    else
      lockedcolumns = new QuickIntArray(qia);
    recalccompletely = true;
    toggleAdjustment();
  } // end of setLockedColumns(QuickIntArray)

  /** Invoked when the value of a cell in the associated table model
   *  has changed. Also invoked, when new rows have been added and
   *  the maximum of a column is compared against the value of the
   *  cell in each new row. */
  public void tableChanged(TableModelEvent e) {
    // While a full recalculation is pending, event details are not needed; only a run is
    // scheduled.
    if (!recalccompletely) {
      switch (e.getType()) {
      case TableModelEvent.INSERT:
	maxrow += e.getLastRow() - e.getFirstRow() + 1;
	if (e.getFirstRow() < maxrow) 
	  shiftIndices(e.getFirstRow(), e.getLastRow()-e.getFirstRow()+1);
	if (!lockedcolumns.contains(e.getColumn())) 
	  insertAJI(new AdjustmentInstruction(e.getFirstRow(),
					      e.getLastRow(),
					      e.getColumn()));
	break;
      case TableModelEvent.UPDATE:
			// sort the columns out, which need complete update
	if ((e.getColumn() == TableModelEvent.ALL_COLUMNS && (e.getFirstRow()==TableModelEvent.HEADER_ROW || (e.getFirstRow() == 0 && e.getLastRow() == Integer.MAX_VALUE))) || tm.getRowCount() != maxrow) {
	  recalccompletely = true;
	  ajis.clear();
	} // end if
	else // can re-calculate partially
	  if (lockedcolumns.contains(e.getColumn())) {
	    if (fillingcolumns.length() > 0 && !fillingcolumns.contains(e.getColumn()))
	      adjustFillingColumns(true);
	  } // end if
	  else
	    insertAJI(new AdjustmentInstruction(e.getFirstRow(),
						Math.min(maxrow, e.getLastRow()),
						e.getColumn()));
	break;
      case TableModelEvent.DELETE:
	maxrow -= e.getLastRow() - e.getFirstRow() + 1;
	// The offset is minus the number of deleted rows: deleting rows 4 to 6 passes -3.
	shiftIndices(e.getFirstRow(), e.getFirstRow()-e.getLastRow()-1);
	break;
      } // end switch
    } // end if
    toggleAdjustment();
  } // end of tableChanged(TableModelEvent)

  /** Invoked when an <CODE>TableColumn</CODE> has been added to the
   *  associated column model. In effect, the size is re-calculated
   *  from scratch. */
  public void columnAdded(TableColumnModelEvent e) {
    recalccompletely = true;
    toggleAdjustment();
  } // end of columnAdded(TableColumnModelEvent)

  /** Invoked when an <CODE>TableColumn</CODE> has been removed from
   *  the associated column model. In effect, the size is
   *  re-calculated from scratch. */
  public void columnRemoved(TableColumnModelEvent e) {
     recalccompletely = true;
     toggleAdjustment();
  } // end of columnRemoved(TableColumnModelEvent)

  /** Does nothing. */
  public void columnMoved(TableColumnModelEvent e) {
    // do nothing
  } // end of columnMoved(TableColumnModelEvent)

  /** Does nothing. */
  public void columnMarginChanged(ChangeEvent e) {} // end of columnMarginChanged(ChangeEvent)        

  /** Does nothing. */
  public void columnSelectionChanged(ListSelectionEvent e) {} // end of columnSelectionChanged(ListSelectionEvent)

  /** Invoked, when the viewport is changed. */
  public void stateChanged(ChangeEvent e) {
    // A viewport resize changes only the space available to filling columns.
    adjustFillingColumns(false);
  } // end of stateChanged(ChangeEvent)

  /** Notes changes in the "model", "columnModel" and "width" properties.
   *  If the property changed has the name "model", any current
   *  <CODE>TableModelListener</CODE> is removed from any previous and
   *  added to the table&apos;s <CODE>TableModel</CODE> instance. If the
   *  "columnModel" property has changed it is handled in the same
   *  way. If the "width" property of a non-filling column changes to
   *  a value other than the adjusted width, the widths of the filling
   *  columns are recalculated. */
  public void propertyChange(PropertyChangeEvent evt) {
    if (evt.getSource() == jt) {
      if ("model".equals(evt.getPropertyName())) 
	rebindToModel();
      if ("columnModel".equals(evt.getPropertyName()))
	rebindToColumnModel();
    } // end if
    else if (evt.getSource() instanceof TableColumn && "width".equals(evt.getPropertyName())) {
      TableColumn tc = (TableColumn) evt.getSource();
      int colidx = tc.getModelIndex();
      int newlength = ((Integer) (evt.getNewValue())).intValue();
      // Widths this adjustor sets equal maxwidth+WIDTHOFFSET and are ignored. Any other width on a
      // non-filling column, such as a user resize, changes the space for filling columns. The
      // length check skips columns added after the arrays were built.
      if (colidx < maxwidth.length && !fillingcolumns.contains(colidx) && newlength != maxwidth[colidx]+WIDTHOFFSET)
	adjustFillingColumns(true);
    } // end if
  } // end of propertyChange(PropertyChangeEvent)

  public void preferredTableRowHeightChange(TableRowHeightEvent e) {
    // A negative value removes the cell's entry, so the row falls back to the overall maximum
    // height.
    rowheightstorage.setValue(e.getRowIndex(), e.getColumnIndex(), e.getNewValue());
    setTableRowHeight(e.getRowIndex());
  } // end of preferredTableRowHeightChange(TableRowHeightEvent)

  public void tableRowHeightChange(TableRowHeightEvent e) {

  } // end of tableRowHeightChange(TableRowHeightEvent)

  public void tableRowHeightDropCache(TableRowHeightEvent e) {
    rowheightstorage.dropCache();
  } // end of tableRowHeightDropCache(TableRowHeightEvent)

  /**
   * Coalesces bursts of events. toggleadjust stays false from scheduling until runAdjustment
   * finishes, so only one run is queued on the event dispatch thread. While disabled, the request
   * is only remembered in postponeadjustment.
   */
  public void toggleAdjustment() {
    if (toggleadjust) {
      toggleadjust = false;
      if (enabled) {
	SwingUtilities.invokeLater(new Runnable() { public void run() { 
	  runAdjustment(); } } );
      } // end if
      else postponeadjustment = true;
    } // end if
  } // end of toggleAdjustment()

  public void setEnabled(boolean enable) {
    if (enable == enabled) return;
    enabled = enable;
    if (enabled) {
      // Runs the request postponed while disabled. toggleadjust is still false from that request,
      // and runAdjustment sets it back.
      if (postponeadjustment) 
	SwingUtilities.invokeLater(new Runnable() { public void run() { 
	  runAdjustment(); } } );
    } // end if
    else postponeadjustment = false;
  } // end of setEnabled(boolean)

  public boolean isEnabled() { return enabled; } // end of isEnabled()

  private void shiftIndices(int begin, int offset) {
    for (int i = 0; i < columncount; i++) {
      if (maxwidthidx[i] >= begin) {
	// A negative offset means rows begin to begin-offset-1 were deleted. If the widest row of a
	// column was among them, its maximum is unknown, so it is reset and the whole column queued
	// for rescanning. Rows after the gap move up by the offset. Only width indices are shifted
	// here.
	if (offset<0 && maxwidthidx[i] < begin-offset) {
	  maxwidthidx[i]=-1;
	  maxwidth[i]=-1;
	  insertAJI(new AdjustmentInstruction(0,
					      maxrow,
					      i));
	} // end if
        else
	  maxwidthidx[i]+=offset;
      } // end if
      } // end for
  } // end of shiftIndices(int, int)

  /**
   * Merging keeps overlapping events from rescanning the same rows twice.
   */
  private void insertAJI(AdjustmentInstruction aji) {
    for (int i = 0; i < ajis.size(); i++) 
      if (((AdjustmentInstruction) ajis.get(i)).combine(aji)) return;
    ajis.add(aji); 
  } // end of insertAJI(AdjustmentInstruction)

  private void runAdjustment() {
    if (recalccompletely) {
      initArrays();
      for (int i = 0; i < columncount; i++)
	finishSingleAdjustment(RESIZECOMPLETELY, i);
    } // end if
    else { // partial adjustments by rows
      for (int i = 0; i < ajis.size(); i++) {
        AdjustmentInstruction aji = (AdjustmentInstruction) ajis.get(i);
	if (aji.column == TableModelEvent.ALL_COLUMNS) {
	  for (int j = 0; j < columncount; j++)
	    finishSingleAdjustment(adjustColumnPart(aji.firstrow, aji.lastrow, j), j);
	} // end if
        else 
	  finishSingleAdjustment(adjustColumnPart(aji.firstrow, aji.lastrow, aji.column), aji.column);
      } // end for
    } // end else
    JTableHeader jth = jt.getTableHeader();
    jt.invalidate();
    jth.invalidate();
    jt.repaint();
    jth.repaint();
    // Re-arms toggleAdjustment and empties the queue; later changes are again collected as partial
    // instructions.
    toggleadjust = true;
    recalccompletely = false;
    ajis.clear();
  } // end of runAdjustment()

  private void setTableRowHeight(int row) {
    if (adjustheightglobally) {
      // The uniform row height is raised, never lowered.
      if (jt.getRowHeight() < allmaxheight) 
	jt.setRowHeight(allmaxheight);
    }  // end if
    else {
      // Rows with heights reported by TableRowHeightProviders use the largest reported value;
      // other rows use the overall maximum. setRowHeight is called only on a difference.
      int rh = rowheightstorage.getRowHeight(row, allmaxheight);
      if (rh != jt.getRowHeight(row)) 
	jt.setRowHeight(row, rh);
    } // end else
  } // end of setTableRowHeight(int)

  private void setTableRowHeight() {
    if (adjustheightglobally) {
      if (jt.getRowHeight() < allmaxheight)
	jt.setRowHeight(allmaxheight);
    } // end if
    else 
      for (int i = jt.getRowCount()-1; i>=0; i--) 
	setTableRowHeight(i);
  } // end of setTableRowHeight()

  private void finishSingleAdjustment(int instr, int column) {
    if (lockedcolumns.contains(column))
      return;
    // A partial scan has asked for a full rescan of this column.
    if (instr==RESIZECOMPLETELY)
      instr = adjustCompleteColumn(column);
    if (adjustwidth && (instr == SETWIDTH || instr == SETBOTH))
      try {
		// Width is the widest content plus WIDTHOFFSET pixels: content 94 wide gives 100. The
		// exception comes from model columns absent from the view, whose TableColumn entry is
		// null.
		tablecolumn[column].setWidth(maxwidth[column]+WIDTHOFFSET);
		tablecolumn[column].setPreferredWidth(maxwidth[column]+WIDTHOFFSET);
      } catch (NullPointerException npe) {
	// ignore
      } // end catch & if
    if (adjustheight && (instr==SETHEIGHT || instr==SETBOTH)) 
      if (collectHeights()==SETHEIGHT) 
	setTableRowHeight();
    // Any width change alters the space left for filling columns.
    adjustFillingColumns(true);
  } // end of finishSingleAdjustment(int, int)

  private void adjustFillingColumns(boolean recalcfixedwidth) {
    if (fillingcolumns.length()==0) 
      return;
    // The table may not be in a viewport yet when the adjustor is created, so binding is retried
    // here.
    if (parentviewport == null)
      bindToParentViewport();
    if (parentviewport == null)
      return;
    // Fixed width sums all non-filling and locked columns. A viewport resize passes false and
    // reuses the cached sum, since no column width changed.
    if (fixedwidth < 0 || recalcfixedwidth ) {
      fixedwidth=0;
      for (int i = 0; i < tablecolumn.length; i++) 
	if (tablecolumn[i] != null && (!fillingcolumns.contains(i) || lockedcolumns.contains(i)))
	  fixedwidth+=tablecolumn[i].getWidth();
    } // end if
    int viewportwidth = parentviewport.getWidth();
    // Each filling column gets an equal share of the space left in the viewport, but never less
    // than 30 pixels. Viewport 500, fixed 320, two filling columns: 90 each. With fixed 480 each
    // gets 30 and the table is wider than the viewport. The remainder of the division is left
    // unused.
    int allfillingwidth = Math.max(viewportwidth - fixedwidth, fillingcolumns.length() * 30);
    int fillingcolumnwidth = allfillingwidth / fillingcolumns.length();
    for (int i = 0; i < fillingcolumns.length(); i++) {
      int column = fillingcolumns.get(i);
      if (!lockedcolumns.contains(column)) {
	tablecolumn[column].setWidth(fillingcolumnwidth);
	tablecolumn[column].setPreferredWidth(fillingcolumnwidth);
      } // end if
    } // end for
  } // end of adjustFillingColumns(boolean)

  private int collectHeights() {
    int omh = allmaxheight;
    for (int i = 0; i<columncount; i++) 
      allmaxheight = Math.max(allmaxheight, maxheight[i]);
    // allmaxheight only grows; it falls back only when initArrays resets it to 4.
    return omh < allmaxheight ? SETHEIGHT : DONOTHING;
  } // end of collectHeights()

  private void handleCellRenderer(int col, TableCellRenderer tcr) {
    if (tcr!=null) {
      // Columns with a MultiLineTableRenderer become filling columns: their width follows the
      // viewport and their cells are not measured.
      if (tcr instanceof MultiLineTableRenderer)
	fillingcolumns.insert(col);
      // Each provider is registered once; initArrays unregisters all of them before a full
      // recalculation.
      if (adjustheight && tcr instanceof TableRowHeightProvider && !rowheightproviders.contains(tcr)) {
	rowheightproviders.add(tcr);
	((TableRowHeightProvider) tcr).addTableRowHeightListener(this);
      } // end if
    } // end if
  } // end of handleCellRenderer(int, TableCellRenderer)

  private void initArrays() {
    // Listeners on the previous columns and providers are removed first, so a rebuild does not
    // register them twice.
    if (tablecolumn != null) 
      for (int i = tablecolumn.length-1; i>=0; i--)
        if (tablecolumn[i] != null)
          tablecolumn[i].removePropertyChangeListener(this);
    Iterator it = rowheightproviders.iterator();
    while (it.hasNext()) 
      ((TableRowHeightProvider) it.next()).removeTableRowHeightListener(this);
    rowheightproviders.clear();
    rowheightstorage.dropCache();

    // All arrays are indexed by model column, not view column. View columns whose model index
    // exceeds the model's column count are skipped by the catch below.
    columncount = tm.getColumnCount();
    maxwidth = new int[columncount];
    maxheight = new int[columncount];
    maxwidthidx = new int[columncount];
    maxheightidx = new int[columncount];
    tablecolumn = new TableColumn[columncount];
    fillingcolumns.clear();
    TableColumnModel tcm = jt.getColumnModel();
    for (int col = 0; col < tcm.getColumnCount(); col++) try {
      TableColumn tc = tcm.getColumn(col);
      int modelcol = tc.getModelIndex();
      tablecolumn[modelcol] = tc;
      handleCellRenderer(modelcol, tc.getCellRenderer());
      tc.addPropertyChangeListener(this);
    } catch (IndexOutOfBoundsException ioobe) {
      // ignore
    } // end try for each column
    allmaxheight = 4; // some default height for zero height columns
  } // end of initArrays()

  private int adjustCompleteColumn(int column) {
    maxwidth[column]=4;
    maxheight[column]=4;
    // -10 matches no row and not the header index -1, so the shrink test in adjustColumnPart
    // cannot fire during a full scan.
    maxwidthidx[column]=-10;
    maxheightidx[column]=-10;
    adjustColumnPart(-1, jt.getRowCount()-1, column);
    return SETBOTH;
  } // end of adjustCompleteColumn(int)

  private int adjustColumnPart(int firstrow, int lastrow, int column) {
    boolean aw, ah;
    try {
      boolean headerwidth=false;
      int viewcolumn = jt.convertColumnIndexToView(column);
      // Row -1 stands for the header. Its width counts when checkheader is set or when only the
      // header was requested; it never affects row height.
      if (firstrow==-1) {
	TableCellRenderer tcr = tablecolumn[column].getHeaderRenderer();
	// Columns without their own header renderer get the shared default installed.
	if (tcr==null && headerrenderer != null)
	  tablecolumn[column].setHeaderRenderer(tcr=headerrenderer);
	if (tcr!=null && (lastrow==-1 || checkheader)) {
	  Component c = tcr.getTableCellRendererComponent(jt, tm.getColumnName(column), false, false, -1, viewcolumn);
	  int newwidth = c==null?0:c.getPreferredSize().width;
	  if (newwidth > maxwidth[column]) {
	    maxwidth[column]=newwidth;
	    headerwidth = true;
	  } // end if
	} // end if
	if (lastrow==-1) return headerwidth?SETWIDTH:DONOTHING;
	firstrow = 0;
      } // end if

      // The header may already have raised maxwidth, so headerwidth forces the width to be applied
      // even if no cell is wider.
      int mw = maxwidth[column], mh=maxheight[column], oldmw = mw, oldmh = mh,
	mwi = maxwidthidx[column], mhi=maxheightidx[column];
      TableCellRenderer tcr=null;
      TableCellEditor tce = null;
      // Failures for single cells are ignored so the remaining rows are still measured.
      for (int row = firstrow; row <= lastrow; row++) 
	try {
	  // With checkeditor, a cell's size is the larger of renderer and editor sizes in each
	  // dimension.
	  tce = checkeditor ? jt.getCellEditor(row, viewcolumn) : null; 
	  tcr = jt.getCellRenderer(row, viewcolumn);
	  handleCellRenderer(column, tcr);
	  if (!fillingcolumns.contains(column)) {
	    Object o = tm.getValueAt(row, column);
	    Dimension d =  tcr.getTableCellRendererComponent(jt, o, false, false, row, viewcolumn).getPreferredSize();

	    if (tce !=null) {
	      Component edco = tce.getTableCellEditorComponent(jt, o, false, row, viewcolumn);
	      if (edco != null) {
		Dimension e = edco.getPreferredSize();
		d  = new Dimension(Math.max(d.width, e.width), Math.max(d.height,e.height));
	      } // end if
	    } // end if

	    if (row==mwi) {
	      // The row that held the column's maximum width was measured again. If it fell below
	      // divident/divisor of that maximum, a partial scan cannot tell which row is now widest,
	      // so the whole column is rescanned. With 3/4 and a maximum of 200, a new width of 140
	      // gives 560 < 600 and forces a rescan, while 160 gives 640 and the stored 200 is kept.
	      // Comparing products avoids integer-division rounding.
	      if (d.width*divisor < mw*divident)
		return RESIZECOMPLETELY;
	    } // end if
	    // Same rule for the row holding the maximum height.
	    if (row == mhi) {
	      if (d.height*divisor < mh*divident)
		return RESIZECOMPLETELY;
	    } // end if
	    if (d.width > mw) {
	      mw = d.width;
	      mwi = row;
	    } // end if
	    if (d.height > mh) {
	      mh = d.height;
	      mhi = row;
	    } // end if
	  } // end if not filling column
	} // end try
      	catch (NullPointerException npe) {
	  // ignore
	} // end catch
        catch (IllegalArgumentException iae) {
	  // ignore
	} // end catch
        catch (IndexOutOfBoundsException ioobe) {
	  // ignore
	} // end catch
        catch (ClassCastException cce) {
	  // ignore
	} // end catch
      aw = mw != oldmw || headerwidth;
      ah = mh != oldmh;
      if (aw) {
	maxwidth[column]=mw;
	maxwidthidx[column]=mwi;
      } // end if
      if (ah) {
	maxheight[column]=mh;
        maxheightidx[column]=mhi;
      } // end if
    } // end try
    catch (NullPointerException npe) { // column or size arrays not set up
      // Arrays not yet built, or no TableColumn for this model column: nothing is adjusted.
      return DONOTHING;
    } // end catch
    return aw?(ah?SETBOTH:SETWIDTH):(ah?SETHEIGHT:DONOTHING);
  } // end of adjustColumnPart(int, int, int)
} // end of class TableCellSizeAdjustor
