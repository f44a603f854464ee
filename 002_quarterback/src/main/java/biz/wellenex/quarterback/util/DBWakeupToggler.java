package biz.wellenex.quarterback.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Sends a query to the DB after a defined time of idleness,
 *  to keep connections from becoming idle.
 *
 *  Connections are grouped by their idle time.
 *  The caller may attach a JDBC Connection, an idle time in milliseconds
 *  and a query which runs on the DB if the connection is idle more than
 *  the idletime.
 *
 *  The caller should remove connections that disappear like when
 *  a user is logged out.
 *
 *  Repeated calls to attach() for an already attached connection are ignored.
 *
 *
 *  If an connection attached is invalid (closed or not existent),
 *  it will be removed with the first invocation.
 *
 */

public final class DBWakeupToggler {

    /**
     * 25,200,000 ms is 7 hours.
     */
    public static final long DEFAULTIDLETIME = 25200000;
    public static final String DEFAULTQUERY = "select 1";

    /**
     * unlink() drops the references so a removed entry no longer holds the connection.
     */
    static class ListContent {
        private Connection conn;
        private String querystring;
        private String name;

        public ListContent (Connection conn, String querystring, String name) {
            this.conn = conn;
            this.querystring = querystring;
            this.name = name;
        }

        public Connection getConnection () {
            return conn;
        }

        public void doQuery () throws SQLException {
            if (conn.isClosed()) throw new SQLException ("error.connectionisclosed");
            Statement st = conn.createStatement();
            try {
                st.executeQuery (querystring).close ();
            } finally {
                st.close ();
            }
        }

        public void unlink () {
            conn = null;
            querystring = null;
        }

        public String toString () {
            return name;
        }
    }



    /**
     * One low-priority worker per idle-time group. Only this thread touches the connections list.
     */
    private Thread handleThread = new Thread () {

        public void run () {
            setPriority (MIN_PRIORITY);
            setName ("DBWakeupToggler-"+(sleeptime/1000));

            for (;;) {

                // Additions are merged before removals, so an attach followed quickly by a remove
                // still removes the entry.
                synchronized (newconnections) {
                    connections.addAll (newconnections);
                    newconnections.clear ();
                }

                synchronized (removeconnections) {
                    if (removeconnections.size()>0) {
                        Iterator it = connections.iterator();

                        while (it.hasNext ()) {
                            ListContent lc = (ListContent) (it.next ());
                            if (removeconnections.contains (lc.getConnection())) {
                                lc.unlink ();
                                it.remove ();
                            }
                        }
                    }

                    removeconnections.clear ();
                }

                long now = System.currentTimeMillis ();


                // Every connection in the group is pinged once per sleeptime, regardless of its
                // own use. A closed connection or a failing query drops it.
                if (now>= nextruntime) {

                    Iterator it = connections.iterator ();
                    while (it.hasNext()) {
                        ListContent lc =
                            (ListContent)(it.next());

                        try {
                            lc.doQuery ();
                        } catch (Exception e) {
                            lc.unlink ();
                            it.remove ();
                        }

                        Thread.yield();
                    }

                    // The next run is timed from the start of this run.
                    nextruntime = now + sleeptime;
                }

                synchronized (DBWakeupToggler.this) {
                    try {
                        // attach and remove wake the thread early, and the remaining wait is
                        // recomputed. It is always at least 1 ms, so wait(0), which waits forever,
                        // never happens.
                        sleeprest = nextruntime-now;
                        DBWakeupToggler.this.wait (sleeprest);

                    } catch (InterruptedException ie) {}
                }
            }
        }
    };

    long sleeptime;
    long sleeprest;
    /**
     * Starts at 0, so the first loop pings immediately.
     */
    long nextruntime;
    private String querystring;

    List connections = new LinkedList ();
    List newconnections = new LinkedList ();

    List removeconnections = new LinkedList();

    private DBWakeupToggler (long idletime) {
        sleeptime = idletime;
        // The daemon thread does not keep the JVM alive. Togglers are never discarded.
        handleThread.setDaemon (true);
        handleThread.start ();
    }

    private DBWakeupToggler () {
        this (DEFAULTIDLETIME);
    }


    private void attach (Connection conn, String querystring, String name) {
        synchronized (newconnections) {
            newconnections.add (new ListContent (conn, querystring, name));
        }
        synchronized (DBWakeupToggler.this) {
            notifyAll ();
        }
    }

    private void doRemove (Connection conn) {
        synchronized (removeconnections) {
            removeconnections.add (conn);
        }
        synchronized (DBWakeupToggler.this) {
            notifyAll ();
        }
    }

    private static Map togglers = new HashMap ();
    private static Map conntotoggler = new HashMap();
    private static int counter=0;

    /** Attaches a JDBC connection for periodic pinging.
     *  @param conn the connection to ping.
     *  @param idletime the idle time after reaching which a ping is done in ms.
     *      If a negative value is given, a default value is taken.
     *  @param querystring the query to perform, and which runs on the database.
     *      If null is given, a default value is taken.
     *  @param name the name of the Connection for tracking it. If null is given,
     *      a name is created automatically.
     */

    public static synchronized void attach (Connection conn,
            long idletime, String querystring, String name) {

        // A connection that is already attached is ignored, even when a different idle time is
        // given.
        if (conntotoggler.containsKey (conn)) return;

        if (idletime<0) idletime = DEFAULTIDLETIME;
        if (querystring==null) querystring = DEFAULTQUERY;
        if (name==null) name = "Connection-"+(counter++);

        // Rounds down to a multiple of 10,000 ms, with a minimum of 10,000. For example, 25,999
        // becomes 20,000, so similar idle times share one thread.
        if (idletime<10000) idletime = 10000;
        else idletime = idletime / 10000 * 10000; // For grouping.

        Long ito = new Long (idletime);
        DBWakeupToggler dbw = (DBWakeupToggler)(togglers.get(ito));

        if (dbw==null) {
            dbw = new DBWakeupToggler (idletime);
            togglers.put(ito, dbw);
        }

        dbw.attach (conn, querystring, name);
        conntotoggler.put (conn, dbw);
    }

    /** Attaches a JDBC connection for periodic pinging.
     *  @param conn the connection to ping.
     *  @param idletime the idle time after reaching which a ping is done in ms.
     */

    public static void attach (Connection conn, long idletime) {
        attach (conn, idletime, null, null);
    }

    /** Attaches a JDBC connection for periodic pinging.
     *  @param conn the connection to ping.
     */

    public static void attach (Connection conn) {
        attach (conn, DEFAULTIDLETIME, null, null);
    }

    /** Removes a previously attached connection from the list of connections
     *  to toggle. Ensures that connections don't hang around if they don't do
     *  anything.
     */

    public static synchronized void remove (Connection conn) {
        // The actual removal happens later on the worker thread. The mapping is dropped right
        // away, so the connection can be attached again.
        if (conntotoggler.containsKey (conn)) {
            ((DBWakeupToggler)(conntotoggler.get (conn))).doRemove (conn);

            conntotoggler.remove (conn);
        }
    }
}
