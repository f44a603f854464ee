/*
 * Talks to the server without a persistent connection: every query opens a new socket, sends one
 * request line, reads one reply line and closes it. openConnection runs first, and again whenever
 * mustbereestablished is set, on a short-lived socket. It gets a reference number that tags later
 * requests and negotiates encryption, moving to the server's SSL port with the cipher suites both
 * sides know when SSL is chosen. query then stamps each envelope with that reference and a rising
 * sequence number. It turns a first reply of type 100, or any I/O failure, into an IOException
 * after calling connDesaster.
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
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class CLServerConnector extends LegacyServerConnector {

    /**
     * refnr is handed out by the server and sent as target in every request; seq restarts at 1
     * after each openConnection.
     */
    private int refnr;
    private int seq;
    /**
     * Both are set only when SSL mode is chosen in openConnection.
     */
    private SSLSocketFactory clsslfac;
    private String[] ciphers;

    /** Constructor for connection entity with given host, port and eSS/eRS */
    public CLServerConnector(String xhost, int xport, String pname, Vector pvp, String encstrat)
            throws IOException {
        super(xhost, xport, pname, pvp, false, false, encstrat);
    }

    /** Constructor for connection entity with given host and port and
        default eSS/eRS */    
    public CLServerConnector(String xhost, int xport, String pname, Vector pvp)
            throws IOException {
        super(xhost, xport, pname, pvp, false, false, "onwanted");
    }

    /** Constructor for connection entity with given host, port and eSS/eRS
        and default port name */    
    public CLServerConnector(String host, int port, String encstrat)
            throws IOException {
        this(host, port, "", null, encstrat);
    }

    /** Constructor for connection entity with given host and port and default port name and
        default eSS/eRS */    
    public CLServerConnector(String host, int port)
            throws IOException {
        this(host, port, "", null);
    }

    /** Constructor for connection entity with localhost and given port and default port name and
        default eSS/eRS */
    public CLServerConnector(int port)
            throws IOException {
        // Same as the host and port constructor with "localhost" as host.
        this("localhost", port, "", null);
    }

    protected void openConnection() throws IOException {
        Socket s = new Socket(host, port);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
        BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
        // Both commands go in one line, and the answer comes back as one line holding two replies.
        bw.write("NEWCONNECTIONLESS;GETCONNECTIONINFO");
        bw.newLine();
        bw.flush();
        String answer = br.readLine();
        bw.close();
        br.close();
        // The negotiation socket is closed before the answer is checked, so a rejected answer
        // leaves no socket open.
        s.close();
        Vector srs = Str2ObjParser.createReplyEnvelope(answer).getReplies();
        // Exactly two replies are required, the first for the reference number and the second for
        // the connection info.
        if (srs.size() != 2) {
            throw new IOException("error.wrongnumberofanswers");
        }
        ServerReply src = (ServerReply) srs.get(0);
        if (src.getReplyType() != 20) {
            throw new IOException("error.connectionlessnotsupportedbyserver");
        }
        refnr = ((Integer) src.getResult()).intValue();
        seq = 1;
        // connection negotiation: get_connection_info for encryption supported advice
        src = (ServerReply) srs.get(1);
        // A second reply that is not type 20 means the server gave no connection info, so the
        // connection stays unencrypted.
        if (src.getReplyType() != 20) {
            // server does not understand connection_info
            // no encryption possible
            encmode = false;
            sslmode = false;
            return;
        }
        Map m = (Map) src.getResult();
        // The local strategy and the server's ENCRYPTIONWISH are mapped to numbers by ess and ers
        // before getEncryptionAdvice combines them.
        encmode = getEncryptionAdvice(ess.symbolToNumeric(encryptionstrategy), ers.symbolToNumeric((String) m.get("ENCRYPTIONWISH")));
        if (encmode) {
            // If encryption is advised, SSL must be offered by the server and available locally;
            // otherwise the open fails instead of falling back to plain text.
            sslmode = m.containsKey("SSLPORT") && sslAvailable();
            if (!sslmode) {
                throw new IllegalStateException("error.encrypt.nocommonsystem");
            }
        } else {
            sslmode = false;
        }
        objmode = false;
        if (sslmode) {
            // From here on, every query connects to the SSL port instead of the constructor's
            // port.
            port = ((Integer) m.get("SSLPORT")).intValue();
            clsslfac = (SSLSocketFactory) SSLSocketFactory.getDefault();
            ciphers = clsslfac.getSupportedCipherSuites();
            List serverciphers = (List) m.get("SSLCIPHERS");
            if (serverciphers == null || serverciphers.size() == 0) {
                throw new IllegalStateException("error.encrypt.noserverciphers");
            }
            // keep only the client ciphers the server supports too
            List resultciphers = new ArrayList();
            // Client order is kept: with client suites A, B, C and server suites C, B, D, the
            // result is B, C.
            for (int i = 0; i < ciphers.length; i++) {
                if (serverciphers.contains(ciphers[i])) {
                    resultciphers.add(ciphers[i]);
                }
            }
            if (resultciphers.size() == 0) {
                throw new IllegalStateException("error.encrypt.nocommonciphers");
            }
            ciphers = new String[resultciphers.size()];
            for (int i = 0; i < ciphers.length; i++) {
                ciphers[i] = (String) resultciphers.get(i);
            }
        }

        sr = new ServerRequest();

        // Cleared here so query stops reopening until something sets the flag again.
        mustbereestablished = false; // no open connection
    }

    public void close() {
        queryNE(10);
    }

    public synchronized ServerEnvelope query(ServerEnvelope se) throws IOException {
        try {
            // Reopening also replays reestablishcommands so the fresh reference gets the earlier
            // session state.
            if (mustbereestablished) {
                openConnection();
                if (reestablishcommands != null) {
                    queryNE(reestablishcommands);
                }
            }
            if (csp != null) {
                csp.connectionBusy();
            }
            Socket s = null;
            if (sslmode) {
                // A fresh TLS socket per query, limited to the ciphers agreed in openConnection.
                s = clsslfac.createSocket(host, port);
                ((SSLSocket) s).setEnabledCipherSuites(ciphers);
                SSLParameters sslparams = ((SSLSocket) s).getSSLParameters();
                sslparams.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) s).setSSLParameters(sslparams);
            } else {
                s = new Socket(host, port);
            }
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
            BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
            se.setTarget(refnr);
            // Post-increment: the first query after openConnection sends sequence 1, the next 2.
            se.setSequence(seq++);
            Obj2StrParser.parseRequest(se, true);
            bw.write(Obj2StrParser.parseRequest(se, true));
            bw.newLine();
            bw.flush();
            // The sender is informed once the request has been flushed, before the reply is read.
            se.informSender();
            String line = br.readLine();
            ServerEnvelope retval = Str2ObjParser.createReplyEnvelope(line);
            bw.close();
            br.close();
            s.close();

            // a first reply of type 100 is turned into an exception
            ServerReply[] srs = retval.getReplyArray();
            if (srs.length > 0 && srs[0].type == 100) {
                throw new IOException(srs[0].getResult().toString());
            }

            if (csp != null) {
                csp.connectionIdle();
            }
            return retval;
        } catch (IOException e2) {
            // Every IOException, including the one made from a type 100 reply, triggers
            // connDesaster and is rethrown with the original's toString as message.
            connDesaster();
            throw new IOException(e2.toString());
        }
    }
}
