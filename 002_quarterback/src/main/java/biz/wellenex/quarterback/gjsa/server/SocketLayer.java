/*
 * Serves one accepted client connection on its own thread. run first records the peer's host name
 * and dotted IP, then wraps the socket in object streams or line-based text streams. It then waits
 * up to ten seconds for a first envelope, and that envelope picks one of three paths: answer it at
 * once, open a connectionless session, or pass this layer and the envelope to a ServerThreadBase
 * loop. The internalsocketclosing flag decides whether run's finally block or closeSocket closes
 * the socket.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerEnvelopeInputStream;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.gjsa.Str2ObjParser;
import biz.wellenex.quarterback.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

public class SocketLayer extends Thread {


// constants

public static final int INITIALTIMEOUT = 10000; // msec


// variables
public GJSAServer myserv;

protected Socket socket;
protected boolean encrypted;
protected boolean objectbased;

private BufferedReader socketreader;
private BufferedWriter socketwriter;
private ObjectInputStream socketinputstream;
private ObjectOutputStream socketoutputstream;

private Logger mess;
private String clienthostname;
private String clienthostip;
private InetAddress remoteaddress;

/**
 * Starts true, so that a failure early in run still lets the finally block close the socket. While
 * it is true, closeSocket does nothing; once it is false, only closeSocket closes the socket.
 */
private boolean internalsocketclosing = true; // set to false by the ServerWriter
// as soon as it uses the socket


// constructors
public SocketLayer( GJSAServer gx, Socket sx, boolean ex, boolean ox) {
    myserv = gx;
    socket = sx;
    encrypted = ex;
    objectbased = ox;
    mess = myserv.getLogger("MESS");
} // SocketLayer()


// service methods

public ServerEnvelope readFromSocket(ServerThreadBase stb) throws IOException, ClassNotFoundException {
    ServerEnvelope retval = null;
    if( objectbased ) {
        Object o = null;
        // Keeps reading while readObject returns null, and refreshes the caller's interaction
        // timestamp after every read, including the null ones.
        while ( o == null ) {
            o = socketinputstream.readObject();
            if( stb != null )
            	stb.updateInteractionTimestamp();
        }
        retval = (ServerEnvelope)o;
    }
    else {
        String line = "";
        // Blank lines are skipped. The timestamp is refreshed before the null check, so end of
        // stream still counts as activity just before it becomes an IOException.
        while ( line.length() == 0 ) {
            line = socketreader.readLine();
            if( stb != null )
            	stb.updateInteractionTimestamp();
            if( line == null ) // connection terminated for reading
                throw new IOException("null line read");
        }
        retval = Str2ObjParser.createRequestEnvelope(line);
    }
    // Stamps the envelope with the peer address recorded in run, so run must have set the address
    // and the streams before any read.
    retval.setSource(remoteaddress);
    return retval;
}

/**
 * Overload with no timestamp refresh, used by run for the first envelope before any
 * ServerThreadBase exists.
 */
public ServerEnvelope readFromSocket() throws IOException, ClassNotFoundException {
	return readFromSocket(null);
}

public void writeToSocket(ServerEnvelope se) throws IOException {
    if (objectbased) {
        socketoutputstream.writeObject(se);
        // reset clears the stream's table of objects already sent, so a later write of the same,
        // changed envelope is sent in full rather than as a back-reference to the old copy.
        socketoutputstream.reset();
    } else {
        // Text mode sends one reply per line and flushes it so the client can read it at once.
        socketwriter.write(Obj2StrParser.parseReply(se,true));
        socketwriter.newLine();
        socketwriter.flush();
    }
    // informSender runs only after the write succeeded, since a failed write throws first.
    se.informSender();
}

public void setSoTimeout(int millis) throws SocketException {
	socket.setSoTimeout(millis);
}

/**
 * Matches when the host name ends with the pattern or the IP starts with it, e.g. pattern "10.1."
 * matches 10.1.2.3. Both fields are filled in by run.
 */
public boolean clientMatchesPattern(String pattern) {
    if(!clienthostname.endsWith(pattern) && !clienthostip.startsWith(pattern) )
        return false;
    return true;
}

public InetAddress getClientInetAddr() {
    return remoteaddress;
}

public String getClientHostName() {
    return clienthostname;
}

public String getClientHostIP() {
    return clienthostip;
}

public boolean isEncrypted() {
    return encrypted;
}

public void setInternalSocketClosing(boolean b) {
    internalsocketclosing = b;
}

public boolean isInternalSocketClosing() {
    return internalsocketclosing;
}

public void closeSocket() {
    // While the flag is true the socket is left for run's finally block; close errors are ignored.
    if( internalsocketclosing )
        return;
    try {
	socket.close();
    } // try
    catch (IOException e) { // ignore intentionally.
    } // catch
} // closeSocket()

public void run()  {
    remoteaddress = socket.getInetAddress();
    clienthostname = remoteaddress.getHostName();
    byte[] rawip = remoteaddress.getAddress();
    StringBuffer sb = new StringBuffer();
    // Masking each signed byte with 0xff makes it unsigned, e.g. byte -64 becomes 192; a dot
    // follows every byte but the last.
    for( int i = 0; i < rawip.length; i++ )
        sb.append(String.valueOf(((int)rawip[i])&0xff)+((i<(rawip.length-1)) ? "." : ""));
    clienthostip = sb.toString();

    String clientdesc = clienthostname+" ("+clienthostip+")";

    try {
        try {
            if (objectbased) {
                socketinputstream = new ServerEnvelopeInputStream(socket.getInputStream());
                socketoutputstream = new ObjectOutputStream(socket.getOutputStream());
            }
            else {
                socketreader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                socketwriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            }
        } catch( IOException ioe ) {
            mess.logObject("SLY - Creating "+( objectbased ? "object" : "string" )+
                    " based socket wrapper for "+clientdesc+
                    " gave "+ioe.toString());
            // Skips request handling and goes straight to finally, which closes the socket while
            // the flag is still true.
            throw new InternalHandlingException( this );
        }

	try {
	    // wait for the first query for 10 seconds
	    ServerEnvelope se;
	    // Set before the first read so that a silent client ends in SocketTimeoutException, which
	    // has its own catch because it is not a SocketException.
	    setSoTimeout(INITIALTIMEOUT);
	    se = readFromSocket();
	    // A positive target is answered by one handleCLEnvelope call and one write; run then ends
	    // and finally closes the socket.
	    if (se.getTarget() > 0) { // means that connection can be immediately closed
		se = myserv.handleCLEnvelope(se, encrypted);
		writeToSocket(se);
	    }
	    else { // target is 0
		List queries = se.getRequests();
		// An empty request list falls through to the connection-bound branch below.
		if ( queries.size() > 0 && (((ServerRequest)queries.get(0)).getCommand() == 72 ) ) {
		    // OPENCONNECTIONLESS
		    if ( myserv.isCLSupported() ) {
			// Both timeouts are read from configuration as seconds and turned into milliseconds.
			ServerThreadBase stb = new ServerThreadBase(myserv,remoteaddress,true,
								    myserv.getInteger("CONNECTIONLESSNONAUTHTIMEOUT")*1000,
								    myserv.getInteger("CONNECTIONLESSAUTHTIMEOUT")*1000);
			myserv.registerThreadBase(stb);
			se = stb.reply(se);
			// Requests are removed so the envelope written back carries only replies.
			se.removeRequests();
		    }
		    else {
			se.removeRequests();
			se.addReply(new ServerReply(70,
						    "error.connectionlessdisabled"));
		    }
		    writeToSocket(se);
		}
		else {
		    ServerThreadBase stb = new ServerThreadBase(myserv,remoteaddress,false,
								myserv.getInteger("CONNECTIONBOUNDNONAUTHTIMEOUT")*1000,
								myserv.getInteger("CONNECTIONBOUNDAUTHTIMEOUT")*1000);
                    myserv.registerThreadBase(stb);
		    // Naming the thread after the connection number makes it easy to find among threads.
		    setName("ServerThreadBase-"+stb.getConnectionNr());
		    // When the loop returns, finally closes the socket only if internalsocketclosing is
		    // then true.
		    stb.loopSynchronous(this,se);
		}
	    } // else(target is 0)
	} // try
	catch( SocketException sex ) {
	    mess.logObject("SLY - "+clientdesc+" gave "+sex);
	    // Each failure sets the flag, so finally closes the socket even if it had been cleared
	    // earlier.
	    internalsocketclosing = true;
	} // catch SocketException
	catch( SocketTimeoutException stex ) {
	    mess.logObject("SLY - "+clientdesc+" did not give a first query in time. Closing connection");
	    internalsocketclosing = true;
	} // catch SocketTimeoutException
	catch( IOException ioex ) {
	    mess.logObject("SLY - "+clientdesc+" gave "+ioex);
	    internalsocketclosing = true;
	} // catch IOException
	catch( ClassNotFoundException cnfe ) {
	    mess.logObject("SLY - "+clientdesc+" gave "+cnfe);
	    internalsocketclosing = true;
	}
    } catch( InternalHandlingException ihex ) {
    } finally {
        if( internalsocketclosing )
	    try {
		socket.close();
	    } // try
	    catch (IOException e) { // ignore intentionally.
	    } // catch
    } // finally
} // SocketLayer.run()

/**
 * Marks a stream-wrapper failure that has already been logged; run catches it and ignores the
 * owner field.
 */
private static class InternalHandlingException extends Exception {

    final SocketLayer owner;

    public InternalHandlingException( SocketLayer layer ) {
	owner = layer;
    }
} // class InternalHandlingException

} // end class SocketLayer
