package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.LoggingReceiver;
import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A quick and dirty Frame for displaying log output.
 *
 * @see biz.wellenex.quarterback.swing
 * @see LoggingReceiver
 */
public class LogFrame extends JFrame implements LoggingReceiver {

  LogPanel lp;
  JTextField savename;
  JButton savebutt;
  JButton clearbutt;

  ResourceBundle rb = RB.getBundle(this);

  /**
   * The frame stays hidden until the first log object arrives while it is enabled.
   */
  public LogFrame(String headline) {
    super(headline);

    lp = new LogPanel();
    savename = new JTextField(80);
    savebutt = TOM.makeJButton(rb, "button.save");
    clearbutt = TOM.makeJButton(rb, "button.clear");
    Box b = Box.createHorizontalBox();
    b.add(TOM.makeLinkedJLabel(rb, "label.save", savename));
    b.add(savename);
    b.add(savebutt);
    b.add(new JSeparator(SwingConstants.VERTICAL));
    b.add(clearbutt);

    JPanel mainpan = new JPanel(new BorderLayout());
    mainpan.add(BorderLayout.CENTER, lp);
    mainpan.add(BorderLayout.SOUTH, b);
    getContentPane().add(mainpan);

    // Three quarters of the screen width and one eighth of its height, using integer division. For
    // example, 1920x1080 gives 1440x135.
    Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
    ss.width = ss.width * 3 / 4;
    ss.height = ss.height * 1 / 8;
    setSize(ss);
    setVisible(false);

    // now that lp is created and available, register the respective actions.
    // get filename, write dialog to it
    savebutt.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          String filename = savename.getText();
          if (filename == null || filename.length() == 0)
            return;
          try {
            // FileOutputStream overwrites an existing file. Only opening can throw here, because
            // PrintWriter records write errors instead of throwing them.
            PrintWriter pw = new PrintWriter(new FileOutputStream(filename));
            pw.println(lp.dialogarea.getText());
            pw.close();
            // The status goes straight to the panel, so it bypasses the enabled check and does not
            // show the frame.
            lp.handleLogObject(null, "---\nwritten to " + filename + "\n---");
          }
          catch (IOException ioe) {
            lp.handleLogObject(null, "---\nErrors while writing to " + filename + ": " + ioe.toString() + "\n---");
          }
        }
      });

    // get rid of all the text
    clearbutt.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          clearLines();
        }
      });
  }

  /**
   * set the Frame enabled or disabled; if disabled, it is hidden as well, if it
   * is currently visible.
   * @param b if true, enable; otherwise, disable
   */

  public void setEnabled(boolean b) {
    // Enabling does not show the frame. It appears only when the next log object arrives.
    super.setEnabled(b);
    if (!isEnabled() && isVisible())
      setVisible(false);
  }


  /**
   * set this to true if every text line shall be preceded by timestamp.
   * @param b whether timestamps shall be printed.
   */

  public void setPrintDate(boolean b) {
    lp.setPrintDate(b);
  }


  public boolean isPrintDate() {
    return lp.isPrintDate();
  }


  public void setFont(Font f) {
    lp.setFont(f);
  }

  /**
   * append a line to the text.
   * This method is safe for use from a non-AWT thread.
   * @param s the String to be added - it may not contain line separators.
   */
  public void appendLine(String s) {
    lp.appendLine(s);
  }


  /**
   * This method is safe for use from a non-AWT thread.
   */

  public synchronized void clearLines() {
    lp.clearLines();
  }

  /**
   * set the indenting depth;
   * This method is safe for use from a non-AWT thread.
   * @param dx the new depth in indentation levels
   * @see LogPanel#INDENTDEPTH
   */

  public synchronized void setDepth(int dx) {
    lp.setDepth(dx);
  }


  public int getDepth() {
    return lp.getDepth();
  }


  public void handleLogObject(Logger src, Object o) {

    // While disabled, log objects are dropped, not queued.
    if (!isEnabled())
      return;

    lp.handleLogObject(src, o);
    // may run in non-AWT thread!
    SwingUtilities.invokeLater(new Runnable () {
        public void run() {
          if (!isVisible())
            LogFrame.this.setVisible(true);
        }
      });
  }

}
