package biz.wellenex.quarterback.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/** A DefaultTableCellRenderer which can format it's values.
 *
 * On every output the value is converted into a String using toString().
 */

public abstract class FormattableTableCellRenderer extends DefaultTableCellRenderer implements SwingConstants{ /*{{{*/

 /** Creates a FormattableTableCellRenderer without explicit HorizontalAlignment.
  */
 public FormattableTableCellRenderer(){}

 /** Creates a FormattableTableCellRenderer with explicit HorizontalAlignment.
  @see javax.swing.JLabel#setHorizontalAlignment
 */
 public FormattableTableCellRenderer(int align){this();setHorizontalAlignment(align);}

 /** Formats value into a String for output.
  * Exceptions other than ClassCastException thrown on formatting will not be caught!
  */
 public abstract Object format(Object value);

 /** Gets the component to be used for drawing the cell. The contents of value are
  * converted using format() prior to passing them further on to super.getTable ...
  * If value can't be converted to the appropriate type the old value is passed on to super.getTable ...
  */
 public Component getTableCellRendererComponent(JTable table,Object value,boolean isselected,boolean hasfocus,int row,int column){ /*{{{*/
  // A ClassCastException means the value is not of the type format expects; the value is then
  // rendered unformatted. Any other exception reaches the table's painting code.
  try{value=format(value);}catch(ClassCastException cce){}
  return super.getTableCellRendererComponent(table,value,isselected,hasfocus,row,column);
 } /*}}}*/

/*}}}*/}
