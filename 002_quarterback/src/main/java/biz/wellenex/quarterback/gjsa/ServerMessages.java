/*
 * Turns message keys, optionally with arguments, into text from a shared
 * HierarchicalResourceBundle that starts with the basic server messages. A message is either a
 * plain key, a "key|arg|arg" string, or a Vector whose first element is the key and whose
 * remaining elements are arguments. generateMessageTemplate builds that Vector form.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.HierarchicalResourceBundle;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class ServerMessages
{
  static HierarchicalResourceBundle rb=new HierarchicalResourceBundle();
  static String rbclassname;
  static {
    rb.addBundle(RB.getBundle("biz.wellenex.quarterback.gjsa.BasicServerMessages"));
  }

  private ServerMessages() {}

  public static void addBundle(ResourceBundle rbx) {
    // Places the given bundle in front of those already in rb.
    rb.prependBundle(rbx);
  }

  public static String generateMessageByString(String result)
    throws java.util.MissingResourceException {
    if (result.indexOf('|')<0)
      return RB.getString(rb,result);
    // "err.x|a|b" becomes template "err.x" with arguments {a,b}; StringTokenizer skips empty
    // tokens, so "k||b" gives only {b}.
    StringTokenizer str=new StringTokenizer(result,"|");
    String template=str.nextToken();
    Object[] oo=new Object[str.countTokens()];
    for(int i=0;i<oo.length;i++)
      oo[i]=str.nextToken();
    // The ".tmpl" variant of the key is tried first and the plain key only if it is missing.
    try {
      return MF.format
	(rb.getString(template+".tmpl"),oo);
    } catch(java.util.MissingResourceException mre)
    { return MF.format(rb.getString(template),oo); }
  }

  public static String generateMessage(Object result) {
    try {
      try {
        if (result instanceof String) {
	  return generateMessageByString((String)result);
        } else if (result instanceof Vector) {
	  Vector v=(Vector)result;
	  // An empty Vector has no key, so the generator-error text is returned instead.
	  if (v.size()>0) {
	    Object[] oo=new Object[v.size()-1];
	    for(int i=1;i<v.size();i++)
	      oo[i-1]=v.get(i);
	    return MF.format(rb.getString(v.get(0).toString()),oo);
	  }
	  else
	    return RB.getString(rb,"local.generatorerror");
        }
        else
	  return result.toString();
      } catch(MissingResourceException mre1) {
        // On a missing key, the generator-error text is followed by the raw message so the content
        // is not lost.
        return RB.getString(rb,"local.generatorerror")+", "+result.toString();
      }
    } catch(NullPointerException npe) {
      return "Resource bundle missing: "+result;
    }
  }

  public static Vector generateMessageTemplate(String tmpl,Object[] oo) {
    Vector v=new Vector();
    v.add(tmpl);
    for(int i=0;i<oo.length;i++)
      v.add(oo[i]);
    return v;
  }
}
