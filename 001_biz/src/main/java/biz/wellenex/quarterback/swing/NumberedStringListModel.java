package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.NumberedString;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JList;

/**
 * ListModel to handle list of NumberedStrings.<BR>
 * If attached to a JList then the list gets automatically redisplayed on
 * changes of its contents.
 */
public class NumberedStringListModel extends AbstractListModel implements ChangeableListModel {
    /**
     * Holds the caller's list itself, not a copy, so sorting, adding and changeContent modify that
     * list in place.
     */
    protected java.util.List vec;
    protected boolean showaddnr, addnrfirst;
    protected JList mylist;
    protected boolean dosort, sortbyname;

    /**
     * Constructor
     * @param v list; must contain NumberedStrings or null
     * @param sad if true show additional number (if >-1)
     */
    public NumberedStringListModel(java.util.List v, boolean sad) {
        setContent(v);
        showaddnr = sad;
        addnrfirst = false;
        mylist = null;
    }

    /**
     * Constructor
     * @param sad if true show additional number (if >-1)
     */
    public NumberedStringListModel(boolean sad) {
        this(null, sad);
    }

    /**
     * Constructor
     * @param v list; must contain NumberedStrings or null
     */
    public NumberedStringListModel(java.util.List v) {
        this(v, false);
    }

    /**
     * Constructor
     */
    public NumberedStringListModel() {
        this(null, false);
    }

    /**
     * Set reference to list that uses this model.
     */
    public void setList(JList lx) {
        mylist = lx;
    }

    /**
     * Get reference to list that uses this model.
     * @return mylist or null
     */
    public JList getList() {
        return mylist;
    }

    /**
     * Set flag to display additional numbers.
     * @param sad if true show additional number (if >-1)
     */
    public void setShowAddNr(boolean sad) {
        showaddnr = sad;
    }

    /**
     * Test if additional numbers show be displayed.
     * @return showaddnr
     */
    public boolean getShowAddNr() {
        return showaddnr;
    }

    /**
     * Set flag to display additional number (if >-1) before name.
     * @param addnrfirstx if true and additional number (if >-1) set then do so
     */
    public void setAddNrFirst(boolean addnrfirstx) {
        addnrfirst = addnrfirstx;
    }

    /**
     * Test if additional numbers show be displayed before name.
     * @return addnrfirst
     */
    public boolean getAddNrFirst() {
        return addnrfirst;
    }

    /**
     * Set sorting of underlying list on or off.
     * @param s on if true
     */
    public void setSorting(boolean s) {
        // Sorts only on the off-to-on transition; switching sorting off keeps the current order.
        if (!dosort && s) {
            sortMe();
            fireContentsChanged(this, 0, getSize()-1);
        }
        dosort = s;
    }

    /**
     * Test if sorting is done.
     * @return dosort
     */
    public boolean isSorting() {
        return dosort;
    }

    /**
     * Set sorting by name or by number.
     * @param s by name is true
     */
    public void setSortByName(boolean s) {
        // Re-sorts only if sorting is on and the key actually changes.
        if (dosort && sortbyname != s) {
            sortbyname = s;
            sortMe();
            fireContentsChanged(this, 0, getSize()-1);
        } else
            sortbyname = s;
    }

    /**
     * Test if sorting by name or by number.
     * @return sortbyname
     */
    public boolean isSortByName() {
        return sortbyname;
    }

    /**
     * Exchanges the values swap1 and swap2 wherever they occur, so a selection follows two swapped
     * elements. For example, [2,5] with 2 and 5 becomes [5,2].
     */
    private static void changeInIntArray(int[] a, int swap1, int swap2) {
        for (int i=0; i<a.length; i++) {
            if (a[i] == swap1) a[i] = swap2; else if (a[i] == swap2) a[i] = swap1;
        }
    }

    /**
     * Removes every occurrence of delval and decrements the values above it, so the remaining
     * selected indices still point at the same elements after a row is removed. For example,
     * [1,3,5] with delval 3 becomes [1,4].
     */
    private static int[] deleteFromIntArray(int[] a, int delval) {
        for (int i=0; i<a.length; ) {
            if (a[i] == delval) {
                int[] b = new int[a.length-1];
                System.arraycopy(a, 0, b, 0, i);
                if (i < a.length-1) System.arraycopy(a, i+1, b, i, a.length-(i+1));
                a = b;
            } else {
                if (a[i] > delval) --a[i];
                ++i;
            }
        }
        return a;
    }

    /**
     * Compares slot i with every later slot and swaps them when they are out of order under the
     * current key. The selection is read before and written back after, so the same elements stay
     * selected.
     */
    private void sortMe() {
        // quick and dirty bubble sort
        if (vec == null) return;
        int[] selidx=null;
        if (mylist != null) selidx = mylist.getSelectedIndices();
        for (int i=0; i<vec.size(); i++)
            for (int j=vec.size()-1; j>i; j--) {
                if (((NumberedString) vec.get(i)).compareTo(vec.get(j),sortbyname)>0) {
                    Object s = vec.get(i);
                    vec.set(i, vec.get(j));
                    vec.set(j, s);
                    // fix selidx, too
                    if (selidx != null)
                        changeInIntArray(selidx, i, j);
                }
            }
        if (selidx !=  null)
            mylist.setSelectedIndices(selidx);
    }

    /**
     * Keeps only the elements that v contains and removes each matched element from v, so the
     * caller's list is consumed. Afterwards v holds only the entries that were not shown here.
     * Selected indices are shifted for every removed row.
     */
    public void trimToExternalList(java.util.List v) {
        if (vec == null) return;
        int[] selidx=null;
        if (mylist != null) selidx = mylist.getSelectedIndices();
        int i=0;
        int minidx=-1, maxidx=-1;
        while (i<vec.size()) {
            NumberedString ns = (NumberedString) vec.get(i);
            if (v.contains(ns)) {
                v.remove(ns);
                ++i;
            } else {
                // i is not advanced because the next element moves into slot i.
                vec.remove(i);
                if (minidx == -1) minidx=i;
                maxidx=i;
                // fix selidx, too
                if (selidx != null)
                    selidx = deleteFromIntArray(selidx, i);
            }
        }
        if (minidx != -1)
            fireContentsChanged(this, minidx, maxidx);
        if (selidx != null) mylist.setSelectedIndices(selidx);
    }

    public Object getElementAt(int idx) {
        try {
            NumberedString ns = (NumberedString) vec.get(idx);
            // addnrfirst takes precedence and ignores showaddnr. Name "A" with addnr 7 shows "7
            // (A)"; with only showaddnr set it shows "A (7)"; an addnr below 0 shows the name
            // alone.
            if (addnrfirst) {
                if (ns.getAddnr()>-1)
                    return ns.getAddnr()+" ("+ns.getName()+")";
                else
                    return ns.getName();
            } else
                return ns.getName()+((showaddnr && ns.getAddnr()>-1)?(" ("+ns.getAddnr()+")"):"");
        } catch (IndexOutOfBoundsException e1) {
        } catch (NullPointerException e2) {
        }
        // Null is returned when there is no content or idx is out of range.
        return null;
    }

    public int getSize() {
        try {
            return vec.size();
        } catch (NullPointerException e2) {
        }
        return 0;
    }

    public void setContent(java.util.List v) {
        vec = v;
        // The selection is cleared before sorting, so sortMe has no indices to remap.
        if (mylist != null) mylist.clearSelection();
        if (dosort) sortMe();
        fireContentsChanged(this, 0, v!=null ? v.size() : 0);
    }

    public void addContent(java.util.List v) {
        if (v!=null && v.size()>0) {
            // With no current content, the given list itself becomes the content.
            if (vec == null) setContent(v);
            else {
                int minidx=vec.size();
                for (int i=0; i<v.size(); ++i) vec.add(v.get(i));
                if (dosort) sortMe();
                fireContentsChanged(this, dosort ? 0 : minidx, vec.size()-1);
            }
        }
    }

    /**
     * Add all elements of existing list at the end.<BR>
     * An empty list is allowed.
     * @param v list to add
     */
    public void addAll(java.util.List v) {
        addContent(v);
    }

    public void removeContent() {
        setContent(null);
        if (mylist != null) mylist.clearSelection();
    }

    public java.util.List getContent() {
        return vec;
    }

    public boolean changeContent(java.util.List v) {
        if (v==null && vec==null) return false; // nothing has changed here!
        if (v==null || vec==null || v.size()!=vec.size()) { setContent(v); return true; }
        // With equal sizes, elements are compared with equals and only the differing ones are
        // copied into vec, so vec keeps its identity. Elements of v must not be null.
        int minidx=-1, maxidx=-1;
        for (int i=0; i<v.size(); ++i) {
            if (!v.get(i).equals(vec.get(i))) {
                vec.set(i, v.get(i));
                if (minidx == -1) minidx=i;
                maxidx=i;
            }
        }
        if (minidx != -1) {
            if (dosort) sortMe();
            // When sorting, changed elements may move anywhere, so the whole range is reported.
            fireContentsChanged(this, dosort ? 0 : minidx,
                                dosort ? vec.size()-1 : maxidx);
            return true;
        }
        return false;
    }

    // For ChangeableListModel
    public void add(Object element) {
        java.util.List v = new ArrayList();
        // Anything but a NumberedString fails here with ClassCastException.
        v.add((NumberedString)element);
        addContent(v);
    }

    // For ChangeableListModel
    public Object remove(int index) {
        // Removing always changes the size by one, so changeContent falls through to setContent.
        // The model then holds this new copy instead of the previous list, the selection is
        // cleared, and the removed element is returned.
        java.util.List v = new ArrayList(vec);
        Object retval = vec.get(index);
        v.remove(index);
        changeContent(v);
        return retval;
    }

    // For ChangeableListModel
    public void clear() { removeContent(); }
    public void removeAllElements() { clear(); }

    /**
     * Use this method to get a list element from the NumberedString nr.
     * @param nsidx		NumberedString nr
     * @return NumberedString if found else null
     */
    public NumberedString getNSbyNSIdx(int nsidx) {
        // systemnr to idx
        int vecidx=NS2GUIIdx(nsidx);
        if (vecidx==-1) return null;
        return (NumberedString) vec.get(vecidx);
    }

    /**
     * Use this method to convert from a selection of a row containing a NumberedString
     * object to its id.
     * @param guiidx   index of corresponding guitable-row
     * @return pid     the id of the corresponding element
     */
    public int GUI2NSIdx(int guiidx) {
        // idx to systemnr
        if (vec==null || guiidx<0 || guiidx>=vec.size()) return -1;
        // Returns -1 for no content or an out-of-range row; callers cannot tell that apart from an
        // element whose nr is -1.
        return (( NumberedString)vec.get(guiidx)).getNr();
    }

    /**
     * Use this method to convert from a selection of a row containing a NumberedString
     * object to its additional id.
     * @param guiidx   index of corresponding guitable-row
     * @return pid     the id of the corresponding element
     */
    public int GUI2NSAddNr(int guiidx) {
        if (vec==null || guiidx<0 || guiidx>=vec.size()) return -1;
        return (( NumberedString)vec.get(guiidx)).getAddnr();
    }

    /**
     * Use this method to convert from a selection of several rows containing a NumberedString
     * object to its ids.
     * @param guiidx   indices of corresponding guitable-rows
     * @return pid     the ids of the corresponding elements
     */
    public int[] GUI2NSIdx(int[] guiidx) {
        int[] retval=new int[guiidx.length];
        for (int i=0; i<guiidx.length; ++i) retval[i]=GUI2NSIdx(guiidx[i]);
        return retval;
    }

    /**
     * Use this method to convert from a NumberedString nr to its location in the
     * current GUI list.
     * @param nsidx		NumberedString nr
     * @return guiidx		its index in list (or -1 if not found)
     */
    public int NS2GUIIdx(int nsidx) {
        if (vec==null) return -1;
        // Linear search; the first row with a matching nr wins.
        for (int i=0; i<vec.size(); ++i)
            if (((NumberedString) vec.get(i)).getNr()==nsidx) return i;
        return -1;
    }

    /**
     * Use this method to convert from NumberedString nrs to their location in the
     * current GUI list.
     * @param guiidx		NumberedString nrs to find
     * @return guiidx		the corresponding indices (guiidx==-1 for not found)
     */
    public int[] NS2GUIIdx(int[] guiidx) {
        int[] retval=new int[guiidx.length];
        for (int i=0; i<guiidx.length; ++i) retval[i]=NS2GUIIdx(guiidx[i]);
        return retval;
    }

    public boolean containsNSIdx(int nsidx) {
        return NS2GUIIdx(nsidx) != -1;
    }

    /**
     * Use this method to convert from a list of NumberedString nrs to their
     * corresponding GUI list indices.<BR>
     * The input ns idx may be of Integer or NumberedString type. Not found
     * ns idx are ignored.
     * @param nsidx the list of ns idx
     * @return the corresponding GUI list indices
     */
    public int[] lazyNS2GUIIdx(java.util.List nsidx) {
        if (nsidx==null || nsidx.size()==0) return new int[0];
        java.util.List intermediate = new ArrayList();
        for (int i=0; i<nsidx.size(); ++i) {
            Object o;
            o = nsidx.get(i);
            // Entries of other types and numbers not found are dropped, so the result can be
            // shorter than the input and positions need not match. For example, [4, "x", 9] with
            // only nr 9 shown at row 0 gives [0].
            int xx = -1;
            if (o instanceof Integer)
                xx = NS2GUIIdx((( Integer) o).intValue());
            else if (o instanceof NumberedString)
                xx = NS2GUIIdx((( NumberedString) o).getNr());
            if (xx >= 0) intermediate.add(new Integer(xx));
        }
        int[] retval = new int[intermediate.size()];
        for (int i=0; i<intermediate.size(); ++i) {
            Integer ii = (Integer)intermediate.get(i);
            retval[i]=ii.intValue();
        }
        return retval;
    }

    /**
     * Use this method to convert from an array of NumberedString nrs to their
     * corresponding GUI list indices.<BR>
     * Not found ns idx are ignored.
     * @param nsidx the array of ns idx
     * @return the corresponding GUI list indices
     */
    public int[] lazyNS2GUIIdx(int[] nsidx) {
        java.util.List xx = new ArrayList();
        for (int i=0; i<nsidx.length; ++i)
            xx.add(new Integer(nsidx[i]));
        return lazyNS2GUIIdx(xx);
    }
}
