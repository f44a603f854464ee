package biz.wellenex.quarterback.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CSVRoundTripTest {

    /**
     * Reader and writer need the same keys and types, because values are written and parsed by the
     * declared type.
     */
    private static void declare(CSVHandler h) {
        h.setKeyValues("NR", CSVHandler.INT);
        h.setKeyValues("TEXT", CSVHandler.STRING);
        h.setKeyValues("PRICE", CSVHandler.FLOAT);
        h.setKeyValues("OK", CSVHandler.BOOL);
    }

    @Test
    public void writtenLinesAreReadBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CSVWriter w = new CSVWriter();
        declare(w);
        w.setOutputStream(out);
        Map line = new HashMap();
        line.put("NR", new Integer(7));
        // Text with the separator, quotes, brackets, a newline and a trailing backslash must
        // round-trip.
        line.put("TEXT", "semi;colon \"quote\" [x]\nsecond line\\");
        line.put("PRICE", new Double(2.5));
        line.put("OK", Boolean.TRUE);
        w.putNextLine(line);
        Map empty = new HashMap();
        empty.put("NR", new Integer(8));
        // A Null value may come back as null or as Null. Both are accepted.
        empty.put("TEXT", new Null());
        w.putNextLine(empty);
        w.flush();

        CSVReader r = new CSVReader();
        declare(r);
        r.setInputStream(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(r.hasMoreLines());
        Map back = r.getNextLine();
        assertEquals(new Integer(7), back.get("NR"));
        assertEquals(line.get("TEXT"), back.get("TEXT"));
        assertEquals(new Double(2.5), back.get("PRICE"));
        assertEquals(Boolean.TRUE, back.get("OK"));
        assertTrue(r.hasMoreLines());
        Map back2 = r.getNextLine();
        assertEquals(new Integer(8), back2.get("NR"));
        Object text = back2.get("TEXT");
        assertTrue(String.valueOf(text), text == null || text instanceof Null);
        assertFalse(r.hasMoreLines());
    }

    @Test
    public void blankLinesBetweenRowsAreSkipped() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CSVWriter w = new CSVWriter();
        declare(w);
        w.setOutputStream(out);
        for (int nr = 1; nr <= 2; nr++) {
            Map line = new HashMap();
            line.put("NR", new Integer(nr));
            w.putNextLine(line);
        }
        w.flush();
        // Two written lines give three rows here. An empty and a whitespace-only line are put
        // before the last row.
        String[] rows = out.toString().split("\n");
        String text = rows[0] + "\n" + rows[1] + "\n\n  \n" + rows[2] + "\n";

        CSVReader r = new CSVReader();
        declare(r);
        r.setInputStream(new ByteArrayInputStream(text.getBytes()));
        assertEquals(new Integer(1), r.getNextLine().get("NR"));
        // hasMoreLines must skip the blank lines and still report the row after them.
        assertTrue(r.hasMoreLines());
        assertEquals(new Integer(2), r.getNextLine().get("NR"));
    }
}
