package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.LoggingReceiver;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A simple panel to provide a GUI on a logger. It has no buttons and is a sole JTextArea.
 * However, it is added into LogFrame.
 */
public class LogPanel extends JPanel implements LoggingReceiver {

    public static final int INDENTDEPTH = 4;

    /**
     * Public because LogFrame reads its text when saving.
     */
    public JTextArea dialogarea = new JTextArea();

    protected JScrollPane dialogscroll = new JScrollPane(dialogarea);

    /**
     * Only read and written in runnables on the event thread; it prevents a leading newline before
     * the first line.
     */
    protected boolean linewritten = false;
    protected int depth;
    protected String depthprefix;
    protected boolean printdate;

    /**
     * Initialise.
     */
    public LogPanel() {

        dialogarea.setLineWrap(true);
        dialogarea.setEditable(false);

        depth = 0;
        depthprefix = "";
        printdate = false;

        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, dialogscroll);

        // Keep the view scrolled to the end
        dialogarea.getDocument().addDocumentListener(
                new DocumentListener() {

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

                        if (sb != null) {
                            sb.setValue(sb.getMaximum());
                        }
                    }
                });

        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                validate();

                if (dialogarea.getRows() > 0) {
                    dialogarea.append(
                            "\n\n----------------------------------------------\n");
                }
            }
        });

    }

    /**
     * Set whether each entry gets a timestamp
     * @param b true enables prefixing a timestamp to each entry
     */
    public void setPrintDate(boolean b) {
        printdate = b;
    }

    /**
     * Shall I print lines with a timestamp
     * @return true if the date is prepended to each entry
     */
    public boolean isPrintDate() {
        return printdate;
    }

    /**
     * Append an arbitrary line. Can be used by {@link #handleLogObject(Logger, Object)} with
     * an appropriate {@link Object#toString()} representation
     * @param s line to append
     */
    public synchronized void appendLine(final String s) {

        // InvokeLater is done within
        final String x = (printdate ?  new EDate(new Date()) + " - "
                : "") + depthprefix + s;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialogarea.append((linewritten ? "\n" : "") + x);
                linewritten = true;
            }
        });
    }

    /**
     * Clear the lines of this log frame.
     */
    public synchronized void clearLines() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // This is queued behind earlier appends, so those are cleared too. The next line
                // then starts without a newline.
                dialogarea.setText("");
                linewritten = false;
            }
        });
    }

    /**
     * Set the indentation level. Values below 1 mean no indentation.
     * @param dx number of levels to indent further lines
     */
    public synchronized void setDepth(int dx) {

        // A zero or negative depth gives an empty prefix because the loop does not run; depth 2
        // gives eight spaces.
        if (dx == depth)
            return;

        depth = dx;

        StringBuffer dxx = new StringBuffer();

        for (int i = 0; i < depth; i++)
            dxx.append("    ");

        depthprefix = dxx.toString();
    }

    /**
     * Get current indentation depth.
     * @return depth
     */
    public int getDepth() {
        return depth;
    }

    /**
     * Handle and log the given object. Lines are cut at \\n and get an indentation prefix.
     * @param src for whom am I working? May be used for debugging and filtering
     * @param o Object to add to the log, turned into String via {@link Object#toString()}
     */
    public void handleLogObject(Logger src, Object o) {

        // StringTokenizer skips empty tokens, so blank lines and trailing newlines vanish:
        // "a\n\nb" gives two lines. A null o throws NullPointerException.
        StringTokenizer str = new StringTokenizer(o.toString(), "\n");

        while (str.hasMoreTokens()) {
            // Each line is appended separately and gets its own date and indentation prefix.
            appendLine(str.nextToken());
        }

    }

}
