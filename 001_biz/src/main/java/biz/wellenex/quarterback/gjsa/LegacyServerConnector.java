/*
 * Keeps a request/reply link to a server over TCP. Opening a connection first negotiates on a
 * plain socket whether envelopes travel as serialized Java objects or as text lines, and whether
 * to switch to TLS; if needed it then reconnects to the port the server names. Callers send
 * through the query methods, which write one envelope while holding the connector's monitor and
 * then block on a ThreadInterface until the Reader thread hands over the reply. Reader also routes
 * unsolicited replies to a free-floating handler and throttles floods of them. Any I/O failure
 * raises connDesaster, which notifies presenters and listeners once. connectionOnHold closes the
 * link so that the next query reopens it and replays the saved commands.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
   Connection to a server over a TCP socket. <br>
   Supported are:
   <ul>
   <li>negotiation of object mode and encryption with the server</li>
   <li>background sessions</li>
   <li>use of a SyncBurstReceiver</li>
   </ul>
*/

public class LegacyServerConnector extends ServerConnector
{
    /**
     * These map the client's strategy name and the server's ENCRYPTIONWISH symbol to the numbers
     * that getEncryptionAdvice switches on.
     */
    protected final static EncryptionRulesSymbols ers=new EncryptionRulesSymbols();
    protected final static EncryptionStrategySymbols ess=new EncryptionStrategySymbols();

    /**
     * Static, so SBR thread names keep counting up across every connector in the JVM, not per
     * instance.
     */
    private static int sbrcounter=1;        // For naming the SBR-threads.
    /**
     * Read timeout in milliseconds for plain sockets; on expiry the Reader gets an
     * InterruptedIOException and simply reads again, so this does not bound how long a query waits
     * for its reply.
     */
    public static final int SOCKET_SO_TIME=40000;
    /**
     * FLOODTIME, MAXFLOODCOUNT and SLEEPTIME together drive the Reader's throttling of
     * free-floating replies; the worked case is in Reader.run.
     */
    public static final int FLOODTIME=1000;	// 1 Sekunde
    public static final int MAXFLOODCOUNT=5;	// maximal fünf Nachrichten
    public static final int SLEEPTIME=3000;	// dann 3sek schlafen
    /**
     * Interval in milliseconds between keep-alive writes of the LineWakeupToggler.
     */
    protected static final long LINETOGGLETIME=420000; //7 min.
    /**
     * Class-wide counters; staticnum feeds myscnum, which tags this connector's log lines as
     * "Cl-n", and staticreadernum numbers each Reader the same way.
     */
    protected static int staticnum=1;
    protected static int staticreadernum=1;
    protected static int staticlwtnum=1;

    public int myscnum;

    protected Socket socket;

    protected Reader reader;
    protected ObjectOutputStream oos;
    protected BufferedWriter bos;
    /**
     * objmode true sends envelopes through oos as objects, false sends text lines through bos;
     * sslmode can be true only when encmode is; connectionclosed is set by closeConnection and
     * cleared by openConnection, while desasteroccured is set once by connDesaster.
     */
    protected boolean objmode,encmode,sslmode,desasteroccured,connectionclosed;

    /**
     * Listeners that connDesaster notifies; addConnectionDesasterListener rejects entries already
     * present.
     */
    protected List conndeslist;

    protected ConnectionStatePresentor csp;
    protected ConnectionEncryptionPresentor cep;

    /**
     * Hand-off between the Reader, which produces type-10 envelopes, and query, which consumes
     * them; openConnection creates a new one each time.
     */
    protected ThreadInterface ti;

    /**
     * Reusable request that the int-command query overloads fill in and send.
     */
    protected ServerRequest sr;

    /**
     * One-shot flag: when set, the next query(ServerRequest) throws if the reply type is not 20,
     * and the flag is cleared either way.
     */
    protected boolean exceptionOnNotOK;

    protected Logger mess=null;

    protected String host;
    protected int port;
    protected String pname;
    protected List pvp;
    protected boolean forcestring,emptyafter,printerr;

    protected LineWakeupToggler lwt;

    /**
     * Envelope that query replays after reopening a connection that was put on hold;
     * mustbereestablished marks that on-hold state.
     */
    protected ServerEnvelope reestablishcommands;
    protected boolean mustbereestablished;

    /**
     * Holds the Reader's free-floating handler across closeConnection, so openConnection can pass
     * it to the new Reader.
     */
    protected ThreadInterface ffi;

    protected String encryptionstrategy="onwanted";

    /**
     * Thread running the attached SyncBurstReceiver; a query from any other thread stops it.
     */
    protected Thread syncburstreceiverthread=null;
    protected SyncBurstReceiver syncburstreceiver=null;
    protected boolean backgroundsession;

    /**
       Constructor that establishes the connection to the server
       @param xhost DNS name of server or its IP-address
       @param xport TCP port where the server is listening
       @param xpname The protocol name that identifies the protocol to use
       @param xpvp A list representing the protocol version
       @param xforcestring Should string mode be forced?
       @param xemptyafter Should there be an empty line after every request?
       @param xencstrat Encryption strategy to use
    */
    public LegacyServerConnector (String xhost,int xport,String xpname,List xpvp,boolean xforcestring,
			    boolean xemptyafter,String xencstrat) throws java.io.IOException
    {
	myscnum=staticnum++;

	host=xhost;
	port=xport;
	pname=xpname;
	pvp=xpvp;
	forcestring=xforcestring;
	emptyafter=xemptyafter;
	encryptionstrategy=xencstrat;
	encmode=false;
	printerr=true;
	
	// These holders are registered again on every construction, before the connection is opened.
	ServerRequest.addChatSymbolHolder(new BasicRequestSymbols());
	ServerReply.addChatSymbolHolder(new BasicReplySymbols());
	
        ffi=null;
	conndeslist=new ArrayList();
        csp=null;
        cep=null;
        desasteroccured=false;
	// Opening happens inside the constructor, so a failed negotiation makes construction itself
	// throw.
	openConnection();
    }

    /**
       Constructor that establishes the connection to the server
       @param host DNS name of server or its IP-address
       @param port TCP port where the server is listening
       @param pname The protocol name that identifies the protocol to use
       @param pvp A list representing the protocol version
       @param forcestring Should string mode be forced?
       @param emptyafter Should there be an empty line after every request?
     */
    public LegacyServerConnector (String host,int port,String pname,List pvp,boolean forcestring,
			    boolean emptyafter) throws java.io.IOException
    {
	this(host,port,pname,pvp,forcestring,emptyafter,"onwanted");
    }

    /**
       Constructor that establishes the connection to the server
       @param host DNS name of server or its IP-address
       @param port TCP port where the server is listening
       @param pname The protocol name that identifies the protocol to use
       @param pvp A list representing the protocol version
       @param encstrat Encryption strategy to use
     */
    public LegacyServerConnector (String host,int port,String pname,List pvp,String encstrat) throws java.io.IOException
    {
	this(host,port,pname,pvp,false,false,encstrat);
    }

    /**
       Constructor that establishes the connection to the server
       @param host DNS name of server or its IP-address
       @param port TCP port where the server is listening
       @param pname The protocol name that identifies the protocol to use
       @param pvp A list representing the protocol version
     */
    public LegacyServerConnector (String host,int port,String pname,List pvp) throws java.io.IOException
    {
	this(host,port,pname,pvp,false,false,"onwanted");
    }

    /**
       Constructor that establishes the connection to the server
       @param host DNS name of server or its IP-address
       @param port TCP port where the server is listening
       @param encstrat Encryption strategy to use
    */
    public LegacyServerConnector (String host,int port,String encstrat) throws java.io.IOException
    {
	this(host,port,"",null,false,false,encstrat);
    }

    /**
       Constructor that establishes the connection to the server
       @param host DNS name of server or its IP-address
       @param port TCP port where the server is listening
    */
    public LegacyServerConnector (String host,int port) throws java.io.IOException
    {
	this(host,port,"",null,false,false,"onwanted");
    }

    /**
       Constructor that establishes the connection to a server on localhost
       @param port TCP port where the server is listening
    */
    public LegacyServerConnector (int port) throws java.io.IOException
    {
	this("localhost",port,"",null,false,false,"onwanted");
    }

    /**
     * Returns at most the first two dot-separated parts, and an empty list for null. For example
     * "1.8.0_292" gives ["1","8"] and "17.0.2" gives ["17","0"], so comparing two results requires
     * major and minor parts to match.
     */
    private List getFirstAndSecondVersionPart(String vers)
    {
	List al=new ArrayList();
	if(vers!=null)
	{
	    StringTokenizer str=new StringTokenizer(vers,".");
	    if(str.hasMoreElements()) al.add(str.nextToken());
	    if(str.hasMoreElements()) al.add(str.nextToken());
	}
	return(al);
    }

    /**
     * Decides encryption from the client strategy number and the server wish number. Strategy 2
     * encrypts only on wish 2, 3 on wish 1 or 2, 4 unless the wish is 4, and any unlisted strategy
     * always encrypts. For example, strategy 3 with wish 1 gives true and with wish 3 gives false.
     * The two conflict cases throw IllegalStateException, not IOException.
     */
    protected boolean getEncryptionAdvice(int clientstrategy,int serverwish)
    {
	switch(clientstrategy)
	{
	    case 1:	// client never encrypts
		if(serverwish==2) // SERVERFORCES
		    throw new IllegalStateException("error.encrypt.serverforcesbutclientdenies");
		return(false);

	    case 2:
		return(serverwish==2);

	    case 3:
		return(serverwish==2 || serverwish==1);

	    case 4:
		return(serverwish!=4);

	    case 5:	// CLIENTFORCES
		if(serverwish==4) // SERVERFORBIDS
		    throw new IllegalStateException("error.encrypt.clientforcesbutserverforbids");
		return(true);
	    default:
		return(true);
	}
    }

    protected void openConnection() throws java.io.IOException
    {
        // The handshake always runs on a plain socket with ISO-8859-15 text, whatever mode is
        // chosen later.
        socket = new Socket (host, port);
	socket.setSoTimeout(SOCKET_SO_TIME);

	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),"ISO-8859-15"));
	BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream(),"ISO-8859-15"));

	try
        {
	    bw.write("CONNECTIONBOUND"); bw.newLine();
	    if (emptyafter) bw.newLine();
	    bw.flush();

	    String answer=br.readLine();

	    // Only the exact line "OK" passes; a null from a closed stream fails here as well.
	    if (!"OK".equals(answer))
		throw new java.io.IOException("Could not switch server to bound connection");

	    // The reply must be of type 20 and carry a Map whose keys describe versions, encryption
	    // wish, ports and ciphers.
	    bw.write("GETCONNECTIONINFO \""+pname+"\""); bw.newLine();
	    if (emptyafter) bw.newLine();
	    bw.flush();

	    ServerReply sr=Str2ObjParser.createReplyEnvelope(br.readLine()).getFirstReply();

	    if (sr.getReplyType()!=20)
		throw new java.io.IOException("error.getconnectioninfo|"+sr.getResult());

	    Map m=(Map)sr.getResult();

	    // Object mode needs string mode not forced, a protocol version equal to the server's
	    // PROTOCOLVERSION list, and the same major.minor JVM version on both sides.
	    objmode=!forcestring && pvp!=null && pvp.equals((List)m.get("PROTOCOLVERSION")) &&
			getFirstAndSecondVersionPart(System.getProperty("java.version"))
			.equals(getFirstAndSecondVersionPart((String)m.get("JVMVERSION")));

	    encmode=getEncryptionAdvice(ess.symbolToNumeric(encryptionstrategy),ers.symbolToNumeric((String)m.get("ENCRYPTIONWISH")));

	    // Encryption is only possible if the server advertises SSLPORT; otherwise the chosen
	    // encryption cannot be met and opening fails.
	    if(encmode)
	    {
		sslmode=m.containsKey("SSLPORT");
		if(!sslmode)
	    	    throw new java.io.IOException("error.encrypt.nocommonsystem");
	    }
	    else
		sslmode=false;

	    // Falls back to string mode when the port for the chosen object mode is missing; for
	    // example, with SSL and object mode but no SSLOBJECTMODEPORT, the session runs as text
	    // over SSLPORT.
	    if(sslmode && objmode && !m.containsKey("SSLOBJECTMODEPORT") ||
		!sslmode && objmode && !m.containsKey("OBJECTMODEPORT"))
		objmode=false;

	    SSLSocketFactory sslfac=null;
	    String[] ciphers=null;

	    // The enabled suites are those the default factory supports that the server also lists, in
	    // the client's order; an empty or missing server list, or no overlap, throws.
	    if(sslmode)
	    {
		sslfac=(SSLSocketFactory)SSLSocketFactory.getDefault();
		ciphers=sslfac.getSupportedCipherSuites();
		List serverciphers=(List)m.get("SSLCIPHERS");
    		if(serverciphers==null || serverciphers.size()==0)
	    	    throw new IllegalStateException("error.encrypt.noserverciphers");
		List resultciphers=new ArrayList();
		for(int i=0;i<ciphers.length;i++)
		    if(serverciphers.contains(ciphers[i]))
			resultciphers.add(ciphers[i]);
		if(resultciphers.size()==0)
		    throw new IllegalStateException("error.encrypt.nocommonciphers");
		ciphers=new String[resultciphers.size()];
		for(int i=0;i<ciphers.length;i++)
		    ciphers[i]=(String)resultciphers.get(i);
	    }

	    // In object mode the handshake socket is dropped and a new one is opened on the port from
	    // the map, which must hold an Integer.
	    if(objmode)
	    {
		bw.close(); br.close(); socket.close();
		if(sslmode)
		{
		    socket=sslfac.createSocket(host,((Integer)m.get("SSLOBJECTMODEPORT")).intValue());
		    ((SSLSocket)socket).setEnabledCipherSuites(ciphers);
		    SSLParameters sp=((SSLSocket)socket).getSSLParameters();
		    // With "HTTPS" endpoint identification the TLS handshake checks the host name against
		    // the server certificate.
		    sp.setEndpointIdentificationAlgorithm("HTTPS");
		    ((SSLSocket)socket).setSSLParameters(sp);
		    socket.setSoTimeout(0); // no read timeout on SSL sockets
		}
		else
		{
		    socket=new Socket(host,((Integer)m.get("OBJECTMODEPORT")).intValue());
	            socket.setSoTimeout(SOCKET_SO_TIME);
		}
	    }
	    else if(sslmode)
	    {
	        // SSL string mode reconnects on SSLPORT and rebuilds bw on the new socket; plain
	        // string mode keeps the handshake socket and bw as the session.
	        bw.close(); br.close(); socket.close();
		socket=sslfac.createSocket(host,((Integer)m.get("SSLPORT")).intValue());
		((SSLSocket)socket).setEnabledCipherSuites(ciphers);
		SSLParameters sp=((SSLSocket)socket).getSSLParameters();
		sp.setEndpointIdentificationAlgorithm("HTTPS");
		((SSLSocket)socket).setSSLParameters(sp);
		socket.setSoTimeout(0); // no read timeout on SSL sockets
		bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),"ISO-8859-15"));
	    }
        }
	catch(IOException ee)
	{
	    // On an IOException during negotiation, both streams and the socket are closed before
	    // rethrowing.
	    bw.close(); br.close(); socket.close();
	    throw ee;
	}

        // A fresh hand-off and request per open, so nothing from a previous connection can be
        // consumed.
        ti=new ThreadInterface();
        this.sr=new ServerRequest();

	// In object mode an ObjectOutputStream is built on the final socket; the handshake writer is
	// kept only for string mode.
	if (objmode)
	    oos=new ObjectOutputStream(socket.getOutputStream());
	else
	    bos=bw;

	// The Reader wraps the final socket's input stream itself, so it must be created after any
	// reconnect above.
	reader=new Reader(this,ti,objmode);
	exceptionOnNotOK=false;
	int readerprio=reader.getPriority();
	// Raises the reader by one priority step, never beyond 10 (Thread.MAX_PRIORITY).
	if (readerprio<10) reader.setPriority(readerprio+1);
        reader.start();

        // Restores the handler saved by closeConnection; on the first open ffi is null.
        reader.setFreeFloatingInterface(ffi);

	mustbereestablished=false;
	connectionclosed=false;
    }

    /**Was the connection established with encryption?
       @return encryption in use
     */
    public boolean isEncrypting()
    {
	return(encmode);
    }

    /** Leave the connection to the server open in the background,
        therefore close it and transform it to a state that it can be reestablished.
	@param reest A server envelope that reestablishes the server state with the new connection
    */
    public void connectionOnHold(ServerEnvelope reest) throws java.io.IOException
    {
	// While already on hold, further calls are ignored and the first saved envelope is kept.
	if(!mustbereestablished)
	{
	    reestablishcommands=reest;
	    closeConnection();
	}
    }

    /** Set a Logger object for log messages
    */
    public void setMessageLogger(Logger mx)
    {
        mess=mx;
        if (reader!=null)
            reader.setMessageLogger(mx);
    }

    /** Disable the transcription of error messages to stderr
    */
    public void disableErrorMsgs()
    {
	printerr=false;
        if (reader!=null)
	    reader.printerr=false;
    }

    /** Start the LineWakeupToggler (keeps the line open)
    */
    public void startLineWakeupToggler()
    {
	// Creates a toggler only if this connector has none yet.
	if (lwt==null)
	{
	    lwt=new LineWakeupToggler();
	    lwt.start();
	}
    }

    /** Stop the SyncBurstReceiver
    */
    public void stopSyncBurstReceiver()
    {
	// Waits for the receiver only while its thread is still alive; the references are dropped in
	// both cases.
	if(syncburstreceiverthread!=null)
	{
	    if(syncburstreceiverthread.isAlive())
		syncburstreceiver.stopHandleBurstPartAndWait();
	    syncburstreceiver=null;
	    syncburstreceiverthread=null;
	}
    }

    /** Attach a SyncBurstReceiver
    */
    public void attachSyncBurstReceiver(SyncBurstReceiver sbr)
    {
	// Any previous receiver is stopped first, so at most one runs per connector.
	stopSyncBurstReceiver();
	sbr.setServerConnector(this);
	syncburstreceiver=sbr;
	syncburstreceiverthread=new Thread(syncburstreceiver);
	syncburstreceiverthread.setName("SBR-"+(sbrcounter++));
	syncburstreceiverthread.start();
    }

    protected void closeConnection()
    {
        // The guard makes repeated closes harmless until openConnection clears connectionclosed.
        if (!connectionclosed)
        {
            connectionclosed=true;
            // The reader is flagged before the socket closes, so the SocketException it then hits
            // is ignored by its stopme check instead of raising connDesaster.
            if (reader!=null)
                reader.stopMe();
            try
            {
                socket.close();
            }
            catch (java.io.IOException e1)
            {
            }
            if (lwt!=null) lwt.stopMe();
            // The state presenter is told the connection broke even on a deliberate close.
            if (csp!=null) csp.connectionBroken();
            try
            {
                if (reader!=null)
                {
                    // Keeps the free-floating handler so a later reopen can reattach it.
                    ffi=reader.getFreeFloatingInterface();
                    reader=null;
                }
                else
                {
                    ffi=null;
                }
                if (objmode)
                {
                    if (oos!=null)
                    {
			oos.close();
			oos=null;
                    }
                }
                else
                {
		    if (bos!=null)
                    {
                        bos.close();
			bos=null;
		    }
                }
                if (socket!=null)
                {
                    socket.close();
                    socket=null;
                }
            }
            catch (java.io.IOException e)
            {
                e.printStackTrace();
            }
	    // Marks the link for reopening by the next query.
	    mustbereestablished=true;
        }
    }

    /**
       Closing the connection and freeing its resources
    */
    public void close()
    {
	// After a disaster the socket is left alone; the presenter and listeners are dropped in both
	// cases.
	if (!desasteroccured)
	    closeConnection();
        csp=null;
        conndeslist.clear();
    }

    public void connDesaster()
    {
	// One-shot: desasteroccured is set only here and is never cleared in this class.
	if (desasteroccured) return;
	if (csp!=null) csp.connectionBroken();
	if (cep!=null) cep.connectionUnencrypted();
	// Walks the index down from size, so listeners are notified last-registered first.
	int cdlidx=conndeslist.size();
	while (cdlidx>0)
	    ((ConnectionDesasterListener)conndeslist.get(--cdlidx)).connectionDesaster();
        csp=null;
        cep=null;
	conndeslist.clear();
	desasteroccured=true;
    }

    /** Add an user ConnectionStatePresentor
    */
    public void addConnectionStatePresentor(ConnectionStatePresentor ccsp)
    {
	// Replaces any previous presenter and reports the idle state to it at once.
	csp=ccsp;
	csp.connectionIdle();
    }

    /** Add an user ConnectionEncryptionPresentor
    */
    public void addConnectionEncryptionPresentor(ConnectionEncryptionPresentor ccep)
    {
	// Reports the current encryption state to the new presenter at once.
	cep=ccep;
	if(encmode)
	    cep.connectionEncrypted();
	else
	    cep.connectionUnencrypted();
    }

    /** Remove a ConnectionStatePresentor
    */
    public void removeConnectionStatePresentor()
    {
 	csp=null;
    }


    public void setBackgroundSession(boolean t)
    {
	backgroundsession=t;
    }

    public boolean isBackgroundSession()
    {
	return(backgroundsession);
    }

    /** Gibt zurück, ob eine Object-Mode-Verbindung vorliegt
    */
    public boolean isObjectConnection()
    {
	return(objmode);
    }

    public int getEncodingMode()
    {
	// 10 for object mode, 20 for string mode.
	return objmode?10:20;
    }

    public void addConnectionDesasterListener(ConnectionDesasterListener cdl)
    {
	// The duplicate check uses equals, so an equal listener is not added twice.
	if (!conndeslist.contains(cdl)) conndeslist.add(cdl);
    }

    public void removeConnectionDesasterListener(ConnectionDesasterListener cdl)
    {
	conndeslist.remove(cdl);
    }

    public void setFreeFloatingInterface(ThreadInterface ti)
    {
	// While the connection is on hold the reader is null and the handler passed here is not kept.
	if (reader!=null)
	    reader.setFreeFloatingInterface(ti);
    }

    public void setReaderPriority(int newprio)
    {
	if (reader!=null)
	    reader.setPriority(newprio);
    }

    public void setExceptionOnNextNotOK(boolean newval)
    {
	exceptionOnNotOK=newval;
    }

    public boolean getExceptionOnNextNotOK()
    {
	return exceptionOnNotOK;
    }

    /**
     * Synchronized on the connector like the write in query, so a keep-alive never interleaves
     * with a request. Object mode writes a null object and resets the stream; string mode writes
     * an empty line, or two with emptyafter.
     */
    public synchronized void keepLine() throws java.io.IOException
    {
        if (objmode)
	{
	    oos.writeObject(null);
	    oos.reset();
	}
	else if(bos!=null)
	{
	    bos.newLine();
	    if(emptyafter) bos.newLine();
	    bos.flush();
	}
    }

    /**
     * Wraps the request in an envelope and expects exactly one reply; zero or several give a
     * synthesized type-70 reply.
     */
    public ServerReply query(ServerRequest sq) throws java.io.IOException
    {
        ServerReply repl=null;
	try
	{
	    if (csp!=null) csp.connectionBusy();
	    ServerEnvelope se=query(new ServerEnvelope(sq));
	    try
	    {
		List v=se.getReplies();
		if (v!=null && v.size()==1) repl=(ServerReply)v.get(0);
		    else repl=new ServerReply(70,"No unique reply received");
	    }
	    catch(ClassCastException ee)
	    {
		ee.printStackTrace();
		if(printerr)
		    repl=new ServerReply(70,"ClassCastException anywhere");
	    }
	    if (csp!=null) csp.connectionIdle();
	}
	catch(IOException e2)
	{
	    // An I/O failure clears the one-shot flag, raises connDesaster and rethrows.
	    exceptionOnNotOK=false;
	    if (printerr) e2.printStackTrace();
	    connDesaster();
	    throw e2;
	}
	// Here the one-shot flag fires: it is cleared and an exception replaces the reply.
	if(exceptionOnNotOK && repl.type!=20)
	{
	    exceptionOnNotOK=false;
	    throw new IOException("Reply type != OK");
	}
	return repl;
    }

    /**
     * Turns an IOException into a type-90 reply carrying the exception text instead of throwing.
     */
    public ServerReply queryNE(ServerRequest sq)
    {
	try
	{
	    return query(sq);
	}
	catch(IOException e)
	{
	    ServerReply ser=new ServerReply(90,e.toString());
	    return ser;
	}
    }

    public ServerEnvelope query(ServerEnvelope se) throws java.io.IOException
    {
	try
	{
	    // Reopens after connectionOnHold or closeConnection and replays the saved envelope; the
	    // replay's reply is discarded and its errors are absorbed by queryNE.
	    if(mustbereestablished)
	    {
		openConnection();
		if(reestablishcommands!=null)
		    queryNE(reestablishcommands);
	    }
	    // A query from any thread other than the SyncBurstReceiver's own stops the receiver.
	    if (syncburstreceiverthread!=null && Thread.currentThread()!=syncburstreceiverthread)
		stopSyncBurstReceiver();
	    if (csp!=null) csp.connectionBusy();
	    if (mess!=null) mess.logObject("Cl-"+myscnum+" Q> - "+Obj2StrParser.parseEnvelopeAsRequest(se,false));
	    ServerEnvelope ser=null;
	    // The monitor is held from the write until ti.consume returns, so each caller receives the
	    // reply to its own request.
	    synchronized(this)
	    {
		try {
		    // In a background session each write is delayed by about 10 ms, and the monitor is
		    // released during that wait.
		    if(backgroundsession) this.wait(10);
		}
		catch(InterruptedException e) {}
		if(objmode)
		{
		    oos.writeObject(se);
		    // reset clears the stream's back-reference table, so objects sent again are written
		    // with their current state, not as handles to earlier copies.
		    oos.reset();
		}
		else
		{
		    bos.write(Obj2StrParser.parseRequest(se,true));
		    bos.newLine();
		    if(emptyafter) bos.newLine();
		    bos.flush();
		}
		se.informSender();
		// Blocks until the Reader produces the next type-10 envelope.
		ser=(ServerEnvelope)ti.consume();
	    }
	    if (mess!=null) mess.logObject("Cl-"+myscnum+" R< - "+Obj2StrParser.parseEnvelopeAsReply(ser,false));
	    if (csp!=null) csp.connectionIdle();
	    return ser;
	}
	catch(IOException e2)
	{
	    if (printerr)
		System.err.println(e2.toString());
	    // Any IOException here, including one from reopening, raises connDesaster before
	    // rethrowing.
	    connDesaster();
	    throw e2;
	}
    }

    public ServerEnvelope queryNE(ServerEnvelope se)
    {
	try
	{
	    return query(se);
	}
	catch(IOException e)
	{
	    // On error, the type-90 reply is wrapped in a type-10 envelope, so callers get the same
	    // shape as a normal reply.
	    ServerReply ser=new ServerReply(90,e.toString());
	    return new ServerEnvelope(10,ser);
	}
    }

    public ServerReply[] query(ServerRequest[] sr) throws IOException
    {
	// All requests go in one envelope, and the replies come back as an array.
	return query(new ServerEnvelope(sr)).getReplyArray();
    }

    public ServerReply[] queryNE(ServerRequest[] sr)
    {
	try {
	    return query(sr);
	} catch (IOException ioe) {
	    // On error the array always has a single type-90 element, whatever the number of requests.
	    return new ServerReply[] {new ServerReply(90,ioe.toString())};
	}
    }

    public ServerReply query(int cmd) throws java.io.IOException
    {
        // These overloads all set command and parameters on the one shared sr object and then send
        // it.
        sr.setCommand(cmd);
        sr.setParam(null);
        return query(sr);
    }

    public ServerReply query(int cmd,Object p1) throws java.io.IOException
    {
        sr.setCommand(cmd);
        Object[] prms=new Object[1]; prms[0]=p1;
        sr.setParam(prms);
        return query(sr);
    }

    public ServerReply query(int cmd,Object p1,Object p2) throws java.io.IOException
    {
        sr.setCommand(cmd);
        Object[] prms=new Object[2]; prms[0]=p1; prms[1]=p2;
        sr.setParam(prms);
        return query(sr);
    }

    public ServerReply query(int cmd,Object p1,Object p2,Object p3) throws java.io.IOException
    {
        sr.setCommand(cmd);
        Object[] prms=new Object[3]; prms[0]=p1; prms[1]=p2; prms[2]=p3;
        sr.setParam(prms);
        return query(sr);
    }

    public ServerReply query(int cmd,Object p1,Object p2,Object p3,Object p4) throws java.io.IOException
    {
        sr.setCommand(cmd);
        Object[] prms=new Object[4]; prms[0]=p1; prms[1]=p2; prms[2]=p3; prms[3]=p4;
        sr.setParam(prms);
        return query(sr);
    }

    public ServerReply query(int cmd,Object p1,Object p2,Object p3,Object p4,Object p5) throws java.io.IOException
    {
        sr.setCommand(cmd);
        Object[] prms=new Object[5]; prms[0]=p1; prms[1]=p2; prms[2]=p3; prms[3]=p4; prms[4]=p5;
        sr.setParam(prms);
        return query(sr);
    }

    public ServerReply query(int cmd,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6) throws java.io.IOException
    {
        sr.setCommand(cmd);
        Object[] prms=new Object[6]; prms[0]=p1; prms[1]=p2; prms[2]=p3; prms[3]=p4; prms[4]=p5; prms[5]=p6;
        sr.setParam(prms);
        return query(sr);
    }

    /**
     * Same as the query overloads over the shared sr, but errors come back as type-90 replies.
     */
    public ServerReply queryNE(int cmd)
    {
        sr.setCommand(cmd);
        sr.setParam(null);
        return queryNE(sr);
    }

    public ServerReply queryNE(int cmd,Object p1)
    {
        sr.setCommand(cmd);
        Object[] prms=new Object[1]; prms[0]=p1;
        sr.setParam(prms);
        return queryNE(sr);
    }

    public ServerReply queryNE(int cmd,Object p1,Object p2)
    {
        sr.setCommand(cmd);
        Object[] prms=new Object[2]; prms[0]=p1; prms[1]=p2;
        sr.setParam(prms);
        return queryNE(sr);
    }

    public ServerReply queryNE(int cmd,Object p1,Object p2,Object p3)
    {
        sr.setCommand(cmd);
        Object[] prms=new Object[3]; prms[0]=p1; prms[1]=p2; prms[2]=p3;
        sr.setParam(prms);
        return queryNE(sr);
    }

    public ServerReply queryNE(int cmd,Object p1,Object p2,Object p3,Object p4)
    {
        sr.setCommand(cmd);
        Object[] prms=new Object[4]; prms[0]=p1; prms[1]=p2; prms[2]=p3; prms[3]=p4;
        sr.setParam(prms);
        return queryNE(sr);
    }

    public ServerReply queryNE(int cmd,Object p1,Object p2,Object p3,Object p4,Object p5)
    {
        sr.setCommand(cmd);
        Object[] prms=new Object[5]; prms[0]=p1; prms[1]=p2; prms[2]=p3; prms[3]=p4; prms[4]=p5;
        sr.setParam(prms);
        return queryNE(sr);
    }

    public ServerReply queryNE(int cmd,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6)
    {
        sr.setCommand(cmd);
        Object[] prms=new Object[6]; prms[0]=p1; prms[1]=p2; prms[2]=p3; prms[3]=p4; prms[4]=p5; prms[5]=p6;
        sr.setParam(prms);
        return queryNE(sr);
    }

    /**
     * Background thread that reads envelopes from the socket: type 10 goes to the synchronous
     * hand-off, type 30 to the free-floating handler, and any other type is dropped.
     */
    static final class Reader extends Thread
    {
        private LegacyServerConnector servconnmaster;
	private ObjectInputStream ofromserver;
	private BufferedReader sfromserver;
	private ThreadInterface freefloating;
	private ThreadInterface synchronous;
	private boolean objmode,printerr,continueloop,stopme;

	private Logger mess=null;
	private boolean floodsleep=false;
	private long floodstart=-1;
	private int floodcount=-1;

	private int readernum;

	public Reader(LegacyServerConnector sc,ThreadInterface synch,boolean objmodex)
						throws java.io.IOException
	{
	    super("ServerConnector Reader");
	    servconnmaster=sc;
	    readernum=staticreadernum++;
	    objmode=objmodex;
	    // Object mode reads through a ServerEnvelopeInputStream and string mode reads ISO-8859-15
	    // lines, matching how the connector writes.
	    if (objmode)
		ofromserver=new ServerEnvelopeInputStream(servconnmaster.socket.getInputStream());
	    else
		sfromserver=new BufferedReader(new InputStreamReader(servconnmaster.socket.getInputStream(),"ISO-8859-15"));
	    synchronous=synch;
	    freefloating=null;
	    printerr=true;
	    continueloop=true;
	    stopme=false;
	}

	/**
	 * Only sets the flag, which is checked at the top of the loop and after each read, so a
	 * blocked read ends only through the socket closing or timing out.
	 */
	public void stopMe()
	{
	    stopme=true;
	}

	public void setMessageLogger(Logger mx)
	{
	    mess=mx;
	}

	public void setFreeFloatingInterface(ThreadInterface ti)
	{
	    freefloating=ti;
	}

	public ThreadInterface getFreeFloatingInterface()
	{
	    return freefloating;
	}

        public void run()
        {
            // Each exception is handled inside the loop; timeouts continue it, other failures end
            // it with break.
            while(continueloop && !stopme)
            try
            {
                // The pause takes effect before the next read, after the reply that triggered it
                // has already been delivered.
                if (floodsleep)
                {
                    synchronized(this)
                    {
                        try
                        {
                            this.wait(SLEEPTIME);
                        }
                        catch (InterruptedException ie1)
                        {
                        }
                    }
                    floodsleep=false;
                }
                ServerEnvelope se;
                if (objmode)
                    se=(ServerEnvelope)ofromserver.readObject();
                else
                {
                    String line=sfromserver.readLine();
                    // A null line means the server closed the stream; it is treated like any other
                    // I/O failure.
                    if(line==null)
                        throw new java.io.IOException("null line read");
                    se=Str2ObjParser.createReplyEnvelope(line);
                }
                // An envelope read after stopMe is discarded.
                if (!stopme)
                switch(se.type)
                {
                    case 10:
                        try
                        {
                            synchronous.produce(se);
                            // A closing reply is still delivered, then the loop ends.
                            if (se.isClosingReply())
                                continueloop=false;
                        }
                        catch(java.io.IOException e4)
                        {
                            if (printerr)
                                System.err.println("Error while passing to synchronous thread interface. Very strange...");
                        }
                        break;
                    case 30:
                        if (mess!=null) mess.logObject("Cl-"+readernum+" FF - "+Obj2StrParser.parseEnvelopeAsReply(se,false));
                        // Without a handler, free-floating replies are only logged and not
                        // counted.
                        if(freefloating!=null)
                        {
                            try
                            {
                                // Trace from a fresh state: the first reply starts a period with
                                // floodcount 5. Replies 2 to 6 within FLOODTIME of it count down
                                // 4, 3, 2, 1, 0, and at 0 the reader sleeps SLEEPTIME. The -1
                                // reset lets the next reply start a new period.
                                long thistime=System.currentTimeMillis();
                                // Count free floating replies within FLOODTIME of the period start.
                                if (floodstart>=(thistime-FLOODTIME) && floodcount>=0)
                                {
                                    floodcount--;
                                    if (floodcount==0)
                                    {
                                        // Too many replies in the period: pause the reader for SLEEPTIME.
                                        floodsleep=true;
                                        floodcount=-1; // the next reply starts a new counting period
                                    }
                                }
                                else
                                {
                                    // Start a new counting period
                                    floodcount=MAXFLOODCOUNT; floodstart=thistime;
                                }
                                freefloating.produce(se);
                            }
                            catch(java.io.IOException e3)
                            {
                                if (printerr)
                                    System.err.println("Error while writing to free floating handler, removing that one");
                                // A handler that fails is dropped, and later free-floating replies
                                // are only logged.
                                freefloating=null;
                            }
                        }
                        break;
                }
            }
            catch(InterruptedIOException e4)
            {
                // Read timeout, try again
            }
            catch (SocketException e3)
            {
                // A socket error not caused by stopMe ends the reader.
                if (!stopme)
                {
                    if (printerr)
                        System.err.println("ServerConnector.Reader "+readernum+": "+e3.toString());
                    // connDesaster is raised only if the connector was not closed on purpose and
                    // no disaster has been raised yet.
                    if (!servconnmaster.connectionclosed && !servconnmaster.desasteroccured && !stopme)
                    servconnmaster.connDesaster();
                    continueloop=false;
                }
                break;
            }
            catch(java.io.IOException e)
            {
                if (!stopme)
                {
                    if (printerr)
                        System.err.println("ServerConnector.Reader "+readernum+": "+e.toString());
                    if (!servconnmaster.connectionclosed && !servconnmaster.desasteroccured && !stopme)
                    servconnmaster.connDesaster();
                    continueloop=false;
                }
                break;
            }
            catch(ClassNotFoundException e2)
            {
                // An unknown class in object mode ends the reader without raising connDesaster.
                if (printerr)
                    System.err.println("ServerConnector.Reader "+readernum+": "+e2);
                continueloop=false;
                break;
            }
	    // Closes the synchronous hand-off on every exit except one caused by stopMe.
	    if (!stopme) synchronous.close();
	}
    }

    /**
     * Low-priority thread that writes a keep-alive through keepLine right away and then every
     * sleeptime milliseconds.
     */
    private final class LineWakeupToggler extends Thread
    {
	private long sleeptime;
	private boolean goon;

	public LineWakeupToggler(long xst)
	{
	    sleeptime=xst; goon=true;
	    setPriority(Thread.MIN_PRIORITY);
	}

	public LineWakeupToggler()
	{
	    this(LINETOGGLETIME);
	}

	public void run()
	{
	    // Set again here, as the thread now runs.
	    setPriority(Thread.MIN_PRIORITY);
	    synchronized(this)
	    {
		while(goon)
		{
		    try
		    {
			keepLine();
		    }
		    catch(java.io.IOException e2)
		    {
			// A failed write ends the thread without any report.
			return;
		    }
		    try
		    {
			// wait releases this thread's monitor, which is the only time stopMe can enter.
			this.wait(sleeptime);
		    }
		    catch(InterruptedException e)
		    {
		    }
		}
	    }
	}

	/**
	 * notifyAll cuts the current wait short, so the loop sees goon false and ends.
	 */
	public synchronized void stopMe()
	{
	    goon=false;
	    notifyAll();
	}
    }

}
