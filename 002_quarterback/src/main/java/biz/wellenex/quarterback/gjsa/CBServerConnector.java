/*
 * Client connector that keeps one socket bound to a server session. doOpenConnection sends two
 * text commands, CONNECTIONBOUND and GETCONNECTIONINFO, over a plain socket, and may reopen on
 * another port with TLS, Java object streams or both, based on the returned map. A ReaderThread
 * then reads envelopes without pause: type 10 replies go through the ThreadInterface that
 * readEnvelope consumes, and type 30 free-floating messages go to listeners, with a pause when
 * they come too fast. writeEnvelope is synchronized, so callers and the LineWakeupToggler
 * keep-alive never interleave writes. closeConnection stops both threads and drops the streams,
 * and closeOnDesaster adds a notice to listeners after a read failure.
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
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/** 'CB' stands for 'Connection Bound'
 */
public class CBServerConnector extends SessionedServerConnector {

    /**
     * Flood window in milliseconds, measured from the first free-floating message of a window.
     */
    public static final int FLOODTIME = 1000;
    public static final int MAXFLOODCOUNT = 5; //consider a flood if this many FF appear within FLOODTIME
    /**
     * How long, in milliseconds, the reader waits before its next read once a flood is detected.
     */
    public static final int SLEEPTIME = 3000;
    /**
     * Keep-alive interval in milliseconds (780 seconds) used by the one-argument LineWakeupToggler
     * constructor.
     */
    protected static final long LINETOGGLETIME = 780000;
    /**
     * Class-wide counters that give each reader and keep-alive thread a number for log lines; they
     * are not synchronized.
     */
    private static int staticreaderno = 0;
    private static int staticlwtno = 0;
    //data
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
    protected boolean emptyafter;
    protected boolean printerr = true;
    protected LineWakeupToggler lwt;
    protected ThreadInterface syncti;
    /**
     * Passed to setupConnectionParameters during the handshake; the shorter constructors use 3
     * when none is given.
     */
    protected int encryptionstrategy = 3;

    public CBServerConnector(String xhost, int xport, String xpname, List xpvp, boolean xforcestring, boolean xemptyafter, int xencstrat) {
        super();
        System.out.println("opening SessionConnector " + myscno);
        host = xhost;
        port = xport;
        pname = xpname;
        pvp = xpvp;
        forcestring = xforcestring;
        emptyafter = xemptyafter;
        encryptionstrategy = xencstrat;
    }

    public CBServerConnector(String host, int port, String pname, Vector pvp, boolean forcestring, boolean emptyafter) throws IOException {
        this(host, port, pname, pvp, forcestring, emptyafter, 3);
    }

    public CBServerConnector(String host, int port, String pname, Vector pvp, int encstrat) throws IOException {
        this(host, port, pname, pvp, false, false, encstrat);
    }

    public CBServerConnector(String host, int port, String pname, Vector pvp) throws IOException {
        this(host, port, pname, pvp, false, false, 3);
    }

    public CBServerConnector(String host, int port, int encstrat) throws IOException {
        this(host, port, "", null, false, false, encstrat);
    }

    public CBServerConnector(String host, int port) throws IOException {
        this(host, port, "", null, false, false, 3);
    }

    /**
     * Must run before any write or read, since it creates the streams, syncti and the reader that
     * writeEnvelope and readEnvelope rely on.
     */
    protected void doOpenConnection() throws IOException {
        socket = new Socket(host, port);
        // With a 40 second timeout, a silent server makes reads throw a timeout exception, which
        // the reader catches and retries instead of blocking forever.
        socket.setSoTimeout(40000);
        bos = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        bis = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        try {
            bos.write("CONNECTIONBOUND");
            bos.newLine();
            // With emptyafter, every command ends with an extra blank line, the same as in
            // writeEnvelope.
            if (emptyafter) {
                bos.newLine();
            }
            bos.flush();
            String answer = bis.readLine();

            if (!"OK".equals(answer)) {
                throw new IOException("Could not switch server to bound connection");
            }

            bos.write("GETCONNECTIONINFO \"" + pname + "\"");
            bos.newLine();
            if (emptyafter) {
                bos.newLine();
            }
            bos.flush();
            ServerReply sr = Str2ObjParser.createReplyEnvelope(bis.readLine()).getFirstReply();
            // Any reply type other than 20 is treated as a refusal, and its result goes into the
            // exception text.
            if (sr.getReplyType() != 20) {
                throw new IOException("error.getconnectioninfo|" + sr.getResult());
            }
            Map m = (Map) sr.getResult();
            // werte muessen in variablen gespeichert werden
            setupConnectionParameters(forcestring, pvp, encryptionstrategy, m);
            // A plain text session keeps the handshake socket; otherwise that socket is closed and
            // a new one is opened on connectionport.
            if (encrypted || objectmode) {
                // reopen connection
                bos.close();
                bis.close();
                socket.close();
                if (encrypted) {
                    socket = sslfactory.createSocket(host, connectionport);
                    ((SSLSocket) socket).setEnabledCipherSuites(sslciphers);
                    SSLParameters sslparams = ((SSLSocket) socket).getSSLParameters();
                    // HTTPS endpoint identification makes the TLS handshake check the server
                    // certificate against host.
                    sslparams.setEndpointIdentificationAlgorithm("HTTPS");
                    ((SSLSocket) socket).setSSLParameters(sslparams);
                    // Timeout 0 lets reads on the TLS socket block with no limit, so the reader
                    // never sees timeouts there.
                    socket.setSoTimeout(0);
                } else {
                    socket = new Socket(host, connectionport);
                    socket.setSoTimeout(40000);
                }
                if (objectmode) {
                    oos = new ObjectOutputStream(socket.getOutputStream());
                    // In object mode the text streams are not recreated, and writeEnvelope and the
                    // reader use only oos and ois.
                    ois = new ServerEnvelopeInputStream(socket.getInputStream());
                } else {
                    bos = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    bis = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                }
            }
        } catch (IOException ee) {
            // On any handshake failure the streams and socket are closed before the exception is
            // passed on, so no half-open connection remains.
            bos.close();
            bis.close();
            socket.close();
            throw ee;
        }

        syncti = new ThreadInterface();
        reader = new ReaderThread(this);
        int readerprio = reader.getPriority();
        // The reader gets one priority step above the default unless already at maximum, so
        // incoming replies are drained promptly.
        if (readerprio < Thread.MAX_PRIORITY) {
            reader.setPriority(readerprio + 1);
        }
        reader.start();
        setConnected(true);
    }

    /**
     * Calling this repeatedly with the same value does nothing more: at most one keep-alive thread
     * exists per connector.
     */
    public void setSendKeepAlive(boolean doit) {
        if (doit && lwt == null) {
            lwt = new LineWakeupToggler(this);
            lwt.start();
        } else {
            if (!doit && lwt != null) {
                lwt.stopGracefully();
                lwt = null;
            }
        }
    }

    /**
     * Safe to call more than once, since a disconnected connector returns at once.
     */
    public void closeConnection() {
        if (!connected) {
            return;
        }
        // The flag is set before the socket closes, so the reader's resulting socket exception is
        // taken as a requested stop and not as a failure.
        reader.stopMe();
        if (lwt != null) {
            lwt.stopGracefully();
            lwt = null;
        }
        try {
            socket.setSoTimeout(2000);
        } catch (SocketException e) {
        }

        try {
            socket.close();
        } catch (IOException ioe) {
            System.out.println(ioe);
        }
        ois = null;
        bis = null;
        oos = null;
        bos = null;
        socket = null;

        setConnected(false);

        System.out.println("CBServerConnector.closeConnection() ended successfully");
    }

    // clear connection and inform layer above
    protected void closeOnDesaster() {
        closeConnection();
        fireDesaster();
    }

    public void setReaderPriority(int newprio) {
        if (reader != null) {
            reader.setPriority(newprio);
        }
    }

    /**
     * A null envelope writes only a line end in text mode; the keep-alive thread uses this to send
     * traffic without a request.
     */
    protected synchronized void writeEnvelope(ServerEnvelope se) throws IOException {
        if (!connected) {
            throw new IOException("error.notconnected");
        }
        if (objectmode) {
            if (oos == null) {
                throw new IOException("error.streamisnull");
            }
            oos.writeObject(se);
            // Resetting after each object stops the stream from sending back-references to earlier
            // objects, so changed envelopes are sent again in full.
            oos.reset();
        } else {
            if (bos == null) {
                throw new IOException("error.streamisnull");
            }
            if (se != null) {
                bos.write(Obj2StrParser.parseRequest(se, true));
            }
            // null equals lineended
            bos.newLine();
            if (emptyafter) {
                bos.newLine();
            }
            bos.flush();
        }
    }

    /**
     * Returns the next type 10 envelope that the reader handed to syncti.
     */
    protected ServerEnvelope readEnvelope() throws IOException {
        return (ServerEnvelope) syncti.consume();
    }
    
    /**
     * Reads envelopes until stopped, a closing reply arrives or an error occurs, and then closes
     * syncti.
     */
    private static final class ReaderThread extends Thread {

        private boolean continueloop;
        private boolean stopme;
        private boolean floodsleep;
        private long floodstart;
        private int floodcount;
        private int readernum;
        /** Reference to owner */        
        final CBServerConnector owner;
        
        public ReaderThread(CBServerConnector connector) throws IOException {
            super("ServerConnector Reader");
            owner = connector;
            floodsleep = false;
            // A floodcount of -1 means no window is open, so the first free-floating message
            // always opens one.
            floodstart = -1;
            floodcount = -1;
            readernum = ++staticreaderno;
            continueloop = true;
            stopme = false;
        }

        public void stopMe() {
            stopme = true;
        }

        public void run() {
            ServerEnvelope se;
            String line;
            while (continueloop && !stopme) {
                try {
                    // The pause happens before the next read, so the message that triggered it has
                    // already been delivered.
                    if (floodsleep) {
                        synchronized (this) {
                            try {
                                wait(SLEEPTIME);
                            } catch (InterruptedException e) {
                            }
                        }
                        floodsleep = false;
                    }
                    if (owner.objectmode) {
                        se = (ServerEnvelope) owner.ois.readObject();
                    } else {
                        line = owner.bis.readLine();
                        if (line == null) {
                            throw new IOException("null line read");
                        }
                        se = Str2ObjParser.createReplyEnvelope(line);
                    }
                    // An envelope read after stopMe is dropped without being handled.
                    if (stopme) {
                        break;
                    }
                    switch (se.type) {
                        case 10:
                            try {
                                owner.syncti.produce(se);
                                if (se.isClosingReply()) {
                                    // A closing reply is still passed to syncti before the loop
                                    // ends.
                                    continueloop = false;
                                }
                            } catch (IOException e4) {
                                if (owner.printerr) {
                                    System.err.println("Error while passing to synchronous thread interface. Very strange...");
                                }
                            }
                            break;
                        case 30:
                            if (owner.mess != null) {
                                owner.mess.logObject("Cl-" + readernum + " FF - " + Obj2StrParser.parseEnvelopeAsReply(se, false));
                            }
                            long thistime = System.currentTimeMillis();
                            // Example: the first message sets floodcount to 5; if five more arrive
                            // within 1000 ms of it, they count down 4, 3, 2, 1, 0, and the sixth
                            // sets floodsleep. A message after the window resets the count.
                            if (floodstart < (thistime - FLOODTIME) || floodcount < 0) {
                                floodcount = MAXFLOODCOUNT;
                                floodstart = thistime;
                            } else {
                                floodcount--;
                                if (floodcount == 0) {
                                    floodsleep = true;
                                    floodcount = -1;
                                }
                            }
                            owner.fireFreeFloatingMessage(se);
                            break;
                        // Envelope types other than 10 and 30 are ignored.
                        default:
                    }
                } catch (InterruptedIOException e4) {
                    if (!stopme) {
                        continue;
                    }
                } catch (SocketException e3) {
                    if (stopme) {
                    } else {
                        if (owner.printerr) {
                            System.err.println("ServerConnector.Reader " + readernum + ": " + e3.toString());
                        }
                        owner.closeOnDesaster();
                        continueloop = false;
                    }
                } catch (IOException e) {
                    if (stopme) {
                    } else {
                        if (owner.printerr) {
                            System.err.println("ServerConnector.Reader " + readernum + ": " + e.toString());
                        }
                        owner.closeOnDesaster();
                        continueloop = false;
                    }
                } catch (ClassNotFoundException e2) {
                    if (owner.printerr) {
                        System.err.println("ServerConnector.Reader " + readernum + ": " + e2);
                    }
                    continueloop = false;
                }
            }
            // Runs on every exit from the loop, so readEnvelope users are not left waiting on a
            // dead reader.
            owner.syncti.close();
        }
    }

    /** thread with no reader, only keep the line up so firewalls won't close
     This thread has minimum priority yielding to everyone for timing reasons.
     The sole purpose of this thread is sending dummy packages - owner
     takes care that closeConnection leaves this thread (as well as all others)
     in an unserved but otherwise unchanged state 
     */
    private static final class LineWakeupToggler extends StoppableThread {

        private long sleeptime;
        private int lwtnum;
        /** Reference to owner */        
        final CBServerConnector owner;
        
        /** Constructor */        
        public LineWakeupToggler(CBServerConnector connector, long xst) {
            super();
            owner = connector;
            sleeptime = xst;
            lwtnum = ++staticlwtno;
            setPriority(Thread.MIN_PRIORITY);
        }

        /** Constructor */        
        public LineWakeupToggler(CBServerConnector connector) {
            this(connector, LINETOGGLETIME);
        }

        public void run() {
            System.out.println("LWT " + lwtnum + ": run() started");
            setPriority(Thread.MIN_PRIORITY);
            synchronized (this) {
                while (!shouldBeStopped()) {
                    try {
                        // A failed write, for example after closeConnection, ends the keep-alive
                        // thread.
                        owner.writeEnvelope(null);
                    } catch (IOException e2) {
                        break;
                    }
                    try {
                        // Returns early when stopGracefully calls notifyAll, so a stop request
                        // takes effect without waiting out the full interval.
                        wait(sleeptime);
                    } catch (InterruptedException e) {
                    }
                    System.out.println("LWT " + lwtnum + ": run() woken up");
                }
            }
            System.out.println("LWT " + lwtnum + ": run() ended");
        }

        /**
         * Synchronized so that notifyAll holds the monitor that run waits on.
         */
        public synchronized void stopGracefully() {
            super.stopGracefully();
            notifyAll();
        }
    }
}
