/*
 * Writes maps as delimited lines, one column per setKeyValues call in call order. The first
 * putNextLine after setOutputStream writes a header of quoted, lower-cased keys. Each value is
 * looked up under the upper-cased key and formatted by its column type, with quoting and escaping
 * that CSVReader reads back. Output is buffered in the writer chain, so flush or close is needed
 * before the data reaches the stream.
 */
package biz.wellenex.quarterback.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSVWriter extends CSVHandler
{
    /**
     * Ordered column specs; calling setKeyValues twice with one key gives two columns, and removal
     * drops every match.
     */
    private List valuetype;
    private PrintWriter bw;
    private boolean wroteheader = false;
    
    /**
     * Maps an Integer type code to a Converter, for codes the built-in switch does not handle.
     */
    private Map additionalconverter;

    public CSVWriter ()
    {
	valuetype = new ArrayList ();
	additionalconverter = new HashMap ();
    }
    
    public CSVWriter (Integer type, Converter c)
    {
	this ();
	addConverter (type, c);
    }
    
    public interface Converter
    {
	String elementToString (Object o);
    }
    
    public void addConverter (Integer type, Converter c)
    {
	additionalconverter.put (type, c);
    }
    
    protected void putInValueType (String key, Map h)
    {
	h.put ("KEY", key);
	valuetype.add (h);
    }
        
    protected void removeValueType (String key)
    {
	for (int i = 0; i < valuetype.size ();)
	    {
		Map h = (Map) valuetype.get (i);
		String s = (String) h.get ("KEY");
		if (key.equals (s))
		    valuetype.remove (i);
		else
		    i++;
	    }
    }
    
    public void removeKeyValues ()
    {
	valuetype.clear ();
    }

    public void setOutputStream (OutputStream os)
	throws IOException
    {
	if (coding == 1)
	    bw = new PrintWriter
		(new OutputStreamWriter
		 (new ByteRecodingFilterOutputStream (coding, os)));
	else 
	    bw = new PrintWriter (new OutputStreamWriter (os));
	// A new stream gets its own header.
	wroteheader = false;
    }
    
    private void writeHeader ()
    {
	if (wroteheader)
	    return;
	StringBuffer sb = new StringBuffer ();
	for (int i = 0; i < valuetype.size (); i++)
	    {
		Map h = (Map) valuetype.get (i);
		String key = ((String) h.get ("KEY")).toLowerCase ();
		if (i > 0)
		    sb.append (columnseparator);
		sb.append ('"' + key + '"');
	    }
	printLine (sb);
	wroteheader = true;
    }
    
    /**
     * Two escape styles: a newline becomes "\n" or, with saveescaping, "[RET]", and so on. '[' is
     * escaped only in bracket mode, where the reader would otherwise take it as the start of a
     * token.
     */
    private String escapeCharacters (String s)
    {
	StringBuffer sb = new StringBuffer ();
	for (int i = 0; i < s.length (); i++)
	    {
		char c = s.charAt (i);
		switch (c)
		    {
		    case '\n':
			sb.append (saveescaping ? 
				    "[RET]" :
				    "\\n");
			break;
		    case '\t':
			sb.append (saveescaping ?
				    "[TAB]" :
				    "\\t");
			break;
		    case '"':
			sb.append (saveescaping ?
				    "[DQ]" :
				    "\\\"");
			break;
		    case '\'':
			sb.append (saveescaping ?
				    "[SQ]" :
				    "\\'");
			break;
		    case '[':
			sb.append (saveescaping ?
				    "[SBR]" :
				    "[");
			break;
		    case '\\':
			sb.append (saveescaping ?
				   "[BSL]" :
				    "\\\\");
			break;
		    default:
			sb.append (c);
		    }
	    }
	return sb.toString ();
    }
    
    protected String elementToString (int column, Object o)
    {
	Map h = (Map) valuetype.get (column);
	// A null value falls back to the column default; null or a Null marker writes an empty field.
	if (o == null)
	    o = h.get ("DEFAULT");
	if (o == null || o instanceof Null)
	    return "";
	Integer icoltype = (Integer) h.get ("TYPE");
	int coltype = icoltype.intValue ();
	switch (coltype)
	    {
	    case iINT:
		return o.toString ();
	    case iFLOAT:
		// Replaces the dot of toString, so 1.5 with ',' as separator is written 1,5.
		return 
		    decimalseparator != '.' ?
		    o.toString ().replace ('.', decimalseparator) :
		    o.toString ();
	    case iSTRING:
		return '"' + escapeCharacters (o.toString ()) + '"';
	    case iDATE:
		return ((EDate) o).getCSVDate ();
	    case iSTRINT:
		// Numbers are written bare; other values are quoted and escaped.
		return o instanceof Number ?
		    o.toString () :
		    '"' + escapeCharacters (o.toString ()) + '"';
	    case iBOOL:
		return '"' + o.toString () + '"';
	    }
	// Reached for MEMSTRINT and any other code; without a registered converter, toString is used.
	Converter c = (Converter) additionalconverter.get (icoltype);
	if (c != null)
	    return c.elementToString (o);
	return o.toString ();
    }
    
    public void putNextLine (Map h)
    {
	if (!wroteheader)
	    writeHeader ();
	StringBuffer sb = new StringBuffer ();
	for (int i = 0; i < valuetype.size (); i++)
	    {
		if (i > 0)
		    sb.append (columnseparator);
		sb.append (elementToString
			   (i, h.get (((Map) valuetype.get (i)).get ("KEY"))));
	    }
	printLine (sb);
    }
    
    private void printLine (StringBuffer line)
    {
	bw.println (line.toString ());
    }
    
    public void flush ()
    {
	bw.flush ();
    }
    
    public void close ()
    {
	bw.close ();
    }
}
