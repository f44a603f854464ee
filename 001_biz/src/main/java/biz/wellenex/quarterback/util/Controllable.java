package biz.wellenex.quarterback.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/** Additionally to custom data change state (calls setChanged() of superclass).
 * Has a father object that serves as a read-only fall back if no data is found
 * in the current map. Is also able to waken his sons (other Controllable objects
 * pointing to the current object in their sons map) if the data changes.
 */
public class Controllable extends Observable {

    /**
     * mydata holds the values, mychanges the keys changed since the last notification, and myflags
     * the flags that last until the next notification.
     */
    protected Map mydata, mychanges, myflags;
    protected List sons;
    protected boolean notifying = false;
    protected boolean renotify = false;
    protected Controllable father = null;

    public Controllable() {
	mydata = new HashMap();
	mychanges = new HashMap();
	myflags = new HashMap();
	sons = new ArrayList();
    }

    /** Manages the list of "sons". So an inheriting Controllable can check
     * which sons have been associated with her and notifies them in case
     * of global updates that occur (see notifyObservers()).
     */
    protected void setSon(Controllable s) {
	if (!sons.contains(s)) {
	    sons.add(s);
	}
    }

    /** Causes receipt of information that a son is lost and won't ever get
     * notified of any events again.
     */
    protected void removeSon(Controllable s) {

	if (sons.contains(s)) {
	    sons.remove(s);
	}
    }

    /** Sets the father and registers this object as its son.
     */
    public void setFather(Controllable f) {
	father = f;
	// f must not be null. This object is registered with the father so his changes reach it
	// through fatherChanged.
	father.setSon(this);
    }

    /** Removes this object from the sons list of the father and drops the father.
     */
    public void invalidateFather() {
	// Requires a father to be set; calling this twice throws a NullPointerException.
	father.removeSon(this);
	father = null;
    }

    public Controllable getFather() {
	return father;
    }

    /** Is called by the father if one of its keys has changed. If the key is
     * not held by this Controllable itself, the setChanged() method is
     * called.
     */
    protected void fatherChanged(String key) {
	// A key held locally shadows the father's value, so a change of the father's value is
	// invisible here and does not mark this object changed.
	if (mydata.containsKey(key)) {
	    return;
	}

	setChanged();
    }

    /** Tell all sons of change.
     */
    protected void informSonsOfChange(String key) {
	Iterator it = sons.iterator();

	while (it.hasNext()) {
	    ((Controllable) it.next()).fatherChanged(key);
	}
    }

    public synchronized Object put(String key, Object value) {
	Object oldvalue = mydata.get(key);

	// null values allowed
	if ((oldvalue == null && value != null) || (oldvalue != null && !oldvalue.equals(value))) {    // content has changed
	    mydata.put(key, value);
	    mychanges.put(key, "CHNG");
	    setChanged();

	    // inform sons that possibly rely on our values
	    informSonsOfChange(key);
	}

	return null;
    }

    /**
     * Sets a special flag. It is cleared after the next notification.
     */
    public synchronized void setFlag(String key) {
	myflags.put(key, "FLAG");
	setChanged();
    }

    public synchronized void resetFlag(String key) {
	myflags.remove(key);
    }

    /** Flag certain item as changed. So anyone who checks with hasChanged() will
     * get a hit.
     */
    public synchronized void setChanged(String key) {
	mychanges.put(key, "CHNG");
	setChanged();

	// inform sons that possibly rely on our values
	informSonsOfChange(key);
    }

    /** Retrieve data of the current object and in case of failure, retrieve
     * from father.
     */
    public synchronized Object get(String key) {
	Object retval = mydata.get(key);

	// A null stored locally also falls through to the father, because put accepts null values.
	if (retval == null && father != null) {
	    return father.get(key);
	}
	return retval;
    }

    /** Checks whether the flag is set.
     */
    public synchronized boolean getFlag(String key) {
	return myflags.get(key) != null;
    }

    public synchronized boolean hasChanged(String key) {
	// A change anywhere up the father chain counts as a change of this key.
	return mychanges.containsKey(key) || (father != null && father.hasChanged(key));
    }

    public synchronized boolean containsKey(String key) {
	return mydata.containsKey(key);
    }

    public boolean containsKey(String key, boolean askfather) {
	return containsKey(key) || (askfather && father != null && father.containsKey(key, askfather));
    }

    public synchronized Iterator keys() {
	return mydata.keySet().iterator();
    }

    /** Notifies the own observers, then the sons, and finally clears the
     * changes and flags.
     */
    public void notifyObservers() {
	notifyObservers(null);
    }

    public void notifyObservers(Object arg) {

	// A nested call, for example from an observer, only requests another pass instead of
	// recursing. The outer loop then repeats.
	if (notifying) {
	    renotify = true;
	    return;
	}
	notifying = true;
	// Set so the loop runs at least once.
	renotify = true;
	int loopcount = 0;

	while (renotify) {

	    renotify = false;

	    if (++loopcount > 1) {
	    }

	    super.notifyObservers(arg);

	    Iterator it = sons.iterator();

	    while (it.hasNext()) {
		((Controllable) it.next()).notifyObservers(arg);
	    }

	    // Cleared only after observers and sons were notified, so during notification they can
	    // still ask hasChanged(key) and getFlag(key).
	    mychanges.clear();
	    myflags.clear();
	}

	notifying = false;
    }

    public synchronized Object remove(String key) {
	// Removing an absent key marks nothing and notifies no son.
	if (mydata.containsKey(key)) {
	    mychanges.put(key, "CHNG");
	    setChanged();
	    informSonsOfChange(key);

	    return mydata.remove(key);
	}
	return null;
    }

    public String toString() {
	return mydata.toString();
    }
}
