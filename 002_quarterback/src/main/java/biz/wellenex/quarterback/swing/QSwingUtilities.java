package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.RB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
   Miscellaneous utilities for dealing with (functional) swing components
   and JFrames etc.
*/
public
class QSwingUtilities {

    /**
     * A non-null value means the log frame is open. It also keeps a second log frame from being
     * opened.
     */
    static java.io.PrintStream oldstdout = null;
    static java.io.PrintStream oldstderr = null;

    private QSwingUtilities() {}

    private static ResourceBundle rb = null;

    static Class qswingClass;

    /**
     * The bundle is loaded on first use and kept afterwards.
     */
    private static ResourceBundle getRB() {
	if (rb == null) {
	    Class c = qswingClass;
	    if (c == null) {
		try {
		    c = Class.forName("biz.wellenex.quarterback.swing."
				      +"QSwingUtilities");
		} catch (ClassNotFoundException e) {
		    throw new NoClassDefFoundError(e.getMessage());
		}
		qswingClass = c;
	    }
	    rb = RB.getBundle(c);
	}
	return rb;
    }

    /**
       Returns the Container serving as frame of the specified component
       which either is a Window or a JInternalFrame, or null if
       there is none.
     */
    public static java.awt.Container getFrameOf(java.awt.Component c) {
	java.awt.Container target;

	// A container starts the search at itself, so a Window passed in is returned as is.
	target = (c instanceof java.awt.Container)
	    ? (java.awt.Container)c
	    : c.getParent();

	// The search stops at the first Window or JInternalFrame and yields null when the component is
	// inside neither.
	while (target != null
	       && !(target instanceof java.awt.Window)
	       && !(target instanceof javax.swing.JInternalFrame)) {
	    target = target.getParent();
	}
	return target;
    }

    /**
       Returns the outermost Frame containing this component
       (or the original container of an internal frame); or
       null if no Frame is around.
    */
    public static java.awt.Frame getOutermostFrameOf(java.awt.Component c) {
	java.awt.Container cn = getFrameOf(c);
	if (cn instanceof java.awt.Frame)
	    return (java.awt.Frame)cn;
	if (cn instanceof javax.swing.JInternalFrame) {
	    // For an internal frame the search continues from its desktop pane outward.
	    return getOutermostFrameOf(
		(((javax.swing.JInternalFrame)cn).getDesktopPane()));
	}
	return null;
    }

    /**
       Adjusts the size of the frame containing the specified component
       according to the specified changes.
       If the <code>tobeadded</code> parameter is <code>null</code>,
       nothing is added to either dimension. If <code>hard</code>
       is true, the frame is simply packed by calling <code>pack()</code>;
       otherwise, it is set to the larger of its current size (plus
       <code>tobeadded</code>) and its preferred size.
    */
    public static void adjustFrameOf(java.awt.Component c,
				     java.awt.Dimension tobeadded,
				     boolean hard) {
	java.awt.Container target = getFrameOf(c);
	if (target == null) {
	    return;
	}

	if (hard) {
	    // Any frame that is not a Window is a JInternalFrame here.
	    if (target instanceof java.awt.Window) {
		((java.awt.Window)target).pack();
	    } else {
		((javax.swing.JInternalFrame)target).pack();
	    }
	} else {
	    // getSize returns a new Dimension, so adding to it changes nothing until setSize.
	    java.awt.Dimension currsize = target.getSize();
	    if (tobeadded != null) {
		currsize.height += tobeadded.height;
		currsize.width += tobeadded.width;
	    }
	    java.awt.Dimension prefsize = target.getPreferredSize();
	    // For example: current size 300x200, tobeadded 0x50 and preferred size 280x260 give
	    // 300x260.
	    target.setSize(
		Math.max(currsize.width, prefsize.width),
		Math.max(currsize.height, prefsize.height));
	}
    }

    /**
       Disposes the Frame containing the specified Component.
       The frame thereby may be a JInternalFrame as well as
       a java.awt.<code>Window</code>.
    */
    public static void disposeFrameOf(java.awt.Component c) {
	java.awt.Container cn = getFrameOf(c);
	if (cn instanceof javax.swing.JInternalFrame)
	    ((javax.swing.JInternalFrame)cn).dispose();
	else
	    ((java.awt.Window)cn).dispose();
    }


    /**
       Takes care of "nested shownness": When the container labelled
       <code>outerc</code> is shown, the component labelled
       <emph>innerc</emph> is made invisible and then visible again.

       This is necessary when adding a component which needs to
       know its own properties to a container which is hidden initially;
       here, a {@link javax.swing.JTable} is a specific example.
       If the JTable is added to a JScrollPane, initially (still hidden)
       size and other properties of the JScrollPane are just unset and
       stay that way; but the JTable will adjust only once at adding
       time of each row. To leave the JTable with just one row, it
       is desirable to have both entities shown (aka <em>in the screen</em>);
       QSwingUtilities.addShownCA(outermost, innermost)
       reestablishes this situation.
    */
    public static void addShownCA (final java.awt.Component outerc,
				   final java.awt.Component innerc) {
    	outerc.addComponentListener(
    	    new java.awt.event.ComponentAdapter() {
		public void componentShown(java.awt.event.ComponentEvent e) {
		    // Hiding and showing again makes the inner component lay itself out now that the outer
		    // one is on screen.
		    innerc.setVisible(false);
		    innerc.setVisible(true);
		}
	    });
    }

    /**
       Creates and returns a JFrame with the specified title
       and the specified container as contentpane.
       (QSwingUtilities.addShownCA(outermost, innermost) is called.)
    */
    public static javax.swing.JFrame frameFor (java.awt.Container c,
					       String name) {
    	javax.swing.JFrame jf = new javax.swing.JFrame(name);
    	jf.setContentPane(c);
	addShownCA(jf, c);
	return jf;
    }

    /**
       Creates and returns a JFrame with the empty title string
       and the specified container as contentpane.
       (QSwingUtilities.addShownCA(outermost, innermost) is called.)
    */
    public static javax.swing.JFrame frameFor (java.awt.Container c) {
    	return frameFor (c,"");
    }

    /**
       Creates and returns a JInternalFrame with the specified title
       and the specified container as contentpane.
       (QSwingUtilities.addShownCA(outermost, innermost) is called.)
    */
    public static javax.swing.JInternalFrame internalFrameFor (
	java.awt.Container c, String name) {
	javax.swing.JInternalFrame jf = new javax.swing.JInternalFrame(name);
    	jf.setContentPane(c);
	addShownCA(jf, c);
	return jf;
    }

    /**
       Creates and returns a JInternalFrame with the empty title string
       and the specified container as contentpane.
       (QSwingUtilities.addShownCA(outermost, innermost) is called.)
    */
    public static javax.swing.JInternalFrame internalFrameFor (
	java.awt.Container c) {
	return internalFrameFor (c,"");
    }


    /**
       Provides a JFrame with a LogPanel for displaying all output occuring
       on System.out. Similarly, System.err output will appear.
       There will be done no windowClosing on this JFrame;
       a quite aggressive listener
       removes itself and disposes the frame
       (in addition to restoring original System.out and System.err PrintStreams).
       All this is accomplished by an internal WindowListener so callers
       don't need to worry.
    */
    public static void openStandardLogFrame() {
	if (oldstdout != null) {
	    return;
	}
	// If the pipe cannot be connected, nothing is redirected and oldstdout stays null, so a later
	// call tries again.
	try {
	    final LogPanel lp = new LogPanel();
	    // System.out and System.err write into this pipe, and the logger thread reads from it line
	    // by line into the LogPanel.
	    final PipedOutputStream pos = new PipedOutputStream();
	    PrintStream newstd = new PrintStream(pos);
	    StandardStreamLogger ssl =
		new StandardStreamLogger(
		    new BufferedReader(
			new InputStreamReader(
			    new PipedInputStream(pos))),
		    lp);
	    ssl.start();
	    final JFrame jf =
		new JFrame(RB.getString(getRB(),
					"title.logframe"));
	    jf.setContentPane(new JScrollPane(lp));
	    jf.addWindowListener(
		new java.awt.event.WindowAdapter() {
		    public void windowClosing(
			java.awt.event.WindowEvent e) {
			// The saved streams are restored and cleared so a new log frame can be opened later.
			// Closing the pipe's writing end makes readLine return null, which ends the logger
			// thread.
			System.setOut(oldstdout);
			System.setErr(oldstderr);
			oldstdout = oldstderr = null;
			try {
			    pos.close();
			} catch(IOException ioe) {}
			jf.removeWindowListener(this);
			jf.dispose();
		    }
		});
	    jf.setSize(300, 150);
	    jf.show();
	    // The originals are saved before the redirect. Both streams share one PrintStream, so
	    // their lines interleave in the panel.
	    oldstdout = System.out;
	    oldstderr = System.err;
	    System.setOut(newstd);
	    System.setErr(newstd);
	} catch(IOException ioe) {}
    }

    private static final class StandardStreamLogger
	extends Thread {

	private BufferedReader theinput;
	private LogPanel theoutput;

	public StandardStreamLogger(BufferedReader ix,
				    LogPanel ox) {
	    super("StandardStreamLogger");
	    theinput = ix;
	    theoutput = ox;
	}

	public void run() {
	    // A read error is retried after one second. End of stream or an interrupt ends the thread.
	    while (true) {
	    try {
		for (String theline =
			 theinput.readLine();
		     theline != null;
		     theline =
			 theinput.readLine()) {
		    theoutput.handleLogObject(null, theline);
		}
		return;
	    } catch(IOException ioe) {
		try {
		    Thread.sleep(1000);
		} catch(InterruptedException ie) {
		    return;
		}
	    }
	    }
	}
    }
}
