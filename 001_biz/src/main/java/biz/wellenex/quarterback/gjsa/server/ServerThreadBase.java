/*
 * Holds the server-side state of one client connection and answers its requests. The constructor
 * identifies the client, picks an encryption rule from the ENCRYPTIONRULES config, builds the data
 * map and registers an initial session. reply() routes each envelope to the session named in it
 * and logs queries and replies to the MESS logger, merging burst chunks into one line. putData and
 * informConnectionListeners report changed data to the CLIE logger as reply 220. loopSynchronous
 * runs reader and writer threads linked through ThreadInterface queues, and doClose tears
 * everything down once.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.ConnectionEncoding;
import biz.wellenex.quarterback.gjsa.EncryptionRulesSymbols;
import biz.wellenex.quarterback.gjsa.InformableSender;
import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.Null;
import biz.wellenex.quarterback.util.ThreadInterface;
import biz.wellenex.quarterback.util.TransactionLoggingReceiver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServerThreadBase implements TransactionLoggingReceiver
{
	/**
	 * Counter shared by all instances; each constructor pre-increments it, so the first connection
	 * gets number 1, and getMaxConnectionNr returns the latest value.
	 */
	protected static int connnr=0;
	protected int myconnnr;
	protected static EncryptionRulesSymbols ers=new EncryptionRulesSymbols();
	public GJSAServer myserv;
	/**
	 * The client* fields hold the address the socket actually came from; the reported* fields
	 * start as copies and only setClientAddress changes them.
	 */
	protected String clienthostname;
	protected String clienthostip;
	protected InetAddress clientInetAddr;
	/**
	 * True only when the client's dotted IP string appears in the CHANGEABLEIP config list; it
	 * lets setClientAddress replace the reported address.
	 */
	protected boolean clientaddressisreportable;
	protected String reportedclienthostname;
	protected String reportedclienthostip;
	protected InetAddress reportedclientinetaddr;
	private ServerThreadSession initialsession;
	
	protected Logger mess;
	protected Logger clie;
	
	/**
	 * Set by initEncryptionFlags: 2 sets mustencrypt, 4 sets mustnotencrypt, and any other value
	 * leaves both false.
	 */
	public int encryptionrule=1;
	public boolean mustencrypt=false;
	public boolean mustnotencrypt=false;
	protected boolean encryptionstatecorrect=true;
    protected Map data; // null values are removed instead of stored
    /**
     * Changes made by putData since the last informConnectionListeners; removals are stored as a
     * Null marker because the map value cannot carry a plain null meaning.
     */
    protected Map senddata;
    /**
     * Keyed by the session Integer; it gathers the chunks of a running burst so the whole burst is
     * logged as a single R< line.
     */
    protected Map cmdlogdata;
	private int sessionidcounter=0;
	private boolean isclosing;
	private boolean isclosed;
	/**
	 * Both interfaces stay null until loopSynchronous creates them; freeFloatingReply and
	 * handleLogObject check the writer for null.
	 */
	private ThreadInterface writerinterface;
	private ThreadInterface readerinterface;
	private boolean connectionless;
    private String connectionid;
	private Map sessions; // key=ServerThreadSession.getSessionID, value is ServerThreadSession
	/**
	 * Target of every property, burst and state delegate below; reply() points it at the
	 * envelope's session for the duration of one request.
	 */
	private ServerThreadSession currentsession;

	private boolean authenticated=false;
	/**
	 * Timeouts in milliseconds, compared with System.currentTimeMillis differences in isTimedOut.
	 */
	private long unauthenticatedtimeout;
	private long authenticatedtimeout;

	private long lastinteraction;
	/**
	 * Starts at 1 in the constructor and only ever grows through incSequence.
	 */
	private int sequence;
	/**
	 * When true, setClientAddress is allowed even if the IP is not in CHANGEABLEIP;
	 * incSequenceAndDisableLocallyControlled resets it.
	 */
	private boolean locallycontrolled=false;
	private int lastencodingmode=20; // at first a valid mode
	private boolean lastencryptionmode=false; // no encryption

	/**
	 * Order matters here: the loggers and the sessions map must exist before initDataMap, which
	 * logs to clie and reads sessions.size(). The data map must exist before initSessions, because
	 * registerSession calls putData, and putData silently ignores calls while data is null.
	 */
	public ServerThreadBase(GJSAServer gjs, int encodingmode,boolean encryptionmode, InetAddress address, boolean connless, long unauthTimeout, long authTimeout)
	{
		myconnnr=++connnr;
		myserv=gjs;
		lastencodingmode=encodingmode;
		lastencryptionmode=encryptionmode;
		connectionless=connless;
		unauthenticatedtimeout=unauthTimeout;
		authenticatedtimeout=authTimeout;
		
		mess=myserv.getLogger("MESS");
		clie=myserv.getLogger("CLIE");

		sessions=new HashMap();
		initNameAndIP(address);
	
		initEncryptionFlags(myserv.get("ENCRYPTIONRULES"));
		initDataMap();

		cmdlogdata=new HashMap();
		isclosing=false;
		writerinterface=null;
		readerinterface=null;
		
		// For example, connection 7 without a socket gives "7(CL) " and otherwise "7 "; the
		// trailing space lets log prefixes be concatenated directly.
		connectionid=myconnnr+(connectionless?"(CL) ":" ");

		initSessions();

		mess.logObject(connectionid+"O: "+getClientHostDescription()+", "+(lastencryptionmode?"SSL-":"")+ConnectionEncoding.instance.numericToSymbol(encodingmode));
		lastinteraction=System.currentTimeMillis();
		sequence=1;
		
		myserv.registerThreadBase(this);
	}

	private void initNameAndIP(InetAddress address)
	{
		clienthostname=address.getHostName();
		// Each byte is masked with 0xff to turn Java's signed byte into 0..255; a raw byte of -64
		// prints as 192. Every byte is joined with dots, so a 16-byte IPv6 address also comes out
		// dotted.
		byte[] rawip=address.getAddress();
		StringBuffer sb=new StringBuffer();
		clientInetAddr=address;
		for(int i=0;i<rawip.length;i++)
		sb.append((rawip[i] & 0xff)+(i<rawip.length-1?".":""));
		clienthostip=sb.toString();
		clientaddressisreportable=false;

		// copy actual client data to reported client data on initialization
		reportedclienthostname=clienthostname;
		reportedclienthostip=clienthostip;
		reportedclientinetaddr=clientInetAddr;

		try
		{
			// The match is an exact string comparison on the dotted IP; any exception, such as a
			// config value that is not a List, leaves the flag false.
			List l=(List)myserv.get("CHANGEABLEIP");
			clientaddressisreportable= l==null?false:l.contains(clienthostip);
		}
		catch(Exception e)
		{
			// leave it false, config entry does not exist
		}
	}

	public boolean clientMatchesPattern(String pattern)
	{
		return clienthostname.endsWith(pattern)||clienthostip.startsWith(pattern);
	}
	
	public void setLocallyControlled(boolean b)
	{
		locallycontrolled=b;
	}
	
	public boolean isLocallyControlled()
	{
		return locallycontrolled;
	}
	
	/**
	 * This returns the ACTUAL internet address of the client.
	 */
	public InetAddress getClientInetAddr()
	{return clientInetAddr;}

	/**
	 * This returns the ACTUAL hostname of the client.
	 */
	public String getClientHostName() { return clienthostname; }

	/**
	 * This returns the ACTUAL ip address of the client.
	 */
	public String getClientHostIP() { return clienthostip; }

	/**
	 * Gives "name (ip)", the IP alone when there is no name, or an empty string when neither is
	 * known.
	 */
	public String getClientHostDescription()
	{
		boolean ipavail=(clienthostip!=null)&&(clienthostip.length()>0);  //IP is available
		if((clienthostname!=null)&&(clienthostname.length()>0)) //name is available
		return clienthostname +(ipavail?(" ("+clienthostip+")"):"");
		else
		return ipavail?clienthostip:"";
	}

	/**
	 * This returns the REPORTED internet address of the client.
	 */
	public InetAddress getReportedClientInetAddr()
	{return reportedclientinetaddr;}

	/**
	 * This returns the REPORTED hostname of the client.
	 */
	public String getReportedClientHostName() { return reportedclienthostname; }

	/**
	 * This returns the REPORTED ip address of the client.
	 */
	public String getReportedClientHostIP() { return reportedclienthostip; }

	public String getReportedClientHostDescription()
	{
		boolean ipavail=(reportedclienthostip!=null)&&(reportedclienthostip.length()>0);  //IP is available
		if((reportedclienthostname!=null)&&(reportedclienthostname.length()>0)) //name is available
		return reportedclienthostname +(ipavail?(" ("+reportedclienthostip+")"):"");
		else
		return ipavail?reportedclienthostip:"";
	}

	private void initEncryptionFlags(Object o)
	{
		if(o!=null&&(o instanceof List))
		{
			List rules=(List)o;
			for(int i=0;i<rules.size();i+=2)
			{
				String pattern=(String)rules.get(i);
				if(pattern.length()==0||clientMatchesPattern(pattern))
				{
					encryptionrule=((Integer)rules.get(i+1)).intValue();
					break;
				}
			}
		}
		if(encryptionrule==2)mustencrypt=true;
		if(encryptionrule==4)mustnotencrypt=true;
		encryptionstatecorrect=true;
	}

	/**
	 * Builds the starting snapshot and sends a copy of it to CLIE as reply 200, so later changes
	 * to data do not alter the logged object; senddata starts empty after that.
	 */
	protected void initDataMap()
	{
		data=new HashMap();
        data.put("ID",new Integer(myconnnr));
        data.put("CONNLESS",new Boolean(connectionless));
        data.put("CLIENTHOST",clienthostname);
        data.put("CLIENTIP",clienthostip);
        data.put("INITTIME",new Long(System.currentTimeMillis()));
        data.put("IDLESTART",new Long(System.currentTimeMillis()));
        data.put("SESSIONCOUNT",new Integer(sessions.size()));
        if(clie!=null) clie.logObject(new ServerReply(200,new HashMap(data)));
        senddata=new HashMap();
	}

	/**
	 * The initial session enters state 1 with the server's initial executors. BasicExecutor is
	 * appended to the all-states list, and a null list is replaced by an empty one first, so that
	 * executor is always present.
	 */
	private void initSessions()
	{
		initialsession=new ServerThreadSession(this);
		initialsession.startNewState(1);
		currentsession=initialsession;
		List thisstateexecs=myserv.initialexecutoradder.getThisStateExecutors(this);
		List allstateexecs=myserv.initialexecutoradder.getAllStateExecutors(this);
		if(allstateexecs==null) allstateexecs=new LinkedList();
		
		allstateexecs.add(new BasicExecutor(this));
		initialsession.finishNewState(thisstateexecs,allstateexecs);
		registerSession(initialsession);
	}
	
	/**
	 * Post-increment: the first ID handed out is 0.
	 */
	public int getUniqueSessionID()
	{
		return sessionidcounter++;
	}

	/**
	 * Stub for ServerThreadSession.
	 */
	public boolean getRemovementLogging()
	{return true;}
	
	public GJSAServer getGJSAServer()
	{return myserv;}
	
	public void registerSession(ServerThreadSession session)
	{
		// A session with an ID already present replaces the earlier entry; SESSIONCOUNT is updated
		// so listeners see the new size.
		sessions.put(new Integer(session.getSessionID()),session);
		putData("SESSIONCOUNT",new Integer(sessions.size()));
	}
	
	/**
	 * Changes only the reported address, never the actual one, and only for clients listed in
	 * CHANGEABLEIP or locally controlled ones; everyone else gets "deny.notallowed". The new host
	 * and IP go through putData and are flushed to listeners at once.
	 */
	public void setClientAddress(String ipaddress)
	{
		if(clientaddressisreportable||locallycontrolled)
		{
			try
			{
				InetAddress reportedaddress=InetAddress.getByName(ipaddress);
				// getCanonicalHostName does a reverse lookup, so this call can block on name
				// resolution.
				reportedclienthostname=reportedaddress.getCanonicalHostName();
				byte[] rawip=reportedaddress.getAddress();
				StringBuffer sb=new StringBuffer();
				reportedclientinetaddr=reportedaddress;
				for(int i=0;i<rawip.length;i++)
				sb.append((rawip[i] & 0xff)+(i<rawip.length-1?".":""));
				reportedclienthostip=sb.toString();
				putData("CLIENTHOST",reportedclienthostname);
				putData("CLIENTIP",reportedclienthostip);
				informConnectionListeners();
			}
			catch(UnknownHostException e)
			{throw new CommandException("error.unknownhost");}
		}
		else
		{
			throw new CommandException("deny.notallowed");
		}
	}
	
	public void releaseSession(ServerThreadSession session)
	{
		sessions.remove(new Integer(session.getSessionID()));
		putData("SESSIONCOUNT",new Integer(sessions.size()));
	}

	/**
	 * This method is used for setting or changing of the timeouts.
	 */
	public void setTimeouts( long unauthTimeout, long authTimeout )
	{
		authenticatedtimeout=authTimeout;
		unauthenticatedtimeout=unauthTimeout;
	}
	
	public void turnIntoAuthenticated()
	{
		authenticated=true;
	}
	
	/**
	 * Timeouts are disabled when both add up to zero or less. For example, with unauth 30000 and
	 * auth 600000, an unauthenticated connection idle for 31000 ms is timed out, while an
	 * authenticated one is not.
	 */
	public boolean isTimedOut(long currenttime)
	{
		return authenticatedtimeout+unauthenticatedtimeout>0&& (currenttime-lastinteraction)>(authenticated?authenticatedtimeout:unauthenticatedtimeout);
	}

	public void updateInteractionTimestamp()
	{
		lastinteraction=System.currentTimeMillis();
	}
	
	public boolean isConnectionless()
	{return connectionless;}

	public int getSequence()
	{return sequence;}
	
	public void incSequence()
	{sequence++;}
	
	public void incSequenceAndDisableLocallyControlled()
	{sequence++; locallycontrolled=false;}		

	/**
	 * The property, burst and state calls below all forward to currentsession, so inside reply()
	 * they act on the session that the envelope named.
	 */
	public Object putProperty(Object key,Object value)
	{
		return currentsession.putProperty(key,value);
	}
	
	public Object getProperty(Object key)
	{
		return currentsession.getProperty(key);
	}
	
	public Object removeProperty(Object key)
	{
		return currentsession.removeProperty(key);
	}
	
	public void setBurstAll(boolean burstAll)
	{	currentsession.setBurstAll(burstAll);}

	public boolean getBurstAll()
	{	return currentsession.getBurstAll();}

	public void setBurstNext(boolean burstNext)
	{	currentsession.setBurstNext(burstNext);}
	
	public boolean getBurstNext()
	{	return currentsession.getBurstNext();}

	public void setBurstSize(int size)
	{	currentsession.setBurstSize(size);}
	
	public int getBurstSize()
	{	return currentsession.getBurstSize();}
	
	public ServerReply continueSyncBurst()
	{ return currentsession.continueSyncBurst(); }

	public ServerReply initBurstableReply(BurstMaker bm)
	{ return currentsession.initBurstableReply(bm); }

	public int openSession()
	{return currentsession.openSession();}
	
	public int getLastChildSessionID()
	{return currentsession.getLastChildSessionID();}
	
	public void closeSession()
	{currentsession.closeSession();}
	
	public void newState(int newstate, List commexecs, List allcommexecs)
	{	currentsession.newState(newstate,commexecs,allcommexecs);}

	public void newState(int newstate, List commexecs)
	{	currentsession.newState(newstate,commexecs);}

	public void newState(int newstate, CommandExecutor commexec)
	{	currentsession.newState(newstate,commexec);}

	public void startNewState(int newstate)
	{	currentsession.startNewState(newstate);}

	public void retractNewState()
	{	currentsession.retractNewState();}

	public void finishNewState(List commexecs, List allcommexecs)
	{	currentsession.finishNewState(commexecs,allcommexecs);}

	public void finishNewState(List commexecs)
	{	currentsession.finishNewState(commexecs);}

	public void finishNewState(CommandExecutor commexec)
	{	currentsession.finishNewState(commexec);}

	public void leaveState()
	{	currentsession.leaveState();}
	
	public boolean isClosing()
	{return isclosing;}
	
	public void startClosing()
	{
		System.out.println("STB "+getConnectionID()+": starting closing");
		isclosing=true;
	}
		
	/**
	 * Returns false as soon as one session has no children and cannot be closed itself; a session
	 * with children counts as closable here. An empty map gives true.
	 */
	public boolean mayBeClosed()
	{
		Iterator it=sessions.values().iterator();
		while(it.hasNext())
		{
			ServerThreadSession currsess=(ServerThreadSession)it.next();
			if(! (currsess.hasChildren()||currsess.mayBeClosed()) ) return false;
		}
		return true;
	}
	
	/**
	 * Silently drops the reply when no writer thread exists; otherwise it queues an envelope of
	 * type 30 carrying the given sequence number.
	 */
	public void freeFloatingReply(int seq, ServerReply serverReply, InformableSender sender) throws IOException
	{
		if(writerinterface!=null)
		{
			ServerEnvelope envelope=new ServerEnvelope(30,seq,serverReply);
			if(sender!=null) envelope.setInformableSender(sender);
			writerinterface.produce(envelope);
		}
	}
	
	public void freeFloatingReply(int seq, ServerReply serverReply) throws IOException
	{freeFloatingReply(seq,serverReply,null);}

	public void logMessage(int sessionid, Object message)
	{
        // The "[id] " prefix is added only for IDs above 0, so messages from session 0 carry no
        // prefix.
        mess.logObject(connectionid+(sessionid>0?("["+sessionid+"] "):"")+message.toString());
	}
	
	@Override
	public void handleLogObject(Logger src,Object o)
	{handleLogObject(src,-1,o);}

	/**
	 * MESS entries are wrapped in reply 180, while other loggers must already supply a
	 * ServerReply; a wrong type or a write error is printed, not thrown. Without a writer thread
	 * this throws IllegalStateException.
	 */
	@Override
	public void handleLogObject(Logger src,int nr,Object o)
	{
		if(writerinterface!=null)
		{
			try
			{
		        if(src==mess) freeFloatingReply(nr,new ServerReply(180,o));
				else freeFloatingReply(nr,(ServerReply)o);
			}
			catch(ClassCastException e)
			{
				System.out.println(e);
			}
			catch(IOException e)
			{
				System.out.println(toString()+": "+e);
			}
		}
		else throw new IllegalStateException();
	}
	
	public ServerReply replyOneQuery(ServerRequest sr)
	{
		return reply(new ServerEnvelope(sr)).getFirstReply();
	}

	/**
	 * This method is used by the clients of this class to get answers to queries.
	 */
	public ServerEnvelope reply(ServerEnvelope envelope)
	{
		// Command 310 continues a burst and is not logged as a new Q> line. Any other query first
		// flushes a pending burst log for the same session, so an abandoned burst is still
		// recorded.
		Integer envelopesession=new Integer(envelope.getSession());
		boolean wascontinueburst=envelope.getFirstRequest().getCommand()==310;
		if(!wascontinueburst)
		{
			if(cmdlogdata.containsKey(envelopesession))
			{
		        mess.logObject(connectionid+"R< "+((BurstLogDataStorage)cmdlogdata.get(envelopesession)).toString());
				cmdlogdata.remove(envelopesession);

			}
	        mess.logObject(connectionid+"Q> "+Obj2StrParser.parseRequest(envelope));
		}
		
		// The previous session is restored in finally, so an exception inside the session cannot
		// leave currentsession pointing at the wrong session.
		ServerThreadSession oldsession=currentsession;
		currentsession=(ServerThreadSession)sessions.get(envelopesession);
		
		try
		{
			if(currentsession==null)
			{
				// An unknown session ID drops all requests and answers with reply 100 and
				// "error.sessionnotfound|" plus the ID.
				envelope.removeRequests();
				envelope.addReply(new ServerReply(100,"error.sessionnotfound|"+envelope.getSession()));
			}
			else
			{
				envelope=currentsession.reply(envelope);
			}
		} finally
		{
			currentsession=oldsession;
		}
		
		// Reply 140 means more chunks follow and 150 ends a burst. Chunks are accumulated and
		// logged once, when a reply other than 140 arrives.
		int thereply=envelope.getLastReply().getReplyType();
		if(wascontinueburst||thereply==140||thereply==150)
		{
			if(cmdlogdata.containsKey(envelopesession))
						((BurstLogDataStorage)cmdlogdata.get(envelopesession)).registerNextReply(envelope);
			else
			{
				cmdlogdata.put(envelopesession,new BurstLogDataStorage(envelope));
			}
			if(thereply!=140)  // No more further continuations (140)?
			{
		        mess.logObject(connectionid+"R< "+((BurstLogDataStorage)cmdlogdata.get(envelopesession)).toString());
				cmdlogdata.remove(envelopesession);
			}
		}
		else mess.logObject(connectionid+"R< "+Obj2StrParser.parseReply(envelope));

		// Flushes any data changes made while handling the request, including SESSIONCOUNT and
		// IDLESTART, to the listeners.
		setCurrentIdleStart();
		informConnectionListeners();
		return envelope;
	}
		
	public ServerEnvelope reply(ServerEnvelope envelope,boolean encrypted, int currencodingmode)
	{
		// The state is wrong only for plain traffic when encryption is required, or for encrypted
		// traffic when it is forbidden.
		encryptionstatecorrect=(!encrypted&& !mustencrypt)||(encrypted&&!mustnotencrypt); // returns true for allowed
		// The encryption check only rejects once the initial session reports isComplex; before
		// that, the request is answered anyway.
		if((initialsession.isComplex())&&(!encryptionstatecorrect))
		{
			envelope.removeRequests();
			envelope.setReply(new ServerReply(70,"error.encryptionstatewrong"));
			return envelope;
		}
		// Logs only when the encoding or encryption mode differs from the previous request, then
		// stores the new pair.
		if(currencodingmode!=lastencodingmode||encrypted!=lastencryptionmode)
		{
			mess.logObject(connectionid+"INFO - Connection mode changed to "+(encrypted?"SSL-":"")+ConnectionEncoding.instance.numericToSymbol(currencodingmode));
			lastencodingmode=currencodingmode;
			lastencryptionmode=encrypted;
		}
		// Only this overload updates lastinteraction, which drives isTimedOut; the one-argument
		// reply does not.
		lastinteraction=System.currentTimeMillis();
		return reply(envelope);
	}
	
	public void close()
	{
		// A socket connection whose reader is not yet closing is shut down through its reader
		// interface; in every other case doClose runs directly.
		if(!connectionless&&!readerinterface.isClosing())
			readerinterface.close();
		else doClose();
	}

	private void doClose()
	{
		// The check and the flag update happen under the lock, so only the first caller runs the
		// teardown below, and later calls return at once.
		synchronized(this)
		{
			if(isclosed) return;
			isclosed=true;
		}
		initialsession.quitAll();
		myserv.releaseThreadBase(this);
		myserv.getLoggerCenter().unregisterServerThreadBase(this);
		mess.logObject(connectionid+"C: "+getClientHostDescription());
		// Reply 210 carries only the ID, telling CLIE listeners that this connection is gone.
		if(clie!=null)
		{
			Map dx=new HashMap();
			dx.put("ID",new Integer(myconnnr));
			clie.logObject(new ServerReply(210,dx));
		}
	}

	@Override
	public String toString()
	{return "[STB "+getConnectionID()+" - "+getClientHostDescription()+"]";}

	private void setCurrentIdleStart()
	{
		long idlestart=System.currentTimeMillis();
		long oldidlestart=((Long)data.get("IDLESTART")).longValue();
		// For example, with an old idle start of 100000, a reply at 140000 (40 s later) changes
		// nothing, while a reply at 146000 stores the new value.
		if(idlestart-oldidlestart>45000) // only report idle start changes of more than 45 seconds
		putData("IDLESTART",new Long(idlestart));
	}

    public void putData(String key, Object value)
    {
		// Calls made before initDataMap, for example from the constructor, are ignored.
		if(data==null) return; // data isn't initialized yet -> so don't put anything
		if(value instanceof Null) value=null;
		Object oldvalue=data.get(key);
		// Unchanged values, including null replacing an absent key, return early so listeners get
		// no empty notifications.
		if((oldvalue==null&&value==null)||(oldvalue!=null&&oldvalue.equals(value)))  return;
		if(value==null)
			data.remove(key);
		else
			data.put(key,value);
		// Removals are recorded as a Null marker so receivers can tell that a key was deleted.
		if(clie!=null) senddata.put(key,value==null?new Null():value);
    }
    
    public void informConnectionListeners()
    {
	    // The ID is added so receivers know which connection changed; a copy is sent so clearing
	    // senddata below does not empty the logged reply.
	    if(clie!=null&&(!senddata.isEmpty()))
	    {
	    	senddata.put("ID",data.get("ID"));
		    clie.logObject(new ServerReply(220,new HashMap(senddata)));
	    }
	    // Cleared even when nothing was sent; without a CLIE logger, putData never fills it
	    // anyway.
	    senddata.clear();
    }

    public Map getData() { return data; }
    
	public boolean isEncryptionStateCorrect()
	{
		return encryptionstatecorrect;
	}
	
    public static int getMaxConnectionNr() { return connnr; }
    
    public int getConnectionNr() { return myconnnr; }
    
    public String getConnectionID() { return connectionid; }
	
	/**
	 * Blocks for the connection's whole life. It publishes ENCRYPTED, starts a reader thread that
	 * fills readerinterface and a writer thread that drains writerinterface, then answers queued
	 * envelopes in order until isclosing is set.
	 */
	public void loopSynchronous(SocketLayer socketLayer,ServerEnvelope firstquery) throws IOException
	{
		boolean encrypted=socketLayer.isEncrypted();
                                		putData("ENCRYPTED",new Boolean(encrypted));
                                		informConnectionListeners();
                                		ServerReader sreader;
								        ServerWriter swriter;
								        try
								        {
                                    		writerinterface=new ThreadInterface();
                                    		readerinterface=new ThreadInterface();
                                    		sreader=new ServerReader(socketLayer,this,readerinterface);
                                    		swriter=new ServerWriter(socketLayer,this,writerinterface);
                                    	}
                                    	catch(IOException e)
                                    	{
											mess.logObject(myconnnr+" E: while creating ServerReader or ServerWriter: "+e.toString());
											throw e;
                                    	}
                                    	sreader.start();
                                    	swriter.start();

                                    	try
                                    	{
				                    	    // Computed once for the whole loop. The loop uses the
				                    	    // one-argument reply, so it does not recheck
				                    	    // encryption or update lastinteraction per request.
				                    	    encryptionstatecorrect=(!encrypted&& !mustencrypt)||(encrypted&&!mustnotencrypt); // returns true for allowed
                                    		writerinterface.produce(reply(firstquery));
                                    		while(!isclosing)
                                    		{
                                    		    writerinterface.produce(reply((ServerEnvelope)readerinterface.consume()));
                                    		}
                                    	}
                                    	catch(IOException ioe)
                                    	{
											// An IOException after closing has begun is treated as
											// a normal end; otherwise it is rethrown, and the
											// finally block still tears the connection down.
											if(isclosing) return; else throw ioe;
                                    	}
                                    	finally
                                    	{
                                        	sreader.doStop();
                                        	swriter.doStop();
                                        	readerinterface.close();
                                        	writerinterface.close();
											doClose();
                                    	}
									}

	/**
	 * Counts the chunks and records of one burst for logging. Records are taken from the List
	 * result of 140 and 150 replies, and a failure while counting is printed without stopping the
	 * count.
	 */
	private static class BurstLogDataStorage
	{
		private int count=0;
		private int records=0;
		private ServerEnvelope lastenvelope;
		
		public BurstLogDataStorage(ServerEnvelope envelope)
		{registerNextReply(envelope);}

		public void registerNextReply(ServerEnvelope envelope)
		{
			count++;
			lastenvelope=envelope;
			try
			{
				ServerReply lastreply=envelope.getLastReply();
				if(lastreply.getReplyType()==140||lastreply.getReplyType()==150)
					records+=((List)lastreply.getResult()).size();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		public String toString()
		{
			// For example, three chunks holding 50, 50 and 12 records end in "(3 burst chunks, 112
			// records)", and a single one-record chunk ends in "(1 burst chunk, 1 record)".
			return Obj2StrParser.parseReply(lastenvelope)+" (" +count+ " burst chunk"+(count==1?"":"s")+", "+records+" record"+(records==1?"":"s")+")";
		}
	}
}
