package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A ServerConnector implemented as a session over a SessionedServerConnector
 */
public class SessionConnector extends ServerConnector {

    /**
     * Stays 0 unless a constructor sets it. 0 marks the base session, which close() refuses.
     */
    private int sessionid = 0;

    private SessionedServerConnector llsc;

    private ServerEnvelope initialenvelope = null;
    private SessionConnector newsessionsc = null;

    private SessionConnector father = null;
    /**
     * Sessions branched from this one. close() empties it and unregisterChild removes single
     * entries.
     */
    private List children = new LinkedList();

    /**
     * Set by setBackgroundSession; adds a pause before each queryOrBranch.
     */
    private boolean throttling;

    protected Thread syncburstreceiverthread = null;
    protected SyncBurstReceiver syncburstreceiver = null;

    /**
     * construct from already existing SessionedServerConnector with given
     * sessionid
     *
     * @param llscx the underlying SessionedServerConnector
     * @param sidx the sessionid as returned from before by getSessionID
     */
    public SessionConnector(SessionedServerConnector llscx, int sidx) {
        llsc = llscx;
        sessionid = sidx;
    }

    /**
     * construct from already existing SessionedServerConnector with given
     * initial return value. The initial envelope may be retrieved by
     * getInitialEnvelope
     *
     * @param llscx the underlying SessionedServerConnector
     * @param iex the initial envelope; its session id becomes the id of this
     * session
     */
    public SessionConnector(SessionedServerConnector llscx, ServerEnvelope iex) {
        llsc = llscx;
        initialenvelope = iex;
        sessionid = initialenvelope.getSession();
    }

    /**
     * the sessionid after branching
     */
    public int getSessionID() {
        return sessionid;
    }

    private void setFather(SessionConnector fatherx) {
        father = fatherx;
    }

    /**
     * for use after calling a constructor with a ServerEnvelope parameter
     *
     * @return the initial envelope given to the constructor, or null
     */
    public ServerEnvelope getInitialEnvelope() {
        return initialenvelope;
    }

    /**
     * @param t makes the session a background session: queryOrBranch then
     * waits 200 ms while the line is transmitting, else 20 ms.
     */
    @Override
    public void setBackgroundSession(boolean t) {
        throttling = t;
    }

    @Override
    public boolean isBackgroundSession() {
        return throttling;
    }

    /**
     * @param se the ServerEnvelope for the request to be sent This envelope
     * will be modified as to it's session id.
     * @return a ServerEnvelope replying to the request, that may be returned
     * even in Exceptional conditions. Else it is a SessionConnector.
     */
    public Object queryOrBranch(ServerEnvelope se)
            throws IOException {
        // A caller on another thread stops the burst receiver before sending. The receiver's own
        // thread skips this, so a query issued from inside the receiver does not wait for itself
        // to stop.
        if (syncburstreceiverthread != null) {
            if (Thread.currentThread() != syncburstreceiverthread) {
                stopSyncBurstReceiver();
            }
        }
        // Cleared on every call, so getNewSessionConnector only reports a branch made by the last
        // query. Only query(ServerEnvelope) sets it; a direct queryOrBranch leaves it null.
        newsessionsc = null;
        // The caller's envelope is modified in place, so reusing it on another session overwrites
        // this id.
        se.setSession(sessionid);
        if (throttling) {
            int waittime;
            if (llsc.isTransmitting()) {
                waittime = 200;
            } else {
                waittime = 20;
            }
            // wait needs this object's monitor, else it throws IllegalMonitorStateException. The
            // pause is a timed wait, so notify on this object or an interrupt ends it early. The
            // interrupt is swallowed and the pause simply ends.
            synchronized (this) {
                try {
                    wait(waittime);
                } catch (InterruptedException ie) {
                }
            }
        }
        Object retval = llsc.queryOrBranch(se);
        // A branched session is linked both ways. close can then cascade down to it, and the child
        // can unregister itself from this father.
        if (retval instanceof SessionConnector) {
            ((SessionConnector) retval).setFather(this);
            children.add((SessionConnector) retval);
        }
        return retval;
    }

    /**
     * @param se the ServerEnvelope for the request to be sent This envelope
     * will be modified as to it's session id.
     * @return a ServerEnvelope replying to the request, that may be returned
     * even in Exceptional conditions. Else it is a SessionConnector.
     */
    public Object queryOrBranchNE(ServerEnvelope se) {
        try {
            return queryOrBranch(se);
        } catch (IOException ioe) {
            // An IOException becomes a reply envelope holding the exception text, so NE callers
            // never see it. The other NE variants build the same 10/90 shape.
            return new ServerEnvelope(10, new ServerReply(90, ioe.toString()));
        }
    }

    /**
     * balancing function for queryOrBranch.
     */
    @Override
    public ServerEnvelope query(ServerEnvelope se)
            throws IOException {
        Object rv = queryOrBranch(se);
        if (rv instanceof ServerEnvelope) {
            ServerEnvelope retval = (ServerEnvelope) rv;
            return retval;
        }
        if (rv instanceof SessionConnector) {
            newsessionsc = (SessionConnector) rv;
            // The caller receives the new session's initial envelope. The new connector stays
            // available through getNewSessionConnector until it is fetched or the next query runs.
            ServerEnvelope retval = newsessionsc.getInitialEnvelope();
            return retval;
        }
        // Any other reply type is a programming error. It is not an IOException, so the NE
        // variants let it through.
        throw new IllegalStateException("error.unknownreplytype");
    }

    /**
     * @return the new SessionConnector if one occurred in the last query or
     * NULL if none occurred. If not NULL, reset to NULL.
     */
    public SessionConnector getNewSessionConnector() {
        // Read-and-clear, so each new session is handed out at most once.
        SessionConnector retval = newsessionsc;
        newsessionsc = null;
        return retval;
    }

    /**
     * @return the SessionedServerConnector on which this SessionConnector is
     * built.
     */
    public SessionedServerConnector getSessionedServerConnector() {
        return llsc;
    }

    /**
     * balancing function for queryOrBranchNE.
     */
    @Override
    public ServerEnvelope queryNE(ServerEnvelope se) {
        try {
            return query(se);
        } catch (IOException ioe) {
            return new ServerEnvelope(10, new ServerReply(90, ioe.toString()));
        }
    }

    /**
     * balancing function for queryOrBranch.
     */
    @Override
    public ServerReply[] query(ServerRequest[] sr)
            throws IOException {
        ServerEnvelope se = new ServerEnvelope(sr);
        ServerEnvelope rv = query(se);
        // A branch is answered here with the new session's initial envelope.
        return rv.getReplyArray();
    }

    /**
     * balancing function for queryOrBranchNE.
     */
    @Override
    public ServerReply[] queryNE(ServerRequest[] sr) {
        try {
            return query(sr);
        } catch (IOException ioe) {
            return new ServerReply[]{new ServerReply(90,
                        ioe.toString())};
        }
    }

    /**
     * same as queryOrBranch from ServerConnector
     */
    @Override
    public ServerReply query(ServerRequest sr)
            throws IOException {
        // Only the first reply of the returned envelope is kept.
        return query(new ServerEnvelope(10, sr)).getFirstReply();
    }

    /**
     * same as queryOrBranchNE from ServerConnector
     */
    @Override
    public ServerReply queryNE(ServerRequest sr) {
        try {
            return query(sr);
        } catch (IOException ioe) {
            return new ServerReply(90,
                    ioe.toString());
        }
    }

    /**
     * same as queryOrBranch from ServerConnector
     */
    @Override
    public ServerReply query(int command)
            throws IOException {
        return query(new ServerRequest(command));
    }

    /**
     * same as queryOrBranchNE from ServerConnector
     */
    @Override
    public ServerReply queryNE(int command) {
        return queryNE(new ServerRequest(command));
    }

    private void unregisterChild(SessionConnector child) {
        children.remove(child);
    }

    /**
     * closes this session together with its child sessions and sends the
     * close request for this session. Session 0 and sessions without a father
     * cannot be closed.
     */
    @Override
    public void close() {
        // Session 0 and a session with no father are the roots of the tree and may only end
        // through quit.
        if (father == null || sessionid == 0) {
            throw new IllegalStateException("error.session0cannotbeclosed");
        }
        close(true);
    }

    private void close(boolean proactive) {
        // Children close with proactive false. They send no close request and do not call back
        // into unregisterChild, which would change this list while it is being iterated. The list
        // is cleared in one step afterwards.
        for (Iterator it = children.iterator(); it.hasNext();) {
            SessionConnector ssc = (SessionConnector) it.next();
            ssc.close(false);
        }
        children.clear();
        llsc.unregisterServerConnector(this);
        // Only the session on which close() was called sends the close request, command 85, and
        // detaches from its father. Descendants rely on that single request.
        if (proactive) {
            if (father != null) {
                queryNE(85);
                father.unregisterChild(this);
            }
        }
    }

    /**
     * propagates the quit to the father first, then closes this session and
     * sends the quit request to the server.
     */
    public void quit() {
        // The quit climbs to the session that has no father or has id 0 before anything here is
        // closed. So the topmost ancestor closes its subtree and sends its quit request first, and
        // each level below follows on the way back.
        if ((sessionid != 0) && (father != null)) {
            father.quit();
        }
        this.close(false);
        queryNE(10);
    }

    /**
     * @param sbr the SyncBurstReceiver to run in its own thread; a previously
     * attached one is stopped first
     */
    @Override
    public void attachSyncBurstReceiver(SyncBurstReceiver sbr) {
        // Only one receiver thread runs per session, so any earlier one is stopped before the new
        // thread starts.
        stopSyncBurstReceiver();
        sbr.setServerConnector(this);
        syncburstreceiver = sbr;
        syncburstreceiverthread = new Thread(syncburstreceiver);
        syncburstreceiverthread.start();
    }

    @Override
    public void stopSyncBurstReceiver() {
        // stopHandleBurstPartAndWait is only called while the thread is alive. The fields are
        // cleared even if the thread has already finished.
        if (syncburstreceiverthread != null) {
            if (syncburstreceiverthread.isAlive()) {
                syncburstreceiver.stopHandleBurstPartAndWait();
            }
            syncburstreceiver = null;
            syncburstreceiverthread = null;
        }
    }

    /**
     * @return whether the underlying SessionedServerConnector is encrypted.
     */
    @Override
    public boolean isEncrypting() {
        return llsc.isEncrypted();
    }

    /**
     * sets the Logger onto the Sessionedserverconnector.
     */
    @Override
    public void setMessageLogger(Logger mx) {
        llsc.setMessageLogger(mx);
    }

    /**
     * does nothing for a session.
     */
    @Override
    public void disableErrorMsgs() {
    }

    /**
     * lets the SessionedServerConnector send keepalive messages.
     */
    @Override
    public void startLineWakeupToggler() {
        llsc.setSendKeepAlive(true);
    }

    /**
     * These operations belong to the underlying line and are rejected on a session; code reaching
     * them must use the SessionedServerConnector.
     */
    @Override
    public void connDesaster() {
        throw new IllegalStateException("not supported any more!");
    }

    @Override
    public void addConnectionStatePresentor(ConnectionStatePresentor ccsp) {
        throw new IllegalStateException("not supported any more!");
    }

    @Override
    public void addConnectionEncryptionPresentor(ConnectionEncryptionPresentor ccep) {
        throw new IllegalStateException("not supported any more!");
    }

    /**
     * Deliberately empty: holding the connection is left to the underlying line.
     */
    @Override
    public void connectionOnHold(ServerEnvelope reest)
            throws IOException {
    }

    @Override
    public void removeConnectionStatePresentor() {
        throw new IllegalStateException("not supported any more!");
    }

    @Override
    public int getEncodingMode() {
        return llsc.getEncodingMode();
    }

    @Override
    public void addConnectionDesasterListener(ConnectionDesasterListener cdl) {
        throw new IllegalStateException("not supported any more!");
    }

    @Override
    public void removeConnectionDesasterListener(ConnectionDesasterListener cdl) {
        throw new IllegalStateException("not supported any more!");
    }

    @Override
    public void setFreeFloatingInterface(ThreadInterface ti) {
        llsc.addFreeFloatingReceiver(ti);
    }

    @Override
    public void setReaderPriority(int newprio) {
        throw new IllegalStateException("not supported any more!");
    }

    @Override
    public void setExceptionOnNextNotOK(boolean newval) {
        throw new IllegalStateException("not supported any more!");
    }

    @Override
    public boolean getExceptionOnNextNotOK() {
        throw new IllegalStateException("not supported any more!");
    }

    @Override
    public void keepLine()
            throws IOException {
        throw new IllegalStateException("not supported any more!");
    }

    @Override
    public ServerReply query(int command, Object value1)
            throws IOException {
        return query(new ServerRequest(command, new Object[]{value1}));
    }

    @Override
    public ServerReply query(int command, Object value1, Object value2)
            throws IOException {
        return query(new ServerRequest(command, new Object[]{value1, value2}));
    }

    @Override
    public ServerReply query(int command, Object value1, Object value2,
            Object value3)
            throws IOException {
        return query(new ServerRequest(command, new Object[]{value1, value2, value3}));
    }

    @Override
    public ServerReply query(int command, Object value1, Object value2,
            Object value3, Object value4)
            throws IOException {
        return query(new ServerRequest(command, new Object[]{value1, value2, value3, value4}));
    }

    @Override
    public ServerReply query(int command, Object value1, Object value2,
            Object value3, Object value4, Object value5)
            throws IOException {
        return query(new ServerRequest(command, new Object[]{value1, value2, value3,
                    value4, value5}));
    }

    @Override
    public ServerReply query(int command, Object value1, Object value2,
            Object value3, Object value4, Object value5, Object value6)
            throws IOException {
        return query(new ServerRequest(command, new Object[]{value1, value2, value3,
                    value4, value5, value6}));
    }

    @Override
    public ServerReply queryNE(int command, Object value1) {
        return queryNE(new ServerRequest(command, new Object[]{value1}));
    }

    @Override
    public ServerReply queryNE(int command, Object value1, Object value2) {
        return queryNE(new ServerRequest(command, new Object[]{value1, value2}));
    }

    @Override
    public ServerReply queryNE(int command, Object value1, Object value2,
            Object value3) {
        return queryNE(new ServerRequest(command, new Object[]{value1, value2, value3}));
    }

    @Override
    public ServerReply queryNE(int command, Object value1, Object value2,
            Object value3, Object value4) {
        return queryNE(new ServerRequest(command, new Object[]{value1, value2, value3, value4}));
    }

    @Override
    public ServerReply queryNE(int command, Object value1, Object value2,
            Object value3, Object value4, Object value5) {
        return queryNE(new ServerRequest(command, new Object[]{value1, value2, value3, value4,
            value5}));
    }

    @Override
    public ServerReply queryNE(int command, Object value1, Object value2,
            Object value3, Object value4, Object value5, Object value6) {
        return queryNE(new ServerRequest(command, new Object[]{value1, value2, value3, value4, value5,
            value6}));
    }
}
