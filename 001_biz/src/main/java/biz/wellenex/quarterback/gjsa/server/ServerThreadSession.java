/*
 * Manages one client session: a stack of ServerStackEntry states that hold properties and command
 * executors, a tree of child sessions, and the burst state used to split large replies into parts.
 * Requests reach it through reply. Each request is answered by replyOneQuestion against the top
 * stack entry, with a fallback to the father session. The loop stops at the first reply of type 70
 * or 10. openSession creates a pending child (newchild) that receives the following property and
 * state calls. The child is registered only once newState or finishNewState gives it a state.
 * startNewState followed by finishNewState or retractNewState is a two-step push, guarded by the
 * dirtystack flag.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public class ServerThreadSession
{
	/**
	 * Das GJSAServer-Objekt.
	 */
	private GJSAServer myserv;
	/**
	 * Die Verbindung, die verwaltet wird.
	 */
	private ServerThreadBase mythreadbase;
	/**
	 * Diese Session ist eine Unter-Session der Session, die hier gehalten wird
	 */
	private ServerThreadSession fathersession;
	/**
	 * Die Unter-Sessions.
	 */
	private Set childsessions;
	/**
	 * Die ID der Session.
	 */
	private int id;
	/**
	 * der unterste Server-Verbindungs-Schachtelungszustand
	 */
	private ServerStackEntry stackbase = null;
	/**
	 * der oberste Server-Verbindungs-Schachtelungszustand
	 */
	private ServerStackEntry stacktop = null;
	/**
	 * Der Stack ist gerade in einem inkonsistenten zustand?
	 */
	private boolean dirtystack;

	private boolean burstall = false;
	/**
	 * Counts the envelopes for which initBurstableReply starts a burst, and reply decrements it
	 * after each one. For example, setBurstNext(true) in envelope A sets it to 2, A's end lowers
	 * it to 1, envelope B still bursts, and B's end brings it to 0.
	 */
	private int burstnextcount = 0;
	/**
	 * Number of items asked of the BurstMaker per part.
	 */
	private int burstsize = 10;

	/**
	 * Source of the running synchronous burst, or null when there is none.
	 */
	private BurstMaker syncburstmaker = null;
	/**
	 * Offset of the next part; it grows by burstsize after each non-final part.
	 */
	private int syncburststart = 0;
	/**
	 * Parts already produced and waiting to be handed out by continueSyncBurst.
	 */
	private List syncburstreplies = new LinkedList();
	private boolean syncburstfinished;

	/**
	 * Child created by openSession but not yet registered; while set, property and state calls go
	 * to it.
	 */
	private ServerThreadSession newchild;
	/**
	 * Id of the child registered last, or -1; reply writes it into the envelope when it is
	 * positive.
	 */
	private int lastnewchildid = -1;

	public ServerThreadSession(final ServerThreadBase stbx)
	{
		super();
		fathersession = null;
		mythreadbase = stbx;
		myserv = mythreadbase.getGJSAServer();
		childsessions = new LinkedHashSet();
		id = stbx.getUniqueSessionID();
	}

	/**
	 * Shares the father's thread base but gets its own id. It is not added to childsessions here;
	 * registerNewChild does that.
	 */
	public ServerThreadSession(final ServerThreadSession stsx)
	{
		this(stsx.getServerThreadBase());
		fathersession = stsx;
	}

	/**
	 * Never pops the base entry, so a session keeps its first state. On an empty stack both fields
	 * are null and nothing happens.
	 */
	public void leaveState()
	{
		if(stackbase != stacktop)
			stacktop = stacktop.dropMe();
	}

	public void closeSession(final boolean quitall)
	{
		// A root session can only be closed through quitAll.
		if((fathersession == null) && !quitall)
			throw new CommandException("error.rootsession");

		for(final Iterator it = childsessions.iterator(); it.hasNext();)
		{
			final ServerThreadSession sts = (ServerThreadSession) it.next();
			// The child is removed through the iterator before it is closed, so its later
			// releaseChild call finds nothing to remove and the set is not changed under the
			// iterator.
			it.remove();
			sts.closeSession(quitall);
		}

		while(stacktop != null)
			stacktop = stacktop.dropMe();

		stackbase = null;

		// A root releases itself from the thread base, while a child has its father drop it.
		if(fathersession == null)
			mythreadbase.releaseSession(this);
		else
			fathersession.releaseChild(this);
	}

	public void closeSession()
	{
		closeSession(false);
	}

	public void quitAll()
	{
		closeSession(true);
	}

	public Object putProperty(final Object key, final Object value)
	{
		if(newchild != null)
			return newchild.putProperty(key, value);

		// Needs a state on the stack.
		return stacktop.putProperty(key, value);
	}

	public Object getProperty(final Object key)
	{
		if(newchild != null)
			return newchild.getPropertyRecursive(key);

		return getPropertyRecursive(key);
	}

	/**
	 * Looks in the top entry first, then in the ancestors. An empty stack throws a
	 * NullPointerException before the father is asked, so null is returned.
	 */
	private Object getPropertyRecursive(final Object key)
	{
		Object retval = null;

		try
		{
			retval = stacktop.getProperty(key);

			if((retval == null) && (fathersession != null))
				retval = fathersession.getPropertyRecursive(key);
		}
		catch(final NullPointerException e)
		{
			// kein Stack vorhanden: kein Wert
		}

		return retval;
	}

	public Object removeProperty(final Object key)
	{
		if(newchild != null)
			return newchild.removeProperty(key);

		return stacktop.removeProperty(key);
	}

	/**
	 * Returns -1 when no state has been pushed.
	 */
	public int getState()
	{
		if(stacktop == null)
			return -1;

		return stacktop.state;
	}

	public GJSAServer getGJSAServer()
	{
		return myserv;
	}

	public ServerThreadBase getServerThreadBase()
	{
		return mythreadbase;
	}

	public int getSessionID()
	{
		return id;
	}

	public void registerNewChild()
	{
		if(newchild != null)
		{
			childsessions.add(newchild);
			mythreadbase.registerSession(newchild);
			lastnewchildid = newchild.getSessionID();
			newchild = null;
		}
	}

	public void releaseChild(final ServerThreadSession sts)
	{
		childsessions.remove(sts);
		mythreadbase.releaseSession(sts);
	}

	public int openSession()
	{
		// Replaces any earlier pending child.
		newchild = new ServerThreadSession(this);
		return newchild.getSessionID();
	}

	public int getLastChildSessionID()
	{
		return lastnewchildid;
	}

	public void newState(final int newstate, final List commexecs,
	 final List allcommexecs)
	{
		if(newchild != null)
		{
			newchild.newState(newstate, commexecs, allcommexecs);
			registerNewChild();
		}
		else
		{
			// The first entry pushed also becomes stackbase, which leaveState never removes.
			if(!mythreadbase.isEncryptionStateCorrect())
				throw new CommandException("error.encryptionstatewrong");

			stacktop = new ServerStackEntry(stacktop, newstate, this, commexecs,
			 allcommexecs);

			if(stackbase == null)
				stackbase = stacktop;
		}
	}

	public void newState(final int newstate, final List commexecs)
	{
		if(newchild != null)
		{
			newchild.newState(newstate, commexecs);
			registerNewChild();
		}
		else
		{
			if(!mythreadbase.isEncryptionStateCorrect())
				throw new CommandException("error.encryptionstatewrong");

			stacktop = new ServerStackEntry(stacktop, newstate, this, commexecs);

			if(stackbase == null)
				stackbase = stacktop;
		}
	}

	public void newState(final int newstate, final CommandExecutor commexec)
	{
		if(newchild != null)
		{
			newchild.newState(newstate, commexec);
			registerNewChild();
		}
		else
		{
			if(!mythreadbase.isEncryptionStateCorrect())
				throw new CommandException("error.encryptionstatewrong");

			// The single executor is wrapped in a one-element list.
			newState(newstate, Arrays.asList(new Object[] { commexec }));
		}
	}

	public void startNewState(final int newstate)
	{
		if(newchild == null)
		{
			if(!mythreadbase.isEncryptionStateCorrect())
				throw new CommandException("error.encryptionstatewrong");

			// Only one open push is allowed; a second call while dirtystack is set returns without
			// pushing. The entry is created without executors until finishNewState.
			synchronized(this)
			{
				if(dirtystack)
					return;

				dirtystack = true;
			}

			stacktop = new ServerStackEntry(stacktop, newstate, this);

			if(stackbase == null)
				stackbase = stacktop;
		}
		else
			newchild.startNewState(newstate);
	}

	public void retractNewState()
	{
		if(newchild == null)
		{
			synchronized(this)
			{
				if(!dirtystack)
					return;

				dirtystack = false;
			}

			stacktop = stacktop.dropMe();
		}
		else
		{
			// With a pending child, retracting discards the child instead of touching this stack.
			newchild = null;
			lastnewchildid = -1;
		}
	}

	public void finishNewState(final List commexecs, final List allcommexecs)
	{
		if(newchild == null)
		{
			synchronized(this)
			{
				// Does nothing unless startNewState left an open push.
				if(!dirtystack)
					return;

				dirtystack = false;
			}

			stacktop.setCommandExecutors(commexecs);
			stacktop.setAllCommandExecutors(allcommexecs);
		}
		else
		{
			newchild.finishNewState(commexecs, allcommexecs);
			registerNewChild();
		}
	}

	public void finishNewState(final List commexecs)
	{
		// Passes null for the list of all executors.
		finishNewState(commexecs, null);
	}

	public void finishNewState(final CommandExecutor commexec)
	{
		finishNewState(Arrays.asList(new Object[] { commexec }));
	}

	public boolean hasChildren()
	{
		return !childsessions.isEmpty();
	}

	/**
	 * Returns false if this session's top entry or any descendant's has a NOKILL property, and
	 * stops at the first such one. An empty stack counts as closable.
	 */
	public boolean mayBeClosed()
	{
		try
		{
			boolean maybeclosed = stacktop.getProperty("NOKILL") == null;

			if(maybeclosed)
			{
				for(final Iterator it = childsessions.iterator(); it.hasNext()
				 && maybeclosed;)
				{
					maybeclosed =
					 ((ServerThreadSession) it.next()).mayBeClosed();
				}
			}

			return maybeclosed;
		}
		catch(final NullPointerException npe)
		{
			return true;
		}
	}

	public void setBurstAll(final boolean bx)
	{
		burstall = bx;
		// Setting the count to 1 lets the rest of the current envelope burst; reply resets it to 1
		// after every envelope while burstall is set.
		burstnextcount = 1;
	}

	public boolean getBurstAll()
	{
		return burstall;
	}

	public void setBurstNext(final boolean bx)
	{
		burstnextcount = bx ? 2 : 0;
	}

	public boolean getBurstNext()
	{
		return burstnextcount > 0;
	}

	public void setBurstSize(final int s)
	{
		burstsize = s;
	}

	public int getBurstSize()
	{
		return burstsize;
	}

	public boolean isComplex()
	{
		// True when more than the base state is pushed or children exist.
		return (stacktop != stackbase) || !childsessions.isEmpty();
	}

	protected void internalOneSyncBurstStep()
	{
		try
		{
			if((syncburstmaker == null) || syncburstfinished)
				return;

			final List retval = syncburstmaker.getReplyPart(syncburststart,
			 burstsize);

			// A null or empty part, or a maker that cannot continue linearly, ends the burst. The
			// final part is queued as type 150; other parts are queued as type 140. With burstsize
			// 10, the parts start at 0, 10, 20 and so on.
			syncburstfinished = (retval == null) || (retval.size() == 0)
			 || !syncburstmaker.linearContinueable();

			if(syncburstfinished)
			{
				final boolean lb = syncburstmaker.isLoggable();
				syncburstmaker = null;
				syncburstreplies.add(new ServerReply(150, retval, lb));
			}
			else
			{
				syncburststart += burstsize;
				syncburstreplies.add(new ServerReply(140, retval,
				 syncburstmaker.isLoggable()));
			}
		}
		catch(final SQLException e)
		{
			e.printStackTrace();
			// An SQLException queues a type 170 reply without moving syncburststart.
			syncburstreplies.add(new ServerReply(170, e.toString()));
		}
	}

	public ServerReply continueSyncBurst()
	{
		// A new part is produced only when the queue is empty. After the final part the maker is
		// null, but the queued part is still returned; the next call gets error.nosyncburst.
		if((syncburstreplies.size() == 0) && !syncburstfinished && (syncburstmaker != null))
			internalOneSyncBurstStep();

		if((syncburstmaker == null) && (syncburstreplies.size() == 0))
			return new ServerReply(70, "error.nosyncburst");

		final ServerReply reply = (ServerReply) syncburstreplies.get(0);
		syncburstreplies.remove(0);

		return reply;
	}

	public ServerReply initBurstableReply(final BurstMaker bm)
	{
		// While a burst is pending, the burst state is reset and the first part is returned.
		// Otherwise the whole reply goes out as type 20, or as type 70 on an SQLException.
		if(burstnextcount > 0)
		{
			syncburstmaker = bm;
			syncburststart = 0;
			syncburstreplies.clear();

			syncburstfinished = false;
			internalOneSyncBurstStep();

			return continueSyncBurst();
		}

		try
		{
			return new ServerReply(20, bm.getCompleteReply(), bm.isLoggable());
		}
		catch(final SQLException e)
		{
			return new ServerReply(70, e.toString());
		}
	}

	public ServerReply replyOneQuestion(final ServerRequest sq,
	 final boolean allonly) throws Throwable
	{
		try
		{
			ServerReply retval = stacktop.query(sq, allonly);

			if((retval == null) && (fathersession != null))
				retval = fathersession.replyOneQuestion(sq, true);

			return retval;
		}
		catch(final CommandException ce)
		{
			return new ServerReply(70, ce.getMessage());
		}
		catch(final NullPointerException npe)
		{
			npe.printStackTrace();

			return new ServerReply(70, "error.cmdnullpointerex");
		}
		catch(final ClassCastException cce)
		{
			cce.printStackTrace();

			return new ServerReply(70, "error.classcastex");
		}
		catch(final NoSuchElementException nsee)
		{
			nsee.printStackTrace();

			return new ServerReply(70, "error.nosuchelementex");
		}
		finally
		{
			// The pending child is cleared after each request except command 80. Fallback calls to
			// a father pass allonly and leave the father's pending child alone.
			if(!allonly && (sq.command != 80))
				newchild = null;
		}
	}

	public ServerReply replyOneQuestion(final ServerRequest sq)
	 throws Throwable
	{
		return replyOneQuestion(sq, false);
	}

	public ServerEnvelope reply(final ServerEnvelope se)
	{
		// A push begun by startNewState in an earlier envelope and never finished is dropped here.
		if(dirtystack)
		{
			mythreadbase.logMessage(id, "W: cleaning up dirty server stack");

			synchronized(this)
			{
				stacktop = stacktop.dropMe();
				dirtystack = false;
			}
		}

		// Tracks whether a child was pending at any point, so the envelope can report its id once
		// it has been registered.
		boolean newchildexisted = newchild != null;

		final List quests = se.getRequests();
		final List replies = new ArrayList();

		for(final Iterator it = quests.iterator(); it.hasNext();)
		{
			ServerReply sr = null;

			try
			{
				final ServerRequest sq = (ServerRequest) it.next();

				if(sq.command != 310)
					syncburstmaker = null; // autocancel

				sr = replyOneQuestion(sq);

				newchildexisted = newchildexisted || (newchild != null);
			}
			catch(final ClassCastException cce)
			{
				sr = new ServerReply(70, "error.requestclasscast");
			}
			catch(final Throwable t)
			{
				mythreadbase.logMessage(id,
				 "E: Throwable while answering requests:" + t.toString());
				t.printStackTrace();
			}

			if(sr == null)
				sr = new ServerReply(70, "error.commandcouldnotbehandled");

			replies.add(sr);

			//If there was an error (70) or a type-10 reply, bail
			if((sr.type == 70) || (sr.type == 10))
				break;
		}

		se.setReplies(replies);

		if(newchildexisted && (newchild == null) && (lastnewchildid > 0))
			se.setSession(lastnewchildid);

		se.removeRequests();

		// The burst countdown moves once per envelope, not once per request.
		if(burstall)
			burstnextcount = 1;
		else if(burstnextcount > 0)
			burstnextcount--;

		return se;
	}

	public String toString()
	{
		return "Session " + id + " of " + mythreadbase.toString();
	}
}
