/*
 * Checks that envelopes of requests and replies, and single values, survive the trip through
 * Obj2StrParser's text form and back through Str2ObjParser. Setup registers the parsers and the
 * basic request and reply symbol sets first, since commands and reply types are turned into names
 * and back. nested builds one shared value with the awkward cases and assertNested checks a parsed
 * copy field by field.
 */
package biz.wellenex.quarterback.gjsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import biz.wellenex.quarterback.util.Null;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ParserRoundTripTest {

    @BeforeClass
    public static void loadParsers() {
        ClassParsers.load();
        ServerRequest.addChatSymbolHolder(new BasicRequestSymbols());
        ServerReply.addChatSymbolHolder(new BasicReplySymbols());
    }

    /**
     * The value holds a string with quotes and a semicolon, a Null placeholder, a negative
     * integer, a byte array and a Boolean, nested as map in list in map.
     */
    private static Map nested() {
        Map inner = new HashMap();
        inner.put("NAME", "a \"quoted\"; name");
        inner.put("EMPTY", new Null());
        inner.put("NUMS", new ArrayList(Arrays.asList(new Object[] {new Integer(1), new Integer(-2)})));
        List outer = new ArrayList();
        outer.add(inner);
        outer.add(new byte[] {0, 1, (byte) 0xff, 42});
        Map m = new HashMap();
        m.put("LIST", outer);
        m.put("FLAG", Boolean.TRUE);
        return m;
    }

    private static void assertNested(Map m) {
        assertEquals(Boolean.TRUE, m.get("FLAG"));
        List outer = (List) m.get("LIST");
        Map inner = (Map) outer.get(0);
        assertEquals("a \"quoted\"; name", inner.get("NAME"));
        // The placeholder must come back as a Null that equals a new one, not as a missing key.
        assertEquals(new Null(), inner.get("EMPTY"));
        assertEquals(Arrays.asList(new Object[] {new Integer(1), new Integer(-2)}), inner.get("NUMS"));
        assertArrayEquals(new byte[] {0, 1, (byte) 0xff, 42}, (byte[]) outer.get(1));
    }

    @Test
    public void requestWithNestedValuesSurvivesTheTextForm() {
        ServerEnvelope se = new ServerEnvelope(new ServerRequest[] {
            new ServerRequest(120, "provider", nested()),
            new ServerRequest(110)});
        // A session number set on the envelope has to be carried in the text as well.
        se.setSession(3);
        // The whole envelope with both requests becomes one line, which is then parsed on its own.
        String line = Obj2StrParser.parseRequest(se, true);

        ServerEnvelope back = Str2ObjParser.createRequestEnvelope(line);
        assertEquals(3, back.getSession());
        List requests = back.getRequests();
        assertEquals(2, requests.size());
        ServerRequest r = (ServerRequest) requests.get(0);
        assertEquals(120, r.getCommand());
        // Parameters come back by position: the string first, the nested map second.
        assertEquals("provider", r.getParam(0));
        assertNested((Map) r.getParam(1));
        assertEquals(110, ((ServerRequest) requests.get(1)).getCommand());
    }

    @Test
    public void freeFloatingReplyWithNestedValuesSurvivesTheTextForm() {
        // A free-floating envelope carries one reply with reply type 20 and the nested map as
        // result.
        ServerEnvelope se = new ServerEnvelope(ServerEnvelope.FREEFLOATING, new ServerReply(20, nested()));
        String line = Obj2StrParser.parseReply(se, true);

        ServerEnvelope back = Str2ObjParser.createReplyEnvelope(line);
        // The envelope type itself must survive, not only the reply inside it.
        assertEquals(ServerEnvelope.FREEFLOATING, back.type);
        ServerReply r = (ServerReply) back.getReplies().get(0);
        assertEquals(20, r.getReplyType());
        assertNested((Map) r.result);
    }

    @Test
    public void keysWithSpacesAndBackslashQuotedStringsAreRead() {
        Map m = new HashMap();
        m.put("TWO WORDS", "x");
        // A map key containing a space must be written so the reader takes it as one key.
        assertEquals(m, Str2ObjParser.createObject(Obj2StrParser.parseObject(m)));
        String list = Obj2StrParser.parseObject(new ArrayList(Arrays.asList(new Object[] {"a\"b"})));
        // If the writer doubles the quote inside the string, the replacement turns that into a
        // backslash-escaped quote, so the reader has to accept the backslash form as well.
        assertEquals(Arrays.asList(new Object[] {"a\"b"}), Str2ObjParser.createObject(list.replace("\"\"", "\\\"")));
    }

    @Test
    public void unknownCommandBecomesAnErrorRequest() {
        // A command name the symbol sets do not know is not an error while parsing; it yields a
        // request with command -1.
        ServerEnvelope back = Str2ObjParser.createRequestEnvelope("NOSUCHCOMMAND 1");
        assertEquals(-1, ((ServerRequest) back.getRequests().get(0)).getCommand());
    }
}
