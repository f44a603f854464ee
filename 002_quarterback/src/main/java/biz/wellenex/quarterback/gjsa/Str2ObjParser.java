package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;

import java.util.List;
import java.util.Vector;

/** <B>Utility-class containing the methods to recursively parse the 
 * string-representation of an GJSA-Message and create an object
 * of the apropriate Request, Reply or Envelope. These are needed for the server
 * to interpret the incoming requests from the  GetJSAClient.</B>
 * Please use the pre-written complete methods as they utilise
 * additional routines, especially the handling of ClassParsers
 */
public final class Str2ObjParser {
  /** r/w, may be null, Logger messages over classparser addition by ID*/
  private static Logger mess=null;

  /** r/w, starts with a zerolength-Vector, holds the IDs for complex
   * classparsers
   */
  public static Vector classparserID=new Vector();

  /** r/w, starts with a zerolength-Vector, holds the classparsers for complex
   * objectsorts
   */
  public static Vector classparsers=new Vector();

  /** as all usable methods are static there is no instance of Str2ObjParser
   */
  private Str2ObjParser(){}

  /** Setup of Logger for messages, e.g. over addition of ClassParser*/
  public static void setLogger(Logger m) {
    mess=m;
  }

  /** Add a ClassParser, so Objects otherwise unkown to the Str2ObjParser get
   * handled. As the new one gets placed as first of the stack, an old
   * classparser with the same ID will be usually overidden by the new one.
   * The addition is also printed out to an attached Logger, if any.
   * @param cp the ClassParser which gets added. Usually cp.getID() is used for
   *  checks, whether an other one is already present
   */
  public static void addClassParser(ClassParser cp) {
    // Both vectors get index 0 together, so position k of classparserID always names the parser at
    // position k of classparsers, and a scan from index 0 finds the newest parser for an ID first.
    classparserID.insertElementAt(cp.getID(), 0);
    classparsers.insertElementAt(cp, 0);
    if (mess!=null)
      mess.logObject("str2obj parser inserted for id <"+cp.getID()+">");
  }

  /** Find position of next (pos 0 relative) semicolon in string il starting
   * from position i, that means it looks for a semicolon if it is not an element
   * inside parentheses or quotes.
   * or return length of il, if it found no such semicolon.
   */
  // only used in this class, so not public at the moment
  protected static int findNextSemicolon(String il, int i) {
    int s=i;
    int paradepth=0;
 // Parentheses are counted, and a semicolon ends the element only at depth 0. For "a (b;c);d" from
 // 0 the result is 7, the second semicolon.
 rloop: while (i<il.length()) {
   if (il.charAt(i)=='(')
     paradepth++;
   else if (il.charAt(i)==')')
     paradepth--;
   else if (il.charAt(i)==';') {
     if (paradepth==0) break rloop;
   }
   else
     if (il.charAt(i)=='\"')
       for (i++;i<il.length();i++) {
	 if (il.charAt(i)=='\"')
	   break;
       }
   i++;
 }
    // This is the index of the ending semicolon, which the caller excludes from the element and
    // skips with e+1.
    return i;
  }

  /** Get the request from string line and calls object constructor
   * with it and returns it. line may not contain the terminating semicolon.
   * This is the last step before checks can be applied.
   * @param il String to interpret as object, note that it is not allowed
   *   to have something preceding the command itself expect LWSP like
   *   whitespace.
   *   Use findNextSemicolon to argument line accordingly!
   */
  protected static ServerRequest getRequest(String il) {
    il=il.trim();
    // find end of the command word, i.e. the first whitespace character
    int i=0;
    // The command word runs up to the first whitespace or the end; the rest is handed to the
    // parameter parser.
    while ((i<il.length())&&!Character.isWhitespace(il.charAt(i)))
      i++;
    String command=il.substring(0,i);
    int cnum=ServerRequest.getCommandNum(command);
    if (cnum<0)
      throw new IllegalStateException("command "+command+
				      " could not have been recognized...");
    Str2ObjParamParser str2objpp=new Str2ObjParamParser();
    List args=str2objpp.getList(il.substring(i));
    // With no arguments the one-argument constructor is used rather than an empty array.
    if (!args.isEmpty()) {
      Object[] a=new Object[args.size()];
      for (int j=0;j<args.size();j++)
	a[j]=args.get(j);
      return new ServerRequest(cnum,a);
    } else
      return new ServerRequest(cnum);
  }

  /** Get the reply from string line and calls Object-constructor
   * with it and returns it. line may not contain the terminating semicolon.
   * This is the last step before checks can be applied.
   * @param il String to interpret as parsable object
   */
  protected static ServerReply getReply(String il) {
    il=il.trim();
    // find end of the reply word, i.e. the first whitespace character
    int i=0;
    while ((i<il.length())&&!Character.isWhitespace(il.charAt(i)))
      i++;
    String reply=il.substring(0,i);
    int rnum=ServerReply.getReplyNum(reply);
    if (rnum<0)
      throw new IllegalStateException("reply "+reply+
				      " could not have been recognized...");
    Object arg=new Str2ObjParamParser().getObject(il.substring(i));
    // A null from the parameter parser means the reply has no argument.
    if (arg==null)
      return new ServerReply(rnum);
    else
      return new ServerReply(rnum,arg);
  }

  /** Create an instance of a parsable object from string-representation */
  public static Object createObject(String il) {
    Str2ObjParamParser str2objpp=new Str2ObjParamParser();
    Object o=str2objpp.getObject(il);
    return o;
  }

  /** Create an instance of a ServerEnvelope of requests from string-representation.
   * Any parsing-errors may leed to a request with eventual command-number of -1 and
   * toString on Throwable-object as command-param for logging-purposes.
   */
  public static ServerEnvelope createRequestEnvelope(String il) {
    ServerEnvelope res=new ServerEnvelope();
    Vector quests=new Vector();
    il=il.trim();
    int i=0;
    try {
  // if there is a number in the beginning, it is the target, possibly followed by a sequence number
      if (Character.isDigit(il.charAt(i))) {
	while ((i<il.length())&&!Character.isWhitespace(il.charAt(i)))
	  i++;
	res.setTarget(Integer.parseInt(il.substring(0,i)));
	while (Character.isWhitespace(il.charAt(i)))
	  i++;
	if (Character.isDigit(il.charAt(i))) {
	  int s=i;
	  while ((i<il.length())&&!Character.isWhitespace(il.charAt(i)))
	    i++;
	  res.setSequence(Integer.parseInt(il.substring(s,i)));
	  while (Character.isWhitespace(il.charAt(i)))
	    i++;
	}
      }
      if (il.charAt(i)=='[') {
	i++;
	int s=i;
	while ((i<il.length())&&Character.isDigit(il.charAt(i)))
	  i++;
	// Only digits are taken as session; "[]" makes parseInt fail, and the catch below turns that
	// into an error request.
	res.setSession(Integer.parseInt(il.substring(s,i)));
	if (il.charAt(i++)!=']')
	  throw new CommandException("error.sessioncounterclose");
	while (Character.isWhitespace(il.charAt(i)))
	  i++;
      }
      int s=i;
      while (s<il.length()) {
	int e=findNextSemicolon(il,s);
	ServerRequest sq=getRequest(il.substring(s,e));
	quests.add(sq);
	// e+1 skips the semicolon; after the last element s passes the length and the loop ends.
	s=e+1;
	// error, on error stop envelope
        if (sq.command<0) break;
      }
    } catch(Throwable t) {
      // Any failure discards the requests parsed so far and leaves a single request with command
      // -1 carrying the error text.
      quests.clear();
      quests.add(new ServerRequest(-1, t.toString())); // report string representation of error
    }
    // This is outside the try, so the envelope gets a request list even after an error.
    res.setRequests(quests); // must always be done
    return res;
  }

  /** Create an instance of a ServerEnvelope of replies from string-representation */
  public static ServerEnvelope createReplyEnvelope(String il) {
    ServerEnvelope res=new ServerEnvelope();
    Vector replies=new Vector();
    il=il.trim();
    int i=0;
    try {
      // if there was ampersand in the beginning, handle possible sequence number
      if (il.charAt(i)=='&') {
	// A leading '&' sets type 30 and may be followed by a sequence number; reply envelopes have no
	// target field.
	res.type=30;
	i++;
	while (Character.isWhitespace(il.charAt(i)))
	  i++;
	if (Character.isDigit(il.charAt(i))) {
	  int s=i;
	  while ((i<il.length())&&!Character.isWhitespace(il.charAt(i)))
	    i++;
	  res.setSequence(Integer.parseInt(il.substring(s,i)));
	  while (Character.isWhitespace(il.charAt(i)))
	    i++;
	}
      }
      if (il.charAt(i)=='[') {
	i++;
	int s=i;
	while ((i<il.length())&&Character.isDigit(il.charAt(i)))
	  i++;
	res.setSession(Integer.parseInt(il.substring(s,i)));
	if (il.charAt(i++)!=']')
	  throw new CommandException("error.sessioncounterclose");
	while (Character.isWhitespace(il.charAt(i)))
	  i++;
      }
      int s=i;
      while (s<il.length()) {
	int e=findNextSemicolon(il,s);
	ServerReply sr=getReply(il.substring(s,e));
	replies.add(sr);
	s=e+1;
	// Parsing stops after a reply with negative type.
	if (sr.type<0) break;
      }
    } catch(Throwable t) {
      t.printStackTrace();
      replies.clear();
      replies.add(new ServerReply(-1, t.toString())); // report string representation of error
    }
    res.setReplies(replies); // must always be done
    return res;
  }
} // end of class Str2ObjParser
