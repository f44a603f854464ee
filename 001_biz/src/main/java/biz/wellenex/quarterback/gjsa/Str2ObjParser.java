package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 Static helper methods to provide easy bi-directional mapping
 between string representations of data and java-objects. 

 <br>The parser can parse four different types of objects:
 <br>1.) String, such as <i>"string"</i>, escape-rules: \n=linefeed \u1234=Unicode-Char.
 <br>2.) Number, such as <i>123</i> or <i>2.345</i>
 <br>3.) Collections such as lists: <i>l( 123 345 123.456 )</i>
     and Maps such as <i>m( "foo" "bar" )</i> etc.

     <p>Collection modifiers: al, ll for lists, hs for sets, hm, tm, p for maps.
     h() maps aString from key=aString to unique key. This may push out prior entries.
     m() maps values to unique key. This may push out prior entries.
 <br>4.) Objects that implement the ClassParser-Interface.
 <br>and thrown and parsed exceptions.

 @see ClassParser
 @see Str2ObjParamParser
*/
public final class Str2ObjParser
{
 /**
  * Optional. addClassParser logs only when a logger is set.
  */
 static private Logger mess = null;

 /**
  * Parallel lists: the ID at index j belongs to the parser at index j, so both lists must always
  * change together.
  */
 public static List classparserID = new ArrayList();
 public static List classparsers = new ArrayList();

 private Str2ObjParser()
 {}
 public static void setLogger( Logger m )
 {
  mess = m;
 }
 /**
  Adds ClassParser instance to the Parser and its
   interpretations-list. The last added ClassParser wins.
 */
 public static void addClassParser( ClassParser cp )
 {
  // Inserting at the front puts the newest parser first in parseObject's scan, so it wins for a
  // repeated ID.
  classparserID.add( 0, cp.getID() );
  classparsers.add( 0, cp );
  if( mess != null )
   mess.logObject( "str2obj parser inserted for id <" + cp.getID() + ">" );
 }
 /**
  findNextSemicolon( String line, int i )
  Static method used to find semicolon ending
  single request or reply, while skipping over
  inner lists and strings.
 */
 protected static int findNextSemicolon( String line, int i )
 {
  // Returns the index of the first ';' outside parentheses and quotes, or line.length() if there
  // is none. For a (x;y) "p;q"; b this is the ';' after the string.
  int paradepth = 0;
  for( ;;i++ )
  {
   if( i >= line.length() )
    break;
   // The empty else below binds to the depth test, which keeps the quote check part of the outer
   // chain.
   if( line.charAt( i ) == '(' )
    paradepth++;
   else if( line.charAt( i ) == ')' )
    paradepth--;
   else if( line.charAt( i ) == ';' )
    if( paradepth == 0 )
     break;
    else ;
   else if( line.charAt( i ) == '"' )
   {
    // string detected. skip over
    i++;
    while( ( i < line.length() ) && ( line.charAt( i ) != '"' ) )
    {
     if( line.charAt( i ) == '\\' )
      i++;
     i++;
    }
   }
  }
  return i;
 }
 /**
  Static method to read single request from string with parsing
  support.
 */
 protected static ServerRequest getRequest( String line )
 {
  line = line.trim();
  int i;
  for( i = 0; ( i < line.length() && ( !Character.isWhitespace( line.charAt( i ) ) ) ); i++ )
   ;

  String command = line.substring( 0, i );

  // The first word names the command, and the remaining text is parsed as a list of arguments.
  int cnum = ServerRequest.getCommandNum( command );

  if( cnum < 0 )
   throw new IllegalStateException( "command " + command + " could not have been recognized..." );

  List args = new Str2ObjParamParser().getList( line.substring( i ) );

  ServerRequest sq;

  // With no arguments, the single-argument constructor is used.
  if( args.isEmpty() )
   sq = new ServerRequest( cnum );
  else
  {
   Object[] a = new Object[args.size()];
   for( int j = 0; j < args.size(); j++ )
    a[j] = args.get( j );
   sq = new ServerRequest( cnum, a );
  }

  return sq;
 }
 /**
  reads one reply from string.
 */
 protected static ServerReply getReply( String line )
 {
  line = line.trim();
  int i;
  for( i = 0; ( i < line.length() && ( !Character.isWhitespace( line.charAt( i ) ) ) ); i++ )
   ;

  String reply = line.substring( 0, i );

  int rnum = ServerReply.getReplyNum( reply );

  if( rnum < 0 )
   throw new IllegalStateException( "reply " + reply + " could not have been recognized..." );

  Object o = new Str2ObjParamParser().getObject( line.substring( i ) );

  // An explicit null argument also yields the no-argument reply.
  if( o == null )// no argument given
   return new ServerReply( rnum );
  else
   return new ServerReply( rnum, o );
 }
 /**
   Main user method to create single objects
   from string containing object-representation.
 */
 public static Object createObject( String il )
 {
  return new Str2ObjParamParser().getObject( il );
 }
 /**
  Main user method to create envelopes for requests
  from string containing payload.
 */
 public static ServerEnvelope createRequestEnvelope( String il )
 {
  // Expected format: an optional numeric target, an optional sequence number, an optional
  // [session], then ';'-separated commands. "12 7 [3] a 1; b" gives target 12, sequence 7, session
  // 3 and two requests. A sequence is read only after a target.
  ServerEnvelope res = new ServerEnvelope();
  List quests = new ArrayList();
  String line = il.trim();
  int i = 0;

  try
  {
   // read target
   if( Character.isDigit( line.charAt( i ) ) )
   {
    for( ;
      ( i < line.length() &&
	  ( ! Character.isWhitespace( line.charAt( i ) ) ) ); i++ )
     ;
    // A target with nothing after it makes the whitespace skip throw, which ends as the error
    // request.
    res.setTarget( Integer.parseInt( line.substring( 0, i ) ) );
    // skip whitespace.
    for( ;
      ( Character.isWhitespace( line.charAt( i ) ) );
      i++ )
     ;
    // read sequence number
    if( Character.isDigit( line.charAt( i ) ) )
    {
     int start = i;
     for( ;
       ( i < line.length() &&
	   ( ! Character.isWhitespace( line.charAt( i ) ) ) ); i++ )
      ;
     res.setSequence( Integer.parseInt( line.substring( start, i ) ) );
     // skip whitespace.
     for( ;
       ( Character.isWhitespace( line.charAt( i ) ) );
       i++ )
      ;
    }
   }
   // read session
   if( line.charAt( i ) == '[' )
   {
    i++;
    int start = i;
    for( ;
      ( ( i < line.length() ) &&
	  ( Character.isDigit( line.charAt( i ) ) ) ); i++ )
     ;
    // Empty brackets fail in parseInt, and a missing ']' raises CommandException.
    res.setSession( Integer.parseInt( line.substring( start, i ) ) );
    if( line.charAt( i++ ) != ']' )
     throw new CommandException( "error.sessioncounterclose" );
    // skip whitespace.
    for( ;
      ( Character.isWhitespace( line.charAt( i ) ) );
      i++ )
     ;
   }
   // read commands
   for( int cmdstart = i, cmdend;
     cmdstart < line.length();
     cmdstart = cmdend + 1 )
   {
    cmdend = findNextSemicolon( line, cmdstart );
    ServerRequest sq = getRequest( line.substring( cmdstart, cmdend ) );
    quests.add( sq );
    // Stops at a request whose command is negative.
    if( sq.command < 0 )
     break;
   }
  }
  catch( Throwable t )
  {
   // Any failure, including empty input, replaces every request parsed so far with a single
   // request -1 carrying the message.
   quests.clear();
   quests.add( new ServerRequest( -1, t.toString() ) );
  }
  res.setRequests( quests );
  return res;
 }

 /**
  Main user method to create envelopes for directly referenced
  replies from string containing payload.
 */
 public static ServerEnvelope createReplyEnvelope( String il )
 {
  ServerEnvelope res = new ServerEnvelope();
  List replies = new ArrayList();
  String line = il.trim();
  int i = 0;
  try
  {
   // serial Reply
   if( line.charAt( i ) == '&' )
   {
    // Only a leading '&' sets the type and allows a sequence number. Without it, neither is read.
    res.type = 30;

    // read sequence-Number
    i++;
    // skip whitespace.
    for( ;
      ( Character.isWhitespace( line.charAt( i ) ) );
      i++ )
     ;
    if( Character.isDigit( line.charAt( i ) ) )
    {
     // Sequenznummer:
     int start = i;
     for( ;
       ( i < line.length() &&
	   ( ! Character.isWhitespace( line.charAt( i ) ) ) ); i++ )
      ;
     res.setSequence( Integer.parseInt( line.substring( start, i ) ) );
     // skip whitespace.
     for( ;
       ( Character.isWhitespace( line.charAt( i ) ) );
       i++ )
      ;
    }
   }
   // read session
   if( line.charAt( i ) == '[' )
   {
    i++;
    int start = i;
    for( ;
      ( ( i < line.length() ) &&
	  ( Character.isDigit( line.charAt( i ) ) ) ); i++ )
     ;
    res.setSession( Integer.parseInt( line.substring( start, i ) ) );
    if( line.charAt( i++ ) != ']' )
     throw new CommandException( "error.sessioncounterclose" );

    // skip whitespace.
    for( ;
      ( Character.isWhitespace( line.charAt( i ) ) );
      i++ )
     ;
   }
   for( int replstart = i, replend;
     replstart < line.length();
     replstart = replend + 1 )
   {
    replend = findNextSemicolon( line, replstart );
    ServerReply sr = getReply( line.substring( replstart, replend ) );
    replies.add( sr );
    if( sr.type < 0 )
     break;
   }
  }
  catch( Throwable t )
  {
   t.printStackTrace();

   // As with requests, a failure leaves a single reply -1 carrying the message.
   replies.clear();
   replies.add( new ServerReply( -1, t.toString() ) );
  }
  res.setReplies( replies );
  return res;
 }
}
