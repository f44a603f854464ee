package biz.wellenex.quarterback.swing;

import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.JLabel;

/**
 * This class collects all common label manipulations in one object.
 */
public class JLabeller {

  private JLabel mylabel;
  private Color origcolor;

  /**
   * Construct a labeller for the given label.
   * @param thelabel the label to control.
   */
  public JLabeller(final JLabel thelabel) {
    mylabel = thelabel;
    clearText();
  }

  /**
   * Display the given string in the given color in the label.
   * @param textcolor the color for the text, if null the default color is used.
   * @param t the text to be displayed.
   */
  public void setText(final Color textcolor, final String t) {
    // Calls from other threads are re-posted to the event dispatch thread, so the label is touched
    // only there. From other threads the change happens after this method returns.
    if (!EventQueue.isDispatchThread()) {
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          setText(textcolor, t);
        }
      });
    } else {
      if (textcolor != null) {
        // The foreground is saved only at the first colored text and restored once a null color is
        // given, so consecutive colors never overwrite the saved original.
        if (origcolor == null) {
          origcolor = mylabel.getForeground();
        }
        mylabel.setForeground(textcolor);
      } else if (origcolor != null) {
          mylabel.setForeground(origcolor);
          origcolor = null;
      }
      mylabel.setText(t);
    }
  }

  /**
   * Display the given string in the default color in the label.
   * @param t the text to be displayed.
   */
  public void setText(final String t) {
    setText(null, t);
  }

  /**
   * Clear the label text.
   */
  public void clearText() {
    // A single space rather than an empty string keeps the label one text line high.
    setText(" ");
  }

}
