package biz.wellenex.quarterback.util;

import java.util.Hashtable;

/**
 * Column rules are kept per uppercased column name in a map held by the subclass.
 */
public abstract class CSVHandler{

    /**
     * Plain int codes for switch statements; the Integer constants below carry the same values and
     * are stored as TYPE.
     */
    protected static final int iINT=1;
    protected static final int iFLOAT=2;
    protected static final int iSTRING=3;
    protected static final int iDATE=4;
    protected static final int iSTRINT=5;
    protected static final int iBOOL=6;

    public static final Integer INT=new Integer(iINT);
    public static final Integer FLOAT=new Integer(iFLOAT);
    public static final Integer STRING=new Integer(iSTRING);
    public static final Integer DATE=new Integer(iDATE);
    public static final Integer STRINT=new Integer(iSTRINT);
    public static final Integer BOOL=new Integer(iBOOL);

    /**
     * -1 means no recoding; a value above 0 makes CSVReader wrap its input in
     * ByteRecodingFilterInputStream with that code.
     */
    protected int coding=-1;

    abstract void putInValueType(String key,Hashtable h);
    abstract void removeValueType(String key);

    /**
     * Declares the type and optionally the default value and force-to-null behaviour that the specified column data will have when interpret(line) is called. One of the previously described type constants must be specified. If the column is not contained in the header, no value is generated at all.<br />
     * Only for column contents that are of the declared type and have a non-zero String length, a value is generated at all. If no value is generated and a default value is declared, the default value is used instead; else an entry is made only if forcetonull is set to true, using the Null instance to represent the null-value.
     *@param key String that is contained in the header rowas the name of the (exactly one!) column that should be treated by the given parameters.
     *@param type one of the previously given constants describing the type of the column-entry.
     *@param defaultvalue optional object that is used instead of the null-value.
     *@param forcetonull if true, even 'null'-values (including values implicitly null by wrong typing) will count as non-empty content.
     */
    public void setKeyValues(String key,Integer type,Object defaultvalue,boolean forcetonull){
	// A rule holds TYPE, and DEFAULT and FORCETONULL only when given; interpret treats a missing
	// entry as no default and false.
	Hashtable h=new Hashtable();
	h.put("TYPE",type);
	if(defaultvalue!=null){
	    h.put("DEFAULT",defaultvalue);
	}
	if(forcetonull){
	    h.put("FORCETONULL",Boolean.TRUE);
	}
	// Uppercased to match the uppercased header names; setting a key again replaces its earlier
	// rule.
	putInValueType(key.toUpperCase(),h);
    }

    /**
     * Declares the type and optionally the default value that the specified column data will have when interpret(line) is called.
     *@param key String that is contained in the header rowas the name of the (exactly one!) column that should be treated by the given parameters.
     *@param type one of the previously given constants describing the type of the column-entry.
     *@param defaultvalue optional object that is used instead of the null-value.
     */
    public void setKeyValues(String key,Integer type,Object defaultvalue){
	setKeyValues(key,type,defaultvalue,false);
    }

    /**
     * Declares the type that the specified column data will have when interpret(line) is called.
     *@param key String that is contained in the header rowas the name of the (exactly one!) column that should be treated by the given parameters.
     *@param type one of the previously given constants describing the type of the column-entry.
     */
    public void setKeyValues(String key,Integer type){
	setKeyValues(key,type,null,false);
    }

    /**
     * Removes the declaration of an interpretation rule for the specified column. After this method has succeeded, the next (or current) interpreter call will not assume anything to be inside this column (and becomes it default-ruleless again).
     *@param key String that is contained in the header rowas the name of the (exactly one!) column that should be treated by the given parameters.
     */
    public void removeKeyValue(String key){
	// Uppercased the same way as in setKeyValues so the same rule is found.
	removeValueType(key.toUpperCase());
    }

    /**
     * Removes all declarations for any column in the header. After this method has succeeded, the next (or current) interpreter call will not assume anything to be inside any column (and becomes it default-ruleless again).
     */
    public abstract void removeKeyValues();

    /**
     * Sets the coding of the input to the InputStream. A value bigger than 0 means, interpret a special coding method in the range of that int. By default, no special coding is considered (value -1).
     * @param cdx Constant defined in biz.wellenex.quarterback.util.Recode for the most common codings; all number above 0 are considered a special coding.
     */
    public void setCoding(int cdx){
	// Only setInputStream reads this, so it must be set before that call.
	coding=cdx;
    }

}
