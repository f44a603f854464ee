/*
 * Starts a given number of threads, each with its own JDBC connection, that repeatedly lock and
 * unlock one table row through RowLock. Between lock and unlock each thread raises a counter
 * shared by all threads. A value above one is printed as "concurr: n", and a lower value shows a
 * progress step. The main thread checks every four seconds and finishes once no worker is alive.
 * The arguments are, in order: driver class, database URL, table, row, number of threads and
 * accesses per thread.
 */
package biz.wellenex.qdemo.util;

import biz.wellenex.quarterback.util.ConsoleWrapper;
import biz.wellenex.quarterback.util.RowLock;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/** Try to lock one row in one table simultaneously by different JDBC connections. */

public final class RowLockDemo
{

public static void main (final String[] args)
throws Throwable
{

    try
    {
        // Arguments are read by position; a missing argument or a non-numeric count throws, and
        // the catch below prints the usage text.
        final String ecl = args [0];  // ecl
        final String dburl = args [1];  // dburl
        final String table = args [2];  //table
        final int row = Integer.parseInt (args [3]);  // row
        final int threads = Integer.parseInt (args [4]);  // threads
        final int accesses = Integer.parseInt (args [5]);  // accesses per thread

        final ConsoleWrapper cw = new ConsoleWrapper ();

        // Loading the driver class by name lets DriverManager find a driver for the URL when the
        // threads connect.
        Class.forName (ecl);

        final RowLockTestThread [] stt = new RowLockTestThread [threads];

        // Each constructor opens its connection here, before any thread runs, so a SQLException
        // from any of them aborts the whole demo.
        for (int i = 0;  i < stt.length;  i ++)
        {
                stt [i] = new RowLockTestThread (dburl, table,
                                                 row, accesses, cw);
        }

        for (int i = 0;  i < stt.length;  i ++)
        {
                stt [i].start ();
        }

        boolean allfinished = false;
        // Each pass sleeps four seconds, then looks for the first thread still alive; if the scan
        // runs past the end, every thread has finished.
        while (!allfinished)
        {
            try
            {
                Thread.sleep (4000);
            }
            catch (final InterruptedException ie)
            {
            }

            int i;

            for (i = 0;  i < stt.length;  i ++)
            {
                if (stt [i].isAlive ())
                {
                    break;
                }
            }

            if (i >= stt.length)
            {
                    allfinished = true;
            }
        }

        cw.println ();
    }
    catch (final Exception exep)
    {
        System.out.println (exep.toString ());
        System.out.println ("---");
        exep.printStackTrace ();
        System.out.println (
"---\nusage: RowLockDemo JDBC-driver-class DB-URL"
+" tablename tablerow no-of-threads no-of-accesses"
        );
    }
}
        private static class RowLockTestThread
        extends Thread
        {
                private Connection conn;
                private Statement stmt;
                private String table;
                private int row;

                private int maxnr;
                private ConsoleWrapper cw;

                /**
                 * Static and unsynchronized, so all worker threads share this one counter; it
                 * serves only as a diagnostic of overlapping lock holders.
                 */
                private static int concurrentnum = 0;

                public RowLockTestThread (final String dburl, final String t,
                                           final int r, final int mxn,
                                            final ConsoleWrapper cwx)
                throws SQLException
                {
                        // Connects with an empty user name and password.
                        this.conn = DriverManager.getConnection (dburl,
                                                                 "", "");
                        this.stmt = this.conn.createStatement ();
                        this.table = t;
                        this.row = r;
                        this.maxnr = mxn;
                        this.cw = cwx;

                        // Each worker runs one priority step below the thread that created it.
                        setPriority (getPriority () - 1);
                }

                public void run ()
                {
                        try
                        {
                                // The two-second pause gives the other threads time to start, so
                                // they tend to begin locking together.
                                sleep (2000);
                        }
                        catch (final InterruptedException ie)
                        {
                        }

                        try
                        {
                                for (int i = 0;  i < this.maxnr;  i ++)
                                {
                                        // get a lock
                                        RowLock.lock (this.stmt, this.table,
                                                      this.row);

                                        // diagnostics:
                                        // increment number of threads per lock

                                        concurrentnum ++;
                                        // The counter is read after this thread's increment: 1
                                        // means this thread holds the lock alone, and 2 or more
                                        // means other threads were inside at the same moment.
                                        if (concurrentnum > 1)
                                        {
                                                cw.println ("concurr: "
                                                             + concurrentnum);
                                        }
                                                else
                                        {
                                                cw.showProgressStep ();
                                        }

                                        // diagnostics over

                                        // diagnostics:
                                        // decrement number of threads per lock

                                        concurrentnum --;

                                        // diagnostics over

                                        // free the lock
                                        RowLock.unlock (this.stmt, this.table,
                                                        this.row);
                                }
                        }
                        catch (final Throwable ehere)
                        {
                                // Any failure from lock or unlock ends this thread's remaining
                                // accesses after the message is printed.
                                System.out.println (ehere.toString ());
                        }
                }
        }
}
