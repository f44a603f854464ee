package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.HierarchicalResourceBundle;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/** Provides resources and routines to generate human readable messages.
 *
 * Messages are looked up in a {@link HierarchicalResourceBundle} which
 * initially holds <i>BasicServerMessages</i>; further bundles can be
 * put in front of it with {@link #addBundle}.
 */

public class ServerMessages
{ static HierarchicalResourceBundle rb;
  static String rbclassname;


  /**
   * The base bundle is loaded once at class load; bundles added later are put in front of it.
   */
  static
  {
    rb = new HierarchicalResourceBundle();

    rb.addBundle( RB.getBundle( "biz.wellenex.quarterback.gjsa.BasicServerMessages"));
  };


  private ServerMessages()
  { /* no instantiation allowed */ };
  
  public static void addBundle( ResourceBundle rbx)
  { rb.prependBundle( rbx); };
  

  /** 
  *  Symbolic Message Identifier Converter
  *  <p>
  *   Resolves a resource key, or a key followed by '|'-separated
  *   parameters, into a message. Throws a MissingResourceException
  *   if the key cannot be found.
  *  <p>
  */
  public static String generateMessageByStringWE( String result)
                            throws MissingResourceException
  {
    
    // A null key resolves to the "error.nullmessage" resource instead.
    if( result == null) return rb.getString("error.nullmessage");
    int i = result.indexOf('|');
    if( i < 0)  // just a (Identifier-)String
    {
      return rb.getString(result);
    }
    // template logic
    final String delimiters = "|";
    // StringTokenizer skips empty tokens. "err.x|foo|3" gives template "err.x" and String
    // parameters {"foo", "3"}, and "err.x||a" gives just {"a"}.
    StringTokenizer str = new StringTokenizer( result, delimiters);

    String template = str.nextToken();
    // the remaining tokens are the parameters
    Object[] oo = new Object[ str.countTokens()];
    
    for( i=0; i<oo.length; i++)
    {
      oo[i]= str.nextToken();
    }

    // prefer a "<key>.tmpl" resource, fall back to the key itself
    try
    {
      // For "err.x", "err.x.tmpl" is tried first and then "err.x". If both are missing, the
      // exception reaches the caller.
      return MF.format( rb.getString(template+".tmpl"),oo);
    }
    catch( MissingResourceException mpe)
    {
      return MF.format( rb.getString(template), oo);
    }
  };
  

  /** 
   * {@link #generateMessageByStringWE} without Exceptions; returns
   * the given string itself if no resource is found.
   */
  public static String generateMessageByString( String result)
  {
    // On a missing resource the input comes back whole, parameters and '|' included.
    try
    { return generateMessageByStringWE(result); }
    catch( MissingResourceException mre)
    { return result; }
  }


  /**
   * A null result reaches result.toString(), and the outer catch turns that into "Resource bundle
   * missing: null".
   */
  public static String generateMessage( Object result)
  {
    try
    {
      try
      {
        if( result instanceof String)
        {
          return generateMessageByString( (String)result);
        }

        if( result instanceof Throwable)
	{
          try{
	      // The exception message is used as the key; a null message resolves to
	      // "error.nullmessage".
	      return generateMessageByStringWE( ((Throwable)result).getMessage());
	  }
	  catch( MissingResourceException mre)
	  { 
	      return ((Throwable)result).toString();
	  }
        }

        if( result instanceof List)
        {
          List v = (List)result;
          // An empty list has no key to look up.
          if( v.size() <= 0)
          {
              return RB.getString( rb, "local.generatorerror");
          }

          Object[] oo = new Object[ v.size() - 1];
          for( int i=1; i<v.size(); i++)
          {
            oo[ i-1] = v.get(i);
          }

          return MF.format( rb.getString( v.get( 0).toString()), oo);
        }

        return result.toString();
      }
      catch( MissingResourceException mre)
      {
        return RB.getString( rb, "local.generatorerror") + 
                          ", " + result.toString();
      }
    }
    catch( NullPointerException npe)
    {
        return "Resource bundle missing: " + result;
    }
  };

  /**
   * Builds the form generateMessage expects for a List: the key first, then the parameters. oo
   * must not be null.
   */
  public static List generateMessageTemplate( String tmpl, Object[] oo)
  {
    List v = new ArrayList();
    v.add( tmpl);
    for( int i=0; i<oo.length; i++)
    {
      v.add( oo[i]);
    }
    return v;
  };


} // Class ServerMessages
