/*
 * Converts values, requests, replies and envelopes into a one-line textual notation, such as for
 * logging. parseObject is the core: it tries the registered ClassParsers first, then falls back to
 * built-in encodings for strings, numbers, collections, maps, exceptions and arrays, recursing
 * into their elements. The request and reply methods build on parseObject. They can mask
 * parameters or results as "###" unless alwaysparse is set. Which parameters are masked comes from
 * the static nspreq table, filled by addNoShowParameters. All state is static and shared by every
 * caller.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.Null;

import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public final class Obj2StrParser
{
  private static Logger mess=null;
  /**
   * ClassParsers consulted by parseObject in order; index 0 is asked first.
   */
  private static Vector classparsers=new Vector();
  /**
   * Maps a request command (Integer) to the int[] of parameter indices that parseRequest hides.
   */
  protected static Hashtable nspreq=new Hashtable();
  static DecimalFormatSymbols dfs=new DecimalFormatSymbols();
  /**
   * Always prints at least one fraction digit, and the static block caps it at 12 digits with '.'
   * as separator, so 3.0 prints "3.0" and 1.25 prints "1.25".
   */
  public static DecimalFormat doubleformatter=new DecimalFormat
    ("##########0.0##############;-##########0.0##############");
  static {
    dfs.setDecimalSeparator('.');dfs.setMinusSign('-');
    doubleformatter.setMaximumFractionDigits(12);
    doubleformatter.setDecimalFormatSymbols(dfs);
  }
  static FieldPosition dummyfieldposition=new FieldPosition(0);
  private Obj2StrParser() {
  }

  public static void setLogger(Logger m) {
    mess=m;
  }

  /** add for parsing objects AS objects (not only as objects' parameters) */

  public static void addClassParser(ClassParser cp) {
    // Inserting at index 0 makes the most recently added parser win over earlier ones for the same
    // object.
    classparsers.insertElementAt(cp,0);
    if (mess!=null)
      mess.logObject("obj2str parser inserted for id <"+cp.getID()+">");
  }

  public static void addNoShowParameters(int request,int[]params) {
    nspreq.put(new Integer(request),params);
  }

  public static String formatDouble(double d) {
    // DecimalFormat is not thread-safe, so every use of the shared formatter locks on it.
    synchronized(doubleformatter) {
      return doubleformatter.format(d,new StringBuffer(),new FieldPosition(0))
        .toString();
    }
  }

  public static String parseObject(Object o) {
    StringBuffer retval;
    if (o==null)
      return "NULL";
    // The first parser returning non-null decides, giving "id(text)"; these run before every
    // built-in case, so a parser can override even String encoding.
    for(int i=0;i<classparsers.size();i++) {
      ClassParser cp=(ClassParser)classparsers.get(i);
      String s=cp.obj2Str(o);
      if (s!=null)
        return cp.getID()+"("+s+")";
    }
    // Checked after the class parsers, so a ClassParser that handles Null takes precedence.
    if (o instanceof Null)
      return "NULLOBJECT";
    if (o instanceof String) {
      String s=(String)o;
      retval=new StringBuffer("\"");
      // Quotes are doubled, newlines become \n and backslashes are doubled: a"b\c prints as
      // "a""b\\c".
      for(int i=0;i<s.length();i++) {
        if (s.charAt(i)=='"')
        { retval.append("\"\""); }
        else if (s.charAt(i)=='\n')
        { retval.append("\\n"); }
        else if (s.charAt(i)=='\\')
        { retval.append("\\\\"); }
        else
          retval.append(s.charAt(i));
      }
      retval.append("\"");
    }
    else if (o instanceof Double) {
      double d=((Double)o).doubleValue();
      synchronized(doubleformatter) {
        retval=doubleformatter
          .format(d,new StringBuffer(),new FieldPosition(0));
      }
    } else if (o instanceof Vector) {
      // Vector is tested before ArrayList and LinkedList; other List or Map types not listed here
      // fall through to toString.
      retval=new StringBuffer("v(");
      retval.append(parseList((Vector)o));
      retval.append(")");
    } else if (o instanceof ArrayList) {
      retval=new StringBuffer("l[al](");
      retval.append(parseList((ArrayList)o));
      retval.append(")");
    } else if (o instanceof LinkedList) {
      retval=new StringBuffer("l[ll](");
      retval.append(parseList((LinkedList)o));
      retval.append(")");
    } else if (o instanceof Hashtable) {
      // Hashtable uses key=value pairs and requires String keys, unlike HashMap and TreeMap.
      retval=new StringBuffer("h(");
      retval.append(parseMapStringKey((Hashtable)o));
      retval.append(")");
    } else if (o instanceof HashMap) {
      retval=new StringBuffer("m[hm](");
      retval.append(parseMap((HashMap)o));
      retval.append(")");
    } else if (o instanceof TreeMap) {
      retval=new StringBuffer("m[tm](");
      retval.append(parseMap((TreeMap)o));
      retval.append(")");
    } else if (o instanceof Long) {
      // 5L prints as "5L"; Integer and other numbers fall to plain toString below.
      return o.toString()+"L";
    } else if (o instanceof Throwable) {
      // A null message encodes as NULL, e.g. ex("java.io.IOException" NULL).
      return "ex(\""+o.getClass().getName()+"\" "
        +parseObject(((Throwable)o).getMessage())
        +")";
    } else if (o instanceof int[])
    { int[] ii=(int[])o;
      // The length is written first: {1,2} prints as "a[int](2 1 2)".
      retval=new StringBuffer("a[int]("+ii.length);
      for(int i=0;i<ii.length;i++)
      { retval.append(" "+ii[i]); }
      retval.append(")");
    } else if (o instanceof Object[])
    { retval=new StringBuffer("a[obj](");
      for(int i=0;i<Array.getLength(o);i++)
	retval.append(""+(i>0?" ":"")
		      +parseObject(Array.get(o,i)));
      retval.append(")");
    } else if (o.getClass().isArray())
    { retval=new StringBuffer("a(");
      // Primitive arrays other than int[] are read through Array.get, which boxes each element, so
      // double[] elements go through the Double formatting.
      for(int i=0;i<Array.getLength(o);i++)
	retval.append(""+(i>0?" ":"")
		      +parseObject(Array.get(o,i)));
      retval.append(")");
    } else {
      // Returned as is, without quoting or escaping.
      return o.toString();
    }
    // here StringBuffer retval has been initialized
    return retval.toString();
  }

  public static String parseList(List l) {
    StringBuffer retval=new StringBuffer();
    Iterator it=l.iterator();
    // The first element gets no leading space; an empty list yields "".
    if (it.hasNext())
      retval.append(parseObject(it.next()));
    while(it.hasNext()) {
      retval.append(" "+parseObject(it.next()));
    }
    return retval.toString();
  }

  public static String parseMap(Map m) {
    StringBuffer retval=new StringBuffer();
    boolean notbeginning=false;
    Object ok;
    Iterator it=m.keySet().iterator();
    while(it.hasNext()) {
      ok=it.next();
      // Pairs are "key value" separated by single spaces, in the map's own iteration order.
      if (notbeginning)
        retval.append(" ");
      notbeginning=true;
      retval.append(parseObject(ok)+" "+parseObject(m.get(ok)));
    }
    return retval.toString();
  }

  public static String parseMapStringKey(Map m) {
    StringBuffer retval=new StringBuffer();
    boolean notbeginning=false;
    Object ok;
    Iterator it=m.keySet().iterator();
    while(it.hasNext()) {
      ok=it.next();
      if (notbeginning)
        retval.append(" ");
      notbeginning=true;
      // Checked per entry, so the exception can come after some pairs were built; the partial text
      // is discarded.
      if (!(ok instanceof String))
	throw new ParserException("Non-String key in "+m);
      retval.append(ok.toString());
      retval.append("="+parseObject(m.get(ok)));
    }
    return retval.toString();
  }

  public static String parseEnvelopeAsReply(ServerEnvelope se,
                                            boolean alwaysparse) {
    StringBuffer retval=new StringBuffer();
    int seq;
    switch(se.type) {
      // Free-floating replies get a "& " marker plus the sequence number when it is non-negative,
      // e.g. "& 7 [3] ..." for sequence 7, session 3.
      case ServerEnvelope.FREEFLOATING:
        retval.append("& ");
        seq=se.getSequence();
        if (seq>=0)
          retval.append(seq+" ");
        break;
    }
    // Session 0 or below is omitted.
    if (se.getSession()>0)
      retval.append("["+se.getSession()+"] ");
    retval.append(parseReplyVector(se.getReplies(),alwaysparse));
    return retval.toString();
  }

  public static String parseEnvelopeAsRequest(ServerEnvelope se,
                                              boolean alwaysparse) {
    StringBuffer retval=new StringBuffer();
    int x=se.getTarget(),y=se.getSequence();
    // The target and sequence prefix appears only when both are positive.
    if (x>0&&y>0)
      retval.append(x+" "+y+" ");
    if (se.getSession()>0)
      retval.append("["+se.getSession()+"] ");
    retval.append(parseRequestVector(se.getRequests(),alwaysparse));
    return retval.toString();
  }

  public static String parseReply(ServerReply rep,boolean alwaysparse) {
    StringBuffer retval=new StringBuffer(rep.replyTypeName());
    if (rep.result!=null) {
      retval.append(" ");
      // alwaysparse shows the raw result; otherwise showparam selects getMessageResult, and a
      // hidden result is shown as "###".
      if (alwaysparse)
        retval.append(parseObject(rep.result));
      else if (rep.showparam)
        retval.append(parseObject(rep.getMessageResult()));
      else
        retval.append("###");
    }
    return retval.toString();
  }

  public static String parseReply(ServerReply rep) {
    return parseReply(rep,false);
  }

  public static String parseReplyVector(Vector reqv,boolean alwaysparse) {
    StringBuffer sb=new StringBuffer();
    Enumeration enu=reqv.elements();
    while(enu.hasMoreElements()) {
      sb.append(parseReply((ServerReply)enu.nextElement(),alwaysparse));
      if (enu.hasMoreElements())
        sb.append(";");
    }
    return sb.toString();
  }

  public static String parseReply(ServerEnvelope se,boolean alwaysparse) {
    return parseEnvelopeAsReply(se,alwaysparse);
  }

  public static String parseReply(ServerEnvelope se) {
    return parseReply(se,false);
  }

  public static String parseRequest(ServerEnvelope se,boolean alwaysparse) {
    return parseEnvelopeAsRequest(se,alwaysparse);
  }

  public static String parseRequest(ServerEnvelope se) {
    return parseRequest(se,false);
  }

  public static String parseRequest(ServerRequest req,boolean alwaysparse) {
    Integer x=new Integer(req.command);
    // With addNoShowParameters(5,{1}), command 5 with parameters "a","b" prints as name "a" ###.
    int[]ii=(int[])nspreq.get(x);
    StringBuffer retval=new StringBuffer(req.getCommandName());
    if (req.param!=null)
      for(int i0=0;i0<req.param.length;i0++) {
        boolean so=true;
        if (ii!=null)
          for(int j=0;j<ii.length;j++)
            if (ii[j]==i0)
              so=false;
        // Hidden indices are masked unless alwaysparse is set; the index is checked against every
        // entry of ii.
        if (!so&&!alwaysparse)
          retval.append(" ###");
        else {
          retval.append(" "+parseObject(req.param[i0]));
        }
      }
    return retval.toString();
  }

  public static String parseRequestVector(Vector reqv,boolean alwaysparse) {
    StringBuffer sb=new StringBuffer();
    Enumeration enu=reqv.elements();
    while(enu.hasMoreElements()) {
      sb.append(parseRequest((ServerRequest)enu.nextElement(),alwaysparse));
      // Requests are joined by ";" with no trailing separator.
      if (enu.hasMoreElements())
        sb.append(";");
    }
    return sb.toString();
  }
}
