/*
 * Shared base of CSVReader and CSVWriter: it holds the per-column type settings and the separator,
 * recoding and escaping options that both sides use. setKeyValues packs a column's type, optional
 * default and force-to-null flag into a map. It hands that map to the subclass under the
 * upper-cased key, so reader and writer store column rules the same way.
 */
package biz.wellenex.quarterback.util;

import java.util.HashMap;
import java.util.Map;

public abstract class CSVHandler
{
    /**
     * The int codes drive switch statements; the public Integer constants below carry the same
     * numbers for callers.
     */
    protected final static int iINT = 1;
    protected final static int iFLOAT = 2;
    protected final static int iSTRING = 3;
    protected final static int iDATE = 4;
    protected final static int iSTRINT = 5;
    protected final static int iBOOL = 6;
    protected final static int iMEMSTRINT = 7;
    
    public final static Integer INT = new Integer (iINT);
    public final static Integer FLOAT = new Integer (iFLOAT);
    public final static Integer STRING = new Integer (iSTRING);
    public final static Integer DATE = new Integer (iDATE);
    public final static Integer STRINT = new Integer (iSTRINT);
    public final static Integer BOOL = new Integer (iBOOL);
    public final static Integer MEMSTRINT = new Integer (iMEMSTRINT);
    protected char columnseparator = ';';
    protected char decimalseparator = '.';
    
    /**
     * -1 means no byte recoding; the reader wraps its stream when coding is above 0, the writer
     * only when it is 1.
     */
    protected int coding = -1;
    /**
     * When true, special characters travel as bracket tokens such as [RET] instead of backslash
     * escapes.
     */
    protected boolean saveescaping = false;
    
    protected abstract void putInValueType (String key, Map h);
    protected abstract void removeValueType (String key);
    
    public void setKeyValues (String key, Integer type, Object defaultvalue,
			      boolean forcetonull)
    {
	Map h = new HashMap ();
	h.put ("TYPE", type);
	if (defaultvalue != null)
	    h.put ("DEFAULT", defaultvalue);
	if (forcetonull)
	    h.put ("FORCETONULL", Boolean.TRUE);
	putInValueType (key.toUpperCase (), h);
    }
    
    public void setKeyValues (String key, Integer type, Object defaultvalue)
    {
	setKeyValues (key, type, defaultvalue, false);
    }
    
    public void setKeyValues (String key, Integer type)
    {
	setKeyValues (key, type, null, false);
    }
    
    public void removeKeyValue (String key)
    {
	// Upper-cased to match the form setKeyValues stored.
	removeValueType (key.toUpperCase ());
    }
    
    public abstract void removeKeyValues ();
        
    public void setCoding (int cdx)
    {
	coding = cdx;
    }
    
    public void setColumnSeparator (char columnseparatorx)
    {
	columnseparator = columnseparatorx;
    }
    
    public char getColumnSeparator ()
    {
	return columnseparator;
    }
    
    public void setDecimalSeparator (char decimalseparatorx)
    {
	decimalseparator = decimalseparatorx;
    }
    
    public char getDecimalSeparator ()
    {
	return decimalseparator;
    }
        
    public void setSaveEscaping (boolean b)
    {
	saveescaping = b;
    }
    
    public boolean isSaveEscaping ()
    {
	return saveescaping;
    }
}
