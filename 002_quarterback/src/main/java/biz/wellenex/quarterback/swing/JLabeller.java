/*
 * Wraps a JLabel so its text can be set from any thread. A call made off the event dispatch thread
 * reposts itself with invokeLater, so the label is only changed on that thread.
 */
package biz.wellenex.quarterback.swing;

import java.awt.EventQueue;

import javax.swing.JLabel;

public class JLabeller {
    private JLabel mylabel;

    public JLabeller(JLabel thelabel) {
        mylabel = thelabel;
        clearText();
    }

    public void setText(final String t) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    setText(t);
                }
            });
        } else {
            mylabel.setText(t);
        }
    }

    public void clearText() {
        setText(" ");
    }
}
