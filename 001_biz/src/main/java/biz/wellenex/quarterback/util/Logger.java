package biz.wellenex.quarterback.util;

import biz.wellenex.quarterback.util.logic.ConstantExpr;
import biz.wellenex.quarterback.util.logic.LogicExpr;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a class to log Objects published to it by the appropriate methods
 * into a thread where the published objects are handed to the registered
 * LoggingReceivers. <i>Application writers need to implement
 * LoggingReceiver to use this</i>
 */

public class Logger {
    /**
     * Queue node. Producers link new nodes after the newest one, and the handler thread follows
     * next from the last handled node.
     */
    protected class ChainElem {
        ChainElem next;

        long timestamp;

        LoggingReceiver sender;

        Object content;

        boolean tosenderonly;

        public ChainElem(ChainElem chain, LoggingReceiver se, Object c,
                boolean tosenderonlyx) {
            timestamp = System.currentTimeMillis();
            sender = se;
            content = c;
            tosenderonly = tosenderonlyx;
            next = null;
            if (chain == null) {
                return;
            }
            // Linking under the previous node's lock pairs with the synchronized getNext(), so the
            // handler thread sees the new link.
            synchronized (chain) {
                chain.next = this;
            }
        }

        public synchronized ChainElem getNext() {
            return next;
        }
    }

    /**
     * first is the newest node and worked the last delivered one. Nodes before worked are no
     * longer referenced by the logger.
     */
    protected ChainElem first, worked;

    /**
     * This is the thread that handles the logged objects one after another.
     */
    protected Thread handleloophandler;

    protected List receivers;

    protected List receiverexpr;

    protected boolean sleeping;

    {
        receivers = new ArrayList();
        receiverexpr = new ArrayList();
    }

    /**
     * Construct the logger with a ChainElem head while starting a thread
     */
    public Logger() {
        // Sentinel node. handleloop starts with its successor, so "ROOT" is never delivered.
        first = new ChainElem(null, null, "ROOT", false);
        worked = first;
        sleeping = false;
        handleloophandler = new Thread(new Runnable() {
            @Override
            public void run() {
                handleloop();
            }
        });
        handleloophandler.setName("Logger.handleLoopHandler");
        handleloophandler.setPriority(Thread.NORM_PRIORITY + 1);
        handleloophandler.start();
    }

    /**
     * Add a receiver for this logger's objects
     * 
     * @param lr
     *            The new LoggingReceiver that should receive from this logger
     */
    public void addReceiver(LoggingReceiver lr) {
        addReceiver(lr, ConstantExpr.TRUE);
    }

    /**
     * Add a receiver for this logger's objects which only gets those objects
     * the given expression evaluates to true for
     * 
     * @param lr
     *            The new LoggingReceiver that should receive from this logger
     * @param sexpr
     *            An expression being evaluated before telling the object about
     *            logging.
     */
    public void addReceiver(LoggingReceiver lr, LogicExpr sexpr) {
        synchronized (receivers) {
            // receivers and receiverexpr are parallel lists: index i of one belongs to index i of
            // the other. A second add of the same receiver is ignored and keeps its first
            // expression.
            if (!receivers.contains(lr)) {
                receivers.add(lr);
                receiverexpr.add(sexpr);
            }
        }
    }

    /**
     * Remove a LoggingReceiver together with its LogicExpr
     * 
     * @param lr
     *            The LoggingReceiver that should be removed.
     */
    public void removeReceiver(LoggingReceiver lr) {
        synchronized (receivers) {
            int idx = receivers.indexOf(lr);
            if (idx >= 0) {
                receivers.remove(idx);
                receiverexpr.remove(idx);
            }
        }
    }

    /**
     * Test if a LoggingReceiver is registered
     * 
     * @param lr
     *            The LoggingReceiver to look for.
     */
    public boolean containsReceiver(LoggingReceiver lr) {
        return receivers.contains(lr);
    }

    public void handleloop() {
        for (;;) {
            ChainElem ce = null;
            // Waits on this logger. Every logObject variant notifies under the same lock after
            // linking a node.
            synchronized (this) {
                while (ce == null) {
                    ce = worked.getNext();
                    if (ce == null) {
                        try {
                            sleeping = true;
                            wait();
                            sleeping = false;
                        } catch (InterruptedException ie) {
                            // ignored, loop again
                        }
                    }
                }
            }
            // worked is touched only by this thread. Delivery runs outside the lock on this, so
            // logObject() callers do not wait for receivers.
            worked = ce;
            handleLogObject(worked.content, worked.sender, worked.timestamp,
                    worked.tosenderonly);
        }
    }

    protected void handleLogObject(Object o, LoggingReceiver sender, long ts,
            boolean tosenderonly) {
        continueHandleLogObject(o, sender, ts, -1, tosenderonly);
    }

    protected void continueHandleLogObject(Object o, LoggingReceiver sender,
            long ts, int seqnr, boolean tosenderonly) {
        synchronized (receivers) {
            for (int i = 0; i < receivers.size(); i++) {
                LoggingReceiver rec = (LoggingReceiver) receivers.get(i);
                // Without tosenderonly, every receiver except the sender gets the object. With it,
                // only the sender does. A null sender, as from logObject(o), reaches all
                // receivers.
                if (!(!tosenderonly && rec != sender)
                        && !(tosenderonly && rec == sender)) {
                    continue;
                }
                if (!((LogicExpr) receiverexpr.get(i)).evaluate(o))
                    continue;
                try {
                    doSendInHandleLoop(o, rec, ts, seqnr);
                } catch (IllegalStateException ise) {
                    removeReceiver(rec);
                    i--;
                }
            }
        }
    }

    /**
     * Delivers an object to a receiver from within the handling loop by
     * passing it on to doSendToReceiver(). Subclasses may override this.
     * 
     * @param o
     *            The Object to be sent
     * @param receiver
     *            The receiving LoggingReceiver
     * @param ts
     *            The timestamp from publication time
     * @param seqnr
     *            The sequence number if used
     */
    protected void doSendInHandleLoop(Object o, LoggingReceiver receiver,
            long ts, int seqnr) {
        doSendToReceiver(o, receiver, ts, seqnr);
    }

    protected void doSendToReceiver(Object o, LoggingReceiver receiver,
            long ts, int seqnr) {
        // The plain handleLogObject path passes seqnr -1, so sequence numbers reach only
        // TransactionLoggingReceivers given a non-negative one.
        if (receiver instanceof TransactionLoggingReceiver && seqnr >= 0) {
            ((TransactionLoggingReceiver) receiver).handleLogObject(this,
                    seqnr, o);
        } else
            receiver.handleLogObject(this, o);
    }

    /**
     * Useful for those waiting for the logger to clear logging.
     * 
     * @return true if the handling thread is waiting for new objects.
     */
    public synchronized boolean nothingToHandle() {
        // True only while the handler thread waits for a new node. It is false while it delivers
        // or before it first waits.
        return sleeping;
    }

    /**
     * Send my logging object over appropriate broadcast to my receivers.
     * 
     * @param o
     *            The Object that should be sent
     */
    public synchronized void logObject(Object o) {
        first = new ChainElem(first, null, o, false);
        notify();
    }

    /**
     * Send my logging object over appropriate broadcast to my receivers except
     * the sender.
     * 
     * @param lr
     *            The LoggingReceiver that sent the Object.
     * @param o
     *            The Object that should be sent
     */
    public synchronized void logObject(LoggingReceiver lr, Object o) {
        first = new ChainElem(first, lr, o, false);
        notify();
    }

    /**
     * Send a logging object either to all receivers except the sender or only
     * to the sender.
     * 
     * @param lr
     *            The LoggingReceiver that sent the Object.
     * @param o
     *            The Object that should be sent
     * @param tosenderonly
     *            If true, only the sender receives the object.
     */
    public synchronized void logObject(LoggingReceiver lr, Object o,
            boolean tosenderonly) {
        first = new ChainElem(first, lr, o, tosenderonly);
        notify();
    }

    /**
     * Send a logging object only to its originator. This is most useful for
     * feedback tasks.
     * 
     * @param lr
     *            The LoggingReceiver that sent the Object and will receive it.
     * @param o
     *            The Object that should be sent
     */
    public synchronized void logObjectToSenderOnly(LoggingReceiver lr, Object o) {
        first = new ChainElem(first, lr, o, true);
        notify();
    }

    /**
     * Replace the expression for a given receiver
     * 
     * @param lr
     *            The LoggingReceiver whose expression should be replaced
     * @param lex
     *            The new LogicExpr to use in future for this LoggingReceiver
     */
    public synchronized boolean replaceExprForReceiver(LoggingReceiver lr,
            LogicExpr lex) {
        int lrnum = receivers.indexOf(lr);
        if (lrnum < 0) {
            return false;
        }
        receiverexpr.set(lrnum, lex);
        return true;
    }
}
