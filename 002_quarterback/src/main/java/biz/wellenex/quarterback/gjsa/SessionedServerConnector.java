package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.StoppableThread;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocketFactory;

/**
 * Abstract base for a client connection that can fork into numbered sessions. Subclasses do the
 * socket work; this class tracks state, fires property changes and picks the port and cipher
 * suites.
 */
public abstract class SessionedServerConnector
{

    protected static final EncryptionRulesSymbols ers =
	new EncryptionRulesSymbols();

    protected static final EncryptionStrategySymbols ess =
	new EncryptionStrategySymbols();

    private static boolean sslavailable;

    public static final int SOCKET_SO_TIME = 40 * 1000;
  
    static {
	sslavailable = false;
	ServerRequest.addChatSymbolHolder(new BasicRequestSymbols());
	ServerReply.addChatSymbolHolder(new BasicReplySymbols());

	// JSSE is part of the JDK: SSL is available where its provider is installed.
	sslavailable = Security.getProvider("SunJSSE") != null;
    }

 /** used by main constructor
     */
    private static int sccount = 0;

    /** some major states
     */
    protected boolean objectmode = false;

    /** 10 in object mode, else 20 (see LegacyServerConnector.getEncodingMode)
     */
    protected int encodingmode = 20;

    private Map serverconnectors;

    protected boolean encrypted = false;
    protected boolean connected = false;
    protected boolean transmitting = false;
    protected SSLSocketFactory sslfactory = null;
    protected String[] sslciphers = null;

    protected int connectionport;

    protected Logger mess;

    protected PropertyChangeSupport pcs;
    protected int myscno;

    public SessionedServerConnector()
    {
	serverconnectors = new HashMap();
	// Connectors are numbered from 1 in creation order.
	myscno = ++sccount;

	pcs = new PropertyChangeSupport(this);

	freefloatingreceivers = new LinkedList();
    }

    /**
     * Sends one envelope and reads the reply. A reply carrying a different session number means
     * the server opened a new session. That session is registered and returned as a
     * SessionConnector instead of the reply envelope.
     */
    public Object queryOrBranch(ServerEnvelope se) throws IOException
    {
	int oldsession = se.getSession();

	setTransmission(true);
	writeEnvelope(se);
	se = readEnvelope();
	setTransmission(false);

	if (se.getSession() == oldsession) return se;

	// ok here we did not get an ack for a normal request, so
	// we got an ack midway to an OPEN which is a query with branching
	// in session, so create a new fork in client <-> server
	// and return the new SessionConnector in place of the ordinary reply

	SessionConnector sc = new SessionConnector(this, se);

	// Keyed by the reply's session number; unregisterServerConnector removes by the same key.
	serverconnectors.put(new Integer(se.getSession()), sc);

	return sc;

    }

    public void unregisterServerConnector(SessionConnector sc)
    {
	serverconnectors.remove(new Integer(sc.getSessionID()));
    }

   /** Adds a PropertyChangeListener to the listener list.
     */
    public void addPropertyChangeListener
	(PropertyChangeListener listener)
    {
	pcs.addPropertyChangeListener(listener);
    }

   /** Adds a PropertyChangeListener for a specific
        property change to the listener list.
     */
    public void addPropertyChangeListener
	(String propertyname, PropertyChangeListener listener)
    {
	pcs.addPropertyChangeListener(propertyname, listener);
    }

   /** Removes a PropertyChangeListener from the listener list.
     */
    public void removePropertyChangeListener
	(PropertyChangeListener listener)
    {
	pcs.removePropertyChangeListener(listener);
    }

   /** Removes a PropertyChangeListener for a specific
        property change from the listener list.
     */
    public void removePropertyChangeListener
	(String propertyname, PropertyChangeListener listener)
    {
	pcs.removePropertyChangeListener(propertyname, listener);
    }

   /** returns true when the server is in object mode.
     */
    public boolean isObjectMode()
    {
	return objectmode;
    }

   /** returns the encoding mode: 10 in object mode, else 20.
     */
    public int getEncodingMode()
    {
	return encodingmode;
    }

   /** returns true when the connection to the server is encrypted.
     */
    public boolean isEncrypted()
    {
	return encrypted;
    }

   /** returns true when the connection to server is open
     */
    public boolean isConnected()
    {
	return connected;
    }

   /** for locking purposes - we use a simple flag.
       When transmitting, set by each request, and unset by each acknowledge.
     */

    public boolean isTransmitting()
    {
	return transmitting;
    }

   /** sets objectmode to the given value and fires a PropertyChange if
       necessary.
     */
    protected void setObjectMode(boolean newobjectmode)
    {
	// The event fires before the field changes, so a listener calling isObjectMode() still sees
	// the old value. Nothing fires when the value is unchanged. The other setters below work the
	// same way.
	if (newobjectmode != objectmode) {
	    pcs.firePropertyChange("OBJECTMODE", objectmode, newobjectmode);
	    objectmode = newobjectmode;
	}
    }
   /** sets encrypted to the given value and fires a PropertyChange if necessary.
     */
    protected void setEncrypted(boolean newencrypted)
    {
	if (newencrypted != encrypted) {
	    pcs.firePropertyChange("ENCRYPTED", encrypted, newencrypted);
	    encrypted = newencrypted;
	}
    }

   /** sets connected to the given value and fires a PropertyChange if
       necessary.
     */
    protected void setConnected(boolean newconnected)
    {
	if (newconnected != connected) {
	    pcs.firePropertyChange("CONNECTED", connected, newconnected);
	    connected = newconnected;
	}
    }

    /** For internal use only!
     */
    protected void setTransmission(boolean newtransmitting)
    {
	if (newtransmitting != transmitting) {
	    pcs.firePropertyChange("TRANSMITTING",
				   transmitting, newtransmitting);
	    transmitting = newtransmitting;
	}
    }

    /** sets the message logger
     */
    public void setMessageLogger(Logger mx) { 
	mess = mx;
    }
/** Call this whenever there's a desaster. A PropertyChange
        "DESASTER" will be fired.
     */
    protected void fireDesaster()
    {
	pcs.firePropertyChange("DESASTER", false, true);
    }

    /** Just open a connection to the server.
	@return one Supersession: a SessionConnector
	*/
    public SessionConnector openConnection() throws IOException
    {
	// A second open while connected is refused.
	if (connected) throw new IllegalStateException("error.alreadyopen");

	doOpenConnection();

	// The initial connection always belongs to session 0.
	return new SessionConnector(this, 0); //main session
    }

    protected abstract void doOpenConnection() throws IOException;

    public abstract void closeConnection();

    /** Writes one message to the connection.
        */
    protected abstract void writeEnvelope(ServerEnvelope se) throws IOException;

    /** Read a reply message from the connection.
        @return a reply message
    */
    protected abstract ServerEnvelope readEnvelope() throws IOException;

    public abstract void setSendKeepAlive(boolean sendkeepalive);

 
    private List freefloatingreceivers;

    public void addFreeFloatingReceiver(ThreadInterface ti)
    {
	if (ti == null) throw new NullPointerException("error.threadinterfaceisnull");

	synchronized (freefloatingreceivers) {
	    // Adding the same receiver twice keeps a single entry.
	    if (!freefloatingreceivers.contains(ti)) freefloatingreceivers.add(ti);
	}
    }

    public void removeFreeFloatingReceiver(ThreadInterface ti)
    {
	synchronized (freefloatingreceivers) { freefloatingreceivers.remove(ti); }
    }

    /** Passes the envelope to all free floating receivers; receivers
        failing with an IOException are removed.
     */
    protected void fireFreeFloatingMessage(ServerEnvelope se)
    {
	System.out.println(
	    "firing free floating message: "
	    +Obj2StrParser.parseEnvelopeAsReply(se, true));
	ThreadInterface ti;
	synchronized (freefloatingreceivers) {
	    Iterator it = freefloatingreceivers.iterator();
	    while (it.hasNext()) {
		ti = (ThreadInterface)it.next();
		try {
		    // produce runs while the list lock is held. A receiver that throws IOException is
		    // dropped through the iterator, so the list is not changed behind it.
		    ti.produce(se);
		} catch (IOException e) { it.remove(); }
	    }
	}
    }

    private BackgroundConnectionOpener bco = null;
    
    public synchronized void openConnectionAsynchronously()
    {
	// Only one background opener may run at a time; a finished one is replaced.
	if (bco != null && bco.isAlive()) throw new IllegalStateException("error.alreadyopening");
	bco = new BackgroundConnectionOpener(this);
	bco.start();
    }

    public synchronized void stopOpenConnectionAsynchronously(boolean waitforstop)
    {
	// Returns at once if no opener is running or one has already been asked to stop.
	if (bco == null || !bco.isAlive() || bco.shouldBeStopped())
	    return;

	bco.stopGracefully();

	if (waitforstop) {
	    while (bco.isAlive()) {
		try {
		    // wait releases this connector's monitor so other synchronized methods can run while
		    // the opener ends. Interrupts are ignored and polling goes on each second until the
		    // thread dies.
		    wait(1000);
		} catch (InterruptedException e) {}
	    }
	}
    }

    private static class BackgroundConnectionOpener
	extends StoppableThread
    {
	final SessionedServerConnector connector;

	BackgroundConnectionOpener(SessionedServerConnector connector)
	{
	    this.connector = connector;
	}

	/**
	 * Retries every 3 seconds until connected or stopped. Each failure fires "BGCEXCEPTION" and
	 * success fires "SESSION0". "BACKGROUNDCONNECT" is reset to false only if the loop ends
	 * unconnected.
	 */
	public void run()
	{
	    connector.pcs.firePropertyChange("BACKGROUNDCONNECT", false, true);

	    while (!connector.isConnected()) {
		SessionConnector sc = null;
		try {
		    sc = connector.openConnection();
		} catch (Exception ex) {
		    connector.pcs.firePropertyChange("BGCEXCEPTION", null, ex);
		}
		if (shouldBeStopped())
		    break;
		if (!connector.isConnected()) {
		    try {
			synchronized (this) { wait(3 * 1000); }
		    } catch (InterruptedException ire) {}
		} else {
		    if (sc == null)
			connector.pcs.firePropertyChange("BGDESASTER", null, "Connection open but no SessionConnector");
		    else
			connector.pcs.firePropertyChange("SESSION0", null, sc);
		}
	    }

	    if (!connector.isConnected())
		connector.pcs.firePropertyChange("BACKGROUNDCONNECT", true, false);
	}
    }

    /**
     * Returns at most the first two dot-separated parts, e.g. "11.0.2" gives ["11","0"]; null
     * gives an empty list.
     */
    private List getFirstAndSecondVersionPart(String vers)
    {
	List al = new ArrayList();
	StringTokenizer str;
	
	if (vers != null) {
	    str = new StringTokenizer(vers, ".");
	    if (str.hasMoreElements()) al.add(str.nextToken());
	    if (str.hasMoreElements()) al.add(str.nextToken());
	}

	return al;
    }

    /**
     * Decides whether to encrypt from the client strategy (1 to 5) and the server wish. Strategy 1
     * never, 2 only on wish 2, 3 on wish 1 or 2, 4 unless wish 4, 5 always. Unknown strategies
     * encrypt. Throws on wish 2 without SSL, on 1 with wish 2 and on 5 with wish 4.
     */
    protected boolean getEncryptionAdvice(int clientstrategy,
					  int serverwish)
    {
	if (serverwish == 2 && !sslavailable)
	    throw new IllegalStateException("error.encrypt.serverforcesbutclientcannot");
    
	switch (clientstrategy) {
	case 1:
	    if (serverwish == 2)
		throw new IllegalStateException("error.encrypt.serverforcesbutclientdenies");
	    return false;
	case 2:
	    if (serverwish == 2)
		return true;
	    return false;
	case 3:
	    if (serverwish == 2 ||
		serverwish == 1)
		return true;
	    return false;
	case 4:
	    if (serverwish != 4)
		return true;
	    return false;
	case 5:
	    if (serverwish == 4)
		throw new IllegalStateException("error.encrypt.clientforcesbutserverforbids");
	    return true;
	default:		// other or incorrect values
	    return true;
	}
    }

    /**
       @throws IllegalStateException on inconsistent parameters
     */
    protected void setupConnectionParameters(boolean forcestring,
					     List clientprotocolversion,
					     int clientencstrategy,
					     Map serverparams)

    {
	int serverencwish = ers.symbolToNumeric((String)serverparams.get("ENCRYPTIONWISH"));
	boolean shouldenc = getEncryptionAdvice(clientencstrategy,
						serverencwish);

	// this is "non-optional encryption" <=> Socket vs. SSLSocket
	boolean mustenc = serverencwish == 2 ||
			  clientencstrategy == 5;

	// Object mode needs string mode not forced, an equal protocol version list, and the same major
	// and minor JVM version on both sides, e.g. "1.8.0_292" and "1.8.0_45" both give ["1","8"].
	boolean doobject =
	    !forcestring &&
	     clientprotocolversion != null &&
	     clientprotocolversion.equals((List)serverparams.get("PROTOCOLVERSION")) &&
	     getFirstAndSecondVersionPart(System.getProperty("java.version")).
	     equals(getFirstAndSecondVersionPart((String)serverparams.get("JVMVERSION")));

	Integer portnum =
	    (Integer)serverparams.get(
		shouldenc ?
		(doobject ?
		 "SSLOBJECTMODEPORT" :
		 "SSLPORT") :
		(doobject ?
		 "OBJECTMODEPORT" :
		 "PORT"));

	// Falls back one step at a time until a port key is present: first object mode is dropped,
	// then encryption. With only "PORT" given and both flags on, "SSLOBJECTMODEPORT" and "SSLPORT"
	// miss, and "PORT" is used unencrypted.
	while (portnum == null &&
	       (shouldenc ||
		doobject)) {

	    if (portnum == null) {
		if (doobject) {
		    doobject = false;
		} else {
		    shouldenc = false;
		}
	    }

	    portnum =
		(Integer)serverparams.get(
		    shouldenc ?
		    (doobject ?
		     "SSLOBJECTMODEPORT" :
		     "SSLPORT") :
		    (doobject ?
		     "OBJECTMODEPORT" :
		     "PORT"));
	}

	// The common cipher list keeps the client's order and only suites the server also lists. If it
	// is empty and encryption is not required, the connection goes on unencrypted.
	if (shouldenc) {
	    sslfactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
	    sslciphers = sslfactory.getSupportedCipherSuites();

	    List serverciphers = (List)serverparams.get("SSLCIPHERS");

	    if (serverciphers == null ||
		serverciphers.size() == 0) {
		if (mustenc)
		    throw new IllegalStateException("error.encrypt.noserverciphers");
		shouldenc = false;

	    } else {

		List resultciphers = new ArrayList();

		for (int i = 0; i < sslciphers.length; i++) {
		    if (serverciphers.contains(sslciphers[i]))
			resultciphers.add(sslciphers[i]);
		}
	
		if (resultciphers.size() == 0) {
		    if (mustenc)
			throw new IllegalStateException("error.encrypt.nocommonciphers");
		    shouldenc = false;
		    
		} else {
		    sslciphers = new String[resultciphers.size()];
		    for (int i = 0; i < sslciphers.length; i++)
			sslciphers[i] = (String)resultciphers.get(i);
		}
	    }
	}

	if (mustenc &&
	    !shouldenc)
	    throw new IllegalStateException("error.encrypt.mustbutcannot");
	
	// Looked up again because cipher negotiation above may have turned encryption off after the
	// port was chosen. The plain port may then be absent, which throws below.
	portnum =
	    (Integer)serverparams.get(
		shouldenc ?
		(doobject ?
		 "SSLOBJECTMODEPORT" :
		 "SSLPORT") :
		(doobject ?
		 "OBJECTMODEPORT" :
		 "PORT"));
	
	if (portnum == null)
	    throw new IllegalStateException("error.noportfound|o:"+doobject+"|c:"+shouldenc);

	// Results are published only after every check has passed.
	setObjectMode(doobject);
	encodingmode = doobject ? 10 : 20;
	setEncrypted(shouldenc);
	connectionport = portnum.intValue();
    }

    public static SessionedServerConnector getSessionedServerConnector(
	String host, int port,
	Map params)
    {
	boolean connectionless = false;
	String protocolname = "";
	List protocolversion = null;
	boolean forcestring = false;
	boolean emptyafter = false;
	int encryptionstrategy = 3;
	Object es;
	
	if (params != null) {

	    if (params.containsKey("CONNECTIONLESS"))
		connectionless = ((Boolean) params.get("CONNECTIONLESS")).booleanValue();
	    
	    // Protocol name and version are taken only as a pair.
	    if (params.containsKey("PROTOCOLNAME") &&
		params.containsKey("PROTOCOLVERSION")) {
		protocolname = (String) params.get("PROTOCOLNAME");
		protocolversion = (List) params.get("PROTOCOLVERSION");
	    }
	    
	    if (params.containsKey("FORCESTRING"))
		forcestring = ((Boolean) params.get("FORCESTRING")).booleanValue();
	    
	    if (params.containsKey("EMPTYAFTER"))
		emptyafter = ((Boolean) params.get("EMPTYAFTER")).booleanValue();
	    
	    es = params.get("ENCRYPTIONSTRATEGY");
	    if (es != null) {
		if (es instanceof String) {
		    encryptionstrategy = ess.symbolToNumeric((String)es);
		} else {
		    // A strategy may be given as a symbol or as an Integer; without one it stays 3.
		    encryptionstrategy = ((Integer)es).intValue();
		}

	    }
	}

	return new CBServerConnector(host, port, protocolname, protocolversion,
				     forcestring, emptyafter, encryptionstrategy);
    }

    /**
     * The list alternates key and value. A trailing key without a value makes it.next() throw.
     */
    public static SessionedServerConnector getSessionedServerConnector(
	String host, int port, List params)
    {
	Map m = new HashMap();
	Iterator it;

	if (params != null) {
	    it = params.iterator();
	    while (it.hasNext()) {
		String key = (String)it.next();
		Object value = it.next();
		m.put(key, value);
	    }
	}

	return getSessionedServerConnector(host, port, m);
    }

    public static SessionedServerConnector getSessionedServerConnector(
	String host, int port)
    {
	return getSessionedServerConnector(host, port, (Map) null);
    }

}
