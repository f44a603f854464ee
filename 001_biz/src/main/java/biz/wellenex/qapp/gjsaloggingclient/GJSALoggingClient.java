/*
 * Starts the logging client: builds a frame around the connection table, loads a per-user
 * properties file from the home directory and shows a login dialog. When the login panel fires a
 * "SESSION0" property change carrying a SessionConnector, that connector is wired to a
 * ThreadInterface and to the table panel. The main thread then stays in run, taking objects from
 * the ThreadInterface and passing reply types 200 to 230 to the panel. Closing the window saves
 * the properties and exits the JVM.
 */
package biz.wellenex.qapp.gjsaloggingclient;

import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.ServerConnector;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.SessionConnector;
import biz.wellenex.quarterback.gjsa.SessionedServerConnector;
import biz.wellenex.quarterback.swing.QSwingUtilities;
import biz.wellenex.quarterback.swing.SwingClassLoader;
import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The main class of the GJSA logging client.
 */
public final class GJSALoggingClient extends JFrame
{
	public static final int version = 1;
	public static final int subversion = 2;
	public static final int patchlevel = 0;

	private ResourceBundle rb;
	private ServerConnector sc;
	private ThreadInterface ti;
	private JDialog logindialog;
	private ConnectionTablePanel connpan;
	private Properties props;
	private String propsfilename;

	/**
	 * The constructor. Starts as swing windowed thing.
	 */
	public GJSALoggingClient(String args[]) throws IOException
	{
		SwingClassLoader.loadClasses();
		rb = RB.getBundle(this);
		TOM.makeJFrame(rb, "frame.title", this);
		// Fills the title template with the three version numbers.
		setTitle(MF.format(RB.getString(rb, "frame.title.tmpl"), Integer.toString(version), Integer
				.toString(subversion), Integer.toString(patchlevel)));
		// System properties serve as defaults; the file path is the home directory, the separator
		// and ".gjsaloggingclient".
		Properties sysprops = new Properties(System.getProperties());
		propsfilename = sysprops.getProperty("user.home")
				+ sysprops.getProperty("file.separator")
				+ ".gjsaloggingclient";
		props = new Properties();
		try
		{
			// A missing or unreadable file leaves props empty, so a first run still starts.
			props.load(new BufferedInputStream(new FileInputStream(propsfilename)));
		}
		catch (IOException ioe)
		{
		}
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				endProgram();
			}
		});
		ti = new ThreadInterface();
		JPanel pane = (JPanel)getContentPane();
		pane.add("Center", connpan = new ConnectionTablePanel());
		pack();
	}

	public void connect()
	{
		// Re-posts itself onto the event thread, because the dialog must be built and shown there.
		if (!EventQueue.isDispatchThread())
		{
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					connect();
				}
			});
			return;
		}
		//
		// Connection to GJSA Server asked
		//
		if (logindialog == null)
		{
			LoggingClientLoginPanel lp = new LoggingClientLoginPanel();
			logindialog = new JDialog(this, RB.getString(rb, "title.logindialog"), true);
			lp.loadProperties(props);
			logindialog.setContentPane(lp);
			logindialog.setResizable(true);
			logindialog.pack();
			lp.addPropertyChangeListener(new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					// The login panel signals success by firing "SESSION0" with the connector as
					// the new value.
					if ("SESSION0".equals(evt.getPropertyName()))
					{
						setServerConnector((SessionConnector)evt.getNewValue());
						logindialog.setVisible(false);
					}
				}
			});
		}
		QSwingUtilities.showWindow(logindialog);
	}

	/**
	 * Sends query 120 with a client identifier, then 350 with the password; any reply type other
	 * than 20 raises CommandException with "error.wrongpassword".
	 */
	public static SessionConnector openConnection(String server, int port, String password)
			throws IOException
	{
		SessionedServerConnector ssc = SessionedServerConnector.getSessionedServerConnector(server, port);
		SessionConnector sc = ssc.openConnection();
		sc.queryNE(120, "LoggingClient v1.2.0");
		ServerReply srx = sc.queryNE(350, password);
		if (srx.getReplyType() != 20) throw new CommandException("error.wrongpassword");
		return sc;
	}

	public void setServerConnector(ServerConnector scx)
	{
		//
		// Connection to GJSA Server established
		//
		sc = scx;
		sc.startLineWakeupToggler();
		// Registers ti, which run consumes, before the panel sends its start query.
		sc.setFreeFloatingInterface(ti);
		connpan.setServerConnector(sc);
	}

	/**
	 * Properties are stored even if unchanged, and write errors are ignored so closing always
	 * proceeds to exit.
	 */
	public void endProgram()
	{
		try
		{
			OutputStream os = new BufferedOutputStream(new FileOutputStream(propsfilename));
			props.store(os, "");
			os.close();
		}
		catch (IOException ioe)
		{
		}
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				setVisible(false);
				dispose();
			}
		});
		System.exit(0);
	}

	/**
	 * Blocks on ti.consume and never returns; objects that are not ServerEnvelopes are dropped,
	 * and only the first reply of each envelope is examined.
	 */
	public void run() throws IOException
	{
		//
		// The big main loop for catching async objects.
		//
		while (true)
		{
			Object o = ti.consume();
			if (o instanceof ServerEnvelope)
			{
				ServerReply sr = ((ServerEnvelope)o).getFirstReply();
				switch (sr.getReplyType())
				{
					case 200 :
					case 210 :
					case 220 :
					case 230 :
						if (connpan != null) connpan.handleRequest(sr);
						break;
					default :
						System.out.println("unknown: " + o);
						break;
				}
			}
		}
	}

	void showHelp()
	{
		System.out.println("Options: server port password\n"
				+ "EBuS is (C) Jane Doe 09/97-05/00\n"
				+ "        (C) Acme/Jane Doe 06/00-05/03\n"
				+ "        (C) Example Corp/Jane Doe 06/03-05/05\n\n");
	}

	/**
	 * The frame is shown and connect queues the login dialog on the event thread; the main thread
	 * then stays in the run loop.
	 */
	public static void main(String[] args) throws Throwable
	{
		GJSALoggingClient lc = new GJSALoggingClient(args);
		lc.setVisible(true);
		lc.connect();
		lc.run();
	}
}
