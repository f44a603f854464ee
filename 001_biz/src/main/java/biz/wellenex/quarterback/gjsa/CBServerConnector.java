/*
 * Connects to a server over a socket that stays open for the whole session: a plain-text handshake
 * on the given port fetches connection parameters, after which the link may be reopened on another
 * port, encrypted, and switched to object or string encoding. Requests go out through the
 * synchronized writeEnvelope. A ReaderThread reads every incoming envelope, passes replies (type
 * 10) to a ThreadInterface from which readEnvelope takes them, and hands free-floating messages
 * (type 30) to listeners behind a flood brake. An optional LineWakeupToggler writes empty lines
 * periodically as a keep-alive. doOpenConnection must run before any reading or writing, and
 * closeConnection stops both threads while leaving the connector reopenable.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.StoppableThread;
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
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/** class for connecting with a QUARTERBACK server in connectionbound mode.
*/

public class CBServerConnector extends SessionedServerConnector {
    
    /**
     * Flood brake: if MAXFLOODCOUNT more free-floating messages arrive within FLOODTIME ms of the
     * first one in a window, the reader pauses SLEEPTIME ms before its next read.
     */
    public static final int FLOODTIME = 1000, MAXFLOODCOUNT = 5;
    public static final int SLEEPTIME = 3000;
    /**
     * Keep-alive interval of 13 minutes, that is 780000 ms.
     */
    protected static final long LINETOGGLETIME = 13 * 60 * 1000;

    /**
     * Shared by all connectors; each new ReaderThread increments it so log lines can tell readers
     * apart.
     */
    private static int staticreaderno = 0;
    
    protected Socket socket;
    protected ReaderThread reader;
    protected ObjectOutputStream oos;
    protected BufferedWriter bos;
    protected ObjectInputStream ois;
    protected BufferedReader bis;
    protected String host;
    protected int port;
    protected String pname;
    protected List pvp;
    protected boolean forcestring;
    /**
     * When set, every line written gets an extra empty line after it, in the handshake as well as
     * in writeEnvelope.
     */
    protected boolean emptyafter;
    protected boolean printerr = true;
    protected LineWakeupToggler lwt;
    /**
     * Queue between the reader thread, which produces into it, and readEnvelope, which consumes
     * from it; replaced on each open.
     */
    protected ThreadInterface syncti;
    /**
     * Passed to setupConnectionParameters together with the server's info map; the shorter
     * constructors use 3.
     */
    protected int encryptionstrategy = 3;

    /**
       Constructor for the CBServerConnector.
    */
    public CBServerConnector(String xhost, int xport, String xpname, List xpvp,
			    boolean xforcestring, boolean xemptyafter, int xencstrat) {
	super();
	host = xhost;
	port = xport;
	pname = xpname;
	pvp = xpvp;
	forcestring = xforcestring;
	emptyafter = xemptyafter;
	encryptionstrategy = xencstrat;
    }

    /** Constructor using the default encryption strategy.
    */
    
    public CBServerConnector(String host, int port, String pname, List pvp, boolean forcestring, boolean emptyafter) 
    throws IOException {
	this(host, port, pname, pvp, forcestring, emptyafter, 3);
    }

    /** Constructor using an explicit encryption strategy.
    */
    public CBServerConnector(String host, int port, String pname, List pvp, int encstrat) 
    throws IOException {this(host, port, pname, pvp, false, false, encstrat); }

    /** Constructor using the default encryption strategy.
    */
    
    public CBServerConnector(String host, int port, String pname, List pvp) throws IOException {this(host, port, pname, pvp, false, false, 3); }


    /** Query-start for servers where the password etc. is of no concern. */
    public CBServerConnector(String host, int port, int encstrat) throws IOException {this(host, port, "", null, false, false, encstrat); }

    /** Query-start for servers where the password etc. is of no concern. */
    public CBServerConnector(String host, int port) throws IOException {this(host, port, "", null, false, false, 3); }

    /** establish a connection. */
    protected void doOpenConnection() throws IOException {
	// The handshake always uses a plain socket with ISO-8859-15 lines on the given port; the 40 s
	// read timeout keeps a silent server from blocking this call forever.
	socket = new java.net.Socket(host, port);
        socket.setSoTimeout(40 * 1000);
	bos = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-15"));
	bis = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-15"));
	try{
            bos.write("CONNECTIONBOUND"); bos.newLine(); 
	    if (emptyafter) bos.newLine(); 
	    bos.flush();
	    // The server must answer exactly OK; a null answer, meaning the stream ended, also fails.
	    String answer = bis.readLine();
	    if (!"OK".equals(answer)) throw new IOException("Could not switch server to bound connection");
            bos.write("GETCONNECTIONINFO \"" + pname + "\""); bos.newLine(); 
	    if (emptyafter) bos.newLine(); 
	    bos.flush();
	    // Only the first reply of the envelope is used; type 20 marks success, and its result is
	    // then cast to a Map.
	    ServerReply sr = Str2ObjParser.createReplyEnvelope(bis.readLine()).getFirstReply();
            if (sr.getReplyType() != 20) throw new IOException("error.getconnectioninfo|" + sr.getResult());
            Map m = (Map)sr.getResult();
            // Hands the server's map to the inherited setup; the checks below then read encrypted,
            // encodingmode and connectionport.
            setupConnectionParameters(forcestring, pvp, encryptionstrategy, m);
	    // Only unencrypted string mode 20 keeps the handshake socket and its ISO-8859-15 streams;
	    // any other combination closes them and reconnects to connectionport. For example,
	    // encrypted with mode 20 opens an SSL socket and builds fresh ISO-8859-15 streams on it.
	    if (encrypted || encodingmode != 20) {
	        bos.close(); bis.close(); socket.close(); // start new
	        // establish socket
	        if (encrypted) {
                    socket = (SSLSocket)sslfactory.createSocket(host, connectionport);
                    ((SSLSocket)socket).setEnabledCipherSuites(sslciphers);
                    SSLParameters sp = ((SSLSocket)socket).getSSLParameters();
                    // Makes the TLS handshake check the server certificate against the host name,
                    // as HTTPS does.
                    sp.setEndpointIdentificationAlgorithm("HTTPS");
                    ((SSLSocket)socket).setSSLParameters(sp);
                    // Encrypted sockets get no read timeout, so the reader blocks until data
                    // arrives or the socket closes; plain sockets keep 40 s.
                    socket.setSoTimeout(0);
                }else {
                    socket = new java.net.Socket(host, connectionport);
                    socket.setSoTimeout(40 * 1000);
                }
                // setup encoding to be used
                switch (encodingmode) {
                    // Mode 10 exchanges serialized ServerEnvelope objects, and the reader then
                    // uses ois instead of bis.
                    case 10:
                        oos = new ObjectOutputStream(socket.getOutputStream());
                        ois = new ServerEnvelopeInputStream(socket.getInputStream());
                        break;
                    case 20:
                        bos = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-15"));
                        bis = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-15"));
                        break;
                    case 30:
                        bos = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                        bis = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                        break;
                }
            }
        }catch (IOException ee) {         // not successful
            // Any handshake or reconnect failure closes the streams and socket and rethrows, so
            // connected stays false and no reader starts.
            bos.close(); bis.close(); socket.close(); // done
            throw ee;
        }
	// start reader thread
	syncti = new ThreadInterface();
	reader = new ReaderThread();
	int readerprio = reader.getPriority();
	// Raises the reader one step above its inherited priority so incoming data is drained
	// promptly, capped at MAX_PRIORITY.
	if (readerprio < Thread.MAX_PRIORITY) reader.setPriority(readerprio + 1);
	reader.start();
	setConnected(true);
   }

    /**
     * Idempotent: true starts a keep-alive thread only if none runs, and false stops and drops it
     * only if one runs.
     */
    public void setSendKeepAlive(boolean doit) {
	if (doit && lwt == null) {lwt = new LineWakeupToggler(); lwt.start();}
	else if (!doit && lwt != null) {lwt.stopGracefully(); lwt = null; }
    }

    /**
     * Close the current connection, but do not destroy the connector
     * object, so the connection can be reopened later.
     **/
    
    
    public void closeConnection() {
        if (!connected) return;
	// Flagging the reader first makes the exception caused by closing the socket below end its
	// loop quietly instead of calling closeOnDesaster.
	reader.stopMe();
	if (lwt != null) {lwt.stopGracefully(); lwt = null;}
	// Shortens the read timeout so a reader still blocked in a read wakes within 2 s.
	try{socket.setSoTimeout(2000);}
	catch(java.net.SocketException e) {}
	try{
	    socket.close();
	}
	catch(java.io.IOException ioe) {}
	// With the streams dropped, a later doOpenConnection builds new ones; until then writeEnvelope
	// fails its connected check.
	ois = null; bis = null; oos = null; bos = null;
	socket = null;
	setConnected(false);
    }

    protected void closeOnDesaster() {
        // Closes first, so listeners notified by fireDesaster already see the connector
        // disconnected.
        closeConnection();
	fireDesaster();
    }

    /** set the priority of the line reader thread.
     */
    public void setReaderPriority(int newprio) {
	if (reader != null) reader.setPriority(newprio);
    }

    /** write an envelope to the socket-connection, comply with bound-mode handling.
    @param se the envelope. If null, only an empty line is sent in string mode.
    */

    protected synchronized void writeEnvelope(ServerEnvelope se) throws IOException {
        // Synchronized so keep-alive lines from the toggler and requests from callers never
        // interleave on the stream.
        if (!connected) throw new IOException("error.notconnected");
        if (encodingmode == 10) {
            if (oos == null) throw new IOException("error.streamisnull");
            oos.writeObject(se);
            // reset clears the stream's record of objects already written, so an envelope object
            // written again is sent in full with its current state rather than as a back
            // reference.
            oos.reset();
        } else {
            if (bos == null) throw new IOException("error.streamisnull");
            // A null envelope writes only the line end, which is the keep-alive empty line.
            if (se != null) bos.write(Obj2StrParser.parseRequest(se, true));
	    bos.newLine();
	    if (emptyafter) bos.newLine();
	    bos.flush();
	}
    }

    /** read an envelope off the read-queue and return it. 
    @exception IOException in case of exception in synchronous thread interface.
    */
    protected ServerEnvelope readEnvelope() throws IOException {
	// Blocks in the ThreadInterface until the reader produces a reply envelope.
	return (ServerEnvelope)syncti.consume();
    }

    /** line reader thread.
     */

    private final class ReaderThread extends Thread {

	private boolean continueloop;
	private boolean stopme;
	private boolean floodsleep = false;
	private long floodstart = -1;
	private int floodcount = -1;
	/**
	 * Numbered from 1 upward across all connectors and used only in log output.
	 */
	private int readernum = ++staticreaderno;

	public ReaderThread() throws IOException {
	    super("ServerConnector Reader");
	    continueloop = true; stopme = false;
	}
 
	public void stopMe() {stopme = true;}

	public void run(){
	    ServerEnvelope se;
	loop:
	    while(continueloop == true && !stopme) {
		try{
		    // Set by the flood brake below; the pause comes before the next read, so incoming data
		    // waits in the socket meanwhile.
		    if (floodsleep) {
			synchronized(this) {
			    try{
				wait(SLEEPTIME);
			    }
			    catch (InterruptedException ie1) {}
			}
			floodsleep = false;
		    }
		    if (encodingmode == 10) se = (ServerEnvelope)ois.readObject();
		    else {
		        String line = bis.readLine();
		        if (line == null) throw new IOException("null line read");
		        se = Str2ObjParser.createReplyEnvelope(line);
                    }
		    // An envelope read while closeConnection is running is dropped.
		    if (stopme) break loop;
		    switch (se.type) {
		    case 10: try{
                           syncti.produce(se);
                           // A closing reply is still delivered, and then the loop ends.
                           if (se.isClosingReply()) continueloop = false;
                              }
                              catch(IOException e4) {if (printerr) System.err.println("Error while passing to synchronous thread interface. Very strange...");}
                              break;
		    case 30   :  // free-floating message
			if (mess != null) mess.logObject("Cl-"+ readernum + " FF - " + Obj2StrParser.parseEnvelopeAsReply(se, false));
			// check against the flood-time barrier
			long thistime = System.currentTimeMillis();
			// Worked example: the first message finds floodcount -1 or an old floodstart and opens
			// a window with floodcount 5; messages two to six within 1000 ms of it count down 4,
			// 3, 2, 1, 0, and the sixth sets floodsleep and floodcount -1, so the message after it
			// opens a fresh window.
			if (floodstart >= (thistime - FLOODTIME) && 
			    floodcount >= 0) {if (--floodcount == 0) {floodsleep = true; floodcount = -1; }}
			else {floodcount = MAXFLOODCOUNT; floodstart = thistime;}
			fireFreeFloatingMessage(se);
			break;
                    // Any other envelope type is read and ignored.
                    default:
		    }
		}
		catch(java.io.InterruptedIOException e4) {
		    // Read timeouts, such as the 40 s plain-socket timeout, just restart the read, so an
		    // idle connection stays open.
		    if (!stopme) continue loop;
		} catch(SocketException e3) {
		    if (!stopme) {
                        if (printerr) System.err.println("ServerConnector.Reader " + readernum +": " + e3.toString());                     
                        // An unexpected socket error or end of stream tears down the connection
                        // and notifies listeners.
                        closeOnDesaster();
                        continueloop = false;
                    }
                } catch (IOException e) {
		    // other side disconnected - stop loop
		    if (!stopme) {
                        if (printerr) System.err.println("ServerConnector.Reader " + readernum +": " + e.toString());                     
                        closeOnDesaster();
                        continueloop = false;
                    }
                } catch (ClassNotFoundException e2) {
		    // other side not conforming to object-encoding
		    if (printerr) System.err.println("ServerConnector.Reader " + readernum +": " + e2);
                    // A failure to decode an object ends reading, but neither closes the
                    // connection nor notifies listeners.
                    continueloop = false;
                }
	    }
	    // Reached on every exit from the loop, whether through stopMe, a closing reply or an
	    // error.
	    syncti.close();
        }
    }

    /** toggle the keepalive information into the socket messaging with the server.
     */
    private final class LineWakeupToggler extends StoppableThread {

	private long sleeptime;

	public LineWakeupToggler(long xst) {
	    super(); sleeptime = xst; setPriority(MIN_PRIORITY);
	}
	
	public LineWakeupToggler() {
	    this(LINETOGGLETIME);
	}
	
	public void run(){
	    setPriority(MIN_PRIORITY);
	    // The first empty line is written right after start and then one every sleeptime ms; a
	    // failed write ends the thread.
	    synchronized(this) {
	        while(!shouldBeStopped()) {
	            try{writeEnvelope(null);}
	            catch(java.io.IOException ioe1) {break;}
	            try{wait(sleeptime);}
	            catch(java.lang.InterruptedException ie) {}
	        }
	    }
	}
        
        public synchronized void stopGracefully() {
            super.stopGracefully();
            // Wakes the wait in run, so the loop rechecks shouldBeStopped at once rather than
            // after up to 13 minutes.
            notifyAll();
        }

    }
    
 }
