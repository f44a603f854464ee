package biz.wellenex.quarterback.util;

import java.io.IOException;

/**
 * This class provides the superclass for update threads that work on a
 * LoggingReceiver. Subclasses implement runUpdate(), which should check
 * <code>stopupdate</code> regularly to allow a speedy orderly shutdown.
 */
public abstract class LoggingReceiverUpdater extends StoppableThread {

    /**
     * Holds the data for storing in a queue that finally should be sent to a
     * LoggingReceiver.
     */
    public class KeeperInterfaceContent {
        public Object data;

        public int seqnr;

        public long timestamp;

        public KeeperInterfaceContent(Object o, long ts, int sn) {
            data = o;
            timestamp = ts;
            seqnr = sn;
        }

        public void sendMyselfThroughLogger(Logger lg, LoggingReceiver lrc) {
            // This calls doSendToReceiver directly, so the receiver's expression and the sender
            // filtering in Logger are not applied.
            lg.doSendToReceiver(data, lrc, timestamp, seqnr);
        }
    }

    /**
     * The logger used for sending.
     * 
     * @see #myreceiver
     */
    protected UpdateableLogger mylogger;

    /**
     * The receiver the update is sent to.
     * 
     * @see #mylogger
     */
    protected LoggingReceiver myreceiver;

    /**
     * Where to store objects that should be sent when the update is finished.
     */
    protected ThreadInterface ti = new ThreadInterface();

    /**
     * When should we stop working?
     */
    protected boolean stopupdate = false;

    /**
     * Initialize an updating thread.
     */
    public LoggingReceiverUpdater() {
        super();
    }

    /**
     * Initialize an updating thread by storing the things it has to operate on.
     */
    public LoggingReceiverUpdater(UpdateableLogger mylogger,
            LoggingReceiver myreceiver) {
        this();
        this.mylogger = mylogger;
        this.myreceiver = myreceiver;
    }

    /**
     * Set a new mylogger.
     */
    public void setLogger(UpdateableLogger ul) {
        mylogger = ul;
    }

    /**
     * Set a new myreceiver.
     */
    public void setReceiver(LoggingReceiver lr) {
        myreceiver = lr;
    }

    /**
     * Stores an object to be sent later by sendDelayed().
     * 
     * @param o
     *            The Object that should be sent on sendDelayed().
     */
    public void storeForDelayedSending(Object o, long ts, int seqnr) {
        try {
            ti.produce(new KeeperInterfaceContent(o, ts, seqnr));
        } catch (IOException ioe) {/**
         * Should never occur, use this to turn off checked Exception
         */
        }
    }

    /**
     * Sends all stored objects to {@link #myreceiver} through
     * {@link #mylogger}, in the order they were stored.
     */
    public void sendDelayed() {
        try {
            // Drains only what is queued and stops instead of waiting when the queue is empty.
            while (!ti.consumerWouldIdle()) {
                KeeperInterfaceContent kic = (KeeperInterfaceContent) ti.consume();
                kic.sendMyselfThroughLogger(mylogger, myreceiver);
            }
        } catch (IOException ioe) {
            /*
             * Should never happen.
             */
        }
    }

    /**
     * Starts the update thread. All parameters have to be properly set before
     * invocation.
     */
    public void startUpdate() {
        start();
    }

    /**
     * Runs runUpdate and, unless cancelled, lets the logger finish the
     * delayed sending.
     */
    @Override
    public void run() {
        runUpdate();
        // stopUpdate() still lets the final delayed sending run. Only cancelUpdate() suppresses
        // it.
        if (!shouldbestopped) {
            mylogger.finishUpdateDelayedSending(myreceiver);
        }
    }

    /**
     * The method should check <code>if(stopupdate) return;</code> to allow a
     * speedy orderly shutdown
     */
    public abstract void runUpdate();

    /**
     * Signals the update to stop.
     */
    public void stopUpdate() {
        stopupdate = true;
    }

    /**
     * Signals the update to stop and suppresses the final delayed sending.
     */
    public void cancelUpdate() {
        // Set before stopupdate, so a runUpdate() that returns on seeing stopupdate is followed by
        // the skipped final sending.
        shouldbestopped = true;
        stopupdate = true;
    }

    /**
     * Convenience
     */
    protected void sendToReceiver(Object o) {
        // Timestamp and sequence number -1 route this through the plain handleLogObject of the
        // receiver, bypassing its expression.
        mylogger.doSendToReceiver(o, myreceiver, -1, -1);
    }
}
