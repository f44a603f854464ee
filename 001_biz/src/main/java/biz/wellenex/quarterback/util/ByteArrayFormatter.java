/*
 * Renders byte arrays, or int arrays by their low eight bits, as lowercase two-digit hex pairs
 * separated by single spaces; for example {1, -1} gives "01 ff", and an empty array gives "".
 */
package biz.wellenex.quarterback.util;

public final class ByteArrayFormatter
{	
    private ByteArrayFormatter ()
    {
    }
    
    private static String formatByte (byte b)
    {
	String s = Integer.toHexString (b);
	switch (s.length ())
	    {
	    case 0:
	    case 1:
		return "0" + s;
	    case 2:
		return s;
	    default:
		// Negative bytes widen with their sign, so -1 becomes "ffffffff" and only the last two
		// digits are kept.
		return s.substring (s.length () - 2, s.length ());
	    }
    }
    
    public static String format (byte[] ba)
    {
	StringBuffer sb = new StringBuffer ();
	if (ba.length > 0)
	    sb.append (formatByte (ba[0]));
	for (int i = 1; i < ba.length; i++)
	    sb.append (" " + formatByte (ba[i]));
	return sb.toString ();
    }
    
    public static String format (int[] ba)
    {
	StringBuffer sb = new StringBuffer ();
	if (ba.length > 0)
	    sb.append (formatByte ((byte) (ba[0]&0xff)));
	for (int i = 1; i < ba.length; i++)
	    sb.append (" " + formatByte ((byte) (ba[i]&0xff)));
	return sb.toString ();
    }
}
