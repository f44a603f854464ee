package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.LoggingReceiver;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A JPanel displaying log output.
 */


public class LogPanel extends JPanel implements LoggingReceiver {

  /**
   * setDepth builds its prefix from a literal four spaces, so changing this value alone does not
   * change the indentation.
   */
  public static final int INDENTDEPTH = 4;

  public JTextArea dialogarea = new JTextArea();
  protected JScrollPane dialogscroll = new JScrollPane(dialogarea);
  protected boolean linewritten = false;

  protected int depth;
  protected String depthprefix;
  protected boolean printdate;

  public LogPanel() {

    super();

    dialogarea.setLineWrap(true);
    dialogarea.setWrapStyleWord(true);
    dialogarea.setEditable(false);
    depth = 0;
    depthprefix = "";
    printdate = false;

    setLayout(new BorderLayout());
    add(BorderLayout.CENTER, dialogscroll);

    // Scrolls to the end on every insert or removal, so the newest line stays in view.
    // changedUpdate reports only attribute changes, so it is ignored.
    dialogarea.getDocument().addDocumentListener(new DocumentListener() {

        public void insertUpdate(DocumentEvent e) {
          doUpdate();
        }


        public void removeUpdate(DocumentEvent e) {
          doUpdate();
        }


        public void changedUpdate(DocumentEvent e) {
        }

        private void doUpdate() {
          JScrollBar sb = dialogscroll.getVerticalScrollBar();
          if (sb != null)
            sb.setValue(sb.getMaximum());
        }
      });


    addComponentListener(new ComponentAdapter() {

        public void componentShown(ComponentEvent e) {
          validate();
          if (dialogarea.getRows() > 0)
            dialogarea.append("\n\n----------------------------------------------\n");
        }

      });

  }


  /**
   * set this to true if every text line shall be preceded by timestamp.
   * @param b whether timestamps shall be printed.
   */

  public void setPrintDate(boolean b) {
    printdate = b;
  }


  public boolean isPrintDate() {
    return printdate;
  }


  /**
   * append a line to the text. A line separator is inserted if needed,
   * but need not be present in s.
   * This method is AWT-safe.
   * @param s the String to be added - it may not contain line separators.
   */
  public void appendLine(final String s) {
    // Calls from other threads are re-posted to the event thread. EventQueue runs them in posting
    // order, so the lines keep their order.
    if (!EventQueue.isDispatchThread()) {
      EventQueue.invokeLater(new Runnable() {
          public void run() {
            appendLine(s);
          }
        });
      return;
    }
    String x = (printdate ? new EDate().toString() + " - " : "") + depthprefix + s;
    // The separator goes before every line except the first one after a clear, so the text never
    // ends with a newline.
    dialogarea.append(linewritten ? "\n" + x : x);
    linewritten = true;
  }



  public void clearLines() {
    if (!EventQueue.isDispatchThread()) {
      EventQueue.invokeLater(new Runnable() {
          public void run() {
            clearLines();
          }
        });
      return;
    }
    dialogarea.setText("");
    // Reset so the next line starts without a leading newline.
    linewritten = false;
  }


  /**
   * set the indenting depth;
   * This method is AWT-safe.
   * @param dx the new depth in indentation levels
   * @see #INDENTDEPTH
   */
  public void setDepth(final int dx) {
    if (!EventQueue.isDispatchThread()) {
      EventQueue.invokeLater(new Runnable() {
          public void run() {
            setDepth(dx);
          }
        });
      return;
    }
    // Applies only to lines appended later. For example, depth 2 gives eight spaces. Zero or a
    // negative value gives no prefix.
    if (dx == depth)
      return;

    depth = dx;
    StringBuffer dxx = new StringBuffer();
    for (int i = 0; i < depth; i++)
      dxx.append("    ");
    depthprefix = dxx.toString();
  }


  public int getDepth() {
    return depth;
  }


  /**
   * handleLogObject prints the result of a toString operation
   * onto this panel.
   * In order to display multi-line strings, this implementation breaks the text
   * into lines and displays each one separately.
   * @param src the originating logger
   * @param o the loggable object
   */
  public void handleLogObject(Logger src, Object o) {

    // A null o throws NullPointerException. Empty lines are dropped, because StringTokenizer skips
    // empty tokens: "a\n\nb" gives two lines.
    StringTokenizer str = new StringTokenizer(o.toString(), "\n");
    while (str.hasMoreTokens())
      appendLine(str.nextToken());
  }

}
