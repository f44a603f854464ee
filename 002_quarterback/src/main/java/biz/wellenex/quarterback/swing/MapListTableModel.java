package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.CSVHandler;
import biz.wellenex.quarterback.util.CSVWriter;
import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.MapComparator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 AbstractTableModel implementation, deriving the header names and class information from the Resource bundle or from the first set of data, whichever is more convenient. Data is retrieved from a List of Maps.<br>
<br>
 In ideal sense, one ResourceBoundle is used for all translations. Thus, it is imperative that
 in order to be able to uniquely differ between a plain language text to be displayed and a column name,
 the column name keys prefix needs to be given.

<b>Modelhelper de luxe</b><br>
 The mapListTableModel uses a MapListModelHelper in order to get the information about the form of the table
 (the resource bundle or supported class etc.).
*/
public class MapListTableModel extends AbstractTableModel
{

/**
 * Null until data is given, and again after clear; add routes to init in that state, while insert,
 * set, remove and sort need a list.
 */
private List thedata = null; //List of maps
/**
 * Kept equal to thedata.size() after each change, so getRowCount does not touch the list.
 */
private int rownum=0;

/** The MapListModelHelper, which does all the work.*/
private MapListModelHelper mlmh=null;

private Comparator comparator;


/** Defaultconstructor which needs setResourceBundle and setHeader for completion of initiation. */
public MapListTableModel()
{
	super();
	mlmh=new MapListModelHelper();
}


/** All-in-one constructor
	@param bundle Resource bundle for column names
	@param hdr Header entries (Strings) with Key names
*/
public MapListTableModel(ResourceBundle bundle, String[] hdr)
{
	this();
	mlmh.setResourceBundle(bundle);
	mlmh.setHeader(hdr);
}


/** Resource bundle only constructor, header entries arise from incoming Map's keys.
	@param bundle Resource bundle for column names
*/
public MapListTableModel(ResourceBundle bundle)
{
	this();
	mlmh.setResourceBundle(bundle);
}


/** Constructor for pure internal use, no resource bundle.
	@param hdr Header entries (Strings) with Key names
*/
public MapListTableModel(String[] hdr)
{
	this();
	mlmh.setHeader(hdr);
}


/** Resource bundle with prefix constructor.
	@param bundle Resource bundle for column names
	@param prefix a String to be prepended to keys before searching them in the ResourceBundle. If no prefix needed, send ""
	@param hdr Header entries (Strings) with Key names
*/
public MapListTableModel(ResourceBundle bundle, String prefix, String[] hdr)
{
	this();
	mlmh.setResourceBundle(bundle,prefix);
	mlmh.setHeader(hdr);
}


/** plain Resource bundle with prefix constructor, header arises later.
	@param bundle Resource bundle for column names
	@param prefix a String to be prepended to keys before searching them in the ResourceBundle. If no prefix needed, send ""
*/
public MapListTableModel(ResourceBundle bundle, String prefix)
{
	this();
	mlmh.setResourceBundle(bundle,prefix);
}


/** Sets the ResourceBundle in case it was not set before
	@param bundle Resource bundle for column names
	@param prefix a String to be prepended to keys before searching them in the ResourceBundle. If no prefix needed, send ""
*/
public void setResourceBundle(ResourceBundle bundle, String prefix)
{
	mlmh.setResourceBundle(bundle,prefix);
	this.fireTableStructureChanged();
}


/** Sets the ResourceBundle in case it was not set before
	@param bundle Resource bundle for column names
*/
public void setResourceBundle(ResourceBundle bundle)
{
	this.setResourceBundle(bundle,"");
}


/** Allows to set the Header */
public void setHeader(String[] hdr)
{
	mlmh.setHeader(hdr);
	this.fireTableStructureChanged();
}


/** Returns the MapListModelHelper.*/
public MapListModelHelper getMapListModelHelper()
{
	return mlmh;
}


/** Set the MapListModelHelper. */
public void setMapListModelHelper(MapListModelHelper helper)
{
	mlmh=helper;
}


/** Fires the fitting change event after rows were inserted or updated; resorts the data if a constraining comparator is set. */
protected void finishInsertion(int oldrownum, int rownum, boolean updated)
{
	// A constraining comparator re-sorts after every insertion, so rows move and only a full data
	// change event is correct.
	if(comparator!=null) {
		Collections.sort(thedata,comparator);
		this.fireTableDataChanged();
	}
	else {
		// init passes -1 to signal that the whole list was replaced.
		if(oldrownum<0 || rownum<0) {
			this.fireTableDataChanged();
		}
		else {
			if(updated) {
				this.fireTableRowsUpdated(oldrownum,rownum);
			}
			else {
				this.fireTableRowsInserted(oldrownum,rownum);
			}
		}
	}
}


/** Set the data. Actually unexact alias for init. */
public void setData(List dataList)
{
	init(dataList);
}

/** Initialize the TableModel with a List of Maps (dataList)*/
public void init(List dataList)
{
	// An ArrayList is kept as given and thus shared with the caller; any other list is copied so
	// rows can be inserted and sorted.
	if(dataList instanceof ArrayList) {
		thedata=dataList;
	}
	else {
		thedata=new ArrayList(dataList);
	}
	rownum=thedata.size();
	// Reset before scanning so structureChanged reports only this batch; the structure event goes
	// out before the data event so the table knows its columns first.
	mlmh.resetStructureChange();
	for(int i=0;i<rownum;i++) {
		mlmh.handleNewMap((Map)thedata.get(i));
	}
	if(mlmh.structureChanged()) {
		fireTableStructureChanged();
	}
	finishInsertion(-1,-1,false);
}


public void addData(List dataList)
{
	add(dataList);
}


/** Add a List of maps to the TableModel. If no data was given over before, the call is directed to init, else it is directly appended */
public void add(List dataList)
{
	if(thedata!=null) {
		mlmh.resetStructureChange();
		int oldrownum=rownum;
		Iterator it=dataList.iterator();
		while(it.hasNext()) {
			Map m=(Map)it.next();
			thedata.add(m);
			mlmh.handleNewMap(m);
		}
		rownum=thedata.size();
		if(mlmh.structureChanged()) {
			fireTableStructureChanged();
		}
		// An empty list fires no event.
		if(rownum>oldrownum) {
			finishInsertion(oldrownum,rownum-1,false);
		}
	}
	else {
		init(dataList);
	}
}


public void addDataElement(Map dt)
{
	add(dt);
}


/** Add a map to the TableModel. If no data was given over before, the call is directed to init with an ArrayList having one Map */
public void add(Map dt)
{
	if(thedata==null) {
		List l=new ArrayList();
		l.add(dt);
		init(l);
	}
	else {
		mlmh.resetStructureChange();
		int oldrownum=rownum;
		thedata.add(dt);
		mlmh.handleNewMap(dt);
		rownum=thedata.size();
		if(mlmh.structureChanged()) {
			fireTableStructureChanged();
		}
		// oldrownum is the new row's index and rownum-1 equals it, e.g. 5 rows plus one gives rows
		// inserted 5..5.
		finishInsertion(oldrownum,rownum-1,false);
	}
}


/** Removes the data but not the header! For this purpose, after removing the data, the structure change needs to be fired!*/
public void removeData()
{
	this.clear();
}


/** Remove the data but not the header! For this purpose, after removing the data, the structure change needs to be fired!*/
public void clear()
{
	// The header stays in the helper; only the rows are dropped.
	thedata=null;
	rownum=0;
	fireTableDataChanged();
}


public void removeData(int row)
{
	remove(row);
}


/** removes a single row AND RETURNS its content */
public Map remove(int row)
{
	Map retval=(Map)(thedata.remove(row));
	rownum=thedata.size();
	fireTableRowsDeleted(row,row);
	return retval;
}


/** Due to the auto-header logic, this needs to have data in innards to run. Otherwise use init!*/
public void insertDataAt(Map data, int row)
{
	add(row,data);
}


/** Due to the auto-header logic, this needs to have data in innards to run. Otherwise use init!*/
public void add(int row, Map data)
{
	// handleNewMap is not called here or in set, so keys or classes new in this map add no column.
	thedata.add(row,data);
	rownum=thedata.size();
	finishInsertion(row,row,false);
}


/** Due to the auto-header logic, this needs to have data in innards to run. Otherwise use init!*/
public void updateDataAt(Map data, int row)
{
	set(row,data);
}


/** Due to the auto-header logic, this needs to have data in innards to run. Otherwise use init!*/
public void set(int row,Map data)
{
	thedata.set(row,data);
	rownum=thedata.size();
	finishInsertion(row,row,true);
}


/**
Removes content and header of the TableModel
*/
public void removeHeader()
{
	// Rows go first, then the header, then one structure event for both.
	removeData();
	mlmh.clearHeader();
	fireTableStructureChanged();
}


/**
tells if a Header is set for the Model.
*/
public boolean isHeaderSet()
{
	return mlmh.isHeaderSet();
}


/**
Returns the data list
*/
public List getData()
{
	return thedata;
}


/** Helper method, returns the index of a key. */
public int getColumnIndex(String name)
{
	return mlmh.getColumnIndex(name);
}


/** Get the key string of an index (column) */
public String getColumnKey(int index)
{
	return mlmh.getColumnKey(index);
}


/** Returns the ResourceBundle for column names, null if none is set */
public ResourceBundle getResourceBundle()
{
	return mlmh.getResourceBundle();
}


/** Returns the prefix prepended to keys before searching them in the ResourceBundle */
public String getResourcePrefix()
{
	return mlmh.getResourcePrefix();
}


/** Helper method, returns the key to be used for sorting instead of the displayed key; SortReplace exists de-luxe. */
public String getSortReplaceKey(int index)
{
	return mlmh.getColumnSortReplace(index);
}


/** Helper method, sort User-defineable by the column (using its sort replace key) */
public void sortData(int index)
{
	if(thedata!=null) {
		Collections.sort(thedata, new MapComparator(mlmh.getColumnSortReplace(index)));
		this.fireTableDataChanged();
	}
}


/** Sort user-definedly by the column that has the given key (using its sort replace key) */
public void sortData(String key)
{
	if(thedata!=null) {
		Collections.sort(thedata, new MapComparator(mlmh.getColumnSortReplace(mlmh.getColumnIndex(key))));
		this.fireTableDataChanged();
	}
}


/** Helper method, sorts the table using the comparator. If none has been set, this throws an error!*/
public void sortData()
{
	if(comparator!=null) {
		Collections.sort(thedata, comparator);
	}
	else {
		// Thrown with a resource-style key as message when no constraining comparator is set.
		throw new NullPointerException("error.noconstrainingcomparator");
	}
}


/** Please note that in order to return table data, the used comparator needs to be able to "untangle" the map so that it can be read (different sort criteria for columns are not available this way.) */
public void setConstrainingComparator(Comparator newComparator)
{
	comparator=newComparator;
}


/**
 Gets the number of rows in this model.

 @return number of rows
*/
public int getRowCount()
{
	return rownum;
}


/**
 Gets the number of columns in this model.<br>
 This routine is thread safe.

 @return number of columns
*/
public int getColumnCount()
{
	return mlmh.getColumnCount();
}


/** Returns the element of the map for row row and column column */
public Object getValueAt(int row, int column)
{
	try {
		// A null data list after clear yields an empty string.
		return mlmh.getColumnValue((Map)thedata.get(row), column);
	}
	catch(NullPointerException exe) {
		return "";
	}
	catch(ArrayIndexOutOfBoundsException exe) {
		return "";
	}
}


/** sets the element of the map for row row and column column */
public void setValueAt(Object newvalue,int row, int column)
{
	try {
		mlmh.setColumnValue(newvalue, (Map)thedata.get(row), column);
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
	return mlmh.getColumnName(column);
}


/** This returns the class.
	@param col index of the column
*/
public Class getColumnClass(int col)
{
		return mlmh.getColumnClass(col);
}


/** This returns true when the column contents are defined as editable.
	@param column index of the column
*/
public boolean isCellEditable(int row, int column)
{
	return mlmh.isColumnEditable(column);
}


/** Writes all data to a file using CSV */
public void saveAsFile(String filename)
throws FileNotFoundException, IOException
{
	// Without a header nothing is written and no file is created.
	if(!mlmh.isHeaderSet()) {
		return;
	}
	File fil=new File(filename);
	BufferedOutputStream boss = new BufferedOutputStream(new FileOutputStream(fil));
	CSVWriter comsep=new CSVWriter();
	comsep.setOutputStream(boss);
	for(int i=0;i<getColumnCount();i++){
		getColumnName(i);
		String curkey=getColumnKey(i);
		Iterator it=thedata.iterator();
		boolean astring=false;
		boolean anint=false;
		while(it.hasNext()) {
			// Per column, the first Float or EDate value decides the type at once. Otherwise
			// Integer and String values are collected, and any other value, null included, counts
			// as both. Example: 3 and "x" give STRINT, only Integers give INT, and no rows set no
			// type.
			Object obj=((Map)(it.next())).get(curkey);
			if(obj instanceof Float) {
				comsep.setKeyValues(curkey,CSVHandler.FLOAT);
				break;
			}
			if(obj instanceof EDate) {
				comsep.setKeyValues(curkey,CSVHandler.DATE);
				break;
			}
			if(obj instanceof Float) {
				comsep.setKeyValues(curkey,CSVHandler.FLOAT);
				break;
			}
			if(obj instanceof Integer) {
				anint=true;
				if(astring) {
					break;
				}
			}
			else if(obj instanceof String) {
				astring=true;
				if(anint) {
					break;
				}
			}
			else {
				astring=true;
				anint=true;
			}
		}
		if(astring&&anint) {
			comsep.setKeyValues(curkey,CSVHandler.STRINT);
		}
		if(!astring&&anint) {
			comsep.setKeyValues(curkey,CSVHandler.INT);
		}
		if(astring&&!anint) {
			comsep.setKeyValues(curkey,CSVHandler.STRING);
		}
	}
	ListIterator lit=thedata.listIterator();
	while(lit.hasNext()) {
		Map tobesent=(Map)(lit.next());
		// CSVWriter takes a Hashtable, so other maps are copied; that copy throws
		// NullPointerException for a null key or value.
		comsep.putNextLine(tobesent instanceof Hashtable?(Hashtable)tobesent:new Hashtable(tobesent));
	}
	comsep.close();
}


}
