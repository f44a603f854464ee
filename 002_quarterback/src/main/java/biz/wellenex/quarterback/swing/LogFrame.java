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
 * A simple JFrame to provide a GUI on a logger.
 */
public class LogFrame extends JFrame implements LoggingReceiver {

    LogPanel lp;
    JTextField savename;
    JButton savebutt;
    JButton clearbutt;

    /**
     * Initialised before the constructor body, because the buttons and label below read their
     * texts from it.
     */
    ResourceBundle rb = RB.getBundle(this);

    /**
     * Initialise. The frame is sized relative to the screen and starts hidden.
     * @param headline title of the frame
     */
    public LogFrame(String headline) {

        super(headline);

        lp = new LogPanel();

        // The field is 80 columns wide.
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

        // Size relative to the screen
        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();

        // The multiplication comes before the division to keep the integer result exact; 1920x1080
        // gives 1440x135.
        ss.width = ss.width * 3 / 4;
        ss.height = ss.height * 1 / 8;
        setSize(ss);

        // The frame starts hidden; handleLogObject shows it with the first logged object.
        setVisible(false);

        savebutt.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                String filename = savename.getText();

                // An empty name does nothing.
                if (filename == null || filename. length() == 0)
                    return;

                try {
                    // An existing file is overwritten, and a relative name resolves against the
                    // working directory. Only failures to open the file reach the catch below,
                    // because PrintWriter does not throw on println.
                    PrintWriter pw =
                        new PrintWriter(new FileOutputStream(filename));

                    // Appends still queued on the event thread are not part of the saved text.
                    pw.println(lp.dialogarea.getText());
                    pw.close();

                    // Status messages go straight to the panel, bypassing the enabled check in
                    // this class, and get the usual date and indentation prefixes.
                    lp.handleLogObject(null, "---\nwritten to " + filename + "\n---");
                } catch (IOException ioe) {
                    lp.handleLogObject(null, "---\nErrors while writing to " + filename + ": " +
                            ioe.toString() + "\n---");
                }

            }
        });

        clearbutt.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                clearLines();
            }
        });

    }

    /**
     * Enable the panel. A disabled JFrame must not be visible (will close {@link #isVisible}).
     * Potentially enabling is not handled.
     *
     * @param b true enables logging and makes for example {@link #handleLogObject(Logger, Object)} work
     */
    public void setEnabled(boolean b) {

        super.setEnabled(b);

        // Disabling hides a visible frame; enabling does not show it again.
        if ((!isEnabled()) && isVisible()) {
            setVisible(false);
        }
    }

    /**
     * Set whether each entry gets a timestamp.
     * @param b true enables prefixing a timestamp to each entry
     */
    public void setPrintDate(boolean b) {
        lp.setPrintDate(b);
    }

    /**
     * @return true if the date is prepended to each entry
     */
    public boolean isPrintDate() {
        return lp.isPrintDate();
    }

    /**
     * Change the font of the current log panel.
     * @param f font to use
     */
    public void setFont(Font f) {
        lp.setFont(f);
    }

    /** Append an arbitrary line. Can be used by {@link #handleLogObject(Logger, Object)} with
     * an appropriate {@link Object#toString()} representation
     * @param s line to append
     */
    public void appendLine(String s) {
        lp.appendLine(s);

    }

    /**
     * Clear the lines of this log frame.
     */
    public synchronized void clearLines() {
        lp.clearLines();
    }

    /**
     * Set the indentation level to dx.
     * @param dx indentation level for further lines
     */
    public synchronized void setDepth(int dx) {
        lp.setDepth(dx);
    }

    /**
     * Get current indentation depth.
     * @return depth
     */
    public int getDepth() {
        return lp.getDepth();
    }

    /**
     * Handle and log the given object as String. Only has an effect if the current JFrame is
     * {@link #isEnabled()}. Shows the frame if it is hidden.
     * @param src for whom am I working? May be used for debugging and filtering
     * @param o Object to add to the log rendered by {@link Object#toString()}. Lines are cut
     * at \n.
     */
    public void handleLogObject(Logger src, Object o) {

        // When the frame is disabled, the object is dropped and not buffered.
        if (isEnabled()) {

            lp.handleLogObject(src, o);

            // This is queued after the appends that lp.handleLogObject has already scheduled, so
            // the frame appears with the new lines.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (!isVisible()) {
                        setVisible(true);
                    }
                }
            });
        }

    }

}
