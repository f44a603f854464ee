package biz.wellenex.quarterback.swing;

/**
 * Liefert per-Cell Soll-Zeilenhöhen und meldet deren Änderungen an
 * {@link TableRowHeightListener}s.
 */
public interface TableRowHeightProvider
{
  void addTableRowHeightListener(TableRowHeightListener l);

  void removeTableRowHeightListener(TableRowHeightListener l);

  /** Die Soll-Höhe der Zelle, -1 wenn unbekannt. */
  int getPreferredRowHeight(int column, int row);
}
