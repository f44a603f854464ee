package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.QuickIntArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


/**
 * A command number with an optional parameter array. A null array means no parameters, and
 * getParam and getParamCount treat it so.
 */
@SuppressWarnings("serial")
public final class ServerRequest implements Serializable
{
  /** A logger, in case of debugging. */
  private static Logger mess = null;

  /** Set a logger. */
  public static void setLogger(Logger m)
  { mess = m; };

  /** A list of ChatSymbolHolders that make up the ServerRequest
   *    syntactics.
   */
  public static List cshv = new ArrayList();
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
	mess.logObject("ServerRequest: inserting " + name + " v" + sb.toString());

      cshv.add(cshx);
    }
    else if(mess != null)mess.logObject("ServerRequest: not inserting " + name);
  };
  

  public int command = 0;
  public Object[] param = null;


  public ServerRequest()
  {
  };


  public ServerRequest( int c)
  {
    command = c;
  };


  /**
   * The array is stored without copying, so later changes by the caller show up here.
   */
  public ServerRequest( int c, Object[] x)
  {
    this( c);
    param = x;
  };


  public ServerRequest( int c, Object p1)
  {
    this( c);
    param = new Object[1];
    param[0] = p1;
  };


  public ServerRequest( int c, Object p1, Object p2)
  {
    this( c);
    param = new Object[2];
    param[0] = p1;
    param[1] = p2;
  };

  public ServerRequest( int c, Object p1, Object p2, Object p3)
  {
    this( c);
    param = new Object[3];
    param[0] = p1;
    param[1] = p2;
    param[2] = p3;
  };


  public ServerRequest( int c, Object p1, Object p2, Object p3, Object p4)
  {
    this( c);
    param = new Object[4];
    param[0] = p1;
    param[1] = p2;
    param[2] = p3;
    param[3] = p4;
  };


  /**
   * Reports the version of the first registered holder, as Integers. With no holder the list is
   * empty.
   */
  public List getVersion()
  {
    int[] va = null;
    
    Iterator it = cshv.iterator();
    while(va == null && it.hasNext()) {
      ChatSymbolHolder csh = (ChatSymbolHolder)it.next();
      va = csh.getSymbolSetVersion();
    }

    List v = new ArrayList();
    if(va != null){
    
      for(int i = 0; i < va.length; i++)
	v.add(new Integer( va[i] ));
    }
    
    return v;
  }


  public String getCommandName()
  {
    String retval = null;
    Iterator it = cshv.iterator();
    // Holders are asked in registration order, and the first non-null name wins. Without one the
    // name reads e.g. "unknown (7)".
    while(retval == null && it.hasNext()) {
      ChatSymbolHolder csh = (ChatSymbolHolder)it.next();
      retval = csh.numericToSymbol(command);
    }
    if(retval == null) retval = "unknown (" + command + ")";


    return retval;

  }


  public static int getCommandNum(String n)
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

  public String toString()
  {
    String retval = "[ServerRequest <" + getCommandName() + ">";
    if( param != null)
    {
      retval += " param: {";
      for( int i=0; i<param.length; i++)
      {
        // Null entries print as NULL, e.g. "param: {a,NULL}".
        retval += ((param[i] ==null) ? "NULL" : param[i].toString())
                  + (i<param.length -1 ? "," : "}");
      };
    };
    return retval + "]";
  };


  public void setCommand( int cmd)
  { command = cmd; };


  public int getCommand()
  { return command; };


  /**
   * Store the params in this object.
   *
   * @param  prms  The param array to be stored directly.
   * @see #getParam
   */
  public void setParam( Object[] prms)
  { param = prms; };


  /** Set the i-th parameter to the given object.
  */
  public void setParam(int i, Object prms)
  { param[i] = prms; };


  /** Set the command and params.
   * This is just to avoid typing all the set calls.
   * @param cmd The command number
   * @param params The parameters, stored directly
   * @return this request
   */
  public ServerRequest setCmdAndParams( int cmd, Object[] params)
  { command = cmd;
    param = params;
    return this; // allows chaining
  };


  /**
   * Return the (zero-indexed) parameter.
   */
  public Object getParam( int i)
  { return (param != null && param.length > i)
      ? param[i]
      : null;
  }


  /** A universal Method to handle the different data-type representations
   *  of boolean entities.
   *
   * The types that this can handle are
   * <ul>
   * <li> null (<b>defaultvalue</b> is returned in this case)
   * <li> <b>Boolean</b> 
   * <li> Number's intvalue:  &lt;EQ&gt; <b>false</b> 
   *                        | else      <b>true</b>
   * <li> other Objects: {@link java.lang.Boolean#valueOf(java.lang.String)}
   * </ul>
   */

    public static boolean convertBooleanArgument( Object arg, boolean defaultvalue)
    {
      // Numbers go through intValue, so 0.5 becomes 0 and then false. Other objects are true only
      // when their text is "true", ignoring case, so "1" and "yes" give false.
      return (arg == null)
                ?defaultvalue
                :(arg instanceof Boolean) ? ((Boolean)arg).booleanValue()
                :(arg instanceof Number ) ? ((Number)arg).intValue() != 0
                :Boolean.valueOf( arg.toString()).booleanValue()
             ;
    };
    


  public boolean getBooleanParam( int i)
  {
    // Unlike the two-argument form this throws: NullPointerException for a null entry or null
    // array, ArrayIndexOutOfBoundsException past the end.
    if( param[i] == null) throw new NullPointerException();
    return convertBooleanArgument(param[i], false);
  };


  /** Get the (zero-indexed) boolean-like parameter.
   * This is sometimes needed, for example if an Object
   * parameter held a boolean value.
   * This method will return <b>defaultvalue</b> if the parameter is missing or null.
   */
   
  public boolean getBooleanParam( int i, boolean defaultvalue)
  {
    return (param == null || param.length <= i)
      ? defaultvalue
      : (param[i] == null)
        ? defaultvalue
        : convertBooleanArgument(param[i], defaultvalue)        
      ;
  };

  /** A universal Method to handle the different data-type representations
   *  of integer entities: a {@link Number} gives its int value, any other
   *  object is parsed from its string form.
   */

public static int convertIntegerArgument( Object o)
{

  // intValue truncates, so 3.9 gives 3. Other objects are parsed, so " 5" throws
  // NumberFormatException and null throws NullPointerException.
  return (o instanceof Number) ? ((Number) o).intValue()
    : Integer.parseInt( o.toString());
};

public static int convertIntegerArgument( Object o, int defaultvalue)
{
  // Any failure yields the default, so "abc" gives defaultvalue.
  try
    { return (o == null) ?  defaultvalue
      :  convertIntegerArgument(o);
    }
  catch( Exception e)
  {
    return defaultvalue;
  }
};



  /**
   * Get the integer value for the (zero-indexed)
   * parameter. 
   *<p>
   * This method will raise an exception if the parameter is null
   * or cannot be converted.
   * Appropriate testing must therefore be done in calling code.
   */

   
  public int getIntParam( int i)
  {
    // No checks: a null array or entry, a bad index or unparsable text all throw to the caller.
    return convertIntegerArgument( param[i]);
  };

  /** Get the (zero-indexed) integer-like parameter.
   * Returns <b>defaultvalue</b> if the parameter is missing, null
   * or cannot be converted.
   */
   
  public int getIntParam( int i, int defaultvalue)
  {
    return (param == null || param.length <= i || param[i] == null)
      ? defaultvalue
      : convertIntegerArgument( param[i], defaultvalue)
      ;
  };


  /** Get an {@link java.util.List} of Integers object for this request, which must be
   * either a {@link java.util.List} or something {@link QuickIntArray} can convert.
   *
   * @see #getParam
   * @see #getQuickIntArrayParam
   */
  public List getIntListParam( int i)
  {
    Object retval = getParam(i);

    // A List parameter is returned as is, without checking that its elements are Integers.
    return (retval == null) 
      ? null
      : (retval instanceof List) 
        ? (List)retval 
        : QuickIntArray.createQuickIntArray( retval).asList()
    ;
  };
  /** In contrast to {@link #getIntListParam getIntListParam} returns
   * a {@link QuickIntArray} object.
   */
   
  public QuickIntArray getQuickIntArrayParam( int i)
  {
    Object retval = getParam(i);

    return (retval == null) 
      ? null
      : QuickIntArray.createQuickIntArray( retval)
    ;
  };

  /** Return the number of parameters in this object.
   */

  public int getParamCount()
  { 
    return (this.param == null) ? 0 : param.length;
  }

}  // end ServerRequest class
