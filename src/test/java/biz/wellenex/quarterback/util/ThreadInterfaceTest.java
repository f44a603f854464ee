/*
 * Parks three threads in consume on an empty ThreadInterface and checks that a single close makes
 * each of them leave with an IOException, counted in closed.
 */
package biz.wellenex.quarterback.util;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadInterfaceTest {

    @Test(timeout = 30000)
    public void closeWakesEveryWaitingConsumer() throws Exception {
        final ThreadInterface ti = new ThreadInterface();
        final AtomicInteger closed = new AtomicInteger();
        Thread[] consumers = new Thread[3];
        for (int i = 0; i < consumers.length; i++) {
            consumers[i] = new Thread() {
                public void run() {
                    try {
                        ti.consume();
                    } catch (IOException expected) {
                        closed.incrementAndGet();
                    }
                }
            };
            consumers[i].start();
        }
        // close must come only after every consumer is WAITING inside consume; a thread that
        // started late could otherwise meet the closed state without ever having waited.
        for (int i = 0; i < consumers.length; i++) {
            while (consumers[i].getState() != Thread.State.WAITING) Thread.yield();
        }
        ti.close();
        // Joining first makes the count final before it is compared with 3.
        for (int i = 0; i < consumers.length; i++) consumers[i].join();
        assertEquals(consumers.length, closed.get());
    }
}
