/*
 * Represents one session on a SessionedServerConnector: each outgoing envelope is stamped with
 * this session's id and handed to that connector, and a reply that opens a new session comes back
 * as another SessionConnector, which is linked in as a child with this one as its father. The
 * query overloads reduce this to one envelope or one first reply, and the NE variants turn an
 * IOException into a reply of type 90 carrying the exception text. Closing walks the child tree
 * downward, while quitting climbs to the root first. Any query from a thread other than an
 * attached sync burst receiver's own stops that receiver first.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Connector for sessions.
 */
public class SessionConnector extends ServerConnector {
	
	/**
	 * Zero marks the root session, which close() refuses to close and at which quit() stops
	 * climbing.
	 */
	private int sessionid = 0;
	private SessionedServerConnector llsc;
	private ServerEnvelope initialenvelope = null;
	/**
	 * Set by query() when the last call branched into a new session; cleared on every
	 * queryOrBranch and handed out once by getNewSessionConnector.
	 */
	private SessionConnector newsessionsc = null;
	private SessionConnector father = null;
	private List children = new LinkedList();
	/**
	 * One request object reused by every numbered-parameter query overload, so each call
	 * overwrites its command and parameters.
	 */
	private ServerRequest singlerequest = new ServerRequest();

	public SessionConnector(SessionedServerConnector llscx, int sidx) {
		llsc = llscx;
		sessionid = sidx;
	}

	/**
	 * For branched sessions the id comes from the opening envelope, which query() later returns to
	 * the caller in place of a reply envelope.
	 */
	public SessionConnector(SessionedServerConnector llscx, ServerEnvelope iex) {
		llsc = llscx;
		initialenvelope = iex;
		sessionid = initialenvelope.getSession();
	}
	
	public int getSessionID() {
		return sessionid;
	}

	private void setFather(SessionConnector fatherx) {
		father = fatherx;
	}

	public ServerEnvelope getInitialEnvelope() {
		return initialenvelope;
	}

	public Object queryOrBranch(ServerEnvelope se/*sets session*/) throws IOException {
		// A query from any thread other than the receiver's own stops the attached sync burst
		// receiver before sending.
		if (syncburstreceiverthread != null && Thread.currentThread() != syncburstreceiverthread) {
			stopSyncBurstReceiver();
		}
		newsessionsc = null;
		// This mutates the caller's envelope: whatever session it carried is replaced by this
		// connector's id.
		se.setSession(sessionid);
		Object retval = llsc.queryOrBranch(se);
		if (retval instanceof SessionConnector) {
			((SessionConnector) retval).setFather(this);
			children.add((SessionConnector) retval);
		}
		return retval;
	}

	public Object queryOrBranchNE(ServerEnvelope se) {
		try {
			return queryOrBranch(se);
		} catch (IOException e) {
			return new ServerEnvelope(10, new ServerReply(90, e.toString()));
		}
	}

	public ServerEnvelope query(ServerEnvelope se) throws IOException {
		Object retval = queryOrBranch(se);

		if (retval instanceof ServerEnvelope) {
			return (ServerEnvelope) retval;
		}

		if (retval instanceof SessionConnector) {
			// Keep the new connector for getNewSessionConnector and answer with the envelope that
			// opened it, so callers of query always get an envelope.
			newsessionsc = (SessionConnector) retval;
			return newsessionsc.getInitialEnvelope();
		}

		// Anything else, null included, is neither an envelope nor a new session, so it fails
		// here.
		throw new IllegalStateException("error.unknownreplytype");
	}

	/**
	 * Pick up the new SessionConnector that came out of the most recent
	 * SessionConnector.query(ServerEnvelope se) call.
	 */
	public SessionConnector getNewSessionConnector() {
		SessionConnector retval = newsessionsc;
		newsessionsc = null;
		return retval;
	}

	/**
	 * Return our associated SessionedServerConnector.
	 */
	public SessionedServerConnector getSessionedServerConnector() {
		return llsc;
	}

	public ServerEnvelope queryNE(ServerEnvelope se/*sets session*/) {
		try {
			return query(se);
		} catch (IOException e) {
			return new ServerEnvelope(10, new ServerReply(90, e.toString()));
		}
	}

	public ServerReply query(ServerRequest sr) throws IOException {
		// The single request is wrapped in an envelope with value 10, and only the first reply of
		// the answer is returned.
		return query(new ServerEnvelope(10, sr)).getFirstReply();
	}

	public ServerReply queryNE(ServerRequest sr) {
		try {
			return query(sr);
		} catch (IOException e) {
			return new ServerReply(90, e.toString());
		}
	}

	public ServerReply query(int command) throws IOException {
		return query(new ServerRequest(command));
	}

	public ServerReply queryNE(int command) {
		return queryNE(new ServerRequest(command));
	}

	private void unregisterChild(SessionConnector child) {
		children.remove(child);
	}
	
	public void close() {
		// Only a branched session with a father and a nonzero id can be closed directly; the root
		// throws instead.
		if (father != null && sessionid != 0) {
			// this will also close (possible existing) children!
			close(true);
		} else {
			throw new IllegalStateException("error.session0cannotbeclosed");
		}
}

	private void close(boolean proactive) {
		//close all children:
		Iterator it = children.iterator();
		while (it.hasNext()) {
			((SessionConnector) it.next()).close(false);
		}
		children.clear();
		
		//close:
		llsc.unregisterServerConnector(this);
		// Only the session close() started on sends command 85 and detaches from its father; its
		// descendants are torn down without sending anything.
		if (proactive && father != null) {
			queryNE(85);
			//remove us from father's list:
			father.unregisterChild(this);
		}
	}

	public void quit() {
		//quit fathers first:
		if (sessionid != 0 && father != null) {
			// Trace for root(0), A(5), B(7): B.quit calls A.quit, which calls root.quit; root
			// closes A and B through its children and sends 10, then A and B each run close(false)
			// and send 10 on their own session.
			father.quit();
		}

		// stop other stuff:
		close(false);

		//disconnect:
		queryNE(10);
	}

	protected Thread syncburstreceiverthread = null;
	protected SyncBurstReceiver syncburstreceiver = null;

	public void attachSyncBurstReceiver(biz.wellenex.quarterback.gjsa.SyncBurstReceiver sbr) {
		// Any receiver already running is stopped first, so at most one receiver thread is
		// attached per connector.
		stopSyncBurstReceiver();
		sbr.setServerConnector(this);
		syncburstreceiver = sbr;
		syncburstreceiverthread = new Thread(syncburstreceiver);
		syncburstreceiverthread.start();
	}

	public void stopSyncBurstReceiver() {
		if (syncburstreceiverthread != null) {
			// A receiver whose thread has already ended is just dropped; both fields are cleared
			// either way, so queryOrBranch stops checking.
			if (syncburstreceiverthread.isAlive()) {
				syncburstreceiver.stopHandleBurstPartAndWait();
			}
			syncburstreceiver = null;
			syncburstreceiverthread = null;
		}
	}

	/**
	 * Tell whether the underlying connection is encrypted.
	 */
	public boolean isEncrypting() {
		return llsc.isEncrypted();
	}

	public void connectionOnHold(ServerEnvelope reest) throws IOException {
	}

	/**
	 * Change the logger of the underlying connection.
	 * @param mx The new logger.
	 */
	public void setMessageLogger(Logger mx) {
		llsc.setMessageLogger(mx);
	}
	
	public void disableErrorMsgs() {
	}
	
	public void startLineWakeupToggler() {
		llsc.setSendKeepAlive(true);
	}
	
	public void connDesaster() {
		// This and the other methods throwing the same IllegalStateException keep their signatures
		// but do nothing else.
		throw new IllegalStateException("not supported any more!");
	}

	public void addConnectionStatePresentor(biz.wellenex.quarterback.gjsa.ConnectionStatePresentor ccsp) {
		throw new IllegalStateException("not supported any more!");
	}

	public void addConnectionEncryptionPresentor(biz.wellenex.quarterback.gjsa.ConnectionEncryptionPresentor ccep) {
		throw new IllegalStateException("not supported any more!");
	}

	public void removeConnectionStatePresentor() {
		throw new IllegalStateException("not supported any more!");
	}

	public boolean isObjectConnection() {
		return llsc.isObjectMode();
	}

	public void addConnectionDesasterListener(biz.wellenex.quarterback.gjsa.ConnectionDesasterListener cdl) {
		throw new IllegalStateException("not supported any more!");
	}

	public void removeConnectionDesasterListener(biz.wellenex.quarterback.gjsa.ConnectionDesasterListener cdl) {
		throw new IllegalStateException("not supported any more!");
	}

	/**
	 * Register a receiver for "free floating" messages at the underlying
	 * connection.
	 * 
	 * @param ti ThreadInterface
	 */
	public void setFreeFloatingInterface(ThreadInterface ti) {
		llsc.addFreeFloatingReceiver(ti);
	}
	
	public void setReaderPriority(int newprio) {
		throw new IllegalStateException("not supported any more!");
	}
	
	public void setExceptionOnNextNotOK(boolean newval) {
		throw new IllegalStateException("not supported any more!");
	}

	public boolean getExceptionOnNextNotOK() {
		throw new IllegalStateException("not supported any more!");
	}

	public void keepLine() throws IOException {
		throw new IllegalStateException("not supported any more!");
	}

	public ServerReply query(int cmd, Object p1) throws IOException {
		return query(singlerequest.setCmdAndParams(cmd, new Object[] {p1}));
	}
	public ServerReply query(int cmd, Object p1, Object p2) throws IOException {
		return query(singlerequest.setCmdAndParams(cmd, new Object[] {p1, p2}));
	}
	public ServerReply query(int cmd, Object p1, Object p2, Object p3) throws IOException {
		return query(singlerequest.setCmdAndParams(cmd, new Object[] {p1, p2, p3}));
	}
	public ServerReply query(int cmd, Object p1, Object p2, Object p3, Object p4) throws IOException {
		return query(singlerequest.setCmdAndParams(cmd, new Object[] {p1, p2, p3, p4}));
	}
	public ServerReply query(int cmd, Object p1, Object p2, Object p3, Object p4, Object p5) throws IOException {
		return query(singlerequest.setCmdAndParams(cmd, new Object[] {p1, p2, p3, p4, p5}));
	}
	public ServerReply query(int cmd, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6) throws IOException {
		return query(singlerequest.setCmdAndParams(cmd, new Object[] {p1, p2, p3, p4, p5, p6}));
	}

	/**
	 * These match the query overloads above, but failures come back as a reply of type 90 instead
	 * of an exception.
	 */
	public ServerReply queryNE(int cmd, Object p1) {
		return queryNE(singlerequest.setCmdAndParams(cmd, new Object[] {p1}));
	}
	public ServerReply queryNE(int cmd, Object p1, Object p2) {
		return queryNE(singlerequest.setCmdAndParams(cmd, new Object[] {p1, p2}));
	}
	public ServerReply queryNE(int cmd, Object p1, Object p2, Object p3) {
		return queryNE(singlerequest.setCmdAndParams(cmd, new Object[] {p1, p2, p3}));
	}
	public ServerReply queryNE(int cmd, Object p1, Object p2, Object p3, Object p4) {
		return queryNE(singlerequest.setCmdAndParams(cmd, new Object[] {p1, p2, p3, p4}));
	}
	public ServerReply queryNE(int cmd, Object p1, Object p2, Object p3, Object p4, Object p5) {
		return queryNE(singlerequest.setCmdAndParams(cmd, new Object[] {p1, p2, p3, p4, p5}));
	}
	public ServerReply queryNE(int cmd, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6) {
		return queryNE(singlerequest.setCmdAndParams(cmd, new Object[] {p1, p2, p3, p4, p5, p6}));
	}
} // class SessionConnector
