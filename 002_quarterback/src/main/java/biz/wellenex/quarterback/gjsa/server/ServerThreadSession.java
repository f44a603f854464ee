/*
 * Keeps one client session of a connection: a stack of ServerStackEntry states, a property lookup
 * that walks from the stack top up through parent sessions, and a tree of child sessions. reply
 * answers each request of an envelope through replyOneQuestion, which asks the stack top and falls
 * back to the parent. It stops at the first reply of type 70 or 10 and marks the envelope with a
 * newly registered child's id. openSession parks a pending child in newchild; until that child is
 * registered or dropped, property and state calls go to it instead of this session. Large results
 * are split by a BurstMaker into parts that continueSyncBurst hands out one at a time.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.gjsa.SessionConnector;
import biz.wellenex.quarterback.util.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

public class ServerThreadSession {


// variables

private GJSAServer myserv;
private ServerThreadBase mythreadbase;
private ServerThreadSession fathersession; // parent session, null if none
private Set childsessions; // contains 0..unlimited ServerThreadSession
private int id;
/**
 * Bottom entry of the state stack; leaveState never pops it, only closeSession clears it.
 */
private ServerStackEntry stackbase = null;
private ServerStackEntry stacktop = null; // in case of an empty stack: null
/**
 * Set by startNewState and cleared by finishNewState or retractNewState; while set, a second
 * startNewState is ignored, and reply pops the half-built entry if it is still set.
 */
private boolean dirtystack;
private Logger mess;
private Logger clie;
private boolean burstall = false;
/**
 * Envelopes left that still burst: reply decrements it after each envelope unless burstall resets
 * it to 1, and any value above zero makes initBurstableReply start a burst.
 */
private int burstnextcount = 0;
private int burstsize = 10; // number of entries per burst reply part
private BurstMaker syncburstmaker = null; // for messages of type 310
/**
 * Index of the first entry of the next burst part; it grows by burstsize after each unfinished
 * step.
 */
private int syncburststart = 0;
/**
 * Queue of computed burst replies waiting to be handed out by continueSyncBurst.
 */
private List syncburstreplies = new LinkedList();
private int maxprecomputesyncburstreplies = 1; // how many burst replies should be computed at max?
private boolean syncburstfinished;
private boolean lastwascontinueburst;

private int burstpartlogcount = 0;
private String lastburstpartreply = null;

private SessionConnector proxysc = null;
private boolean proxyclosing = false;

private boolean opensession = false;

private String loggingid;

private ServerThreadSession newchild; // to handle OPENSESSION answers
private int lastnewchildid = -1; // set when newchild is converted to child


// constructors
public ServerThreadSession(ServerThreadBase stbx) {
    fathersession = null;
    mythreadbase = stbx;
    myserv = mythreadbase.getGJSAServer();
    childsessions = new LinkedHashSet();
    id = mythreadbase.getUniqueSessionID();
    // Example: connection id 7 and session id 3 give "7[3] ", while a session with id 0 logs as
    // just "7".
    loggingid = String.valueOf(mythreadbase.getConnectionID())+(id>0 ? ("["+id+"] "):"");
    mess = myserv.getLogger("MESS");
    clie = myserv.getLogger("CLIE");
}

public ServerThreadSession(ServerThreadSession stsx) { // used for handling open session
    // The child gets its own id from the shared thread base before the parent link is set.
    this(stsx.getServerThreadBase());
    fathersession = stsx;
}


// service methods
public void leaveState() {
    // Pops one entry unless the top is the base entry, so the base state stays; on an empty stack
    // both are null and nothing happens.
    if ( stackbase != stacktop )
        stacktop = stacktop.dropMe();
}

/**
 * closes this session and all its child sessions.
 * A root session may only be closed if quitall is set.
 *
 * @param quitall boolean
 */
public void closeSession(boolean quitall) {
    if ( ( fathersession == null ) && !quitall )
        throw new CommandException("error.rootsession");
    // Each child is removed through the iterator before it is closed, so the child's own
    // releaseChild call finds nothing left to remove in this set and the iteration stays valid.
    for (Iterator it = childsessions.iterator(); it.hasNext(); ) {
        ServerThreadSession sts = (ServerThreadSession)it.next();
        it.remove();
        sts.closeSession(quitall);
    }
    // Drops every stack entry from the top down, then forgets the base.
    while ( stacktop != null )
        stacktop = stacktop.dropMe();
    stackbase = null;
    // A root hands itself back to the thread base; a child asks its parent to remove and release
    // it.
    if ( fathersession == null ) // this is a root session
        mythreadbase.releaseSession(this);
    else
        fathersession.releaseChild(this);
}

public void closeSession() {
    closeSession(false);
}

public void quitAll() {
    closeSession(true);
}

public Object putProperty(Object key, Object value) {
    // While a child opened by openSession is pending, property writes land in that child's stack
    // top.
    if (newchild != null)
        return newchild.putProperty(key,value);
    else
        return stacktop.putProperty(key, value);
}

public Object getProperty(Object key) {
    // A pending child is searched together with its parent chain, which starts at this session.
    if (newchild != null)
        return newchild.getPropertyRecursive(key);
    else
        return getPropertyRecursive(key);
}

private Object getPropertyRecursive(Object key) {
    Object retval = null;
    try {
        // Looks in the top entry first and asks the parent only when the key is missing here; an
        // empty stack throws inside the try and yields null without consulting the parent.
        retval = stacktop.getProperty(key);
        if ( retval == null && fathersession != null )
            retval = fathersession.getPropertyRecursive(key);
    }
    catch (NullPointerException npse) { // stack is clean
    }
    return retval;
}

public Object removeProperty(Object key) {
    if (newchild != null)
        return newchild.removeProperty(key);
    else
        return stacktop.removeProperty(key);
}

public int getState() {
    // -1 stands for an empty stack.
    if ( stacktop == null )
        return -1;
    else  return stacktop.state;
}

public GJSAServer getGJSAServer() {
    return myserv;
}

public ServerThreadBase getServerThreadBase() {
    return mythreadbase;
}

public int getSessionID() {
    return id;
}

public void registerNewChild() {
    // Turns the pending child into a real one: it is stored in the child set and registered with
    // the thread base, its id is kept for reply, and the pending slot is cleared.
    if (newchild != null) {
        childsessions.add(newchild);
        mythreadbase.registerSession(newchild);
        lastnewchildid = newchild.getSessionID();
        newchild = null;
    }
}

public void releaseChild(ServerThreadSession sts) {
    childsessions.remove(sts);
    mythreadbase.releaseSession(sts);
}

public int openSession() {
    // The child is only parked here; the next newState or finishNewState registers it, and
    // replyOneQuestion drops it after any top-level request other than command 80.
    newchild = new ServerThreadSession(this);
    return newchild.getSessionID();
}

public int getLastChildSessionID() {
    return lastnewchildid;
}

public void newState(int newstate, List commexecs, List allcommexecs) {
    // With a pending child the state is pushed onto the child's stack and the child is then
    // registered, so the first state pushed after openSession becomes the child's base entry.
    if (newchild != null) {
        newchild.newState(newstate, commexecs, allcommexecs);
        registerNewChild();
    }
    else {
        // A push is refused with a CommandException when the thread base reports a wrong
        // encryption state.
        if ( !mythreadbase.isEncryptionStateCorrect() )
            throw new CommandException("error.encryptionstatewrong");
        // The new entry links to the old top; the first entry ever pushed also becomes the base.
        stacktop = new ServerStackEntry(stacktop,newstate,this,commexecs,allcommexecs);
        if ( stackbase == null ) stackbase = stacktop;
    }
}

public void newState(int newstate, List commexecs) {
    if (newchild != null) {
        newchild.newState(newstate, commexecs);
        registerNewChild();
    }
    else {
        if ( !mythreadbase.isEncryptionStateCorrect() )
            throw new CommandException("error.encryptionstatewrong");
        stacktop = new ServerStackEntry(stacktop,newstate,this,commexecs);
        if ( stackbase == null ) stackbase = stacktop;
    }
}

public void newState(int newstate, CommandExecutor commexec) {
    if (newchild != null) {
        newchild.newState(newstate, commexec);
        registerNewChild();
    }
    else {
        if ( !mythreadbase.isEncryptionStateCorrect() )
            throw new CommandException("error.encryptionstatewrong");
        Vector v = new Vector();
        v.addElement(commexec);
        // Wraps the single executor in a one-element list and reuses the list overload, which
        // repeats the encryption check.
        newState(newstate, Arrays.asList(new Object[]{commexec}));
    }
}

public void startNewState(int newstate) {
    // Unlike newState, the pending child is not registered here; finishNewState does that.
    if (newchild != null) {
        newchild.startNewState(newstate);
    }
    else {
        if ( !mythreadbase.isEncryptionStateCorrect() )
            throw new CommandException("error.encryptionstatewrong");
        // Checking and setting dirtystack under the lock lets only one start run until a finish or
        // retract; a second call returns without pushing.
        synchronized (this) {
            if ( dirtystack )
                return;
            dirtystack = true;
        }
        // The entry is pushed without executors; finishNewState fills them in.
        stacktop = new ServerStackEntry(stacktop,newstate,this);
        if ( stackbase == null ) stackbase = stacktop;
    }
}

public void retractNewState() {
    if (newchild != null) {
        // Retracting with a pending child discards that child entirely, including its half-built
        // state.
        newchild = null;
        lastnewchildid = -1;
    }
    else {
        synchronized (this) {
            if ( !dirtystack )
                return;
            dirtystack = false;
        }
        // Pops the entry pushed by startNewState; without a preceding start, dirtystack is false
        // and nothing is popped.
        stacktop = stacktop.dropMe();
    }
}

public void finishNewState(List commexecs, List allcommexecs) {
    if (newchild != null) {
        newchild.finishNewState(commexecs, allcommexecs);
        registerNewChild();
    }
    else {
        synchronized (this) {
            if ( !dirtystack )
                return;
            dirtystack = false;
        }
        // Completes the entry pushed by startNewState; without one, the dirtystack check returns
        // before the stack is touched.
        stacktop.setCommandExecutors(commexecs);
        stacktop.setAllCommandExecutors(allcommexecs);
    }
}

public void finishNewState(List commexecs) {
    finishNewState(commexecs,null);
}

public void finishNewState(CommandExecutor commexec) {
    finishNewState(Arrays.asList(new Object[]{commexec}));
}

public boolean hasChildren() {
    return !childsessions.isEmpty();
}

/**
 *
 * @return boolean true only if the stack top has no NOKILL property and all child sessions may be closed
 */
public boolean mayBeClosed() {
    try {
    	// A NOKILL property on the top entry blocks closing; otherwise every child must agree, and
    	// the loop stops at the first child that refuses.
    	boolean maybeclosed = stacktop.getProperty("NOKILL") == null;
    	if( maybeclosed )
    	{
    	    for (Iterator it = childsessions.iterator(); it.hasNext();) {
    		maybeclosed = ((ServerThreadSession)it.next()).mayBeClosed();
    		if( !maybeclosed )
    		    break;
    	    } // for child sessions
    	} // if
    	return maybeclosed;
    } // try
    catch (NullPointerException npse) { // for the case that stacktop is null
        // An empty stack holds no NOKILL property, so it counts as closable.
        return true;
    }
}

public void setBurstAll(boolean bx) {
    // The counter is set to 1 even when bursting is turned off, so the current envelope still
    // bursts and reply then counts it down to 0.
    burstall = bx;
    burstnextcount = 1;
}

public boolean getBurstAll() {
    return burstall;
}

public void setBurstNext(boolean bx) {
    // Example: set to 2 during an envelope, reply leaves 1 after it, so the following envelope
    // still bursts and leaves 0 after it.
    burstnextcount = bx ? 2 : 0;
}

public boolean getBurstNext() {
    if ( burstnextcount > 0 )
        return true;
    else
        return false;
}

public void setBurstSize(int s) {
    burstsize = s;
}

public int getBurstSize() {
    return burstsize;
}

// returns true if the stack contains at least one item above the base item
// or if this session has at least one child
public boolean isComplex() {
    // A session with a single entry or an empty stack (both null) and no children is not complex.
    if ( stacktop == stackbase && childsessions.isEmpty() )
        return false;
    else
        return true;
}

protected void internalOneSyncBurstStep() {
    try {
        // Does nothing without a maker or after the final part.
        if ( syncburstmaker == null || syncburstfinished )
            return;
        // Example: with burstsize 10 the first step fetches entries 0 to 9 and the next fetches 10
        // to 19, as syncburststart advances by 10 per unfinished step.
        Vector retval = syncburstmaker.getReplyPart(syncburststart, burstsize);
        // A null or empty part, or a maker that cannot continue linearly, ends the burst; the last
        // part goes out as type 150 and the maker is dropped, while other parts go out as type
        // 140.
        syncburstfinished = ( retval == null || retval.size() == 0 || !syncburstmaker.linearContinueable());
        if ( syncburstfinished ) {
            boolean lb = syncburstmaker.isLoggable();
            syncburstmaker = null;
            syncburstreplies.add(new ServerReply(150, retval, lb));
        }
        else {
            syncburststart += burstsize;
            syncburstreplies.add(new ServerReply(140, retval, syncburstmaker.isLoggable()));
        }
    } catch (SQLException sqle) {
        // A database error is queued as a type 170 reply; the maker stays set and the burst is not
        // marked finished.
        syncburstreplies.add(new ServerReply(170, sqle.toString()));
    }
}

// hands out the next precomputed or freshly computed burst part
public ServerReply continueSyncBurst() {
    // Computes a part only when the queue is empty and the burst is still running, so queued parts
    // are handed out first.
    if ( syncburstreplies.size() == 0 &&
            !syncburstfinished && syncburstmaker != null )
        internalOneSyncBurstStep();
    // With the maker gone and the queue empty there is nothing left to send, which is reported as
    // a type 70 error.
    if ( syncburstmaker == null && syncburstreplies.size() == 0 ) {
        return new ServerReply(70, "error.nosyncburst");
    }
    ServerReply reply = (ServerReply) syncburstreplies.get(0);
    syncburstreplies.remove(0);
    lastwascontinueburst = true;
    return reply;
}


public ServerReply initBurstableReply(BurstMaker bm) {
    // While bursting is active the maker is installed, its state is reset, and the first part is
    // computed and returned at once; otherwise the whole result goes out in one type 20 reply, or
    // in a type 70 reply on a database error.
    if ( burstnextcount > 0 ) {
        syncburstmaker = bm;
        syncburststart = 0;
        syncburstreplies.clear();
        syncburstfinished = false;
        internalOneSyncBurstStep();
        lastwascontinueburst = true;
        return continueSyncBurst();
    }
    else {
        try {
            return new ServerReply(20, bm.getCompleteReply(), bm.isLoggable());
        } catch (SQLException sqle) {
            return new ServerReply(70, sqle.toString());
        }
    }
}


public ServerReply replyOneQuestion(ServerRequest sq, boolean allonly) throws Throwable {
    ServerReply reply;
    try {
        // When the stack entry has no answer, the parent is asked with allonly set, so parent
        // sessions answer only in that mode.
        reply = stacktop.query(sq,allonly);
        if ( reply == null && fathersession != null ) {
            reply = fathersession.replyOneQuestion(sq,true);
        }
        return reply;
    }
    catch (CommandException cmdex) {
        return new ServerReply(70, cmdex.getMessage());
    }
    catch (NullPointerException npe) {
        npe.printStackTrace();
        return new ServerReply(70, "error.cmdnullpointerex");
    }
    catch (ClassCastException clce) {
        clce.printStackTrace();
        return new ServerReply(70, "error.classcastex");
    }
    catch (NoSuchElementException nsee) {
        nsee.printStackTrace();
        return new ServerReply(70, "error.nosuchelementex");
    }
    finally {
        // Only the top-level call, not the parent lookups, clears the pending child, and the child
        // survives only a request with command 80.
        if ( !allonly && sq.command != 80 )
            newchild = null; // reset opensession property.
    }
}

public ServerReply replyOneQuestion(ServerRequest sq) throws Throwable {
    return replyOneQuestion(sq,false);
}

public ServerEnvelope reply(ServerEnvelope se) {
    // A startNewState left unfinished by the previous envelope is undone before new requests are
    // handled.
    if ( dirtystack ) {
        mythreadbase.logMessage(id,"W: cleaning up dirty server stack");
        synchronized (this) {
            stacktop = stacktop.dropMe();
            dirtystack = false;
        }
    }
    // Records whether a pending child existed at any point in this envelope, so its registration
    // can be reported afterwards.
    boolean newchildexisted = (newchild != null);
    List quests = se.getRequests();
    ServerReply sr;
    List replies = new ArrayList();
    for (Iterator it = quests.iterator(); it.hasNext(); ) {
        sr = null;
        try {
            ServerRequest sq = (ServerRequest)it.next();
            // Any request other than 310 drops the burst maker, so new parts are computed only
            // while the requests stay at command 310.
            if ( sq.command != 310 ) {
                syncburstmaker = null;
            }
            sr = replyOneQuestion(sq);
            newchildexisted = ( newchildexisted || (newchild != null) );
        }
        catch (ClassCastException clce) {
            sr = new ServerReply(70, "error.requestclasscast");
        }
        catch (Throwable t) {
            mythreadbase.logMessage(id,"E: Throwable while answering requests:"+t.toString());
            t.printStackTrace();
        }
        if ( sr == null ) {
            sr = new ServerReply(70,"error.commandcouldnotbehandled");
        }
        replies.add(sr);
        // A type 70 or 10 reply ends the envelope, and later requests get no reply.
        if ( (sr.type == 70) || (sr.type == 10) )
            break;
    }
    se.setReplies(new Vector(replies));
    // Tells the client the id of a child that was pending and then registered; a retracted child
    // leaves the id at -1, so nothing is set.
    if ( newchildexisted && (newchild == null) && lastnewchildid > 0 )
        se.setSession(lastnewchildid);
    se.removeRequests();
    // The burst counter changes once per envelope: it stays at 1 with burstall and otherwise
    // counts down toward 0.
    if ( burstall )
        burstnextcount = 1;
    else if ( burstnextcount > 0 )
        burstnextcount--;
    return se;
}

public String toString() {
    return "Session "+id+" of "+mythreadbase.toString();
}


} // end class ServerThreadSession
