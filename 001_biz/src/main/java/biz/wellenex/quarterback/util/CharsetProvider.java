/*
 * Makes GSMCharset and HexNibbleCharset available through the java.nio charset service interface.
 * Each provider object builds one instance of each and hands out the same objects. charsetForName
 * matches a canonical name or alias exactly and case-sensitively, and returns null for other
 * names.
 */
package biz.wellenex.quarterback.util;

import biz.wellenex.quarterback.charset.GSMCharset;
import biz.wellenex.quarterback.charset.HexNibbleCharset;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CharsetProvider
extends java.nio.charset.spi.CharsetProvider
{	
    private List mycharsets =
    Arrays.asList (new Charset[] { new GSMCharset (),
				   new HexNibbleCharset () });
    
    public Iterator charsets ()
    {
	return mycharsets.iterator ();
    }
    
    public Charset charsetForName (String charsetName)
    {
	for (Iterator it = charsets (); it.hasNext ();)
	    {
		Charset charset = (Charset) it.next ();
		if (charset.name ().equals (charsetName) ||
		    charset.aliases ().contains (charsetName))
		    return charset;
	    }
	return null;
    }
}
