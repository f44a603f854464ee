package biz.wellenex.quarterback.swing;

import java.util.EventObject;

/**
 * Diese Klasse enthält die Daten, die mit dem Setzen von einem per-Cell
 * Höhenparameter in einem Table passiert:
 * <ul> <li> Es kann zu einer Änderung der Default-Zeilenhöhe kommen </li>
 * <li> Es kann zu einer Änderung der Zeilenhöhe kommen </li>
 * <li> Es kann zu einem complete cache drop kommen (SollHöhen gelöscht)</li>
 * </ul>
 */

public class TableRowHeightEvent extends EventObject
{
  /**
   * Values for type. The constructor does not check that type is one of them.
   */
  public static final int PREFERRED_ROW_HEIGHT = 1;
  public static final int ROW_HEIGHT = 2;
  public static final int DROP_CACHE = 3;
  private int type;
  private int columnIndex, rowIndex, oldValue, newValue;

  /**
   * Erstellt den Event.
   * Die Werte werden genau so rückgeliefert wie übergeben.
   */
  public TableRowHeightEvent(Object orgobject, int type, int columnIndex,
  int rowIndex, int oldValue, int newValue)
  {
    super(orgobject);
    this.type = type;
    this.columnIndex = columnIndex;
    this.rowIndex = rowIndex;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public int getType()
  {
    return type;
  }

  public int getColumnIndex()
  {
    return columnIndex;
  }

  public int getRowIndex()
  {
    return rowIndex;
  }

  public int getOldValue()
  {
    return oldValue;
  }
  public int getNewValue()
  {
    return newValue;
  }

  public String toString()
  {
    // Example: type 2, column 1, row 4, old 16, new 20 gives "[TableRowHeightEvent:
    // t:2/c:1/r:4/o:16->n:20]".
    return ( "[TableRowHeightEvent: t:" + type
             + "/c:" + columnIndex
             + "/r:" + rowIndex + "/o:" + oldValue
             + "->n:" + newValue
             + "]");
  }
}
