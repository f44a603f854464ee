package biz.wellenex.quarterback.swing;

import java.awt.Color;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * A simple label that supports multi color text.
 */
public class JMultiColorLabel
  extends JLabel {

  /**
   * Ranges are checked in insertion order and the first match wins, so earlier ranges take
   * precedence where they overlap.
   */
  protected List colorRanges = new LinkedList();

  /**
   * @param text String
   */
  public JMultiColorLabel(final String text) {
    super(text);
  }

  /**
   * Sets the UI object for this component.
   * @param ui The new UI object
   * @see javax.swing.JComponent#updateUI
   */
  public void setUI(final ComponentUI ui) {
    super.setUI(ui);
  }

  /**
   * Notification from the <code>UIManager</code> that the L&F has changed.
   * Replaces the current UI object with the latest version from the
   * <code>UIManager</code>.
   * @see javax.swing.JComponent#updateUI
   */
  public void updateUI() {
    setUI(UIManager.getUI(this));
  }

  /**
   * Returns the name of the UI class that implements the L&F for this
   * component.
   * @return MultiColorLabelUI
   * @see JComponent#getUIClassID
   * @see UIDefaults#getUI
   */
  public String getUIClassID() {
    // UIManager.getUI looks this key up in the UI defaults, so a UI class must be registered under
    // exactly this string.
    return "biz.wellenex.quarterback.swing.MultiColorLabelUI";
  }

  private static class ColorRange {
    int high,
      low;
    Color color;

    /**
     * @param lowx int
     * @param highx int
     * @param colorx Color
     */
    public ColorRange(final int lowx, final int highx, final Color colorx) {
      color = colorx;
      low = lowx;
      high = highx;
    }

    /**
     * @param index int
     * @return boolean
     */
    public boolean contains(final int index) {
      // Both bounds are inclusive, e.g. low 2 and high 4 cover positions 2, 3 and 4. A range with
      // low > high matches nothing.
      return index >= low && index <= high;
    }

    /**
     * @return Color
     */
    public Color getColor() {
      return color;
    }
  }

  /**
   * Set a color range for a given area of characters.
   * @param low the lower limit
   * @param high the upper limit
   * @param color the color to use
   */
  public void setColorRange(int low, int high, Color color) {
    // Ranges are only ever added; an overlapping later range does not replace an earlier one.
    colorRanges.add(new ColorRange(low, high, color));
  }

  /**
   * Get the color to use for a given position.
   * @param pos the position to ask the color to use.
   * @return the color.
   */
  public Color getColorForPosition(int pos) {
    for (Iterator it = colorRanges.iterator(); it.hasNext(); ) {
      ColorRange range = (ColorRange)it.next();
      if (range.contains(pos)) {
        return range.getColor();
      }
    }
    // A position outside every range uses the label's foreground color.
    return getForeground();
  }
}
