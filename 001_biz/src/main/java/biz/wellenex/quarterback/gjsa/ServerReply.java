package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;


@SuppressWarnings("serial")
public final class ServerReply implements Serializable
{
  /** A logger, in case of debugging. */
  private static Logger mess = null;

  /** Set a logger. */
  public static void setLogger(Logger m)
  { mess = m; };
  /** A list of ChatSymbolHolders that make up the ServerReply
   *    syntactics.
   */
  static List cshv = new ArrayList();
  /** Registers a ChatSymbolHolder unless it is already present.
   */
  public static void addChatSymbolHolder(ChatSymbolHolder cshx)
  {
    String name = cshx.getSymbolSetName();

    // Duplicates are found with equals through contains. The version is only formatted for
    // logging, e.g. {2,1,0} logs as "v2.1.0".
    if(!cshv.contains(cshx)){

      int[] v = cshx.getSymbolSetVersion();
      StringBuffer sb = new StringBuffer();

      for(int i = 0; i < v.length; i++) {
	sb.append(v[i]);
	if(i < v.length -1)
	  sb.append(".");
      }

      if(mess != null)
	mess.logObject("ServerReply: inserting " + name + " v" + sb.toString());

      cshv.add(cshx);
    }
    else if(mess != null)mess.logObject("ServerReply: not inserting " + name);
  };
  
  
  /**
   * Static and shared by all replies. The first lookup with no bundle set loads one through
   * RB.getBundle and keeps it for every later reply.
   */
  static ResourceBundle rb = null;


  /**
   * Allow this ServerReply to use the application program's
   * ResourceBundle when looking up values.
   */
  public static void setResourceBundle( ResourceBundle rbx)
  { rb = rbx; };
  
  /** The reply type.
   */
  public int type = 0;
  /**
   * Sometimes <i>result</i>
   * can be used to give addt'l information
   * for a result.
   *
   */
  public Object result = null;
  /*
   * show contents of replyparam
   */
   
  public boolean showparam = true;

  public ServerReply( int t)
  { type = t; };

  public ServerReply( int t, Object o)
  { this( t); result = o; };

  public ServerReply( int t, Object o, boolean sp)
  { this( t); result = o; showparam = sp; };

  public int getReplyType()
  { return type; };

  /**
   * Get the result, which might be either as such or in template form.
   */
  public Object getResult()
  { return result; };


  /* Return the result, assuming it is a resource key or a template
   * whose first element is a resource key. If the lookup fails, the
   * result is returned unchanged.
   */
   
  public Object getMessageResult()
  {
    /*
     * check whether anything can be done with these data, i.e. whether
     * it is in template form
    */

    
    try
    {
      if( result instanceof List)
      {
        List vres = (List)result;

        // The whole list, key at index 0 included, is passed to MF.format as arguments.
        if( (vres.size() > 0)
                && (vres.get( 0) instanceof String)
                )
        {
          String v0 = (String)vres.get( 0);
          if( rb == null)
          {
            rb = RB.getBundle( this);
          };
          return MF.format
              (
                rb.getString( v0)
                , vres
                , true
              );
        };
      }
      else if( result instanceof String)
      {
        String s = (String)result;
        if( rb == null)
        {
          rb = RB.getBundle( this);
        };
        return rb.getString( s);
      };
    }
    catch( MissingResourceException mre)
    { }
    catch( NullPointerException npe)
    { };
    // Reached on a missing resource, on a NullPointerException, or when the result is neither a
    // String nor a keyed List; the raw result comes back unchanged.
    return result;
  };

  public String replyTypeName()
  {
    String retval = null;
    Iterator it = cshv.iterator();
    // Holders are asked in registration order, and the first non-null name wins. Without one the
    // name reads e.g. "unknown (7)".
    while(retval == null && it.hasNext()) {
      ChatSymbolHolder csh = (ChatSymbolHolder)it.next();
      retval = csh.numericToSymbol(type);
    }
    if(retval == null) retval = "unknown (" + type + ")";

    return retval;

  }

  public static int getReplyNum(String n)
  {
    // Lookup is by upper-case name. The loop moves on while a holder answers -1, and -1 is
    // returned when none knows the name.
    String name = n.toUpperCase();

    int retval = -1;
    Iterator it = cshv.iterator();

    while(retval == -1 && it.hasNext()) {
      ChatSymbolHolder csh = (ChatSymbolHolder)it.next();
      retval = csh.symbolToNumeric(name);
    }

    return retval;
  }

  public boolean equals( Object o)
  {
    if( o instanceof ServerReply)
    {
      ServerReply so = (ServerReply)o;
      // Compares type and result only; showparam is ignored.
      return (this.type == so.type)
             && ((this.result == null && so.result == null)
                 || ((this.result != null) && this.result.equals( so.result))
                );
    }
    else
    {
      return false;
    }
  }


  public String toString()
  {
    String retval = "[ServerReply {" + replyTypeName() + "}";
    if( result != null)
    {
      retval += " " + result.toString();
    };
    return retval + "]";
  }

  /**
   * Is this ServerReply a positive one, ie, of reply type
   * 20, 30 or 50.
   */
   
  public boolean isPositive()
  {
    // Only these three reply types count as positive.
    return (this.type == 20)
        || (this.type == 30)
        || (this.type == 50)
      ;
  }
  
 }  // end ServerReply class
