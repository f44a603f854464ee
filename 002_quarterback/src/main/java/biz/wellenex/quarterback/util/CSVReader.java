package biz.wellenex.quarterback.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads a header line, then gives one Hashtable per data line keyed by uppercased column name;
 * only columns with a declared type produce entries.
 */
public class CSVReader extends CSVHandler{

    Hashtable valuetype;

    BufferedReader br;
    String[] column;

    /**
     * One-line lookahead; null once input ends or a blank line is reached.
     */
    String nextline;

    char separator;

    /**
     * Create a new CSV reader with specific separator symbol.
     */
    public CSVReader(char xsep){
	separator=xsep;
	valuetype=new Hashtable();
    }
    
    /**
     * Create a new CSV reader with ';' as separator.
     */

    public CSVReader(){
	this(';');
    }

    void putInValueType(String key,Hashtable h){
	valuetype.put(key,h);
    }

    void removeValueType(String key){
	valuetype.remove(key);
    }

    /**
     *Removes all declarations for any column in the header. After this method has succeeded, the next (or current) interpreter call will not assume anything to be inside any column (and becomes it default-ruleless again).
     */
    public void removeKeyValues(){
	valuetype=new Hashtable();
    }

    /** Connects the reader to the contents of the given InputStream and reads and interprets the first line assuming it being a header line.
     * Situation after call: Header line has been provided at current line. If there are lines following to the header line, the current line is set to the first line following after the header.
     * @param is Opened InputStream to read lines from.
     * @exception IOException Any Exception raised during operation of the stream calls.
     */
    public void setInputStream(InputStream is) throws IOException{
	if(coding>0){
	    br=new BufferedReader(new InputStreamReader(new ByteRecodingFilterInputStream(coding,is)));
	}else{
	    br=new BufferedReader(new InputStreamReader(is));
	}
	interpretHeader(readLine());
	// readLine signals a blank line the same way as end of input, so data reading stops at the
	// first blank line.
	readNextLine();
    }
    
    /** Offers the possibility to provide the content of the header line using a String instead a line from an open InputStream.
     * @param headerx String containing all column names of the header line separated by the given separator char. Do not include terminating or starting quotes (double or single), it is watched automatically.
     */
    public void setHeader(String headerx){
	// With no reader, hasMoreLines and getNextLine throw; only interpret can be used.
	br=null;
	interpretHeader(headerx);
     }
     
     private void interpretHeader(String headerx){
         Vector header=null;
         int i;
         try{
             header=splitLine(headerx);
             // Drops trailing empty names left by trailing separators, so "a;b;;" gives two
             // columns.
             String last=(String)header.get(header.size()-1);
             while((last==null)||(last.length()==0)){
                 header.remove(header.size()-1);
                 last=(String)header.get(header.size()-1);
             }
             column=new String[header.size()];
             i=0;
         }catch(NullPointerException e){
             throw new IllegalStateException("Table source seems to be empty");
         }
         try{
             while(i<column.length){
                 try{
                     // An empty column name leaves a null slot, and interpret skips that column.
                     column[i]=makeString((String)header.get(i)).toUpperCase();
                 }catch(NullPointerException e){
                     column[i]=null;
                 }
                 i++;
             }
         }catch(ClassCastException e){
             throw new IllegalStateException("Table seems to have no header row.");
         }
     }

    /** Returns true if there is a line following that was not yet processed by a call of getNextLine(). Throws IllegalStateException at calling without having data source
     * set before.
     */
    public boolean hasMoreLines(){
	if(br==null){throw new IllegalStateException("calledonemptystream");}
	if(nextline!=null){return true;}
	return false;
    }

    /**
     * A row made only of separators counts as empty and is skipped.
     */
    private boolean lineHasOnlySeparators(){
	if((nextline==null)||(nextline.length()==0)){
	    return(false);
	}
	for(int i=0;i<nextline.length();i++){
	    if(nextline.charAt(i)!=separator){
		return(false);
	    }
	}
	return(true);
    }
    
    private void readNextLine() throws IOException{
	try{
	    nextline=readLine();
	    while(lineHasOnlySeparators()){
		nextline=readLine();
	    }
	}catch(NullPointerException e){
	    nextline=null;
	}
    }

    /** Returns a Hashtable which contains the values for the current line, interpreted as CSV, beginning at the left end.<br />
     * Situation after call: The line pointer has switched to the following line.<br />
     * Throws IllegalStateException at calling without having data source set before.
     */
    public Hashtable getNextLine() throws IOException{
	if(br==null){throw new IllegalStateException("calledonemptystream");}
	// At end of input nextline is null, so this returns null.
	Hashtable retval=interpret(nextline);
	readNextLine();
	return(retval);
    }

    /** Returns a Hashtable which contains the values for the given line, interpreted as CSV. Not like getNextLine(), this function is independent on previous calls to getNextLine().
     * It uses interprets the column definitions of the header line read or given to this class.
     * Situation after call: No change on line pointers at all: A subsequent call to getNextLine() will process the same line as the call of interpret() before.<br />
     * Values may be of type null.
     * @param nextline String containing interpretable line content with respect to the set header row interpretation, terminating/starting quotes like " or ' (double and single quote) are cut automatically.
     */
    public Hashtable interpret(String nextline){
	if(nextline==null){
	    return(null);
	}
	Hashtable retval=new Hashtable();
	Vector elem=splitLine(nextline);
	// Fields are matched to columns by position.
	for(int i=0;i<column.length;i++){
	    String key=column[i];
	    if(key!=null){
		try{
		    String value=(String)elem.get(i);
		    // A column with no declared rule gives null here, and the NullPointerException below
		    // skips it.
		    Hashtable h=(Hashtable)(valuetype.get(key));
		    try{
			int coltype=((Integer)h.get("TYPE")).intValue();
			Object defaultvalue=h.get("DEFAULT");
			Boolean ftn=(Boolean)h.get("FORCETONULL");
			boolean forcetonull=(ftn!=null?ftn.booleanValue():false);
			Object puto=null;
			if(value!=null){
			    switch(coltype){
			      case iINT:
				try{
				    // Integers also accept decimals, truncated toward zero, so "3,7" gives 3; a
				    // value that still fails becomes null, then the default.
				    puto=makeInteger(value);
				}catch(NumberFormatException nfe){
				    puto=null;
				}
				break;
			      case iFLOAT:
				try{
				    puto=makeFloat(value);
				}catch(NumberFormatException nfe){
				    puto=null;
				}
				break;
			      case iSTRING:
				puto=makeString(value);
				break;
			      case iDATE:
				// A date that cannot be parsed throws out of interpret; it does not become null.
				puto=makeDate(value);
				break;
			      case iSTRINT:
				puto=makeStrint(value);
				break;
			      case iBOOL:
				puto=makeBool(value);
				break;
			    }
			}
			if(puto==null){
			    puto=defaultvalue;
			}
			if((puto==null)&&forcetonull){
			    // The Null marker tells an empty forced column apart from a column with no entry.
			    puto=new biz.wellenex.quarterback.util.Null();
			}
			if(puto!=null){
			    retval.put(key,puto);
			}
		    }catch(NullPointerException e){
			// intentionally left blank: no type set for this column key
		    }
		}catch(IndexOutOfBoundsException ee){
		    // last values obviously empty
		    return(retval);
		}
	    }
	}
	return(retval);
    }

    /**
     * Trims the line and reports an empty line as a NullPointerException, which callers treat like
     * end of input.
     */
    private String readLine() throws IOException{
	String retval=br.readLine();
	if(retval!=null){
	    retval=retval.trim();
	}
	if((retval==null)||(retval.length()==0)){
	    throw new NullPointerException("Line length was zero");
	}
	return(retval);
    }

    /**
     * A quote at the start of a field hides separators until the matching quote, so a;"x;y";b
     * gives a, x;y and b. An unclosed quote runs to the end of the line.
     */
    private Vector splitLine(String line){
	Vector elements=new Vector();
	int lasti=0;
	boolean elemstart=true;
	for(int i=0;i<line.length();i++){
	    if(line.charAt(i)==separator){
		elements.add(cropQuotes(line.substring(lasti,i).trim()));
		elemstart=true;
		lasti=i+1;
	    }else if(elemstart&&((line.charAt(i)=='"')||(line.charAt(i)=='\''))){
		char striend=line.charAt(i);
		i++;
		for(;(i<line.length())&&(line.charAt(i)!=striend);i++){
		}
	    }else{
		elemstart=false;
		// just search for end of field as separator
	    }
	}
	elements.add(cropQuotes(line.substring(lasti).trim()));
	return(elements);
    }

    /**
     * Strips one pair of matching outer quotes only; doubled quotes inside are not unescaped.
     */
    private String cropQuotes(String s){
	if(((s!=null)&&(s.length()>1))
	   &&
	   ((s.charAt(0)=='"')||(s.charAt(0)=='\''))
	   &&
	   (s.charAt(s.length()-1)==s.charAt(0))
	   ){
	    return(s.substring(1,s.length()-1));
	}
	return(s);
    }
    
    private String makeString(String elem){
	return((elem!=null)&&(elem.length()>0)?elem:null);
    }

    private Integer makeInteger(String elem){
	try{
	    return((elem!=null)&&(elem.length()>0)?Integer.valueOf(elem):null);
	}catch(NumberFormatException e){
	    // Accepts a comma as the decimal point; anything that is still not numeric throws
	    // NumberFormatException.
	    return(new Integer((Double.valueOf(elem.replace(',','.'))).intValue()));
	}
    }

    private Double makeFloat(String elem){
	return((elem!=null)&&(elem.length()>0)?Double.valueOf(elem.replace(',','.')):null);
    }

    /**
     * Falls back to the text when the field is not numeric: "12" gives Integer 12, "12a" gives
     * "12a".
     */
    private Object makeStrint(String elem){
	try{
	    return(makeInteger(elem));
	}catch(NumberFormatException e){
	    return(makeString(elem));
	}
    }
        
    private Boolean makeBool(String elem){
	// Case-insensitive: FALSE or 0, TRUE or 1; anything else gives null.
	elem=(elem.trim()).toUpperCase();
	if(elem.equals("FALSE")||elem.equals("0")){
	    return(Boolean.FALSE);
	}
	if(elem.equals("TRUE")||elem.equals("1")){
	    return(Boolean.TRUE);
	}
	return(null);
    }
    
    private EDate makeDate(String elem){
	if((elem==null)||(elem.length()==0)){
	    return(null);
	}
	char firstsep=' ';
	long[] parts=new long[6];
	// in dotted notation:
	// 0 - dd
	// 1 - mm
	// 2 - yyyy
	// 3 - HH
	// 4 - mm
	// 5 - ss
	StringTokenizer st=new StringTokenizer(elem,"./:- ");
	// Splits on . / : - and space into at most six numbers; time parts that are not given stay 0.
	int nrnr=0;
	while((nrnr<parts.length)&&st.hasMoreElements()){
	    parts[nrnr++]=Long.parseLong(st.nextToken());
	}
	if(nrnr==0){
	    throw new IllegalArgumentException(new StringBuffer("Date <").append(elem).append("> could not have been interpreted").toString());
	}
	// The first non-digit character picks the layout; for an all-digit value this ends on the last
	// digit, which matches none of the separator cases.
	for(int i=0;i<elem.length();i++){
	    firstsep=elem.charAt(i);
	    if(!Character.isDigit(firstsep)){
		break;
	    }
	}
	// Dotted layout is dd.mm.yyyy. Exactly four numbers are rejected here, since they would give
	// an hour without minutes.
	if((firstsep=='.')&&((nrnr==3)||(nrnr>4))){
	    // Two-digit years 0 to 89 become 2000 to 2089, and 90 to 99 become 1990 to 1999.
	    if((parts[2]>=0)&&(parts[2]<90)){parts[2]+=2000;}
	    if((parts[2]>=90)&&(parts[2]<100)){parts[2]+=1900;}
	    return(new EDate((int)parts[2],
			     (int)parts[1],
			     (int)parts[0],
			     (int)parts[3],
			     (int)parts[4],
			     (int)parts[5]));
	}
	// Slash layout is mm/dd/yyyy.
	if((firstsep=='/')&&((nrnr==3)||(nrnr>4))){
	    if((parts[2]>=0)&&(parts[2]<90)){parts[2]+=2000;}
	    if((parts[2]>=90)&&(parts[2]<100)){parts[2]+=1900;}
	    return(new EDate((int)parts[2],
			     (int)parts[0],
			     (int)parts[1],
			     (int)parts[3],
			     (int)parts[4],
			     (int)parts[5]));
	}
	// Dash layout is yyyy-mm-dd, so the year is the first number.
	if((firstsep=='-')&&((nrnr==3)||(nrnr>4))){
	    if((parts[0]>=0)&&(parts[0]<90)){parts[0]+=2000;}
	    if((parts[0]>=90)&&(parts[0]<100)){parts[0]+=1900;}
	    return(new EDate((int)parts[0],
			     (int)parts[1],
			     (int)parts[2],
			     (int)parts[3],
			     (int)parts[4],
			     (int)parts[5]));
	}
	// Compact form is one number yyyymmddHHMMSS or yymmddHHMMSS, or two numbers for date and
	// HHMMSS joined as date*1000000+time. A date without time, below 9 digits, is rejected.
	if(nrnr<3){
	    long all=parts[0];
	    if(nrnr==2){
		all=all*1000000+parts[1];
	    }
	    if(all>=100000000){
		// A 12-digit value starting below 90 gains a leading 20 and one starting at 90 gains 19,
		// giving 14 digits.
		if(all<900000000000l){all+=20000000000000l;}
		if((all>899999999999l)&&(all<1000000000000l)){all+=19000000000000l;}
		if(all>99999999999999l){
		    throw new IllegalArgumentException(new StringBuffer("Date <").append(elem).append("> could not have been interpreted").toString());
		}
		return(new EDate((int)(all/10000000000l),
				 (int)((all/100000000)%100),
				 (int)((all/1000000)%100),
				 (int)((all/10000)%100),
				 (int)((all/100)%100),
				 (int)(all%100)));
	    }
	    throw new IllegalArgumentException(new StringBuffer("Date <").append(elem).append("> could not have been interpreted").toString());
	}
	throw new IllegalArgumentException(new StringBuffer("Date <").append(elem).append("> could not have been interpreted").toString());
    }
}
