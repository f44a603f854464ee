/*
 * Writes rows given as Hashtables as semicolon-separated text lines, one column per column
 * description held in valuetype in the order they were added. Each description is a Hashtable with
 * a KEY, an Integer TYPE and an optional DEFAULT. setOutputStream must run before putNextLine,
 * because it creates the writer. The first putNextLine after each setOutputStream writes the
 * header, so every new stream starts with a header line.
 */
package biz.wellenex.quarterback.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

/** CSV-Ausgabe */

public class CSVWriter extends CSVHandler {

    static final String colsep=";";
    /**
     * Column descriptions in output order; a column's position here is the index elementToString
     * receives.
     */
    Vector valuetype;


    /**
     * Null until setOutputStream runs, so printing, flush or close before that throws
     * NullPointerException.
     */
    PrintWriter bw;

    boolean wroteheader=false;

    public CSVWriter () {
        valuetype = new Vector ();
    }

    /**
     * Stores KEY into the caller's own table; adding the same key twice yields two columns.
     */
    void putInValueType (String key, Hashtable h) {
        h.put("KEY", key);
        valuetype.add (h);
    }
    
    void removeValueType(String key) {
        // The index only advances when nothing was removed, because remove shifts later entries
        // down; with keys a,b,b, removing b takes both from index 1.
        for (int i=0; i<valuetype.size();) {
            Hashtable h = (Hashtable)(valuetype.get(i));
            String s = (String)h.get ("KEY");
            if (key.equals (s)) {
                valuetype.remove (i);
            } else i++;
        }
    }

   /** Removes all column descriptions. */
   public void removeKeyValues() {
    valuetype.clear();
   }

    public void setOutputStream (OutputStream os) throws IOException {
        // coding 1 is written through the byte recoding filter
        if (coding==1)
            bw = new PrintWriter(new OutputStreamWriter(
                new ByteRecodingFilterOutputStream(coding, os)));
         else
            bw = new PrintWriter(new OutputStreamWriter((os)));

        // A new stream gets its own header line.
        wroteheader=false;
    }

    /** Writes the header line with the quoted, lower-cased keys, once.
     */
    void writeHeader() {
        if (wroteheader) return;

        StringBuffer sb = new StringBuffer ();
        for (int i=0 ;i<valuetype.size(); i++) {
            Hashtable h = (Hashtable)(valuetype.get (i));
            // The header shows keys lower-cased, but rows look values up by the original KEY: a
            // column "Name" has header "name" yet reads h.get("Name").
            String key = ((String) (h.get ("KEY"))).toLowerCase();

            sb.append( (i>0 )? colsep:"");
            sb.append('"').append(key).append('"');
        }

        printLine (sb);

        wroteheader=true;
    }


    /**
     * Returns an empty field for null with no DEFAULT, or for a Null value.
     */
    private String elementToString ( int column, Object o) {

        Hashtable h = (Hashtable)(valuetype.get (column));

        if (o==null) o = h.get ("DEFAULT");
        if (o==null) return "";
        if (o instanceof Null) return "";

        // TYPE must be an Integer; a missing TYPE throws NullPointerException here.
        int coltype = ((Integer) h.get ("TYPE")).intValue ();

        switch (coltype) {
            case 1:
            case 2: return o.toString ();

            case 3:
                return new StringBuffer().append (
                    ((char)0x22)).append (o.toString ()).
                        append (((char)0x22)).toString ();

            case 4:
                // Type 4 requires an EDate value, otherwise a ClassCastException is thrown.
                return ((EDate)o).getCSVDate();

            case 5:

                // Type 5 writes numbers bare and quotes anything else, e.g. 42 gives 42 but "abc"
                // gives "abc" in quotes.
                if ( o instanceof Number)
                    return o.toString ();

                return new StringBuffer().append (
                    ((char)0x22)).append (o.toString ()).
                        append (((char)0x22)).toString ();

            case 6:
                return new StringBuffer().append (
                    ((char)0x22)).append (o.toString ()).
                        append (((char)0x22)).toString ();

            // Unknown types are written unquoted.
            default :
                return o.toString ();
            }
    }


    public void putNextLine (Hashtable h) {

        if (! wroteheader) writeHeader ();

        StringBuffer sb = new StringBuffer ();

        for (int i=0; i<valuetype.size(); i++) {
            if (i>0) sb.append (colsep);
            // Keys absent from the row give null, which falls back to the column's DEFAULT.
            sb.append (elementToString (i,
                h.get(((Hashtable) (valuetype.get (i))).get ("KEY"))));
        }

        printLine (sb);
    }

    private void printLine (StringBuffer line) {
        bw.println (line.toString());
    }


    public void flush() {
        // Lines stay buffered until flush or close.
        bw.flush ();
    }
    
    /** Closes the output stream
     */
    
    public void close() {
        bw.close();
    }
}
