package biz.wellenex.qdemo.chat.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.wellenex.qdemo.chat.util.GChatReplySymbols;
import biz.wellenex.qdemo.chat.util.GChatRequestSymbols;
import biz.wellenex.quarterback.gjsa.ClassParsers;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.gjsa.SessionConnector;
import biz.wellenex.quarterback.gjsa.SessionedServerConnector;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Drives a GChatServer on a free loopback port with real GJSA client connections. */
public class GChatServerTest {

    public static int port;
    public static GChatServer server;
    public static File uploads;

    @BeforeClass
    public static void startServer() throws Exception {
        ClassParsers.load();
        ServerRequest.addChatSymbolHolder(GChatRequestSymbols.instance);
        ServerReply.addChatSymbolHolder(GChatReplySymbols.instance);
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        uploads = Files.createTempDirectory("uploads").toFile();
        server = new GChatServer();
        server.setPort(port);
        server.putString("LOCALIP", "127.0.0.1");
        server.putString("UPLOADDIR", uploads.getPath());
        server.putString("SAVEFILE", new File(uploads, "gchat.save").getPath());
        server.putString("LOGGINGPASSWORD", "logpw");
        server.putString("OVERRIDEADMINPASSWORD", "adminpw");
        server.start();
        for (int i = 0; i < 50; i++) {
            try {
                new java.net.Socket("127.0.0.1", port).close();
                return;
            } catch (java.io.IOException notyet) {
                Thread.sleep(100);
            }
        }
    }

    /** A connection whose free-floating replies go to ff. */
    public static SessionConnector connect(ThreadInterface ff) throws java.io.IOException {
        SessionedServerConnector ssc = SessionedServerConnector.getSessionedServerConnector("127.0.0.1", port);
        if (ff != null) ssc.addFreeFloatingReceiver(ff);
        return ssc.openConnection();
    }

    /** Waits for the next free-floating reply of the given type and returns its result. */
    public static Map next(ThreadInterface ff, int type) throws Exception {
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
        assertFalse("list before login", anna.query(1500).isPositive());
        assertTrue(anna.query(1000, "anna").isPositive());

        SessionConnector bert = connect(null);
        assertTrue(bert.query(1000, "bert").isPositive());
        Map entered = next(annaff, GChatReplySymbols.CHATTERENTERED);
        if (!"bert".equals(entered.get("NAME"))) entered = next(annaff, GChatReplySymbols.CHATTERENTERED);
        assertEquals("bert", entered.get("NAME"));
        assertEquals("127.0.0.1", entered.get("HOSTIP"));

        assertFalse("name in use", connect(null).query(1000, "anna").isPositive());

        ServerReply list = bert.query(1500);
        assertEquals(20, list.getReplyType());
        Set names = new HashSet();
        for (Iterator it = ((List) list.getResult()).iterator(); it.hasNext();) {
            names.add(((Map) it.next()).get("NAME"));
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList(new String[] {"anna", "bert"})));

        assertTrue(bert.query(2000, "hello anna", Arrays.asList(new String[] {"anna"})).isPositive());
        Map msg = next(annaff, GChatReplySymbols.MESSAGE);
        assertEquals("bert", msg.get("CHATTER"));
        assertEquals("hello anna", msg.get("MSG"));

        bert.getSessionedServerConnector().closeConnection();
        assertEquals("bert", next(annaff, GChatReplySymbols.CHATTERLEFT).get("NAME"));
    }

    @Test(timeout = 30000)
    public void uploadedFileIsStoredUnderItsBaseName() throws Exception {
        byte[] data = new byte[10000];
        new Random(7).nextBytes(data);
        SessionConnector c = connect(null);
        assertFalse("upload before login", c.query(2200, "x.bin").isPositive());
        assertTrue(c.query(1000, "uploader").isPositive());
        assertTrue(c.query(2200, "some/folder/data.bin").isPositive());
        for (int i = 0; i < data.length; i += 4096) {
            assertTrue(c.query(601, Arrays.copyOfRange(data, i, Math.min(data.length, i + 4096))).isPositive());
        }
        assertTrue(c.query(602).isPositive());
        assertArrayEquals(data, Files.readAllBytes(new File(uploads, "data.bin").toPath()));
        // back in the chat state after the upload
        assertEquals(20, c.query(1500).getReplyType());
    }
}
