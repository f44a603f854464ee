package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.MapResourceBundle;
import biz.wellenex.quarterback.util.Null;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

/**
 Parses strings to objects according to their internal representation.
 
 <br>The parser can parse the following types of objects:
 <br>1.) String, such as <i>"string"</i>
 <br>2.) Number, such as <i>123</i> or <i>2.345</i>
 <br>3.) Collections such as lists: <i>v( 123 345 123.456 )</i>
 and Maps such as <i>h( foo="bar" bar="foo" )</i> etc.
 <br>4.) Objects that implement the ClassParser-Interface.
 <br>and thrown exceptions.
 <br>5.) some special constant objects: null means null, true/false
 mean Boolean.TRUE/FALSE, and nullobject means an empty
 [biz.wellenex.quarterback.util.]Null->i.e. (new Null()).
 <br>6.) Array-of-Objects: new Object[]=a[obj]( list ),
    Array-of-integers: new int[]=a[int]( list ). Use for simplicity collections!
 <br>7.) ResourceBundle: rb( locale key value ... )
 
 @see Str2ObjParser
*/
public final class Str2ObjParamParser
{

 private static final Class[] onestringclassarray = {
  new String().getClass()
 };

 private String line;
 private String modifier;
 private int i;
 /**
  Constructor with preset modifier and line to parse.
 */
 public Str2ObjParamParser( String m, String s )
 {
  modifier = m;
  line = s.trim();
  i = 0;
 }
 /**
  Constructor with preset line to parse.
  Set line by getObject() to parse another line using saved modifier.
 */
 public Str2ObjParamParser( String s )
 {
  this( null, s );
 }
 /**
  Constructor
 */
 public Str2ObjParamParser()
 {
  this( "" );
 }

 /**
  Returns the line being parsed.
  */
 public String getLine()
 {
  return line;
 }
 /**
   Special methods to measure, 
   if the end of the line was reached and
   if only whitespace was left thereafter.
   @return true if end of line was reached.
  */
 public boolean parsedCompletely()
 {
  while( ( i < line.length() ) && Character.isWhitespace( line.charAt( i ) ) )
   i++;
  return ( i >= line.length() );
 }
 /**
  Internal method parsing a modifier from the line[i]. .
 */
 public String parseModifier( String defaultvalue )
 {
  i++;
  if( line.charAt( i ) == '[' )
  {
   int start = ++i;
   while( line.charAt( i ) != ']' )
    i++;
   return line.substring( start, i );
  }
  i--;
  return defaultvalue;
 }
 /**
  Internal method parsing part enclosed in braces from line[i].
  @return content of braces or [if braces at end of line have not been found] null.
 */
 public String parseEnclosed()
 {
  i++;
  if( line.charAt( i ) != '(' )
   throw new IllegalStateException( "'(' expected, is '" + line.charAt( i ) + "'" );
  i++;
  int start = i;
  int paradepth = 1;
  while( ( i < line.length() ) && ( paradepth > 0 ) )
  {
   if( line.charAt( i ) == '(' )
    paradepth++;
   else if( line.charAt( i ) == ')' )
   {
    if( 0 == --paradepth )
     return line.substring( start, i++ );
   }
   else if( line.charAt( i ) == '"' )
   {
    i++;

    while( ( i < line.length() ) && ( line.charAt( i ) != '"' ) )
    {
     if( line.charAt( i ) == '\\' )
      i++;
     i++;
    }
   }
   i++;
  }
  return null;
 }
 /**
  internal method parsing a number from the beginning of line[i].
  @see java.lang.Long
  @see java.lang.Double
  @see java.lang.Integer
 */
 public Number parseNumber()
 {
  boolean negnum = false;
  int li = i;
  while( ( li < line.length() - 1 ) && ( "0123456789.+-".indexOf( line.charAt( li ) ) >= 0 ) )
   li++;
  if( line.charAt( i ) == '-' )
  {
   negnum = true;
   i++;
  }
  if( line.charAt( i ) == '+' )
   i++;
  if( "Ll".indexOf( line.charAt( li ) ) > -1 )
  {
   long l = 0;
   while( ( i < line.length() ) && Character.isDigit( line.charAt( i ) ) )
   {
    l = (long)( l * 10 + Character.digit( line.charAt( i ), 10 ) );
    i++;
   }
   i++;
   if( negnum )
    l = -l;
   return new Long( l );
  }
  int n = 0;
  while( ( i < line.length() ) && Character.isDigit( line.charAt( i ) ) )
  {
   n = n * 10 + Character.digit( line.charAt( i ), 10 );
   i++;
  }
  if( ( i < line.length() ) && ( line.charAt( i ) == '.' ) )
  {
   double d = n;
   double m = 0.1;
   i++;
   while( ( i < line.length() ) && Character.isDigit( line.charAt( i ) ) )
   {
    d += m * Character.digit( line.charAt( i ), 10 );
    m *= 0.1;
    i++;
   }
   if( negnum )
    d = -d;
   return new Double( d );
  }
  if( negnum )
   n = -n;
  return new Integer( n );
 }
 /**
   Internal method parsing a String from the beginning of line[i].
 */
 public String parseString()
 {
  i++;
  StringBuffer x = new StringBuffer();

  while( ( line.charAt( i ) != '"' )
    || ( ( i < line.length() - 1 ) && ( line.charAt( i + 1 ) == '"' ) ) )
  {
   if( line.charAt( i ) == '"' )
    i++;
   if( line.charAt( i ) == '\\' )
   {
    i++;
    if( line.charAt( i ) == 'n' )
    {
     x.append( '\n' );
     i++;
     continue;
    }
    else if( line.charAt( i ) == 'u' )
    {
     i++;
     x.append( (char)Integer.parseInt( line.substring( i, i + 4 ), 16 ) );
     i += 4;
     continue;
    }
   }
   // any other escaped character is taken literally
   x.append( line.charAt( i++ ) );
  }
  i++;
  i++;
  return x.toString();
 }
/**
  Internal method finding an identifier before parameter parentheses, if the
  identifier is properly separated by whitespace and parameterparentheses follow.
*/
 public boolean findIdentifier( String linerest, String identifier )
 {
  if( ( linerest.startsWith( identifier ) ) &&
	( linerest.length() > identifier.length() ) )
  {
   int i;
   for( i = identifier.length();
     ( ( i < linerest.length() ) &&
	 ( Character.isWhitespace( linerest.charAt( i ) ) ) );
    i++ );
	return( ( i < linerest.length() ) &&
		( linerest.charAt( i ) == '(' || linerest.charAt( i ) == '[' ) );
  }
  return false;
 }

 public boolean findConstant( String linerest, String identifier )
 {
  return linerest.startsWith( identifier );
 }

 public Object parseObject()
 {
  // parameters are separated by whitespace.
  while( Character.isWhitespace( line.charAt( i ) ) )
   i++;

  // Number
  if( Character.isDigit( line.charAt( i ) ) || line.charAt( i ) == '-' ||
	line.charAt( i ) == '+' || line.charAt( i ) == '.' )
  {
   return parseNumber();
  }
  // String
  else if( line.charAt( i ) == '"' )
  {
   return parseString();
  }
  else
  {
   String lowerrest = line.substring( i ).toLowerCase();
   for( int j =0; j < Str2ObjParser.classparserID.size();j++ )
   {
    String thisID = (String)Str2ObjParser.classparserID.get( j );
    if( findIdentifier( lowerrest, thisID ) )
    {
     i += thisID.length() - 1;
     while( Character.isWhitespace( line.charAt( i ) ) )
      i++;
     return ((ClassParser)Str2ObjParser.classparsers.get( j ) ).str2Obj( new Str2ObjParamParser( parseEnclosed() ) );
    }
   }
  // handle exceptions
   if( findIdentifier( lowerrest, "ex" ) )
   {
    i++;
    // exceptions are translated to Throwable
    return new Str2ObjParamParser( parseEnclosed() ).parseThrowable();
   }
   // handle collections
   else if( findIdentifier( lowerrest, "v" ) )
   {
    return new Str2ObjParamParser( parseModifier( "v" ), parseEnclosed() ).parseList();
   }
   else if( findIdentifier( lowerrest, "l" ) )
   {
    return new Str2ObjParamParser( parseModifier( "al" ), parseEnclosed() ).parseList();
   }
   // set
   else if( findIdentifier( lowerrest, "s" ) )
   {
    return new Str2ObjParamParser( parseModifier( "hs" ), parseEnclosed() ).parseSet();
   }
   // properties
   else if( findIdentifier( lowerrest, "p" ) )
   {
    return new Str2ObjParamParser( parseModifier( "p" ), parseEnclosed() ).parseMap( false );
   }

   // map with keys taken from first word.
   else if( findIdentifier( lowerrest, "h" ) )
   {
    return new Str2ObjParamParser( parseModifier( "h" ), parseEnclosed() ).parseMap( true );
   }
   // "real" hashmap
   else if( findIdentifier( lowerrest, "m" ) )
   {
    return new Str2ObjParamParser( parseModifier( "hm" ), parseEnclosed() ).parseMap( false );
   }
   // handleResourceBundle
   else if( findIdentifier( lowerrest, "rb" ) )
   {
    i++;
    return new Str2ObjParamParser( parseEnclosed() ).parseResourceBundle();
   }

   // handle Array of Integers
   else if( findIdentifier( lowerrest, "a[int]" ) )
   {
    i += 5;
    // parse array as useful list of Integers
    List l = new Str2ObjParamParser( parseEnclosed() ).parseList();
    int[] ii = new int[l.size() - 1];
    int iiidx = 0;
    Iterator it = l.iterator();
    // maxarraynum take and throw away
    it.next();
    while( it.hasNext() )
     ii[iiidx++] = ( (Integer)it.next() ).intValue();
    return ii;
   }
   else if( findIdentifier( lowerrest, "a[obj]" ) )
   {
    i += 5;
    // parse array as useful list of Objects
    List l = new Str2ObjParamParser( parseEnclosed() ).parseList();
    Object[] oo = new Object[l.size()];
    for( int i = 0; i < l.size(); i++ )
     oo[i] = l.get( i );
    return oo;
   }
   if( findConstant( lowerrest, "nullobject" ) )
   {
    i += 10;
    // verify end of constant
    if( ( i >= line.length() ) || ( Character.isWhitespace( line.charAt( i ) ) ) )
     return new biz.wellenex.quarterback.util.Null();
   }
   if( findConstant( lowerrest, "null" ) )
   {
    i += 4;
    // verify end of constant
    if( ( i >= line.length() ) || ( Character.isWhitespace( line.charAt( i ) ) ) )
     return null;
   }
   if( findConstant( lowerrest, "true" ) )
   {
    i += 4;
    // verify end of constant
    if( ( i >= line.length() ) || ( Character.isWhitespace( line.charAt( i ) ) ) )
     return new Boolean( true );
   }
   if( findConstant( lowerrest, "false" ) )
   {
    i += 5;
    // verify end of constant
    if( ( i >= line.length() ) || ( Character.isWhitespace( line.charAt( i ) ) ) )
     return new Boolean( false );
   }
   throw new IllegalStateException( "parameter could not have been recognized near to: " + line.substring( i ) );
  }
 }
 public Throwable parseThrowable()
 {
  try
  {
   String classname = (String)parseObject();
   String msg = (String)parseObject();
   return Class.forName( classname, false, Str2ObjParamParser.class.getClassLoader() ).asSubclass( Throwable.class ).getConstructor( onestringclassarray ).newInstance( new String[] { msg } );
  }
  catch( Throwable t )
  {
   return new ParserException( t.toString() + " while parsing exception <" + line + ">" );
  }
 }
 /**
   parses hashkey as string (old mode)
 */
 public Object parseOldstyleHashkey()
 {
  StringBuffer retval = new StringBuffer();

  // skip whitespace.
  while( Character.isWhitespace( line.charAt( i ) ) )
   i++;
  // read key until whitespace or '=' found ...
  while( ! ( Character.isWhitespace( line.charAt( i ) ) ) )
  {
   if( line.charAt( i ) == '=' )
    break;
   retval.append( line.charAt( i++ ) );
  }
  // skip whitespace.
  while( Character.isWhitespace( line.charAt( i ) ) )
   i++;
  if( line.charAt( i ) != '=' )
   throw new IllegalStateException( "hashkey not separated properly at pos " + i + ", line: " + line );
  i++;
  return retval.toString().toUpperCase();
 }

 /**
  Parses single object from string. Saved parser-modifier is ignored.
  Use for single objects.
  @see #getList(String,List)
  @see #getMap(boolean,String,Map)
 */
 public Object getObject( String s )
 {
  i = 0;
  line = s.trim();
  if( line.length() == 0 )
   return null;
  return parseObject();
 }
 public Map parseMap( boolean stringkey )
 {
  return parseMap( stringkey, 
	( "hm".equals( modifier ) ? new HashMap() : 
	("tm".equals( modifier ) ? new TreeMap() : 
	( "p".equals( modifier ) ? new Properties() : new HashMap() )) ) );
 }
 /**
  Parses maps from the string given to the constructor.
  use getMap() to re-use parser.
  @return created map.
  @see #getMap(boolean,String,Map)
 */
 public Map parseMap( boolean stringkey, Map m )
 {
  while( i < line.length() )
   m.put( stringkey ? (Object)parseOldstyleHashkey() : (Object)parseObject(),
	  parseObject() );
  return m;
 }
 public ResourceBundle parseResourceBundle()
 {
  return new MapResourceBundle( (Locale)parseObject(), parseMap( false ) );
 }
 /**
 Parses given map. The saved parse modifier is ignored!
 Use for single Maps.
 @see #parseMap(boolean,Map)
 */
 public Map getMap( boolean stringkey, String s )
 {
  return getMap( stringkey, s, new HashMap() );
 }
 /**
 Parses given map. The saved parse modifier is ignored!
 Use for single Maps.
 @param m the map to fill.
 @see #parseMap(boolean,Map)
 */
 public Map getMap( boolean stringkey, String s, Map m )
 {
  i = 0;
  line = s.trim();
  return parseMap( stringkey, m );
 }
 /**
  Parses list from the string given to the constructor.
  use getList() to re-use parser.
  @return created list.
  @see #getList(String,List)
 */
 public List parseList()
 {
  List baselist = null;
  if( "al".equals( modifier ) )
  {
   baselist = new ArrayList();
  }
  else if( "ll".equals( modifier ) )
  {
   baselist = new LinkedList();
  }
  else
  {
   baselist = new ArrayList();
  }
  return parseList( baselist );
 }
 /**
  Parses list from the string given to the constructor into
  the specified list.
  use getList() to re-use parser.
  @return filled list.
  @see #getList(String,List)
 */
 public List parseList( List l )
 {
  while( i < line.length() )
  {
   // always parse element
   l.add( parseObject() );
  }
  return l;
 }
 /**
  Parses set from the string given to the constructor.
  @return created set.
 */
 public Set parseSet()
 {
  Set baseset = null;
  if( "hs".equals( modifier ) )
  {
   baseset = new HashSet();
  }
  else
  {
   baseset = new HashSet();
  }
  return parseSet( baseset );
 }
 /**
  Parses set from the string given to the constructor into
  the specified set.
  @return filled set.
 */
 public Set parseSet( Set s )
 {
  while( i < line.length() )
  {
   s.add( parseObject() );
  }
  return s;
 }
 /**
  Parses given list. The saved parse modifier is ignored!
  Use for single lists.
  @see #parseList
 */
 public List getList( String s )
 {
  return getList( s, new ArrayList() );
 }
 /**
  Parses given list into specified list. The saved parse modifier is ignored!
  Use for single lists.
  @see #parseList
 */
 public List getList( String s, List l )
 {
  i = 0;
  line = s.trim();
  return parseList( l );
 }
}
