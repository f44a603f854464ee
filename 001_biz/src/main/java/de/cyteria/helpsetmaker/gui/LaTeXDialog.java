/*
 * Shows a modal dialog that runs a LaTeXRunner on its own thread and reflects its progress. The
 * runner reports through property change events from its thread: "startPass" clears the log, each
 * "latexLine" is appended to the text area on the AWT thread, and every other event triggers
 * refreshDialog, which reads the runner's state, page and run counters to update the label and
 * progress bar. The caller constructs the dialog, shows it, then calls runLaTeX. One button first
 * requests a graceful stop and, once the runner has ended, closes the dialog.
 */
package de.cyteria.helpsetmaker.gui;

import biz.wellenex.quarterback.swing.GBC;
import biz.wellenex.quarterback.swing.QSwingUtilities;
import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import de.cyteria.helpsetmaker.engine.LaTeXRunner;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LaTeXDialog extends JDialog {

    private JScrollPane textareascrollpane;
    private JTextArea textarea;
    private JButton stopbutton;
    private JLabel processlabel;
    private JProgressBar progressbar;

    /**
     * Bundle supplying the title, labels, button texts and status templates looked up below.
     */
    private ResourceBundle rb = RB.getBundle (this);

    /**
     * refreshpending keeps at most one refresh queued on the AWT thread; runnerended is set once
     * the runner reports interrupted or finished, and decides what the stop/close button does.
     */
    private boolean refreshpending, runnerended;
    private LaTeXRunner latexrunner;

    /**
     * Constructor doing the work.
     *
     * @param parentframe parent frame (may be null)
     * @param latexbinaryx LaTeX binary to run
     * @param inputfilex File to run LaTeX on
     * @param lastpagex expected last page
     */
    public LaTeXDialog (Frame parentframe, String latexbinaryx, File inputfilex, int lastpagex) {
        super (parentframe);
        setTitle (RB.getString (rb, "dialog.title"));
        setModal (true);
        // The runner is created here but not started; runLaTeX starts it, so listeners registered
        // below are in place before any event can fire.
        latexrunner = new LaTeXRunner (
                latexbinaryx, inputfilex, lastpagex);

        JPanel mainpane = (JPanel)getContentPane();
        mainpane.setLayout (GBC.gbl);
        mainpane.add (textareascrollpane =
                new JScrollPane (textarea = new JTextArea (20, 50)), GBC.expandingtableC);
        mainpane.add (processlabel = new JLabel (" "), GBC.rhorizelemC);
        mainpane.add (progressbar = new JProgressBar (), GBC.rhorizelemC);
        Box b = Box.createHorizontalBox();
        b.add (Box.createHorizontalGlue());
        b.add (stopbutton = TOM.makeJButton (rb, "button.stop"));
        b.add (Box.createHorizontalGlue());
        mainpane.add (b, GBC.rhorizelemC);

        textareascrollpane.setBorder (BorderFactory.createTitledBorder (
                BorderFactory.createBevelBorder (BevelBorder.LOWERED),
                RB.getString (rb, "label.textarea")));
        textarea.setEditable (false);
        processlabel.setBorder (BorderFactory.createCompoundBorder (
                BorderFactory.createBevelBorder (BevelBorder.LOWERED),
                BorderFactory.createEmptyBorder (5,5,5,5)));
        progressbar.setBorder (BorderFactory.createEmptyBorder (5,5,5,5));
        b.setBorder (BorderFactory.createEmptyBorder (3,3,3,3));

        progressbar.setStringPainted (true);

        // Keeps the log scrolled to the newest line by moving the vertical scroll bar to its
        // maximum after every insert or removal.
        textarea.getDocument().addDocumentListener (new DocumentListener () {
            public void insertUpdate (DocumentEvent e) {
                doUpdate();
            }
            public void removeUpdate (DocumentEvent e) {
                doUpdate();
            }

            public void changedUpdate (DocumentEvent e) {
            }

            private void doUpdate() {
                JScrollBar sb = textareascrollpane.getVerticalScrollBar();
                if (sb != null)
                    sb.setValue (sb.getMaximum());

            }

        });

        stopbutton.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent e)  {
                // Before the runner ends, a click asks it to stop and relabels the button as
                // close, but runnerended only becomes true when refreshDialog sees state 3 or 4,
                // so the dialog is disposed only on a click after that.
                if (runnerended)
                    dispose();
                else {
                    latexrunner.stopGracefully();
                    TOM.makeJButton (rb, "button.close", stopbutton);
                }
            }
        });

        // Runs on whatever thread the runner fires from, so every Swing change is handed to the
        // AWT thread.
        latexrunner.addPropertyChangeListener (new PropertyChangeListener () {
            public void propertyChange (PropertyChangeEvent evt) {
                if ("startPass".equals (evt.getPropertyName()))
                    EventQueue.invokeLater (new Runnable () {
                        public void run() {
                            textarea.setText ("");
                        }
                    });
                // "startPass" is not matched here and so also reaches the else branch, refreshing
                // the status after the log is cleared.
                if ("latexLine".equals (evt.getPropertyName()))
                    EventQueue.invokeLater (new Runnable () {
                        public void run() {
                            textarea.append ((String)evt.getNewValue());
                            textarea.append ("\n");
                        }
                    });
                else
                    refreshDialog();
            }

        });

        addWindowListener (new WindowAdapter () {
            public void windowOpened (WindowEvent e) {
                stopbutton.requestFocusInWindow();
            }
            // Closing the window asks the runner to stop as well, so closing the window also stops
            // LaTeX.
            public void windowClosing (WindowEvent e) {
                latexrunner.stopGracefully();
            }
        });

        pack();
        // Widens the packed dialog by 20 pixels while keeping its packed height.
        setSize (getWidth()+20, getHeight());
        refreshpending = false;
    }

    /**
     * Refresh dialog in AWT thread.
     */
    private void refreshDialog () {
        // Called from the runner's thread, this only queues one call of itself on the AWT thread;
        // if three events arrive before it runs, the flag lets just the first schedule it, and the
        // single run reads the runner's latest values.
        if (!EventQueue.isDispatchThread ()) {
            if (!refreshpending) {
                refreshpending = true;
                EventQueue.invokeLater (new Runnable () {
                    public void run() {
                        refreshDialog ();
                    }
                });
            }
            return;
        }
        // Cleared before reading the runner so events arriving during this refresh queue a new one
        // instead of being lost.
        refreshpending = false;

        switch (latexrunner.getState()) {
        case 1 : // not started
            progressbar.setIndeterminate (false);
            progressbar.setValue (0);
            processlabel.setText (RB.getString (rb, "latex.notstarted"));
            break;
        case 2 : // running
            // A negative last page means the page count is unknown, so the bar only animates; with
            // last page 12 and current page 5 it shows 5 of 12.
            boolean indeterminate = latexrunner.getLastPage() < 0;
            progressbar.setIndeterminate (indeterminate);
            if (indeterminate)
                progressbar.setValue (0);
            else {
                progressbar.setMaximum (latexrunner.getLastPage());
                progressbar.setValue (latexrunner.getCurrentPage());
            }
            processlabel.setText (
                    MF.format (RB.getString (rb, "latex.running.tmpl"),
                            Integer.toString (latexrunner.getRunCount()),
                            Integer.toString (latexrunner.getCurrentPage())));
            break;
        case 3 : // interrupted
            progressbar.setIndeterminate (false);
            progressbar.setValue (0);
            processlabel.setText (RB.getString (rb, "latex.interrupted"));
            // Turning the button into a close button and setting runnerended makes the next click
            // dispose the dialog.
            TOM.makeJButton (rb, "button.close", stopbutton);
            runnerended = true;
            break;
        case 4 : // finished
            progressbar.setIndeterminate (false);
            // The bar's final maximum and value are both the current page, so it is drawn full;
            // the label reports run count and last page.
            progressbar.setValue (latexrunner.getLastPage());
            progressbar.setMaximum (latexrunner.getCurrentPage());
            progressbar.setValue (latexrunner.getCurrentPage());
            processlabel.setText (
                    MF.format (RB.getString (rb, "latex.finished.tmpl"),
                            Integer.toString (latexrunner.getRunCount()),
                            Integer.toString (latexrunner.getLastPage())));
            TOM.makeJButton (rb, "button.close", stopbutton);
            runnerended = true;
            break;
        }
    }

    /**
     * Run LaTeX, behaves asynchronous. 
     */
    public void runLaTeX() {
        // Returns at once; results arrive later through the property change listener.
        new Thread (latexrunner).start();
    }

    /**
     * Return the last LaTeX run page.
     * @return the last LaTeX run page, or -1
     */
    public int getLastPage() {
        // Gives the runner's last page only in state 4 (finished), so an interrupted or still
        // running job yields -1.
        return latexrunner.getState() == 4 ? latexrunner.getLastPage() : -1;
    }

    /*
     * Test main.
     */
    public static void main (String [] args) {
        // 0 : Path of LaTeX binary
        // 1 : LTX file to run on
        // 2 : lastpage parameter to run with
        LaTeXDialog ltx = new LaTeXDialog (null, args[0],
                new File (args[1]), Integer.parseInt (args[2]));
        // Arguments are the LaTeX binary path, the input file and the expected last page as an
        // integer, as the comments above list.
        QSwingUtilities.showWindow (ltx);
        ltx.runLaTeX();
    }
}
