/*
 * Reads delimited text in which the first non-blank line names the columns and each later line
 * becomes a map from upper-cased column name to a value converted by that column's type.
 * setInputStream reads the header and pre-reads the first data line into nextline. hasMoreLines
 * therefore only checks that lookahead, and getNextLine converts the buffered line before reading
 * the next one. setHeader defines columns without a stream; after it, interpret can be called on
 * single strings, but hasMoreLines and getNextLine throw.
 */
package biz.wellenex.quarterback.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class CSVReader extends CSVHandler
{

    
    /**
     * Maps an upper-cased column name to a map with TYPE, and optionally DEFAULT and FORCETONULL.
     */
    protected Map valuetype;
    private BufferedReader br;
    
    /**
     * Column names by field position, upper-cased; a null entry makes interpret ignore that field.
     */
    protected String[] column;
    /**
     * Lookahead line, already trimmed; null once the stream is exhausted.
     */
    private String nextline;
    /**
     * Type used for columns with no entry in valuetype; -1 matches no converter, so such columns
     * are left out of the result.
     */
    private int defaulttype = -1;
        
    public void setDefaultType (Integer typex)
    {
	defaulttype = typex.intValue ();
    }
    
    protected void putInValueType (String key, Map h)
    {
	valuetype.put (key, h);
    }
        
    protected void removeValueType (String key)
    {
	valuetype.remove (key);
    }
    
    public void removeKeyValues ()
    {
	valuetype.clear ();
    }
    
    public CSVReader (char xsep)
    {
	columnseparator = xsep;
	valuetype = new HashMap ();
    }
    
    public CSVReader ()
    {
	this (';');
    }
    
    public void setInputStream (InputStream is)
	throws IOException
    {
	// The InputStreamReader uses the platform default charset; any recoding happens on the bytes
	// before decoding.
	if (coding > 0)
	    br = new BufferedReader (new InputStreamReader
				     (new ByteRecodingFilterInputStream (coding, is)));
	else 
	    br = new BufferedReader (new InputStreamReader (is));
	interpretHeader (readLine ());
	readNextLine ();
    }
    
    public void setHeader (String headerx)
    {
	br = null;
	interpretHeader (headerx);
    }
        
    private void interpretHeader (String headerx)
    {
	List header = null;
	try
	    {
		header = splitLine (headerx);
		// Trailing empty header names are dropped, so "a;b;;" gives two columns.
		String last = (String) header.get (header.size () -1);
		while (last == null || last.length () == 0)
		    {
			header.remove (header.size () - 1);
			last = (String) header.get (header.size () -1);
		    }
		column = new String[header.size ()];
	    }
	catch (java.lang.NullPointerException e)
	    {
		// readLine signals a missing or blank first line with a NullPointerException, reported
		// here as an empty source.
		throw new IllegalStateException ("Table source seems to be empty");
	    }
	try
	    {
		for (int i = 0; i < column.length; i++)
		    try
			{
			    // makeString returns null for an empty name, so toUpperCase throws and the column
			    // is stored as null.
			    column[i] = makeString ((String) header.get (i),
						    false).toUpperCase ();
			}
		    catch (java.lang.NullPointerException e)
			{
			    column[i] = null;
			}
	    }
	catch (java.lang.ClassCastException e)
	    {
		throw new IllegalStateException ("Table seems to have no header row.");
	    }

    }
            
    public List getColumnList ()
    {
	return Arrays.asList (column);
    }
    
    public boolean hasMoreLines ()
    {
	if (br == null)
	    throw new IllegalStateException ("calledonemptystream");
	return nextline != null;
    }
    
    private boolean lineHasOnlySeparators ()
    {
	// Returns true for lines such as ";;;", which readNextLine skips together with blank lines.
	if (nextline == null || nextline.length () == 0)
	    return false;
	for (int i = 0; i < nextline.length (); i++)
	    {
		if (nextline.charAt (i) != columnseparator)
		    return false;
	    }
	return true;
    }
    
    private void readNextLine ()
	throws IOException
    {
	try
	    {
		do
		    {
			String l = br.readLine ();
			nextline = l == null ? null : l.trim ();
		    }
		while (nextline != null && (nextline.length () == 0 || lineHasOnlySeparators ()));
	    }
	catch (NullPointerException e)
	    {
		nextline = null;
	    }
    }

    public Map getNextLine ()
	throws IOException
    {
	if (br == null)
	    throw new IllegalStateException ("calledonemptystream");
	// Converts the line read ahead earlier; at end of data interpret returns null.
	Map retval = interpret (nextline);
	readNextLine ();
	return retval;
    }
    
    public Map interpret (String nextline)
    {
	if (nextline == null)
	    return null;
	Map retval = new HashMap ();
	List elem = splitLine (nextline);
	// Fields and columns pair by position, and fields beyond the last column are ignored.
	for (int i = 0; i < column.length; i++)
	    {
		String key = column[i];
		if (key == null)
		    continue;
		try
		    {
			String value = (String) elem.get (i);
			Map h = (Map) valuetype.get (key);
			try
			    {
				// Without a type map the default type applies, with no default and no
				// force-to-null. A type map lacking TYPE throws at intValue, and the
				// NullPointerException catch below skips that column.
				int coltype = h == null ?
				    defaulttype :
				    ((Integer) h.get ("TYPE")).intValue ();
				Object defaultvalue = h == null ?
				    null :
				    h.get ("DEFAULT");
				Boolean ftn = h == null ?
				    null :
				    (Boolean) h.get ("FORCETONULL");
				boolean forcetonull = ftn != null ?
				    ftn.booleanValue () : false;
				Object puto = null;
				if (value != null)
				    {
					// MEMSTRINT and any unknown code match no case and leave puto null.
					switch (coltype)
					{
					case iINT:
					    try
						{
						    puto = makeInteger (value);
						}
					    catch (NumberFormatException nfe)
						{
						    // Text that is not a number yields null here, so the default or Null
						    // marker below takes over.
						    puto = null;
						}
					    break;
					case iFLOAT:
					    try
						{
						    puto = makeFloat (value);
						}
					    catch (NumberFormatException nfe)
						{
						    puto = null;
						}
					    break;
					case iSTRING:
					    puto = makeString (value, 
							       saveescaping);
					    break;
					case iDATE:
					    // makeDate errors are not caught here, so an unreadable date ends the call
					    // with IllegalArgumentException.
					    puto = makeDate (value);
					    break;
					case iSTRINT:
					    puto = makeStrint (value);
					    break;
					case iBOOL:
					    puto = makeBool (value);
					    break;
					}
				    }
				// Fallback order is the converted value, then the column default, then a Null
				// marker if forced; otherwise the key is absent from the map.
				if (puto == null)
				    puto = defaultvalue;
				if (puto == null && forcetonull)
				    puto = new Null ();
				if (puto != null)
				    retval.put (key, puto);
			    }
			catch (NullPointerException e)
			    {}
		    }
		catch (IndexOutOfBoundsException ee)
		    {
			// A line with fewer fields than columns ends here, with only the columns filled so
			// far.
			return retval;
		    }
	    }
	return retval;
    }
    
    private String readLine ()
	throws IOException
    {
	String retval = br.readLine ();
	if (retval != null)
	    retval = retval.trim ();
	if (retval == null || retval.length () == 0)
	    throw new NullPointerException ("Line length was zero");
	return retval;
    }
    
    /**
     * Splits on columnseparator, except that a quote as a field's very first character skips ahead
     * to the matching quote, so "\"a;b\";c" gives [a;b, c]. A space before the quote makes it
     * ordinary text. Each field is trimmed and loses one outer quote pair. An unclosed quote runs
     * to the line end. The result always has at least one element, and a trailing separator adds
     * an empty one.
     */
    protected List splitLine (String line)
    {
	List elements = new ArrayList ();
	int lasti = 0;
	boolean elemstart = true;
	for (int i = 0; i < line.length (); i++)
	    {
		if (line.charAt (i) == columnseparator)
		    {
			elements.add (cropQuotes (line.substring
						  (lasti, i).trim ()));
			elemstart = true;
			lasti = i + 1;
		    }
		else
		    {
			if (elemstart && (line.charAt (i) == '"'
					  || line.charAt (i) == '\''))
			    {
				char striend = line.charAt (i);
				for (i++; 
				     i < line.length () 
					 && line.charAt (i) != striend; i++);
			    }
			else
			    elemstart = false;
		    }
	    }
	elements.add (cropQuotes (line.substring (lasti).trim ()));
	return elements;
    }
    
    private String cropQuotes (String s)
    {
	// Only a matching pair is removed: 'x' gives x, while 'x" stays as it is.
	return s != null &&
	    s.length () > 1 &&
	    (s.charAt (0) == '"' || s.charAt (0) == '\'') &&
	    s.charAt (s.length () - 1) == s.charAt (0) ?
	    s.substring (1, s.length () - 1) :
	s;
    }
    
    /**
     * Decodes the backslash escapes \n, \t, \', \\ and \"; any other escaped character is dropped
     * together with its backslash. With saveescaping, the writer's bracket tokens [RET], [TAB],
     * [BSL], [DQ], [SQ] and [SBR] decode too. An empty result returns null, which makes empty
     * fields absent.
     */
    public static String makeString (String elem, boolean saveescaping)
    {
	System.out.println ("makeString, saveescpaing: " + saveescaping);
	StringBuffer sb = new StringBuffer ();
	if (elem != null)
	    for (int i = 0; i < elem.length (); i++)
		{
		    char c = elem.charAt (i);
		    if (c == '\\')
			{
			    if (++i < elem.length ())
				switch (c = elem.charAt (i))
				    {
				    case 'n':
					sb.append ('\n');
					break;
				    case 't':
					sb.append ('\t');
					break;
				    case '\'':
				    case '\\':
				    case '"':
					sb.append (c);
					break;
				    }
			}
		    else
			if (saveescaping && c == '[')
			    {
				i++;
				if (i >= elem.length ())
				    sb.append (c);
				else
				    {
					if (elem.startsWith ("RET]", i))
					    {
						sb.append ('\n');
						// The loop's own i++ steps past the closing bracket, so i is moved onto
						// it; for "[RET]", i goes from R to ].
						i += 3;
					    }
					else
					    if (elem.startsWith ("TAB]", i))
						{
						    sb.append ('\t');
						i += 3;
					    }
					else
					    if (elem.startsWith ("BSL]", i))
						{
						    sb.append ('\\');
						i += 3;
					    }
					else
					    if (elem.startsWith ("DQ]", i))
						{
						    sb.append ('"');
						    i += 2;
						}
					else
					    if (elem.startsWith ("SQ]", i))
						{
						    sb.append ('\'');
						    i += 2;
						}
					else
					    if (elem.startsWith ("SBR]", i))
						{
						    sb.append ('[');
						    i += 3;
						}
					else
					    {
						sb.append (c);
						// An unknown bracket keeps the '[' and steps back so the following
						// character is processed normally.
						i--;
					    }
				    }			    
			    }
			else
			    sb.append (c);
		}
	return sb.length () > 0 ?
	    sb.toString () :
	    null;
    }
    
    public static Integer makeInteger (String elem)
    {
	try
	    {
		return elem != null && elem.length () > 0 ?
		    new Integer (Integer.parseInt (elem)) :
		    null;
	    }
	catch (NumberFormatException e)
	    {
		// Fallback for decimal text: the comma becomes a dot and the value truncates, so "3,7"
		// gives 3; text that is no number throws NumberFormatException.
		return new Integer (Double.valueOf (elem.replace (',', '.')).intValue ());
	    }
    }
    
    public static Double makeFloat (String elem)
    {
	// Accepts a comma as decimal mark, so "1,5" gives 1.5.
	return elem != null && elem.length () > 0?
		    Double.valueOf (elem.replace (',', '.')) :
	    null;
    }
    
    public static Object makeStrint (String elem)
    {
	try
	    {
		// Numbers become Integer, and anything makeInteger rejects is kept as unescaped text
		// without bracket decoding.
		return makeInteger (elem);
	    }
	catch (NumberFormatException e)
	    {
		return makeString (elem, false);
	    }
    }
    
    public static Boolean makeBool (String elem)
    {
	// Case-insensitive: TRUE or 1 and FALSE or 0; anything else yields null.
	elem = elem.trim ().toUpperCase ();
	if (elem.equals ("FALSE") || elem.equals ("0"))
	    return Boolean.FALSE;
	else
	    if (elem.equals ("TRUE") || elem.equals ("1"))
		return Boolean.TRUE;
	return null;
    }
    
    /**
     * Reads up to six numbers split by . / : - or space, then picks the field order by the first
     * non-digit character: '.' means day.month.year, '/' month/day/year and '-' year-month-day,
     * each needing three or at least five numbers. For example "05.03.24 10:30" yields parts
     * 5,3,24,10,30,0 and EDate(2024, 3, 5, 10, 30, 0). Missing time parts stay 0.
     */
    public static EDate makeDate (String elem)
    {
	if (elem == null || elem.length () == 0)
	    return null;
	char firstsep = ' ';
	long[] parts = {0, 0, 0, 0, 0, 0};
	StringTokenizer st = new StringTokenizer (elem, "./:- ");
	int nrnr = 0;
	while (nrnr < parts.length && st.hasMoreElements ())
	    parts[nrnr++] = Long.parseLong (st.nextToken ());
	if (nrnr == 0)
	    throw new IllegalArgumentException ("Date <" + elem + 
					       "> could not have been interpreted");
	for (int i = 0; i < elem.length (); i++)
	    if (!Character.isDigit (firstsep = elem.charAt (i)))
		break;
	if (firstsep == '.' && (nrnr == 3 || nrnr > 4))
	    {
		// Two-digit years 0 to 89 map to 2000 to 2089, and 90 to 99 map to 1900 to 1999.
		if (parts[2] >= 0 && parts[2] < 90)
		    parts[2] += 2000;
		if (parts[2] >= 90 && parts[2] < 100)
		    parts[2] += 1900;
		return new EDate ((int) parts[2], (int) parts[1], (int) parts[0], (int) parts[3], (int) parts[4], (int) parts[5]);
	    }
	else
	    if (firstsep == '/' && (nrnr == 3 || nrnr > 4))
	    {
		if (parts[2] >= 0 && parts[2] < 90)
		    parts[2] += 2000;
		if (parts[2] >= 90 && parts[2] < 100)
		    parts[2] += 1900;
		return new EDate ((int) parts[2], (int) parts[0], (int) parts[1], (int) parts[3], (int) parts[4], (int) parts[5]);
	    }
	else
	    if (firstsep == '-' && (nrnr == 3 || nrnr > 4))
		{
		    if (parts[0] >= 0 && parts[0] < 90)
			parts[0] += 2000;
		    if (parts[0] >= 90 && parts[0] < 100)
			parts[0] += 1900;
		    return new EDate ((int) parts[0], (int) parts[1], (int) parts[2],
				      (int) parts[3], (int) parts[4], (int) parts[5]);
		}
	// One or two numbers are read as packed digits yyyymmddhhmmss, or yymmddhhmmss with the
	// century added; two groups join as date*1000000+time.
	if (nrnr < 3)
	    {
		long all = nrnr == 2 ?
		    parts[0]*1000000+parts[1] :
		    parts[0];
		if (all < 100000000L)
		    throw new IllegalArgumentException ("Date <" + elem + "> could not have been interpreted");
		// Example "240305103000": adding 20000000000000 gives 20240305103000, which splits into
		// 2024, 3, 5, 10, 30, 0. Input with fewer than nine digits throws above.
		if (all < 900000000000L)
		    all += 20000000000000L;
		if (all > 899999999999L && all < 1000000000000L)
		    all += 19000000000000L;
		if (all > 99999999999999L )
		    throw new IllegalArgumentException ("Date <" + elem + "> could not have been interpreted");
		return new EDate ((int) (all/10000000000L),
				  (int) (all/100000000L%100),
				  (int) (all/1000000L%100),
				  (int) (all/10000L%100),
				  (int) (all/100L%100),
				  (int) (all%100));
	    }
	throw new IllegalArgumentException ("Date <" + elem + 
					       "> could not have been interpreted");
    }
}
