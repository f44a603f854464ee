/*
 * Ties a JTable header to a TableHeaderConfigurationModel in both directions. A column drag in the
 * header is recorded through column-model events and handed to the model on mouse release. The
 * model's "currentConfiguration" event then sets the header on the table's MapListTableModel. A
 * popup menu with one checkbox per column lets the user show or hide columns, and its boxes are
 * refreshed from the model just before it opens. addTo must have loaded the resource bundle before
 * the menu can be built, because generatePopupMenu returns early while rb is null.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableModel;

/**
 * Verbindet einen {@link JTable} mit einem
 * {@link TableHeaderConfigurationModel}.
 * Die maximale Anzahl Spalten wird durch den Konstruktor des Modells
 * bestimmt, hier wird ein PopupMenu erzeugt, das Hiden/Show einzelner Spalten
 * erlaubt.
 */
public class TableHeaderConfigurator
  extends MouseAdapter
  implements PropertyChangeListener, TableColumnModelListener
{
  protected ResourceBundle rb;
  protected String rbprefix;
  protected MapListTableModel mltm;
  protected TableHeaderConfigurationModel thcm;
  protected ResourceBundle myrb = RB.getBundle(this);
  /**
   * -1 marks "no drag recorded"; both are reset on every mouse press.
   */
  protected int sourcecolumn = -1, targetcolumn = -1;
  protected JTable jt;

  protected JPopupMenu popupmenu = new JPopupMenu();
  protected List menuitems = new LinkedList(),
	    	 lockedwidthitems = new LinkedList();

  /**
   * Each item's action command is the column name, so the name and the checkbox state go straight
   * to the model, which refuses to hide the last remaining column.
   */
  protected ActionListener columnnameitemal =
    new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
	if (thcm != null)
	{
	  thcm.setInCurrentConfig(e.getActionCommand(),
	      ((JCheckBoxMenuItem)(e.getSource())).isSelected());
	}
      }
    };

  /**
   * A selected box becomes width 50; an unselected one becomes -1, which the model takes as
   * removing the locked mark.
   */
  protected ActionListener lockedwidthitemal =
    new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
	if (thcm != null)
	{
	  thcm.setInCurrentLockedWidth(e.getActionCommand(),
	      (((JCheckBoxMenuItem)(e.getSource())).isSelected() ? 50 : -1));
	}
      }
    };

  protected TableCellSizeAdjustor cellsizeadjustor;

  public TableHeaderConfigurator()
  {
  }

  public TableHeaderConfigurator(TableHeaderConfigurationModel model)
  {
    this();
    setModel(model);
  }

  /**
   * Setzt die Model-Verbindung.
   */
  public void setModel(TableHeaderConfigurationModel model)
  {
    // Returning early on the same model keeps this listener from being registered twice.
    if (model == thcm) { return; }
    if (thcm != null) { thcm.removePropertyChangeListener(this); }
    thcm = model;
    if (thcm != null) { thcm.addPropertyChangeListener(this); }
    // The header can only be pushed once the table model is known, so before addTo this waits
    // until addTo does it.
    if (mltm != null && thcm != null)
    {
      mltm.setHeader(thcm.getCurrentConfiguration());
      generatePopupMenu();
    }
  }

  protected void setModelHeader(String[] newheader)
  {
    if (mltm != null && newheader != null) { mltm.setHeader(newheader); }
  }

  protected void spreadLockedWidthColumns()
  {
  }

  /**
   * Übernimmt das {@link MapListTableModel} des Tables und lädt das
   * Ressourcenbundle neu.
   */
  protected void addToTableModel(JTable jt)
  {
    // A null table leaves mltm and the bundle as they were, which lets addTo(null) simply detach.
    if (jt == null) return;
    TableModel newmodel = jt.getModel();
    if (!(newmodel instanceof MapListTableModel))
    {
      throw new IllegalStateException("error.MapListTableModelOnly");
    }
    mltm = (MapListTableModel)newmodel;
    reloadResourceBundle();
  }

  /**
   * Adds the header -  <I>not</I> the whole table.
   */
  public void addTo(JTable jt)
  {
    // The listeners on the previous table are removed first, so its events no longer reach this
    // configurator.
    if (jt == this.jt) return;
    if (this.jt != null)
    {
      this.jt.getTableHeader().removeMouseListener(this);
      this.jt.removePropertyChangeListener(this);
      this.jt.getColumnModel().removeColumnModelListener(this);
      this.jt.putClientProperty("headerconfigurator", null);
      this.cellsizeadjustor = null;
    }
    this.jt = jt;
    addToTableModel(this.jt);
    if (this.jt != null)
    {
      this.jt.getTableHeader().addMouseListener(this);
      this.jt.addPropertyChangeListener(this);
      this.jt.getColumnModel().addColumnModelListener(this);

      // Other code can find this configurator through the table's client property; an adjustor is
      // taken from "cellsizeadjustor" only if it has the right type.
      this.jt.putClientProperty("headerconfigurator",this);
      Object o = this.jt.getClientProperty("cellsizeadjustor");
      if (o != null && o instanceof TableCellSizeAdjustor)
      {
	cellsizeadjustor = (TableCellSizeAdjustor)o;
      }
    }
    if (thcm != null)
    {
      setModelHeader(thcm.getCurrentConfiguration());
      generatePopupMenu();
    }
  }

  /**
   * Setzt den {@link TableCellSizeAdjustor}.
   */
  public void setTableCellSizeAdjustor(TableCellSizeAdjustor tcsa)
  {
    cellsizeadjustor = tcsa;
    generatePopupMenu();
  }

  public void reloadResourceBundle()
  {
    if (mltm == null) { return; }
    rb = mltm.getResourceBundle();
    // This falls back to this class's own bundle, and an empty prefix makes the lookup keys the
    // bare column names.
    if (rb == null) { rb = RB.getBundle(this); }
    rbprefix = mltm.getResourcePrefix();
    if (rbprefix == null) { rbprefix = ""; }
  }

  /**
   * Erzeugt das Popup-Menü mit je einem Eintrag pro Spalte.
   */
  protected void generatePopupMenu()
  {
    if (thcm == null || rb == null) { return; }
    popupmenu.removeAll();
    menuitems.clear();
    lockedwidthitems.clear();
    String[] allheaders = thcm.getAllHeaders();
    for (int i = 0; i < allheaders.length; i++)
    {
      // The label fills a template from this class's bundle with the column's localized name,
      // looked up as rbprefix plus the column name, e.g. prefix "col." and column "name" give the
      // key "col.name".
      JCheckBoxMenuItem mi = new JCheckBoxMenuItem(MF.format(
          RB.getString(myrb, "showcolumn.tmpl"),
          RB.getString(rb, rbprefix + allheaders[i])));
      mi.setActionCommand(allheaders[i]);
      mi.addActionListener(columnnameitemal);
      popupmenu.add(mi);
      menuitems.add(mi);
    }
    if (cellsizeadjustor != null)
    {

    }
  }

  /**
   * Checkt den Status des Popup-Menüs.
   */
  protected void checkPopupMenu()
  {
    if (thcm == null) { return; }
    // A fresh set is built on each call, so changes made elsewhere show up in the checkboxes when
    // the menu opens.
    Set configset = thcm.getCurrentConfigAsSet();
    Iterator it = menuitems.iterator();
    while (it.hasNext())
    {
      JCheckBoxMenuItem mi = (JCheckBoxMenuItem)it.next();
      mi.setSelected(configset.contains(mi.getActionCommand()));
    }
    configset = thcm.getCurrentLockedWidth().keySet();
    it = lockedwidthitems.iterator();
    while (it.hasNext())
    {
      JCheckBoxMenuItem mi = (JCheckBoxMenuItem)it.next();
      mi.setSelected(configset.contains(mi.getActionCommand()));
    }
  }

  public void mousePressed(MouseEvent e)
  {
    checkPopup(e);
    // The reset comes after checkPopup, so every press starts a new drag record.
    sourcecolumn = targetcolumn = -1;
  }

  /**
   * Überträgt eine gezogene Spalte ins Modell.
   */
  public void mouseReleased(MouseEvent e)
  {
    checkPopup(e);
    // Only a drag whose final index differs from its start is forwarded; e.g. dragging column 0
    // past 1 to 2 records 0 and 2, and the model moves entry 0 to index 2.
    if (thcm != null && sourcecolumn > -1 && targetcolumn > -1
        && sourcecolumn != targetcolumn)
    {
      thcm.moveCurrentColumn(sourcecolumn, targetcolumn);
    }
  }

  public void mouseClicked(MouseEvent e)
  {
    checkPopup(e);
  }

  /**
   * Zeigt bei einem Popup-Trigger das Popup-Menü an.
   */
  private void checkPopup(MouseEvent e)
  {
    // This runs on press, release and click because platforms differ in which of them is the popup
    // trigger.
    if (e.isPopupTrigger())
    {
      checkPopupMenu();
      popupmenu.show(jt.getTableHeader(), e.getX(), e.getY());
    }
  }

  /**
   * Übernimmt eine geänderte "currentConfiguration" des Modells in das
   * {@link MapListTableModel}.
   */
  public void propertyChange(final PropertyChangeEvent evt)
  {
    // Only the model's "currentConfiguration" event is acted on; its new value is the model's
    // current column-name array.
    if (evt.getSource() == thcm)
    {
      if ("currentConfiguration".equals(evt.getPropertyName()))
      {
        setModelHeader((String[])evt.getNewValue());
      }
    }
    else if (evt.getSource() == jt)
    {

    }
  }

  public void columnMarginChanged(ChangeEvent e) {}

  public void columnSelectionChanged(ListSelectionEvent e) {}

  public void columnAdded(TableColumnModelEvent e) {}

  public void columnMoved(TableColumnModelEvent e)
  {
    // Swing fires columnMoved once per step while dragging; keeping only the first from-index
    // while updating the to-index yields the drag's total displacement.
    if (sourcecolumn == -1)
    {
      sourcecolumn = e.getFromIndex();
    }
    targetcolumn = e.getToIndex();
  }

  public void columnRemoved(TableColumnModelEvent e) {}

  /**
   * Erzeugt einen Konfigurator für das Modell und hängt ihn an den Table.
   *
   * @param  jt der Table.
   * @param  model Das Model, dessen Konfiguration man im Header
   * 	haben möchte.
   */
  public static void addTo(JTable jt,
  TableHeaderConfigurationModel model)
  {
    // The configurator is reachable afterwards only through the table's "headerconfigurator"
    // client property and its registered listeners.
    TableHeaderConfigurator thc = new TableHeaderConfigurator(model);
    thc.addTo(jt);
  }
}
