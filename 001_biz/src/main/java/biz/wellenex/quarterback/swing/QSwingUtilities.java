/*
 * Static helpers for Swing windows: they find the Window or JInternalFrame around a component,
 * then size, centre, show or dispose it. They also wrap containers in frames that re-show their
 * content each time the frame is shown, and build label/field pairs through TOM. getHelpID walks
 * up the component tree, through desktop panes, to the nearest "HelpID" client property, which is
 * where TOM stores help ids. openStandardLogFrame redirects System.out and System.err into a pipe
 * that a StandardStreamLogger thread drains into a LogPanel shown in a new frame. The saved stream
 * in oldstdout also marks a log frame as open; closing that frame restores the streams and clears
 * it.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.RB;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 Ordinary Swing utilities.
 To be used in an utility-like manner.
 */
public class QSwingUtilities
{
    private QSwingUtilities () {};

    /**
     * Streams saved by openStandardLogFrame; they are non-null only while its log frame is open,
     * and that is what stops a second log frame from being opened.
     */
    private static PrintStream oldstdout=null, oldstderr=null;
	/**
	 * Bundle for this class, loaded on the first getRB call and used for the log frame title.
	 */
	private static java.util.ResourceBundle rb=null;
	private static java.util.ResourceBundle getRB()
	{
		if (rb==null)
			rb=RB.getBundle(QSwingUtilities.class);
		return rb;
	}
    
    /**
     * Returns the nearest Window or JInternalFrame that is c itself or an ancestor of c, or null
     * if there is none; a c that is not a Container starts the search at its parent.
     */
    public static Container getFrameOf (Component c)
    {
	Container target = (c instanceof Container) ? (Container) c : c.getParent();
	while (target != null && !(target instanceof Window) && !(target instanceof JInternalFrame))
	    target = target.getParent();
	return target;
    }    

    /**
     * An internal frame is climbed out of by restarting the search from its desktop pane, so
     * nested desktops are followed up to a Frame; a Window that is not a Frame, such as a Dialog,
     * gives null.
     */
    public static Frame getOutermostFrameOf (Component c)
    {
        Container cn = getFrameOf (c);
        if (cn instanceof Frame)
            return (Frame) cn;
        else
            if (cn instanceof JInternalFrame)
                return getOutermostFrameOf(((JInternalFrame) cn).getDesktopPane());
            else
                return null;
    }    
    
    /**
     * With hard true the frame is packed to its preferred size and tobeadded is ignored. Otherwise
     * tobeadded (which may be null) is added to the current size and each side is raised to at
     * least the preferred one, so the frame only grows. Example: size 400x300, tobeadded 0x50 and
     * preferred 350x380 give 400x380. Nothing happens when c has no enclosing frame.
     */
    public static void adjustFrameOf (Component c, final Dimension tobeadded, final boolean hard)
    {
	Container target = getFrameOf (c);
	if (target == null)
	    return;
	if (hard)
	    {
		// A target that is not a Window can only be a JInternalFrame, since getFrameOf returns no
		// other kinds.
		if (target instanceof Window)
		    ((Window) target).pack();
		else
		    ((JInternalFrame) target).pack();
	    }
	else
	    {
                Dimension currsize = target.getSize();
		if (tobeadded != null)
		    {
			currsize.height += tobeadded.height;
			currsize.width  += tobeadded.width;
		    }
		Dimension prefsize = target.getPreferredSize(); 
		target.setSize (Math.max (currsize.width, prefsize.width), Math.max(currsize.height, prefsize.height));
	    }
    }
    /** Detects the frame, window or internal frame, that holds the given component c and properly disposes it. */
    public static void disposeFrameOf (Component c)
    {
	Container cn = getFrameOf (c);
	if (cn instanceof JInternalFrame)
	    ((JInternalFrame) cn).dispose();
	else
	    ((Window) cn).dispose();
    }

	/**
	 * Registers a listener on outerc that re-shows innerc each time outerc is shown; frameFor and
	 * internalFrameFor use it for their content panes.
	 */
	public static void addShownCA(Component outerc, final Component innerc)
	{
        outerc.addComponentListener(new ComponentAdapter()
            {
                public void componentShown (ComponentEvent e) // re-show the inner component whenever the outer one is shown
				{
                    // Hiding first makes innerc fire its own componentHidden and componentShown,
                    // because setVisible(true) on an already visible component does nothing.
                    innerc.setVisible(false);
                    innerc.setVisible(true);
                }
            });
	}

	/**
	 * Puts c in a new JFrame titled name; the frame is neither sized nor made visible here.
	 */
	public static JFrame frameFor(Container c, String name)
	{
		JFrame jf=new JFrame(name);
		jf.setContentPane(c);
		addShownCA(jf, c);
		return jf;
	}

	public static JFrame frameFor(Container c)
	{
		return frameFor(c, "");
	}

	public static JInternalFrame internalFrameFor(Container c, String name)
	{
		JInternalFrame jf=new JInternalFrame(name);
		jf.setContentPane(c);
		addShownCA(jf, c);
		return jf;
	}
	/**
	 * Title, frame icon and help id come from rb under resname, through TOM.makeJInternalFrame.
	 */
	public static JInternalFrame internalFrameFor(Container c, ResourceBundle rb, String resname)
	{
		JInternalFrame jf=TOM.makeJInternalFrame(rb, resname);
		jf.setContentPane(c);
		addShownCA(jf, c);
		return jf;
	}

	public static JInternalFrame internalFrameFor(Container c)
	{
		return internalFrameFor(c, "");
	}

	/**
	 * If the selected tab is disabled, selects the next enabled tab, wrapping from the last to the
	 * first. Example: 4 tabs, tab 2 selected and disabled, tab 3 disabled, tab 0 enabled: 3 is
	 * skipped, the index wraps to 0, and 0 is selected. If no tab is enabled the loop stops back
	 * at the old index, which stays selected. Nothing happens when no tab is selected (-1).
	 */
	public static void adjustTabbedPaneSelection(JTabbedPane jtp)
	{
		int oldselidx=jtp.getSelectedIndex();
		if (oldselidx > -1 && !jtp.isEnabledAt(oldselidx))
		{
			int newselidx=oldselidx+1;
			if (newselidx >= jtp.getTabCount())
				newselidx=0;
			while (!jtp.isEnabledAt(newselidx) && oldselidx != newselidx)
			{
				newselidx++;
				if (newselidx >= jtp.getTabCount())
					newselidx=0;
			}
			jtp.setSelectedIndex(newselidx);
		}
	}

	/**
	 * The label goes in first with constraint1 and elem follows with constraint2.
	 * getComponentForLabel relies on this order, as it finds a field as the component right after
	 * its label. A linked label also gets the mnemonic and passes its help id to elem.
	 */
	public static void addLabelAndElementToPanel(Container p, ResourceBundle rb, String labelname, Component elem, Object constraint1, Object constraint2, boolean linklabel)
	{
		p.add(linklabel ?
			TOM.makeLinkedJLabel(rb, labelname, elem) :
			TOM.makeJLabel(rb, labelname),
			constraint1);
		p.add(elem, constraint2);
	}

	public static void addLabelAndElementToPanel(Container p, ResourceBundle rb, String labelname, Component elem, Object constraint1, Object constraint2)
	{
		addLabelAndElementToPanel(p, rb, labelname, elem, constraint1, constraint2, true);
	}

	/**
	 * labelname is used as the literal label text here, not as a resource key.
	 */
	public static void addLabelAndElementToPanel(Container p, String labelname, Component elem, Object constraint1, Object constraint2)
	{
		JLabel l=new JLabel(labelname);
		l.setLabelFor(elem);
		p.add(l, constraint1);
		p.add(elem, constraint2);
	}

	/**
	 * Off the event dispatch thread, the call reposts itself with invokeLater and returns at once.
	 * On that thread, win is centred over its owner's bounds, or on the screen when it has no
	 * owner, and then shown. Example: an owner at (100,100) sized 800x600 and a 400x300 win give
	 * location (300,250). A window larger than its owner gets a negative offset and overhangs it
	 * equally on both sides.
	 */
	public static void showWindow(final Window win)
	{
		if (!SwingUtilities.isEventDispatchThread())
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					showWindow(win);
				}
			});
		else
		{
			Window owner=win.getOwner();
			if (owner != null)
			{
				Rectangle ownerrec=owner.getBounds();
				Point newforwin=new Point(
					ownerrec.x + ((ownerrec.width  - win.getWidth())  / 2),
					ownerrec.y + ((ownerrec.height - win.getHeight()) / 2));
				win.setLocation(newforwin);
			}
			else
				win.setLocationRelativeTo (null);
			win.show();
		}
	}


	/**
	 * Returns the first non-null "HelpID" client property found on c or on its ancestors, and null
	 * once the top of the tree is passed. An internal frame is followed through its desktop pane
	 * rather than through its parent.
	 */
	public static String getHelpID(Component c)
	{
		if (c==null)
			return null;
		if (c instanceof JComponent)
		{
			String retval=(String) ((JComponent) c).getClientProperty("HelpID");
			if (retval != null)
				return retval;
		}
		if (c instanceof JInternalFrame)
			return getHelpID(((JInternalFrame)c).getDesktopPane());
		return getHelpID(((Container)c).getParent());
	}

    /** Centers an internal frame within its desktop pane */
    public static void centerInternalFrame (JInternalFrame jif)
    {
        JDesktopPane desktop = jif.getDesktopPane();
        // A frame not yet added to a desktop is left where it is.
        if (desktop != null)
            {
                Dimension ds = desktop.getSize();
                Dimension fs = jif.getSize();
                // If the frame is larger than the desktop, the offset is clamped to 0, so its
                // top-left corner stays inside the desktop.
                Point newloc = new Point (Math.max((ds.width  - fs.width )/2, 0),
                                          Math.max((ds.height - fs.height)/2, 0));
                jif.setLocation (newloc);
            }
    }

	/**
	 * The check only prints a banner and a stack trace to System.out; it does not throw, so the
	 * caller goes on running on the current thread.
	 */
	public static void assertEventDispatchingThread()
	{
		if (!EventQueue.isDispatchThread())
		{
			System.out.println("**************************************************************");
			System.out.println("**ERROR** Not in event dispatching thread where I should be!!!");
			new Throwable().printStackTrace(System.out);
			System.out.println("**************************************************************");
		}
	}
	/**
	 * Depth-first search of container for an AWT Label or Swing JLabel whose text equals
	 * labeltext; it returns the component right after that label in the same container. A matching
	 * label that is last in its container yields nothing, and the search goes on. labeltext must
	 * be non-null, since equals is called on it.
	 */
	public static Component getComponentForLabel(Container container, String labeltext)
	{
		Iterator it=Arrays.asList(container.getComponents()).iterator();
		while (it.hasNext())
		{
			Component c=(Component)it.next();
			if (((c instanceof Label) && labeltext.equals(((Label)c).getText()))
				||
				((c instanceof JLabel) && labeltext.equals(((JLabel)c).getText())))
			{
				// this follows a pattern - component following its label:
				if (it.hasNext())
					return (Component)it.next();
			}
			else if (c instanceof Container)
			{
				Component retval=getComponentForLabel((Container)c, labeltext);
				if (retval!=null)
					return retval;
			}

		}
		return null;
	}

	/**
	 * Does nothing while a log frame is already open.
	 */
	public static void openStandardLogFrame()
	{
		if (oldstdout != null)
			return;
        // An IOException from connecting the pipe is swallowed and leaves the standard streams
        // untouched.
        try
			{
				final LogPanel lp=new LogPanel();
				// Both standard streams will write into this pipe, and the logger thread reads its
				// other end line by line into lp.
				PipedOutputStream pos=new PipedOutputStream();
				PrintStream newstd=new PrintStream(pos);
				StandardStreamLogger ssl=new StandardStreamLogger(new BufferedReader(
					new InputStreamReader(new PipedInputStream(pos))), lp);
				ssl.start();
				final JFrame jf=new JFrame(RB.getString(getRB(), "title.logframe"));
				jf.setContentPane(new JScrollPane(lp));

				final PipedOutputStream pos2=pos;
				jf.addWindowListener(new WindowAdapter()
				{
					public void windowClosing(WindowEvent e)
					{
						// Restoring the streams and nulling the saved copies lets a later call
						// open a new log frame.
						System.setOut(oldstdout);
						System.setErr(oldstderr);
						oldstdout=null;
						oldstderr=null;
						try
						{
							pos2.close(); // help the StandardStreamLogger end...
						}
						catch (IOException ioe)
						{}
						jf.removeWindowListener(this);
						jf.dispose();
					}
				});
				jf.setSize(300,150);
				jf.show();
				// The streams are swapped only after the frame is shown, so any output printed
				// while building the frame still reaches the original console.
				oldstdout=System.out;
				oldstderr=System.err;
				System.setOut(newstd);
				System.setErr(newstd);
			}
        catch (IOException ioe1)
			{
			}
	}

	/**
	 * Copies lines from the pipe into the LogPanel until readLine returns null, which happens once
	 * the log frame closes the PipedOutputStream.
	 */
	private static final class StandardStreamLogger extends Thread
	{
		private BufferedReader theinput;
		private LogPanel theoutput;
		public StandardStreamLogger(BufferedReader ix, LogPanel ox)
		{
			super("StandardStreamLogger");
			theinput=ix;
			theoutput=ox;
		}
		public void run()
		{
			while (true)
			{
				try
				{
					String theline=theinput.readLine();
					while (theline != null)
					{
						theoutput.handleLogObject(null, theline);
						theline=theinput.readLine();
					}
					return; // the controlling PipedOutputStream was closed
				}
				catch (IOException ioe)
				{
					// the last writing thread has ended; wait for the next writer
					try
					{
						// The read is retried once a second; an interrupt during the wait ends the
						// thread.
						Thread.sleep(1000);
					}
					catch (InterruptedException ie)
					{
						return;
					}
				}
			}
		}
	}

}
