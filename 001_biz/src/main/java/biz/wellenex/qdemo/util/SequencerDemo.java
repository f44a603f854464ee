/*
 * Resets a named sequence, then runs several threads that each draw a fixed number of values from
 * it, each over its own connection. The main thread checks every four seconds until no worker is
 * alive. It then writes every drawn value to the output file, one per line, grouped by thread in
 * start order. Arguments are driver class, URL, sequence name, output file, thread count and
 * numbers per thread.
 */
package biz.wellenex.qdemo.util;

import biz.wellenex.quarterback.util.Sequencer;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/** Test Sequencer, Demo-Main. */

public final class SequencerDemo
{

public static void main(final String[] args)
throws Throwable
{
    final String ecl = args[0]; // classname
    final String dburl = args[1]; // dburl
    final String seqname = args[2]; // seq
    final String outfile = args[3]; // file

    final int threads = Integer.parseInt(args[4]); //     threads
    final int numperthread = Integer.parseInt(args[5]); //        numperthread

    Class.forName(ecl);

    final Connection conn = DriverManager.getConnection(dburl, "", "");
    final Statement stmt = conn.createStatement();

    // Dropping and then creating the sequence starts every run from a fresh sequence; this setup
    // connection is closed before the workers open their own.
    Sequencer.drop(stmt, seqname);

    Sequencer.create(stmt, seqname);

    stmt.close();
    conn.close();

    final SequencerTestThread[] stt = new SequencerTestThread[threads];

    for (int i = 0;  i < stt.length;  i ++)
    {
            // Each constructor opens its own connection and creates the sequence again only if
            // Sequencer.exists reports it missing.
            stt[i] = new SequencerTestThread(dburl, seqname, numperthread);
    }

    for (int i = 0;  i < stt.length;  i ++)
    {
            stt[i].start();
    }

    boolean allfinished = false;
    // After each four-second sleep, the scan stops at the first live thread; reaching the end
    // means all workers are done and their arrays are complete.
    while (!allfinished)
    {
        try
        {
            Thread.sleep(4000);
        }
        catch (final InterruptedException ie)
        {
        }

        int i;

        for (i = 0;  i < stt.length;  i ++)
        {
            if (stt[i].isAlive())
            {
                break;
            }
        }

        if (i >= stt.length)
        {
                allfinished = true;
        }
    }

    // FileOutputStream without append truncates an existing file of that name.
    final PrintWriter pw = new PrintWriter(new FileOutputStream(outfile));

    for (int i = 0;  i < stt.length;  i ++)
    {
            stt[i].writeResults(pw);
    }

    pw.close();
}
        private static class SequencerTestThread
        extends Thread
        {

        Connection conn;
        Statement stmt;

        int[] nrs;

        String seqname;

        public SequencerTestThread(final String dburl, final String seqx,
                final int maxnr)
        throws SQLException
        {
            this.conn = DriverManager.getConnection(dburl, "", "");
            this.stmt = this.conn.createStatement();
            if (!Sequencer.exists(this.stmt, seqx))
            {
                Sequencer.create(this.stmt, seqx);
            }

            // Sized to the per-thread count; any slots not reached because getNext threw keep the
            // default 0 and are still written out.
            this.nrs = new int[maxnr];
            this.seqname = seqx;

            setPriority(getPriority() - 1);
        }

        @Override
        public void run()
        {
            try
            {
                // A two-second pause after start lets the threads begin drawing at about the same
                // time.
                sleep(2000);
            }
            catch (final InterruptedException ie)
            {
            }

            try
            {
                for (int i = 0; i < nrs.length; i++)
                {
//     set indizes for the sequence,
                        nrs[i] = Sequencer.getNext(this.stmt, this.seqname);
                }
            }
            catch (final Throwable ehere)
            {
                System.out.println(ehere.toString());
            }
        }

        public void writeResults(final PrintWriter pw)
        {
            for (int i = 0; i < nrs.length; i++)
            {
                pw.println(nrs[i]);
            }
        }
    }
}
