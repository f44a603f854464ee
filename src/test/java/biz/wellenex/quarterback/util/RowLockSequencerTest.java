/*
 * Runs RowLock and Sequencer against an in-memory H2 database in MySQL mode, set up from the SQL
 * script shipped beside RowLock. concurrently starts four threads with a connection each, lets
 * each run the same body and collects their exceptions, so failures in worker threads end up in
 * the test's result. One test counts how many threads hold the same row lock at once, one checks
 * that a lock without the lock table fails, and one checks that numbers drawn in parallel from a
 * sequence are all different.
 */
package biz.wellenex.quarterback.util;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** RowLock and Sequencer under concurrent connections, on the shipped schema in an embedded database. */
public class RowLockSequencerTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, and
     * NON_KEYWORDS=VALUE lets the script use VALUE as a name.
     */
    static final String URL = "jdbc:h2:mem:quarterback;DB_CLOSE_DELAY=-1;MODE=MySQL;NON_KEYWORDS=VALUE";
    /**
     * Four threads of 15 steps each, so the tests expect 60 locks and 60 numbers.
     */
    static final int THREADS = 4, PERTHREAD = 15;

    @BeforeClass
    public static void createTables() throws Exception {
        InputStream in = RowLock.class.getResourceAsStream("RowLockSequencer.sql");
        // The \A delimiter reads the whole stream as one token; lines starting with -- are then
        // blanked so comments do not end up inside statements.
        String sql = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "");
        Statement stmt = DriverManager.getConnection(URL, "", "").createStatement();
        // The split is on every semicolon, so no statement in the script may contain one of its
        // own; empty pieces, such as the one after the last semicolon, are skipped.
        for (String s : sql.split(";")) {
            if (s.trim().length() > 0) stmt.executeUpdate(s);
        }
    }

    /** Runs body in THREADS threads, each with its own connection, and waits for all. */
    static void concurrently(final Body body) throws Exception {
        final List errors = Collections.synchronizedList(new ArrayList());
        Thread[] threads = new Thread[THREADS];
        for (int t = 0; t < THREADS; t++) {
            // Each thread has its own connection, so the threads are separate sessions for the
            // database.
            final Connection conn = DriverManager.getConnection(URL, "", "");
            threads[t] = new Thread() {
                public void run() {
                    try {
                        body.run(conn.createStatement());
                    } catch (Throwable e) {
                        // An exception in a worker thread would not fail the test by itself, so it
                        // is kept and reported by the assertion after all threads have ended.
                        errors.add(e);
                    }
                }
            };
            threads[t].start();
        }
        for (int t = 0; t < THREADS; t++) threads[t].join();
        assertEquals(errors.toString(), 0, errors.size());
    }

    interface Body {
        void run(Statement stmt) throws Exception;
    }

    /**
     * Shared by all threads of the lock test and only changed while the row lock is held, or under
     * the class monitor.
     */
    static int inside, maxinside, counter;

    @Test(timeout = 60000)
    public void rowLockLetsOneHolderInAtATime() throws Exception {
        concurrently(new Body() {
            public void run(Statement stmt) throws Exception {
                for (int i = 0; i < PERTHREAD; i++) {
                    RowLock.lock(stmt, "demo", 7);
                    synchronized (RowLockSequencerTest.class) {
                        // maxinside records the most threads ever between lock and unlock; any
                        // overlap would raise it above 1.
                        maxinside = Math.max(maxinside, ++inside);
                    }
                    int c = counter; // an unguarded read-modify-write, safe only under the lock
                    // The pause widens the gap between read and write, so two holders at once
                    // would lose an increment and leave counter below 60.
                    Thread.sleep(2);
                    counter = c + 1;
                    synchronized (RowLockSequencerTest.class) {
                        inside--;
                    }
                    RowLock.unlock(stmt, "demo", 7);
                }
            }
        });
        assertEquals(1, maxinside);
        assertEquals(THREADS * PERTHREAD, counter);
    }

    @Test(timeout = 60000, expected = SQLException.class)
    public void lockWithoutTheLockTableFails() throws Exception {
        // A separate database named notables has no tables, so locking there has to fail with
        // SQLException.
        RowLock.lock(DriverManager.getConnection("jdbc:h2:mem:notables", "", "").createStatement(), "demo", 7);
    }

    @Test(timeout = 60000)
    public void sequencerHandsOutEachNumberOnce() throws Exception {
        Statement stmt = DriverManager.getConnection(URL, "", "").createStatement();
        // Dropping first means the sequence starts fresh even when the named database already
        // holds one from an earlier test.
        Sequencer.drop(stmt, "demo");
        Sequencer.create(stmt, "demo");
        final Set numbers = Collections.synchronizedSet(new HashSet());
        concurrently(new Body() {
            public void run(Statement stmt) throws Exception {
                for (int i = 0; i < PERTHREAD; i++) {
                    // A set only grows for new values, so any number handed out twice leaves it
                    // below 60.
                    numbers.add(new Integer(Sequencer.getNext(stmt, "demo")));
                }
            }
        });
        assertEquals(THREADS * PERTHREAD, numbers.size());
        // After 60 draws the current value is expected to be 60.
        assertEquals(THREADS * PERTHREAD, Sequencer.getThis(stmt, "demo"));
    }
}
