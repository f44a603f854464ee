package biz.wellenex.quarterback.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Vector;

/** Daten und Veränderungen von Objekten
 *
 *  Jedes Objekt verwaltet seine eigenen Daten und Änderungen.
 *  Beim get() werden Daten des Vaters geliefert, wenn es keine eigenen
 *  Daten dazu gibt.
 *  Der Vater benachrichtigt seine Söhne über Änderungen; die Söhne enthalten
 *  Daten, die nur für diesen Sohn verwendet werden.
 *
 */
 
public class Controllable extends Observable {

   protected Hashtable mydata;
   protected Hashtable mychanges;
   protected Hashtable myflags;
   protected Vector sons;

   /**
    * The father is the fallback for get(), hasChanged() and containsKey(key, true).
    */
   Controllable father =null;

   public Controllable() {
    mydata = new Hashtable();
    mychanges = new Hashtable();
    myflags = new Hashtable();

    sons = new Vector();
    }
    
   protected void setSon (Controllable son) {
	    if ( !sons.contains(son) )
          sons.add (son);

   }
   
   protected void removeSon (Controllable son) {
	    if ( sons.contains(son) )
          sons.removeElement (son);

   }
   
   
   /**
    * newFather must not be null. This object registers itself as its son.
    */
   public void setFather (Controllable newFather) {
       father = newFather;
       father.setSon (this);
   }
   
   /**
    * Requires a father to be set.
    */
   public void invalidateFather() {
       father.removeSon (this);   
       father = null;
   }
   
   public Controllable getFather() {
       return father;
   }
   
   /* Wird vom Vater aufgerufen, auf dessen Daten sich der Sohn bezieht. */

   protected void fatherChanged (String key) {
       // The son's own value hides the father's, so a change in the father does not mark the son.
       if (mydata.containsKey(key)) return; // Daten verdeckt
       setChanged();
   }

   protected void informSonsOfChange (String key) {
       Enumeration enu = sons.elements();
       while (enu.hasMoreElements()) {
        Controllable co = (Controllable) enu.nextElement();
        co.fatherChanged(key);
       }
   }

  /**
   * Always returns null, not the previous value. Hashtable rejects null keys and values.
   */
  public synchronized Object put(String key, Object value) {
    mydata.put (key, value);
    mychanges.put (key, "CHNG");
    
      setChanged ();
      // Sons are only marked here. Observers hear about it on notifyObservers().
      informSonsOfChange (key);

    return null;
  }

  public synchronized void setFlag (String key) {
    myflags.put (key, "FLAG");
    setChanged();
  }

  public synchronized void resetFlag (String key) {
    myflags.remove (key);
  }

  public synchronized void setChanged(String key) {

    mychanges.put (key, "CHNG");
    setChanged();
    informSonsOfChange (key);
  }

  public synchronized Object get(String key) {
        Object retval = mydata.get (key);
        // A key with no local value is looked up up the father chain.
        if (retval==null && father!=null) return father.get(key);
        return retval;
  }

  public synchronized boolean getFlag (String key) {
    if (myflags.get(key) != null ) return true;
    return false;
  }


  /**
   * True if this object or any ancestor recorded a change to key since the last notifyObservers().
   */
  public synchronized boolean hasChanged (String key) {
    if ( !( mychanges.containsKey(key) ) &&
        ! (father != null && father.hasChanged(key)))
        return false;

    return true;
  }

  public synchronized boolean containsKey(String key) {
    return mydata.containsKey(key);
  }

  /**  Checks if key is contained in data.
   *   @param askfather checks if key is contained in data of father and above
   */

  public boolean  containsKey(String key, boolean askfather) {
    if ( ! ( containsKey(key) ||
         (askfather &&  father!=null &&
         father.containsKey(key, askfather) ) ) )
      return false;

    return true;
  }

  public synchronized Enumeration keys() {
    return mydata.keys();
  }


  public void notifyObservers() {
    notifyObservers (null);
  }

  /**
   * Observable only notifies if setChanged() was called. Sons are notified recursively, then
   * changes and flags are cleared.
   */
  public void notifyObservers(Object arg) {
    super.notifyObservers(arg);
    Enumeration enu = sons.elements();
    while (enu.hasMoreElements()) {
      Controllable co = (Controllable) enu.nextElement();
      co.notifyObservers(arg);
    }
    mychanges.clear();
    myflags.clear();
    }

    public synchronized Object remove(String key) {
      if ( mydata.containsKey(key)) {
        mychanges.put (key, "CHNG");
        setChanged();
        informSonsOfChange (key);

        // Removing an absent key marks nothing as changed.
        return mydata.remove(key);
      }
      return null;
    }
  
    public String toString() {
      return mydata.toString();
    }
}
