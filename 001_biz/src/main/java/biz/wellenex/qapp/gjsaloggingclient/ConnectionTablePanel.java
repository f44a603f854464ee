/*
 * Shows a live table of server connections, one row per connection keyed by "ID", filled from
 * server replies passed to handleRequest. Raw server timestamps are shifted by the measured clock
 * offset and turned into display strings for the P_ columns. A 10-second timer re-renders runtime
 * and idle strings, and a 2-second timer removes rows that were marked deleted once their removal
 * time has passed. setServerConnector must be called before the buttons or timers can reach the
 * server; it measures the clock offset and sends the start query.
 */
package biz.wellenex.qapp.gjsaloggingclient;

import biz.wellenex.quarterback.gjsa.ServerConnector;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.swing.MapListTableModel;
import biz.wellenex.quarterback.swing.MapListTableSorter;
import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.swing.TableCellSizeAdjustor;
import biz.wellenex.quarterback.swing.TableHeaderConfigurationModel;
import biz.wellenex.quarterback.swing.TableHeaderConfigurator;
import biz.wellenex.quarterback.util.AsyncEventDispatcher;
import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.Null;
import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Panel displaying and controlling the connection table.
 */
public class ConnectionTablePanel extends JPanel
{
	/**
	 * Column keys double as the map keys in each row and, with the "connheader." prefix, as
	 * resource keys for the headings; the P_ columns hold strings derived from the raw INITTIME
	 * and IDLESTART values.
	 */
	private static final String connheader[] =
	{
	"ID", "CONNLESS", "ENCRYPTED", "P_INITTIME", "P_RUNTIME", "P_IDLETIME", "CLIENTHOST", "CLIENTIP", "PROVIDER",
	"LOGGEDIN", "STATE"
	};

	/**
	 * Duration added to the current time to get a killed row's removal time.
	 */
	private static final EDate TWENTYSECONDS = new EDate(0, 0, 0, 20);

	private ResourceBundle rb = RB.getBundle(this);
	private MapListTableModel tm;
	private TableHeaderConfigurationModel thcm;
	private JTable jt;
	private JButton start;
	private JButton stop;
	private JButton kill;
	/**
	 * Maps of {ID, DELTIME} in the order they were scheduled; because every entry gets now plus
	 * the same delay, DELTIME rises along the list.
	 */
	private List delendamesse;
	private ServerConnector sc;
	/**
	 * Local clock minus server clock in milliseconds; it is added to every server timestamp before
	 * display.
	 */
	private long timeshift;

	public ConnectionTablePanel()
	{
		setLayout(new BorderLayout());
		tm = new MapListTableModel(rb, "connheader.", connheader);
		jt = new JTable(tm);
		TableCellSizeAdjustor.adjustorForTable(jt);
		MapListTableSorter.addTo(jt, "ID");
		thcm = new TableHeaderConfigurationModel(connheader);
		TableHeaderConfigurator.addTo(jt, thcm);
		start = TOM.makeJButton(rb, "butt.start");
		stop = TOM.makeJButton(rb, "butt.stop");
		kill = TOM.makeJButton(rb, "butt.kill");
		ActionListener al = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Start and stop share one listener, and the event source chooses the direction.
				doStartStop(e.getSource() == start);
			}
		};
		start.addActionListener(al);
		stop.addActionListener(al);
		kill.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int selidx = jt.getSelectedRow();
				if (selidx > -1)
				{
					// The ID is sent with query code 480 off the event thread; the row itself is
					// not changed here, and rows are only marked deleted when a 210 reply reaches
					// handleRequest.
					final Integer selid = (Integer)((Map)tm.getData().get(selidx)).get("ID");
					AsyncEventDispatcher.invokeLater(new Runnable()
					{
						public void run()
						{
							sc.queryNE(480, selid);
						}
					});
				}
			}
		});
		// Both stay disabled until setServerConnector runs doStartStop(true), which enables stop
		// once the server has answered.
		start.setEnabled(false);
		stop.setEnabled(false);
		JPanel buttpan = new JPanel(new FlowLayout(1, 5, 5));
		buttpan.add(start);
		buttpan.add(stop);
		buttpan.add(kill);
		add("Center", new JScrollPane(jt));
		add("South", buttpan);
		//
		// Updater timer
		//
		Timer t = new Timer(10000, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				List l = tm.getData();
				if (l != null)
				{
					EDate now = new EDate();
					for (int i = 0; i < l.size(); i++)
					{
						Map m = (Map)l.get(i);
						// Only rows whose display strings actually changed are written back, so
						// unchanged rows fire no table update.
						if (prepareIdleTime(now, m)) tm.set(i, m);
					}
				}
			}
		});
		t.start();
		//
		// Deleter timer
		//
		delendamesse = new LinkedList();
		Timer t2 = new Timer(2000, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (delendamesse.size() > 0)
				{
					EDate now = new EDate();
					Iterator it = delendamesse.iterator();
					while (it.hasNext())
					{
						Map m = (Map)it.next();
						// Since the list is ordered by DELTIME, the first entry not yet due ends
						// the pass.
						if (((EDate)m.get("DELTIME")).laterThan(now)) break;
						it.remove();
						Integer id = (Integer)m.get("ID");
						List l = tm.getData();
						int idx = 0;
						if (l != null)
						{
							while (idx < l.size() && !((Integer)((Map)l.get(idx)).get("ID")).equals(id))
								idx++;
							// If the row is already gone, for example after a stop cleared the
							// table, nothing is removed.
							if (idx < l.size()) tm.remove(idx);
						}
					}
				}
			}
		});
		t2.start();
	}

	/**
	 * Sets the server connector, determines the time shift to the server and starts the event protocol.
	 */
	public void setServerConnector(ServerConnector scx)
	{
		sc = scx;
		initTimeShift();
		doStartStop(true);
	}

	/**
	 * The pressed button is disabled at once so it cannot be pressed twice; the query runs on the
	 * async dispatcher, and the opposite button is enabled on the event thread after it returns.
	 * Stopping also clears the table.
	 */
	private void doStartStop(final boolean dostart)
	{
		if (dostart)
			start.setEnabled(false);
		else stop.setEnabled(false);
		//
		// Switch the event protocol on or off at the server
		//
		AsyncEventDispatcher.invokeLater(new Runnable()
		{
			public void run()
			{
				sc.queryNE(dostart ? 420 : 430);
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						if (dostart)
							stop.setEnabled(true);
						else
						{
							start.setEnabled(true);
							tm.clear();
						}
					}
				});
			}
		});
	}

	/**
	 * Takes the midpoint of the round trip as the local time at which the server read its clock.
	 * Example: sent at 1000, answered at 1040 gives 1020; if the server says 920, timeshift is
	 * 100. If the reply type is not 20, servertime equals mytime and the shift is 0.
	 */
	private void initTimeShift()
	{
		AsyncEventDispatcher.invokeLater(new Runnable()
		{
			public void run()
			{
				long mytime = System.currentTimeMillis();
				ServerReply sr = sc.queryNE(110);
				long mytime2 = System.currentTimeMillis();
				mytime += (mytime2 - mytime) / 2;
				long servertime = mytime;
				if (sr.getReplyType() == 20) servertime = ((Long)sr.getResult()).longValue();
				timeshift = mytime - servertime;
			}
		});
	}

	/**
	 * Handle a server request, namely update the display.
	 */
	public void handleRequest(final ServerReply sr)
	{
		// Replies may arrive on any thread, so the call is re-posted onto the event thread before
		// the table model is touched.
		if (!EventQueue.isDispatchThread())
		{
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					handleRequest(sr);
				}
			});
			return;
		}
		int transfertype = sr.getReplyType();
		Map newdata = (Map)sr.getResult();
		// Adds P_INITTIME, P_RUNTIME and P_IDLETIME to the incoming map.
		newdata = prepareMap(newdata);
		//
		// Find data in old list
		//
		Map olddata = null;
		Integer id = (Integer)newdata.get("ID");
		List l = tm.getData();
		int idx = 0;
		// The loop leaves olddata holding the last row inspected; it is the matching row only when
		// idx ends below the list size.
		if (l != null) while (idx < l.size()
				&& !((Integer)(olddata = (Map)l.get(idx)).get("ID")).equals(id))
			idx++;
		if (l != null && idx < l.size())
		{
			// A row marked deleted ignores all further replies until the deleter timer removes it.
			if (olddata.containsKey("_DELETED")) return;
			//
			// Old data found
			//
			if (transfertype == 210)
			{
				//
				// Kill event --> kill data but leave in table
				//
				olddata.put("P_RUNTIME", RB.getString(rb, "lbl.deleted"));
				olddata.put("P_IDLETIME", RB.getString(rb, "lbl.deleted"));
				olddata.put("_DELETED", Boolean.TRUE);
				//
				// Schedule removal from the table
				//
				Map m = new HashMap();
				m.put("ID", olddata.get("ID"));
				EDate deltime = new EDate();
				deltime.add(TWENTYSECONDS);
				m.put("DELTIME", deltime);
				delendamesse.add(m);
			}
			else
			{
				//
				// Rest: Just apply update
				//
				olddata.putAll(newdata);
				Iterator it = olddata.keySet().iterator();
				while (it.hasNext())
					if (olddata.get(it.next()) instanceof Null) it.remove();
			}
			tm.set(idx, olddata);
		}
		else
		{
			//
			// No old data found
			//
			if (transfertype != 210) tm.add(newdata);
		}
	}

	/**
	 * Mutates and returns the same map; null passes through unchanged.
	 */
	private Map prepareMap(Map data)
	{
		if (data != null)
		{
			EDate now = new EDate();
			if (data.containsKey("INITTIME"))
			{
				long inittime = ((Long)data.get("INITTIME")).longValue() + timeshift;
				EDate itd = new EDate(inittime);
				data.put("P_INITTIME", itd.getI18NDate(true));
			}
			prepareIdleTime(now, data);
		}
		return data;
	}

	/**
	 * Builds a fixed-width "dd - hh:mm" string, blanking a zero day and its dash and space-padding
	 * the hour in that case. Example: 1 day 3 h 5 min gives " 1 - 03:05"; 0 days 3 h 5 min gives
	 * six spaces then "3:05". Spans shorter than oneminute give a localized label.
	 */
	private String generateTimeString(EDate dist)
	{
		String day = dist.getDay() + "";
		if ("0".equals(day)) day = " ";
		while (day.length() < 2)
			day = " " + day;
		String hour = dist.getHour() + "";
		if (hour.length() < 2) hour = (day.charAt(day.length() - 1) == ' ' ? " " : "0") + hour;
		String minute = dist.getMinute() + "";
		if (minute.length() < 2) minute = "0" + minute;
		return EDate.oneminute.laterThan(dist)
				? RB.getString(rb, "lbl.lessoneminute")
				: day
						+ " "
						+ (day.charAt(day.length() - 1) == ' ' ? " " : "-")
						+ " " + hour + ":" + minute;
	}

	/**
	 * Returns true only if P_RUNTIME or P_IDLETIME changed; the raw IDLETIME seconds are updated
	 * on every call but do not count. Seconds are zeroed first, so a string changes at most once
	 * per minute. Deleted rows are skipped so their label stays.
	 */
	private boolean prepareIdleTime(EDate now, Map data)
	{
		if (data.containsKey("_DELETED")) return false;
		boolean changed = false;
		if (data.containsKey("INITTIME"))
		{
			long inittime = ((Long)data.get("INITTIME")).longValue() + timeshift;
			EDate itd = new EDate(inittime);
			EDate runtime = now.distance(itd);
			runtime.setSecond(0);
			String oldstring = (String)data.get("P_RUNTIME");
			String newstring = generateTimeString(runtime);
			if (!newstring.equals(oldstring))
			{
				data.put("P_RUNTIME", newstring);
				changed = true;
			}
		}
		if (data.containsKey("IDLESTART"))
		{
			EDate itd = new EDate(((Long)data.get("IDLESTART")).longValue() + timeshift);
			EDate dist = now.distance(itd);
			data.put("IDLETIME", new Long(dist.asSeconds()));
			dist.setSecond(0);
			String newstring = generateTimeString(dist);
			String oldstring = (String)data.get("P_IDLETIME");
			if (!newstring.equals(oldstring))
			{
				data.put("P_IDLETIME", newstring);
				changed = true;
			}
		}
		return changed;
	}
}
