package biz.wellenex.quarterback.util;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/** This class allows to dynamically build up a series of ResourceBundles to
 * be searched. This will be done by getObject methods by sequential search.<br>
 *<p>
 * The ResourceBundles added will be searched one after another.
 *<p>
 * The keyset is the union of the keysets of the ResourceBundles.
 */

public class HierarchicalResourceBundle extends ResourceBundle{

  Vector rbs;

  public HierarchicalResourceBundle(){
    this.rbs=new Vector();
  }

  /** inserts a ResourceBundle at the beginning of the search list. */
  public void prependBundle(ResourceBundle rb){
    // Lookup runs front to back, so a prepended bundle overrides keys of all bundles added
    // earlier.
    this.rbs.insertElementAt(rb,0);
  }

  /** adds a ResourceBundle at the end of the search list. */
  public void addBundle(ResourceBundle rb){
    this.rbs.add(rb);
  }

  /** Returns an enumerator with the union of the keys of all ResourceBundles,
   * each key once. */
  public Enumeration getKeys(){
    Vector v=new Vector();
    for(int i=0;i<this.rbs.size();i++){
      ResourceBundle rb=(ResourceBundle)this.rbs.get(i);
      Enumeration rbk=rb.getKeys();
      while(rbk.hasMoreElements()){
        String tk=(String) rbk.nextElement();
        // Keys keep the order of first occurrence. Vector.contains is linear, so collecting keys
        // grows with the square of their count.
        if(!v.contains(tk)) v.add(tk);
      }
    }
    return(v.elements());
  }

  /** Returns the getObject() result from the first ResourceBundle the key was found in,
   * or throws MissingResourceException.
   */
  protected Object handleGetObject(String key) throws MissingResourceException{
    // tries all ResourceBundles in the set to return the object the first
    // it finds with that key.
    for(int i=0;i<this.rbs.size();i++){
      try{
        // A miss in one bundle throws, and the exception is swallowed so the next bundle is tried.
        return(((ResourceBundle) this.rbs.get(i)).getObject(key));
      }catch(MissingResourceException e){}
    }
    throw(new MissingResourceException("Not found","HierarchicalResourceBundle",key));
  }

  public boolean isEmpty(){
    // True only when no bundle has been added, even if the added bundles hold no keys.
    if(this.rbs.size()==0) return(true);
    return(false);
  }

  public String toString(){
    StringBuffer sb=new StringBuffer("hrb");
    String sep="(";
    for(Enumeration enu=this.getKeys();enu.hasMoreElements();){
      String key=(String) enu.nextElement();
      // getString throws ClassCastException for any non-String value, so toString fails on such
      // bundles.
      sb.append(sep).append(key+"="+this.getString(key));
      sep=" ,";
    }
    sb.append(")");
    return(sb.toString());
  }
}
