/*
 * Talks to the server without a lasting connection. openConnection uses one short-lived plain
 * socket to get a reference number and connection info, then decides on encryption and the SSL
 * cipher suites both sides share. query opens a fresh socket for every request, stamps the request
 * with the reference number and a rising sequence number, and reads exactly one reply line. An
 * IOException in query calls connDesaster; when mustbereestablished is set, the next query first
 * runs openConnection again and replays reestablishcommands.
 */
package biz.wellenex.quarterback.gjsa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** class for connectionless connections to a QUARTERBACK server.
*/

public class CLServerConnector extends LegacyServerConnector {
    
    /**
     * refnr is the session number that the server sends back and that goes out as the target of
     * each request; seq restarts at 1 with every openConnection.
     */
    private int refnr;
    private int seq;
    private SSLSocketFactory clsslfac;
    /**
     * After openConnection, holds the locally supported suites that the server also lists, in
     * local order.
     */
    private String[] ciphers;
    private int sslport;

    /**
      Constructor for the CLServerConnector.
    */
    public CLServerConnector(String xhost, int xport, String pname, List pvp, String encstrat) throws IOException {
	super(xhost, xport, pname, pvp, false, false, encstrat);
    }

    /** Constructor without an explicit encryption strategy.
    A default strategy 'onwanted' will be used.
    */
    
    public CLServerConnector(String host, int port, String pname, List pvp) throws IOException { 
        this(host, port, pname, pvp, "onwanted");
    }


    /** Query-start for servers where the password etc. is of no concern. */
    public CLServerConnector(String host, int port, String encstrat) throws IOException { 
        this(host, port, "", null, encstrat);
    }

    /** Query-start for servers where the password etc. is of no concern. */
    public CLServerConnector(String host, int port) throws IOException {this(host, port, "", null); }

    /** Query-start for servers running on the same host. */
    public CLServerConnector(int port) throws IOException { this("localhost", port, "", null); }

    /** not really open a connection, but get a session number. */

    protected void openConnection() throws IOException {
        // get the session number
	Socket s = new java.net.Socket(host, port);
	// This handshake is always plain ISO-8859-15 text on the main port, whatever the encryption
	// strategy.
	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "ISO-8859-15"));
	BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-15"));
        bw.write("NEWCONNECTIONLESS;GETCONNECTIONINFO");
        bw.newLine();
        bw.flush();
        String answer = br.readLine();
        bw.close(); br.close();
        s.close();
        // Exactly two replies are expected: the session number, then the connection-info map.
        List srs = Str2ObjParser.createReplyEnvelope(answer).getReplies();
        if (srs.size() != 2) throw new IOException("error.wrongnumberofanswers");
        ServerReply src = (ServerReply)srs.get(0);
        if (src.getReplyType() != 20) throw new IOException("error.connectionlessnotsupportedbyserver");
        refnr = ((Integer)src.getResult()).intValue();
        seq = 1;
        src = (ServerReply)srs.get(1);
        // If the connection info is refused, the session runs unencrypted plain text without
        // consulting the encryption strategy.
        if (src.getReplyType() != 20) {encmode = false; sslmode = false; sr = new ServerRequest(); mustbereestablished = false; return;}
        Map m = (Map)src.getResult();
        // Encryption is chosen from the local strategy and the server's ENCRYPTIONWISH. If chosen,
        // an SSLPORT is required; its absence throws IllegalStateException, which query's
        // IOException handler does not catch.
        encmode = getEncryptionAdvice(ess.symbolToNumeric(encryptionstrategy),
            ers.symbolToNumeric((String)m.get("ENCRYPTIONWISH")));
        if (encmode) {
            sslmode = m.containsKey("SSLPORT");
            if (!sslmode) throw new IllegalStateException("error.encrypt.nocommonsystem");
        } else sslmode = false;
        objmode = false; // not supported for connectionless
        if (sslmode) {
            sslport = ((Integer)m.get("SSLPORT")).intValue();
            clsslfac = (SSLSocketFactory)SSLSocketFactory.getDefault();
            ciphers = clsslfac.getSupportedCipherSuites();
            List serverciphers = (List)m.get("SSLCIPHERS");            
            if (serverciphers == null || serverciphers.size() == 0) throw new IllegalStateException("error.encrypt.noserverciphers");
            // Intersection example: local suites [A, B, C] and server list [C, A] give [A, C].
            List resultciphers = new ArrayList();
            for (int i = 0; i < ciphers.length; i++) {
                if (serverciphers.contains(ciphers[i])) resultciphers.add(ciphers[i]);
            }
            if (resultciphers.size() == 0) throw new IllegalStateException("error.encrypt.nocommonciphers");
            ciphers = new String[resultciphers.size()];
            for (int i = 0; i < ciphers.length; i++) {
                ciphers[i] = (String)resultciphers.get(i);
            }
        }
	// A fresh request object plus the cleared flag mark the session usable again.
	sr = new ServerRequest(); // create new server request
	mustbereestablished = false; 
    }

    /** closes the connection by sending a closing request to the server.
    */
    public void close() {
	// The close request goes through queryNE with code 10, like any other query.
	queryNE(10);
    }

    /** wrapped for reading one answer.
        @param se the request envelope
	@return one complete answer.
	*/
    public synchronized ServerEnvelope query(ServerEnvelope se) throws IOException {
        // find server
        try{
            // A session flagged as broken is renewed first, then stored commands are replayed
            // before the actual request.
            if (mustbereestablished) {
                openConnection(); // reestablish
                if (reestablishcommands != null) queryNE(reestablishcommands); // reinstate storage request if some
            }
            // communications:
            if (csp != null) csp.connectionBusy();
            Socket s = null;
            // Each query uses its own socket, SSL with HTTPS-style host name checking when
            // encryption was chosen; no read timeout is set.
            if (sslmode) {
	      s = clsslfac.createSocket(host, sslport);
	      ((SSLSocket)s).setEnabledCipherSuites(ciphers);
	      SSLParameters sp = ((SSLSocket)s).getSSLParameters();
	      sp.setEndpointIdentificationAlgorithm("HTTPS");
	      ((SSLSocket)s).setSSLParameters(sp);
	    } else {
	      s = new java.net.Socket(host, port);
            }
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "ISO-8859-15"));
            BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-15"));
            // seq is taken even if the request then fails, so numbers can be skipped.
            se.setTarget(refnr);
            se.setSequence(seq++);
            bw.write(Obj2StrParser.parseRequest(se, true));
            bw.newLine();
            bw.flush();
            se.informSender();
            // The reply is one line, and the socket is closed right after reading it.
            String line = br.readLine();
            ServerEnvelope retval = Str2ObjParser.createReplyEnvelope(line);   // take over read answers
            bw.close(); br.close();
            s.close();
            ServerReply[] srs = retval.getReplyArray();
            // A first reply of type 100 is a server error; its text becomes an IOException, which
            // the handler below turns into connDesaster, and connectionIdle is then not reported.
            if (srs.length > 0 && srs[0].type == 100) throw new IOException(srs[0].getResult().toString());
	    if (csp != null) csp.connectionIdle();
	    return retval;
         } catch (IOException e2) {
	    connDesaster();
	    // Only the text of the original exception is kept in the new one.
	    throw new IOException(e2.toString());
         }
   }
}
