/*
 * Starts one GChatServer for the whole class on a port the system picks, with a temporary upload
 * directory and object mode on, and learns that port by reading the server's own log lines until
 * it reports being ready. The tests reach the server only over the network: connect opens a
 * sessioned connection, next waits on a ThreadInterface for free-floating replies, and logLines
 * taps the log to see what the server did with input that never gets an answer. The server and its
 * open connections last across tests, which may run in any order, so the assertions allow for
 * other chatters and earlier replies.
 */
package biz.wellenex.qdemo.chat.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import biz.wellenex.qdemo.chat.clients.SendFileClient;
import biz.wellenex.qdemo.chat.util.GChatReplySymbols;
import biz.wellenex.qdemo.chat.util.GChatRequestSymbols;
import biz.wellenex.quarterback.gjsa.ClassParsers;
import biz.wellenex.quarterback.gjsa.LegacyServerConnector;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.gjsa.SessionConnector;
import biz.wellenex.quarterback.gjsa.SessionedServerConnector;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.LoggingReceiver;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.File;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Drives a GChatServer on a free loopback port with real GJSA client connections. */
public class GChatServerTest {

    /**
     * Set from the log in startServer; every test connects to it, so none can run before
     * startServer has finished.
     */
    public static int port;
    public static GChatServer server;
    /**
     * Passed to the server as UPLOADDIR; the upload test reads its result file from here.
     */
    public static File uploads;

    @BeforeClass
    public static void startServer() throws Exception {
        ClassParsers.load();
        ServerRequest.addChatSymbolHolder(GChatRequestSymbols.instance);
        ServerReply.addChatSymbolHolder(GChatReplySymbols.instance);
        uploads = Files.createTempDirectory("uploads").toFile();
        server = new GChatServer();
        server.setPort(0);
        server.putString("LOCALIP", "127.0.0.1");
        server.putString("UPLOADDIR", uploads.getPath());
        server.putString("SAVEFILE", new File(uploads, "gchat.save").getPath());
        server.putString("LOGGINGPASSWORD", "logpw");
        server.putString("OVERRIDEADMINPASSWORD", "adminpw");
        server.putBoolean("STARTOBJECTMODE", true);
        server.putInteger("MINADDPORT", 30000);
        server.putInteger("MAXADDPORT", 60000);
        // port 0: the listener binds a free port and logs it before it accepts
        BlockingQueue lines = logLines();
        // logLines was called before start, so none of the listener's first lines can be missed.
        server.start();
        String line;
        do {
            line = (String) lines.poll(20, TimeUnit.SECONDS);
            // poll returns null only after 20 seconds without a line, because each logged object,
            // even null, is queued as a string.
            assertNotNull("the server logged no ready listener", line);
            // Every matching listener line overwrites port, so if several log before the ready
            // line, the last one wins.
            Matcher m = Pattern.compile("^LIS - .* at port (\\d+) active$").matcher(line);
            if (m.matches()) port = Integer.parseInt(m.group(1));
        } while (!line.endsWith("NOW READY TO ACCEPT CONNECTIONS ***"));
    }

    /** The lines that the server logs from now on. */
    public static BlockingQueue logLines() {
        final BlockingQueue lines = new LinkedBlockingQueue();
        // Each call attaches another receiver to the MESS logger and none is ever removed, so
        // queues from earlier calls keep filling too.
        server.getLogger("MESS").addReceiver(new LoggingReceiver() {
            public void handleLogObject(Logger src, Object obj) {
                lines.add(String.valueOf(obj));
            }
        });
        return lines;
    }

    /** A connection whose free-floating replies go to ff. */
    public static SessionConnector connect(ThreadInterface ff) throws java.io.IOException {
        SessionedServerConnector ssc = SessionedServerConnector.getSessionedServerConnector("127.0.0.1", port);
        if (ff != null) ssc.addFreeFloatingReceiver(ff);
        return ssc.openConnection();
    }

    /** Waits for the next free-floating reply of the given type and returns its result. */
    public static Map next(ThreadInterface ff, int type) throws Exception {
        // Blocks in consume and drops envelopes and replies of every other type; it has no limit
        // of its own, so a reply that never comes is stopped only by the test timeout.
        while (true) {
            ServerEnvelope se = (ServerEnvelope) ff.consume();
            for (Iterator it = se.getReplies().iterator(); it.hasNext();) {
                ServerReply r = (ServerReply) it.next();
                if (r.getReplyType() == type) return (Map) r.getResult();
            }
        }
    }

    @Test(timeout = 30000)
    public void chattersLogInListAndMessageEachOther() throws Exception {
        ThreadInterface annaff = new ThreadInterface();
        SessionConnector anna = connect(annaff);
        // The assertion message expects request 1500 to fail until the connection has sent request
        // 1000 with a name.
        assertFalse("list before login", anna.query(1500).isPositive());
        assertTrue(anna.query(1000, "anna").isPositive());

        SessionConnector bert = connect(null);
        assertTrue(bert.query(1000, "bert").isPositive());
        Map entered = next(annaff, GChatReplySymbols.CHATTERENTERED);
        // One CHATTERENTERED about someone else, such as a chatter from another test, is skipped;
        // a second one about someone else fails the assertion below.
        if (!"bert".equals(entered.get("NAME"))) entered = next(annaff, GChatReplySymbols.CHATTERENTERED);
        assertEquals("bert", entered.get("NAME"));
        assertEquals("127.0.0.1", entered.get("HOSTIP"));

        // A fresh connection asking for the name anna, which is still held, must be refused.
        assertFalse("name in use", connect(null).query(1000, "anna").isPositive());

        ServerReply list = bert.query(1500);
        assertEquals(20, list.getReplyType());
        Set names = new HashSet();
        for (Iterator it = ((List) list.getResult()).iterator(); it.hasNext();) {
            names.add(((Map) it.next()).get("NAME"));
        }
        // containsAll rather than equality, because the shared server may also list chatters from
        // other tests.
        assertTrue(names.toString(), names.containsAll(Arrays.asList(new String[] {"anna", "bert"})));

        // The message is addressed only to anna and reaches her as a MESSAGE reply that names bert
        // as CHATTER.
        assertTrue(bert.query(2000, "hello anna", Arrays.asList(new String[] {"anna"})).isPositive());
        Map msg = next(annaff, GChatReplySymbols.MESSAGE);
        assertEquals("bert", msg.get("CHATTER"));
        assertEquals("hello anna", msg.get("MSG"));

        // Closing bert's whole sessioned connector is what makes the server announce his leaving
        // to anna.
        bert.getSessionedServerConnector().closeConnection();
        assertEquals("bert", next(annaff, GChatReplySymbols.CHATTERLEFT).get("NAME"));
    }

    @Test(timeout = 30000)
    public void uploadedFileIsStoredUnderItsBaseName() throws Exception {
        byte[] data = new byte[10000];
        // The fixed seed gives the same 10000 bytes on every run.
        new Random(7).nextBytes(data);
        File file = new File(Files.createTempDirectory("send").toFile(), "data.bin");
        Files.write(file.toPath(), data);
        // The client gets the file's full path, but the upload is expected under uploads with only
        // its base name, data.bin.
        SendFileClient sfc = new SendFileClient("127.0.0.1", port, "uploader", file.getPath());
        sfc.sendFile();
        sfc.closeConnection();
        assertArrayEquals(data, Files.readAllBytes(new File(uploads, "data.bin").toPath()));
    }

    @Test(timeout = 30000)
    public void objectModeCarriesEnvelopesAndRefusesOtherClasses() throws Exception {
        String symbolset = GChatRequestSymbols.instance.getSymbolSetName();
        List version = GChatRequestSymbols.instance.getSymbolSetVersionV();
        LegacyServerConnector sc = new LegacyServerConnector("127.0.0.1", port, symbolset, version);
        // STARTOBJECTMODE was set true in startServer, so the legacy connector is expected to end
        // up in object mode.
        assertTrue(sc.isObjectConnection());
        // Request 50 carrying the symbol set name is expected to return the same version list that
        // the client announced.
        assertEquals(version, sc.query(50, symbolset).getResult());
        sc.close();

        // The log is tapped before the raw socket connects, so the refusal cannot be logged before
        // the queue exists.
        BlockingQueue lines = logLines();
        Socket s = new Socket("127.0.0.1", ((Integer) server.get("OBJECTMODEPORT")).intValue());
        ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
        // java.io is not among the packages that ServerEnvelopeInputStream.resolveClass lets
        // through, and File is not a Throwable, so reading this envelope is expected to log an
        // InvalidClassException that names java.io.File.
        oos.writeObject(new ServerEnvelope(new ServerRequest(1000, new File("filechatter"))));
        oos.flush();
        String line;
        do {
            // take waits without a limit; lines about other events are skipped until one names
            // java.io.File, and only the test timeout ends a wait for a line that never comes.
            line = (String) lines.take();
        } while (!line.contains("java.io.File"));
        assertTrue(line, line.contains("InvalidClassException"));
        s.close();
    }

    @Test(timeout = 30000)
    public void uploadBeforeLoginIsRefused() throws Exception {
        // A fresh connection that never sent request 1000 asks for request 2200 with a file name,
        // and this must be refused.
        assertFalse(connect(null).query(2200, "x.bin").isPositive());
    }
}
