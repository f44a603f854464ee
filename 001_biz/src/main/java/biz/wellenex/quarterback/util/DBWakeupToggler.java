package biz.wellenex.quarterback.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Class that pings connections in certain intervals to keep them alive.
 * A cheap query is run on every attached connection once per idle time.
 * One background thread exists per distinct idle time; connections that
 * fail or are closed are dropped.
 */
public final class DBWakeupToggler {

	/**
	 * 7 * 3600 * 1000 = 25,200,000 ms, already a multiple of 10000, so rounding keeps it.
	 */
	public static final long DEFAULTIDLETIME = 7 * 60 * 60 * 1000; // 7 hours
	public static final String DEFAULTQUERY = "select 1";

	private static class ListContent {

		private Connection conn;
		private String querystring;
		private String name;

		public ListContent(Connection cx, String sx, String nx) {
			conn = cx;
			querystring = sx;
			name = nx;
		}

		public Connection getConnection() {
			return conn;
		}

		public void doQuery() throws SQLException {
			if (conn.isClosed()) {
				throw new SQLException("error.connectionisclosed");
			}

			Statement st = conn.createStatement();
			try {
				st.executeQuery(querystring).close();
			} finally {
				st.close();
			}
		}

		public void unlink() {
			conn = null;
			querystring = null;
		}

		public String toString() {
			return name;
		}
	}
	/**
	 * run() reads sleeptime, which the constructor assigns before start(). Keep that order.
	 */
	private Thread handleThread = new Thread() {

		public void run() {
			setPriority(Thread.MIN_PRIORITY);
			// The name shows the interval in seconds, for example "DBWakeupToggler-600" for 600000
			// ms.
			setName("DBWakeupToggler-" + sleeptime / 1000);

			while (true) {   // runs forever

				// attach and remove only add to the staging lists; only this thread touches
				// connections, so it is iterated without a lock.
				synchronized (newconnections) {
					connections.addAll(newconnections);
					newconnections.clear();
				}

				synchronized (removeconnections) {

					if (removeconnections.size() > 0) {
						ListContent lc;
						Iterator it = connections.iterator();

						while (it.hasNext()) {
							lc = (ListContent) it.next();

							if (removeconnections.contains(lc.getConnection())) {
								lc.unlink();
								it.remove();
							}
						}
					}
					removeconnections.clear();
				}

				long now = System.currentTimeMillis();

				// the thread may be woken up early by attach or remove,
				// so only ping when the run time has been reached
				if (now >= nextruntime) {

					ListContent lc;
					Iterator it = connections.iterator();

					while (it.hasNext()) {
						lc = (ListContent) it.next();

						try {
							lc.doQuery();
						} catch (Exception e) {
							// failing connections are dropped; they may
							// already have been closed by the containing
							// application
							lc.unlink();
							it.remove();
						}

						yield();   // tell the others to have a life, too
					}

					// next run is one sleeptime after this one
					nextruntime = now + sleeptime;
				}

				synchronized (DBWakeupToggler.this) {

					try {
						// Always positive here, so wait never receives 0, which would mean waiting
						// until notified.
						sleeprest = nextruntime - now;
						DBWakeupToggler.this.wait(sleeprest);
					} catch (InterruptedException ie) {
					}
				}
			}
		}
	;
	};
	private long sleeptime;
	private long sleeprest;
	private long nextruntime; // this is "absolute millisecond"
	private List connections = new LinkedList();
	private List newconnections = new LinkedList();
	private List removeconnections = new LinkedList();

	private DBWakeupToggler(long idletimex) {

		sleeptime = idletimex;
		// Daemon, so the endless loop does not keep the JVM alive.
		handleThread.setDaemon(true);
		handleThread.start();
	}

	private DBWakeupToggler() {
		this(DEFAULTIDLETIME);
	}

	private void attach(Connection conn, String querystringx, String name) {
		synchronized (newconnections) {
			newconnections.add(
				new ListContent(conn, querystringx, name));
		}

		// Wakes the thread so the staged connection is taken over now, not after the current
		// sleep.
		synchronized (this) {
			notifyAll();
		}
	}

	private void doRemove(Connection conn) {
		synchronized (removeconnections) {
			removeconnections.add(conn);
		}

		synchronized (this) {
			notifyAll();
		}
	}
	private static Map togglers = new HashMap();
	private static Map conntotoggler = new HashMap();
	private static int counter = 0;

	/** The interface method of this class. Retrieves an existing DBWakeupToggler
	 * for the given idletime if existing or creates a new one otherwise.
	 * Parameters querystring and name overwrite the default values if
	 * these parameters are not null.
	 * @param idletime time after which the connection is pinged. A negative
	 * value means the default. Values less than 10000 mean 10000, so less
	 * than 10 seconds is not allowed. Greater values are trimmed to values
	 * such as 10000, 20000, 30000 etc.
	 * @param querystringx is a read-only SQL-query if anything. The output of
	 * the query is absolutely ignored.<b>Readonly</b>. Default is "select 1".
	 * @param name is a name for the connection.
	 * "Connection-" is used followed by an incrementing number if name is null
	 */

	public static synchronized void attach(Connection conn, long idletime, String querystringx, String name) {
		// An attached connection is ignored, even if a different idle time is requested.
		if (conntotoggler.containsKey(conn)) {
			return;
		}

		if (idletime < 0) {
			idletime = DEFAULTIDLETIME;
		}

		if (querystringx == null) {
			querystringx = DEFAULTQUERY;
		}

		if (name == null) {
			name = "Connection-" + counter++;
		}

		// For example, 5000 becomes 10000, 25000 becomes 20000, and -1 becomes the default.
		if (idletime < 10000) {

			idletime = 10000;

		} else {

			idletime = (idletime / 10000) * 10000;
		}

		Long ito = new Long(idletime);

		// One toggler and thread per rounded idle time. The shown code never removes them from the
		// map.
		DBWakeupToggler dbw = (DBWakeupToggler) togglers.get(ito);

		if (dbw == null) {
			dbw = new DBWakeupToggler(idletime);
			togglers.put(ito, dbw);
		}

		dbw.attach(conn, querystringx, name);
		conntotoggler.put(conn, dbw);
	}

	/* uses default name and querystring. idletime is rounded down to a
	 * multiple of 10000
	*/
	public static void attach(Connection conn, long idletime) {

		attach(conn, idletime, null, null);
	}

	/* uses default idletime
	*/
	public static void attach(Connection conn) {

		attach(conn, DEFAULTIDLETIME, null, null);
	}

	/* removes the connection from the toggler it was attached to
	*/
	public static synchronized void remove(Connection conn) {
		// Removing a connection that is not attached does nothing.
		if (conntotoggler.containsKey(conn)) {
			((DBWakeupToggler) conntotoggler.get(conn)).doRemove(conn);
			conntotoggler.remove(conn);
		}
	}
}
