package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.RB;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 This modelhepler manages to supply the AbstractTableModel with column names and class information from the Resource bundle.
 Key of the resource bundle are the column keys {&lt;prefix&gt;&lt;column key&gt;}, key.class {&lt;prefix&gt;&lt;column key&gt;.class} and key.edit {&lt;prefix&gt;&lt;column key&gt;.edit}.
 For classes, the String has to be a classname. For edit, a boolean has to be given.

 If no Resourcebundle is given, the column keys are used as displayed column names.<br>
 If no class is given for a column, Object is returned as default.<br>
 If no edit or the wrong thing for edit is given, the model is set as non-editable.

 <b>Modelhelper de luxe</b>
 <br>
 The modelhelper does not at once require the complete list of column entries when it is configured but drop in new entries which it finds in newly added or inserted data.
 For example, it takes the first row in initiated data and adds all columns which it finds here. If there is no resource bundle given for the column, the key is used as display key.
 Otherwise, it is checked for the key with the suffix .edit in the resource bundle. The same is done for the key with the suffix .class. If no class information is there, the class of the object is taken.
 The value for edit has to be a boolean if parseable. The same applies for the class. If no value is in, a class is searched for if all data which is read in until a Class is found is non-null. If this never happens, the Object is used as class.

 If a class is in the resource bundle, it is used and set.
*/
public class MapListModelHelper {

/**
 * Any non-Class object will do here, because only an instanceof Class check separates a resolved
 * column from a pending one. A pending column gets its class later from the bundle or from the
 * first non-null value.
 */
private static Object CCDUMMY=new Object(); // placeholder for a column whose class is not known yet.

private int colcount=0;
/**
 * True while at least one entry of colclasses is not a Class. Together with evaluatecolonset it
 * decides whether handleNewMap has to scan a map at all.
 */
private boolean colclassincomplete = false;

/**
 * The five column lists run in parallel, so index i in each belongs to the same column. Every add,
 * set and clear has to touch all of them together.
 */
private List colentries = null;  // List of strings
private List colname = null;     // List of column names (if no resourcebundle: the same ass the colentries
private List coledit = null;     // List of Boolean object (if no resourcebundle: Boolean false)
private List colclasses = null;  // List of Class object (if no resourcebundle: the default class)
private List colsortreplaces = null; // List of Strings (if no resourcebundle: the same as the colentries)
/**
 * True while no header is fixed, so keys of incoming maps become new columns. A non-null header
 * array, even an empty one, switches this off; only a null header turns it back on.
 */
private boolean evaluatecolonset = true;

private ResourceBundle rb=null;;
private String rbprefix="";

private boolean structurechanged = false;


/** Defaultconstructor which needs setResourceBundle and setHeader for completion of initiation. */
public MapListModelHelper()
{
	super();
	colcount=0;
	colentries = new ArrayList();
	colname = new ArrayList();
	coledit = new ArrayList();
	colclasses = new ArrayList();
	colsortreplaces = new ArrayList();

	colclassincomplete=false;

	structurechanged = false;
}


/** All-in-one constructor
	@param bundle Resource bundle for column names, labels and classes. If classes are in the resource bundle, newkeys will be ignored
	@param hdr Header entries (Strings) with Key names
*/
public MapListModelHelper(ResourceBundle bundle, String[] hdr)
{
	this();
	setResourceBundle(bundle);
	setHeader(hdr);
}


/** Resource bundle only constructor, header entries arise from incoming Map's keys. If classes are in the resource bundle, newkeys will be ignored
	@param bundle Resource bundle for column names, labels and classes
*/
public MapListModelHelper(ResourceBundle bundle)
{
	this();
	setResourceBundle(bundle);
}


/** Constructor for pure internal use, no resource bundle but Header entries set.
	@param hdr Header entries (Strings) with Key names
*/
public MapListModelHelper(String[] hdr)
{
	this();
	setHeader(hdr);
}


/** Resource bundle with prefix constructor.
	@param bundle Resource bundle for column names, labels and classes
	@param prefix a String to be prepended to keys before searching them in the ResourceBundle. If no prefix needed, send ""
	@param hdr Header entries (Strings) with Key names
*/
public MapListModelHelper(ResourceBundle bundle, String prefix, String[] hdr)
{
	this();
	setResourceBundle(bundle, prefix);
	setHeader(hdr);
}


/** Returns the ResourceBundle for column names, null if none is set */
public ResourceBundle getResourceBundle()
{
	return rb;
}


/** Returns the prefix prepended to keys before searching them in the ResourceBundle */
public String getResourcePrefix()
{
	return rbprefix;
}


/** Sets the ResourceBundle in case it was not set before
	@param bundle Resource bundle for column names and labels and classes
	@param prefix a String to be prepended to keys before searching them in the ResourceBundle. If no prefix needed, send ""
*/
public void setResourceBundle(ResourceBundle bundle, String prefix)
{
	rb=bundle;
	rbprefix=prefix;
	// Recomputes name, edit flag, sort replace and class for every existing column under the new
	// bundle and prefix. The old class is passed as default, so a column keeps its class when the
	// bundle names none. With no columns yet, structurechanged stays as it was.
	for(int i=0;i< colentries.size();i++) {
		synchronized(colentries) {
			Object thiskey=colentries.get(i);
			colname.set(i,getColnameWithRB(thiskey));
			coledit.set(i,getColeditWithRB(thiskey));
			colsortreplaces.set(i,getColsortreplaceWithRB(thiskey));
			Object newclass=getColclassWithRB(thiskey,colclasses.get(i));
			colclasses.set(i,newclass);
			if(!(newclass instanceof Class)) {
				colclassincomplete=true;
			}
			structurechanged=true;
		}
	}

}


/** Sets the ResourceBundle in case it was not set before
	@param bundle Resource bundle for column names and labels
*/
public void setResourceBundle(ResourceBundle bundle)
{
	this.setResourceBundle(bundle,"");
}


/** Changes the Header of the Helper
	@param hdr Array of Objects to be added as header. They are transformed via toString.
*/
public void setHeader(Object[] hdr)
{
	colcount=0;
	colentries.clear();
	colname.clear();
	coledit.clear();
	colclasses.clear();
	colclassincomplete=false;
	colsortreplaces.clear();
	structurechanged=true;
	if(hdr!=null) {
		for(int i=0;i<hdr.length;i++) {
			// Every header entry starts with the placeholder, so its class comes from the bundle
			// if listed there, otherwise from the data.
			appendNewKey(hdr[i],CCDUMMY);
		}
		evaluatecolonset=false;
	}
	else {
		evaluatecolonset=true;
	}
}


/** Clears the Header (and thus all contents should be removed but sind contents are not kept anyhow, that should not be a problem!) */
public void clearHeader()
{
	this.setHeader(null);
}


/** tells if a Header is set for the Model.*/
public boolean isHeaderSet()
{
	if(colentries!=null && colentries.size()>0) {
		return true;
	}
	else {
		return false;
	}
}

/** needs to be done BEFORE handleNewMap is called; check structureChanged afterwards before ModelChange signals are fired.*/
public void resetStructureChange()
{
	structurechanged=false;
}


/** Tells if the structure changed which can be the header set or new key found.
	As soon as handleNewMap is called again, this gets outdated */
public boolean structureChanged()
{
	return structurechanged;
}

/** Call this with each Map added to the list, in order to add new contents etc.*/
public void handleNewMap(Map m)
{
	// With fixed columns that all have a class there is nothing left to learn, so the map is
	// skipped entirely.
	if(!evaluatecolonset && !colclassincomplete) {
		return;
	}
	boolean checkccincompl=false;
	Iterator keys=m.keySet().iterator();
	while(keys.hasNext()) {
		Object thiskey=keys.next();
		Class thisclass;
		Object thisobj=m.get(thiskey);
		// A null value gives no class, so its key neither becomes a column nor resolves one; a key
		// seen only with null values never becomes a column.
		if(thisobj==null) {
			continue;
		}
		thisclass=thisobj.getClass();
		if(evaluatecolonset) {
			if(!colentries.contains(thiskey)) {
				appendNewKey(thiskey,thisclass);
			}
		}
		// Example: header {"a","b"} and map {a=1, b=null} sets column a to Integer, while b keeps
		// the placeholder and the flag stays true until a map brings a non-null b.
		if(colclassincomplete) {
			int idxofkey=colentries.indexOf(thiskey);
			if(idxofkey>=0) {
				if(!(colclasses.get(idxofkey) instanceof Class)) {
					colclasses.set(idxofkey,thisclass);
					structurechanged=true;
					checkccincompl=true;
				}
			}
		}
	}
	if(checkccincompl) {
		// Only rescanned when a placeholder was replaced in this call.
		checkCCIncompl(); //deactivate colclassincomplete, if it is complete.
	}
}


/** Internal method to get the column name, returns the key if rb not available*/
private String getColnameWithRB(Object key)
{
	String thiskey=key.toString();
	// The lookup key is prefix plus key, e.g. prefix "col." and key "id" give "col.id".
	return (rb!=null?RB.getString(rb,rbprefix+thiskey):thiskey);
}


/** Internal method to get the column class, returns defaultobj if rb not available or no class is found*/
private Object getColclassWithRB(Object key, Object defaultobj)
{
	String thiskey=key.toString();
	try {
		// The .class entry must be a fully qualified class name; a missing entry or unknown class
		// returns defaultobj, which may be the placeholder.
		return (rb==null?defaultobj:Class.forName(rb.getString(rbprefix+thiskey+".class")));
	}
	catch(MissingResourceException exe) {
		return defaultobj;
	}
	catch(ClassNotFoundException exe) {
		return defaultobj;
	}
}


/** Internal method to get the column edit status, returns false if rb not available*/
private Boolean getColeditWithRB(Object key)
{
	String thiskey=key.toString();
	try {
		// new Boolean(String) is true only for "true" in any case; any other text gives false.
		return (rb==null?Boolean.FALSE:new Boolean(rb.getString(rbprefix+thiskey+".edit")));
	}
	catch(MissingResourceException exe) {
		return Boolean.FALSE;
	}
	catch(NullPointerException exe) {
		return Boolean.FALSE;
	}
}


/** Internal method to get the sort replace value, returns the string representation of key if rb not available*/
private String getColsortreplaceWithRB(Object key)
{
	String thiskey=key.toString();
	try {
		return (rb==null?thiskey:rb.getString(rbprefix+thiskey+".sortreplace"));
	}
	catch(MissingResourceException exe) {
		return thiskey;
	}
	catch(NullPointerException exe) {
		return thiskey;
	}
}


/** Appends a new column key to the Helper lists.
	  Please resetStructureChange before calling this and check with structureChanged for result (column change)
	  @param thiskey an object, toString needs to deliver the column key.
	  @param defaultclass the class which is saved if noting is found in the ResouceBundle.
 */
private void appendNewKey(Object thiskey, Object defaultclass)
{
	// getColumnCount locks the same list, so it never sees the count between an add and its
	// increment.
	synchronized(colentries) {
		colentries.add(thiskey);
		colname.add(getColnameWithRB(thiskey));
		coledit.add(getColeditWithRB(thiskey));
		colsortreplaces.add(getColsortreplaceWithRB(thiskey));
		Object newclass= getColclassWithRB(thiskey,defaultclass);
		colclasses.add(newclass);
		if(!(newclass instanceof Class)) {
			colclassincomplete=true;
		}
		colcount++;
		structurechanged=true;
	}
}


/** Here we have to search for non-class entries. If all entries are found, colclassincomplete is set to false */
private void checkCCIncompl()
{
	int i;
	// The loop runs to the end only if every entry is a Class; an empty list also counts as
	// complete.
	for(i=0;i < colclasses.size();i++) {
		if( !(colclasses.get(i) instanceof Class) ) {
			break;
		}
	}
	if(i>=colclasses.size()) {
		colclassincomplete=false;
	}
}


/** Find out, if a header name is in the model and if so, where */
public int getColumnIndex(String name)
{
	return colentries.indexOf(name);
}


/** Get the key string for the column index */
public String getColumnKey(int index)
{
	// Keys are stored as the header or the maps gave them, so this cast needs String keys.
	return (String)colentries.get(index);
}


/**
 Gets the number of columns in this model.<br>
 This routine is thread safe.

 @return number of columns
*/
public int getColumnCount()
	{
	synchronized(colentries) {
		return colcount;
	}
}


/** Returns the content of the element of the map for the column */
public Object getColumnValue(Map m, int column)
{
	try {
		return m.get(colentries.get(column));
	}
	catch(NullPointerException exe) {
		// A null map yields an empty string instead of an exception.
		return "";
	}
	catch(ArrayIndexOutOfBoundsException exe) {
		return "";
	}
}

/** Returns void, but sets the content of the element of the map for the column */
public void setColumnValue(Object value, Map m, int column)
{
	try {
		m.put(colentries.get(column), value);
	}
	catch(NullPointerException exe) {
		return;
	}
	catch(ArrayIndexOutOfBoundsException exe) {
		return;
	}
}

/** This returns the label which is used as column name.
	@param column index of the column
*/
public String getColumnName(int column)
{
	try {
		return (String)colname.get(column);
	}
	catch(NullPointerException exe) {
		// Caught failures give a visible marker instead of throwing, e.g. "??? (3)" for column 3.
		return "??? ("+column+")";
	}
	catch(ArrayIndexOutOfBoundsException exe) {
		return "??? ("+column+")";
	}
	catch(ClassCastException exe) {
		return "??? ("+column+")";
	}
}


/** This returns the class.
	@param column index of the column
*/
public Class getColumnClass(int column)
{
	try {
		// A column whose class is still the placeholder fails this cast and so reports Object.
		return (Class)colclasses.get(column);
	}
	catch(ArrayIndexOutOfBoundsException exe) {
		return getObjectClassAlone();
	}
	catch(ClassCastException exe) {
		return getObjectClassAlone();
	}
	catch(NullPointerException exe) {
		return getObjectClassAlone();
	}
}



/** This returns true when the column contents are defined as editable.
	@param column index of the column
*/
public boolean isColumnEditable(int column)
{
	try {
		return((Boolean)coledit.get(column)).booleanValue();
	}
	catch(ArrayIndexOutOfBoundsException exe) {
		return false;
	}
	catch(ClassCastException exe) {
		return false;
	}
	catch(NullPointerException exe) {
		return false;
	}
}


/** This typically returns the column key, except it was redefined using a sort replace in resources.
 * If the stored value was null, this is given out otherwise the string value.
	@param column index of the column
*/
public String getColumnSortReplace(int column)
{
	try {
			try {
				// Falls back to the plain column key first; the outer handlers give the "??? (n)"
				// marker when the key cannot be read either.
				return (String)colsortreplaces.get(column);
			}
			catch(NullPointerException exe) {
				return colentries.get(column).toString();
			}
			catch(ArrayIndexOutOfBoundsException exe) {
				return colentries.get(column).toString();
			}
			catch(ClassCastException exe) {
				return colentries.get(column).toString();
			}
	}
	catch(NullPointerException exe) {
		return "??? ("+column+")";
	}
	catch(ArrayIndexOutOfBoundsException exe) {
		return "??? ("+column+")";
	}
	catch(ClassCastException exe) {
		return "??? ("+column+")";
	}
}


/** variable for getObjectClassAlone. We cache this here. */
static Class objectClass=null;


/** get and store the Objectclass for reference if not already set. */
private Class getObjectClassAlone()
{
	// Cached in a static field after the first call; loading java.lang.Object cannot fail in a
	// running JVM, so the catch only turns the checked exception into an error.
	if(objectClass==null) {
		try {
			objectClass=Class.forName("java.lang.Object");
		}
		catch(java.lang.ClassNotFoundException exe) {
			throw new java.lang.NoClassDefFoundError(exe.getMessage());
		}
	}
	return objectClass;
}


}
