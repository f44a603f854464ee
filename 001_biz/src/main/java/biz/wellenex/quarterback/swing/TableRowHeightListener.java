package biz.wellenex.quarterback.swing;

import java.util.EventListener;

/**
 * Empfängt die {@link TableRowHeightEvent}s eines {@link TableRowHeightProvider}.
 */
public interface TableRowHeightListener extends EventListener
{
  /** Die Soll-Zeilenhöhe einer Zelle hat sich geändert. */
  void preferredTableRowHeightChange(TableRowHeightEvent e);

  /** Die Zeilenhöhe hat sich geändert. */
  void tableRowHeightChange(TableRowHeightEvent e);

  /** Alle Soll-Höhen wurden gelöscht. */
  void tableRowHeightDropCache(TableRowHeightEvent e);
}
