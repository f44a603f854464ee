/*
 * Turns a textual parameter notation into Java objects: numbers, quoted strings, booleans, nulls,
 * lists, maps, int and Object arrays, exceptions, and types handled by registered class parsers.
 * One instance holds a trimmed line and a cursor that every parse method advances in place, so
 * calls must follow the text in order. parseObject dispatches on the text at the cursor; for a
 * container it reads an optional [modifier] and the parenthesised body, then hands the body to a
 * fresh parser whose modifier picks the collection class.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Null;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public final class Str2ObjParamParser {

    /**
     * Parameter types used by parseThrowable to look up a constructor taking one String.
     */
    private static final Class[] onestringclassarray = {new String().getClass()};

    /**
     * Trimmed, so list and map loops end right after the last element with no trailing whitespace
     * left to parse.
     */
    private String line;
    /**
     * Picks the collection class: "al"/"ll" for lists, "hm"/"tm" for maps; anything else,
     * including null, gives Vector or Hashtable.
     */
    private String modifier;    
    /**
     * Cursor shared by all parse methods; each leaves it just past what it consumed.
     */
    private int i;

    public Str2ObjParamParser(String m, String s) {
	modifier = m;
	line = s.trim();
	i = 0;
    }
    
    public Str2ObjParamParser(String s) {
	this(null, s);
    }    
    
    public Str2ObjParamParser() {
	this("");
    }

    /** For testing purposes: get the internal line
     */
    public String getLine() {
	return line;
    }

    /** For testing purposes: true if only whitespace is left
     */
    public boolean parsedCompletely() {
	// Moves the cursor past whitespace as a side effect.
	while ((i < line.length()) &&
	       Character.isWhitespace(line.charAt(i)))
	    ++i;
	if (i < line.length()) return false;
	else return true;
    }

    /**
     * Called with the cursor on a one-letter container identifier. If '[' follows, it returns the
     * text up to ']' and leaves the cursor on ']'; otherwise it restores the cursor. Either way,
     * parseEnclosed's first increment then reaches '('. At 'v' in "v[ll](1)" it returns "ll".
     */
    public String parseModifier(String defaultvalue) {
	++i;
	String retval = null;
	if (line.charAt(i) == '[') {
	    int start = ++i;
	    while (line.charAt(i) != ']') ++i;
	    return line.substring(start, i);
	} else {
	    --i;
	    return defaultvalue;
	}
    }

    /**
     * Returns the body between the '(' after the cursor and its matching ')': "(1 (2) 3)" gives "1
     * (2) 3", with the cursor just past ')'. Parentheses inside quoted strings are not counted,
     * and null comes back if they never balance.
     */
    public String parseEnclosed () {
	++i;
	if (line.charAt(i) != '(') throw new IllegalStateException("'(' expected!");
	++i;
	int start = i;
	int paradepth = 1;
	while (i < line.length() && paradepth > 0) {
	    if (line.charAt(i) == '(')
		++paradepth;
	    else if (line.charAt(i) == ')'
		     && --paradepth == 0)
		return line.substring(start, ++i - 1);
	    else if (line.charAt(i) == '\"') {
		++i;			// skip parentheses within a String
		while (i < line.length() && line.charAt(i) != '\"') ++i;
	    }
	    ++i;
	}

	return null;
    }

    public Number parseNumber() {
	boolean negnum = false;
	int li = i;
	// Looks ahead for an L suffix; stopping at the last index keeps charAt(li) in range.
	while (li < line.length() - 1 &&
	       "0123456789.+-".indexOf(line.charAt(li)) >= 0) ++li;
	if (line.charAt(i) == '-') { negnum = true; ++i; }
	if (line.charAt(i) == '+') { ++i; }
	// "42L" stops li on 'L', so Long 42 is built and the suffix skipped.
	if ("Ll".indexOf(line.charAt(li)) > -1) {
	    long l = 0;
	    while (i < line.length() && Character.isDigit(line.charAt(i))) {
		l = l * 10 + Character.digit(line.charAt(i), 10);
		++i;
	    }
	    ++i;		//Ll
	    if (negnum) l = -l;
	    return new Long(l);
	} 

	// "-7" gives Integer -7; "3.25" goes on to add 2*0.1 and 5*0.01 to 3, giving a Double near
	// 3.25. A leading '.' starts from 0.
	int n = 0;
	while (i < line.length() && Character.isDigit(line.charAt(i))) {
	    n = n * 10 + Character.digit(line.charAt(i), 10);
	    ++i;
	}
	if (i < line.length() && line.charAt(i) == '.') {
	    double d = n;
	    double m = .1d;
	    ++i;
	    while (i < line.length() && Character.isDigit(line.charAt(i))) {
		d += m * Character.digit(line.charAt(i), 10);
		m *= .1d;
		++i;
	    }
	    if (negnum) d = -d;
	    return new Double(d);
	} else {
	    if (negnum) n = -n;
	    return new Integer(n);
	}	
    }
		
    /**
     * A doubled quote stands for one quote, backslash-n becomes a newline, and a backslash before
     * any other char keeps that char, so "a""b\nc" gives a"b, newline, c. An unterminated string
     * runs off the end and charAt throws StringIndexOutOfBoundsException.
     */
    public String parseString () {
	++i;
	StringBuffer x = new StringBuffer();
	while (line.charAt(i) != '\"' ||
	       (i < line.length()-1 &&
		line.charAt(i+1) == '\"')) {
	    // Of a doubled quote, the first is skipped here and the second appended below.
	    if (line.charAt(i) == '\"') ++i;
	    if (line.charAt(i) == '\\') {
		++i;
		if (line.charAt(i) == 'n') {
		    x.append('\n');
		    ++i;
		    continue;
		}
	    }
	    x.append(line.charAt(i++));
	}
	++i;			// first after close of string
	// Also consumes the separator char after the closing quote.
	++i;			//,
	return x.toString();
    }

    /**
     * True when linerest starts with identifier and, after optional whitespace, '(' or '['
     * follows: "v (1)" matches "v", but "value" does not.
     */
    public boolean findIdentifier(String linerest, String identifier) {
	if (linerest.startsWith(identifier) &&
	    linerest.length() > identifier.length()) {
	    int i;
	    for (i = identifier.length(); i < linerest.length(); ++i) {
		if (!Character.isWhitespace(linerest.charAt(i))) break;
	    }
	    if (i < linerest.length() &&
		(linerest.charAt(i) == '(' ||
		 linerest.charAt(i) == '[')) {
		return true;
	    }
	}
	return false;
    }

    public boolean findConstant(String linerest, String identifier) {
	return linerest.startsWith(identifier);
    }

    /**
     * Identifiers and constants are matched against a lower-cased copy, so they are
     * case-insensitive.
     */
    public Object parseObject () {
	while (Character.isWhitespace(line.charAt(i))) ++i;
	if (Character.isDigit(line.charAt(i)) ||
	    line.charAt(i) == '-' ||
	    line.charAt(i) == '+' ||
	    line.charAt(i) == '.') {
	    return parseNumber();
	}
	if (line.charAt(i) == '\"')
	    return parseString();
	String lowerrest = line.substring(i).toLowerCase();

	int j;
	String thisID;
	// Registered IDs are tried before the built-in letters, so they win. classparserID and
	// classparsers are read as parallel lists sharing index j, and only a lower-case ID can match.
	for (j = 0; j < Str2ObjParser.classparserID.size(); j++) {
	    thisID = (String)Str2ObjParser.classparserID.get(j);
	    if (findIdentifier(lowerrest, thisID)) {
		// Leaves the cursor on the ID's last char, one before '(' as parseEnclosed expects.
		i += thisID.length()-1;
		while(Character.isWhitespace(line.charAt(i))) ++i;
		return ((ClassParser)Str2ObjParser.classparsers.get(j)).
		    str2Obj(new Str2ObjParamParser(parseEnclosed()));
	    }
	}
	if (findIdentifier(lowerrest, "ex")) {
	    ++i;
	    return new Str2ObjParamParser(parseEnclosed()).parseThrowable();
	}
	// The modifier, not the letter, picks the class: "v[al](...)" yields an ArrayList, and
	// "h[tm](...)" a TreeMap.
	if (findIdentifier(lowerrest, "v")) {
	    return new Str2ObjParamParser(parseModifier("v"), parseEnclosed()).
		parseList();
	} else if (findIdentifier(lowerrest, "l")) {
	    return new Str2ObjParamParser(parseModifier("al"), parseEnclosed()).
		parseList();
	} else if (findIdentifier(lowerrest, "h")) {
	    // h reads KEY=value pairs with upper-cased String keys; m parses keys as objects.
	    return new Str2ObjParamParser(parseModifier("h"), parseEnclosed()).
		parseMap(true);
	} else if (findIdentifier(lowerrest, "m")) {
	    return new Str2ObjParamParser(parseModifier("hm"), parseEnclosed()).
		parseMap(false);
	} else if (findIdentifier(lowerrest, "a[int]")) {
	    i += 5;
	    List l = new Str2ObjParamParser(parseEnclosed()).parseList();
	    // Every remaining element must be an Integer or the cast throws; "a[int](3 1 2 3)" gives
	    // {1, 2, 3}.
	    int[] ii =
	        new int[l.size() - 1];
	    int iiidx = 0;
	    // the first list element is skipped, the others are the array values
	    Iterator it = l.iterator(); it.next();
	    while (it.hasNext())
		ii[iiidx++] = ((Integer)it.next()).intValue();
	    return ii;
	} else if (findIdentifier(lowerrest, "a[obj]")) {
	    i += 5;
	    List l = new Str2ObjParamParser(parseEnclosed()).parseList();
	    // elements of l are instantly objects (Integer, Map, int-array, ...)
	    // so simply called parseList()
	    Object[] oo =
	        new Object[l.size()];
 	    // This loop variable shadows the cursor field, leaving the cursor untouched.
 	    for (int i = 0; i < l.size(); i++) oo[i] = (Object)l.get(i);
	    return oo;
	} else if (findConstant(lowerrest, "nullobject")) {
	    // Checked before "null", which is its prefix; a constant counts only when whitespace or
	    // the end of line follows.
	    i += "nullobject".length();
	    if (i < line.length() &&
		Character.isWhitespace(line.charAt(i)) ||
		i >= line.length()) return new Null();
	}
	if (findConstant(lowerrest, "null")) {
	    i += "null".length();
	    if (i < line.length() &&
		Character.isWhitespace(line.charAt(i)) ||
		i >= line.length()) return null;
	}
	if (findConstant(lowerrest, "true")) {
	    i += "true".length();
	    if (i < line.length() &&
		Character.isWhitespace(line.charAt(i)) ||
		i >= line.length()) return new Boolean(true);
	}
	if (findConstant(lowerrest, "false")) {
	    i += "false".length();
	    if (i < line.length() &&
		Character.isWhitespace(line.charAt(i)) ||
		i >= line.length()) return new Boolean(false);
	}
	throw new IllegalStateException(
				"parameter could not have been recognized near to: " +
				line.substring(i));
    }

    /**
     * Loads the named class without initialising it and calls its public String constructor. Any
     * failure, such as a non-String argument or a non-Throwable class, is returned as a
     * ParserException rather than thrown.
     */
    public Throwable parseThrowable() {
	try {

	    String classname = (String)parseObject();
	    String msg = (String)parseObject();
	    return
		Class.forName(classname, false, Str2ObjParamParser.class.getClassLoader()).
		asSubclass(Throwable.class).
	        getConstructor(onestringclassarray).
	        newInstance(new String[] { msg });

	} catch (Throwable t) {
	    return
		new ParserException(t.toString()+" while parsing exception <"+
				    line+">");
	}
    }
    
    /**
     * Reads the key up to whitespace or '=', requires '=', and leaves the cursor after it: "foo =
     * 1" gives "FOO".
     */
    public Object parseOldstyleHashkey() {
	StringBuffer retval = new StringBuffer();
	while (Character.isWhitespace(line.charAt(i))) ++i;
	while (!Character.isWhitespace(line.charAt(i)) &&
	       line.charAt(i) != '=') retval.append(line.charAt(i++));
	while (Character.isWhitespace(line.charAt(i))) ++i;
	if (line.charAt(i) != '=') throw new IllegalStateException("hashkey not separated properly at pos "+i+", line: "+line);
	++i;
	return retval.toString().toUpperCase();
    }

    /**
     * For testing purposes
     */
    public Object getObject(String s) {
 	i = 0;
	line = s.trim();
	if (line.length() == 0) return null;	// empty parameters are (Object) null.
	return parseObject();
    }

    /**
     * With the default Hashtable, a parsed null key or value throws NullPointerException.
     */
    public Map parseMap(boolean stringkey) {
	return parseMap(stringkey,
			("hm".equals(modifier) ? 
			 (Map) new HashMap() :
			 ("tm".equals(modifier) ?
			  (Map) new TreeMap() :
			  
			  (Map) new Hashtable()
			  ))
			);
    }

    public Map parseMap(boolean stringkey, Map m) {
	while (i < line.length()) {
	    // Arguments are evaluated left to right, so the key is parsed before its value.
	    m.put((stringkey ? parseOldstyleHashkey() : parseObject()),
		  parseObject());
	}
	return m;
    }

    /**
     * For testing purposes
     */
    public Map getMap(boolean stringkey, String s) {
	return getMap(stringkey, s, new HashMap());
    }
    /**
     * For testing purposes
     */
    public Map getMap(boolean stringkey, String s, Map m) {
	i = 0;
	line = s.trim();
	return parseMap(stringkey, m);
    }

    public List parseList() {
	List baselist = null;

	if ("al".equals(modifier)) {
	    baselist = new ArrayList();
	} else if ("ll".equals(modifier)) {
	    baselist = new LinkedList();
	} else {
	    baselist = new Vector();
	}

	return parseList(baselist);
    }

    public List parseList(List l) {
	while (i < line.length())
	    l.add(parseObject());
	return l;
    }

    /**
     * For testing purposes
     */
    public List getList(String s) {
	return getList(s, new ArrayList());
    }

    public List getList(String s, List l) {
	i = 0;
	line = s.trim();
	return parseList(l);
    }
}
