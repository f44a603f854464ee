package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.NumberedString;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JList;

/**
 * Wraps a caller's list of NumberedString by reference. The GUI index is the position in vec, and
 * the NS index is the entry's getNr().
 */
public class NumberedStringListModel
       extends AbstractListModel implements ChangeableListModel {
  protected List vec;
  protected boolean showaddnr, dosort, sortbyname;
  protected JList mylist;

  public NumberedStringListModel(List v, boolean sad) {
    super();
    setContent(v);
    showaddnr = sad;
    mylist = null;
  }

  public NumberedStringListModel(boolean sad) {
    this(null, sad);
  }

  public NumberedStringListModel(List v) {
    this(v, false);
  }

  public NumberedStringListModel() {
    this(null, false);
  }

  public void setList(JList lx) {
    mylist = lx;
  }

  public JList getList() {
    return mylist;
  }

  public void setShowAddNr(boolean sad) {
    showaddnr = sad;
  }

  public boolean getShowAddNr() {
    return showaddnr;
  }

  /**
   * Sorting happens only on the switch from off to on. Switching it off keeps the current order.
   */
  public void setSorting(boolean s) {
    if (!dosort && s) {
      sortMe();
      fireContentsChanged(this, 0, getSize()-1);
    }
    dosort = s;
  }

  public boolean isSorting() {
    return dosort;
  }

  public void setSortByName(boolean s) {
    if (dosort && sortbyname != s) {
      sortbyname = s;
      sortMe();
      fireContentsChanged(this, 0, getSize()-1);
    }
    else
      sortbyname = s;
  }

  public boolean isSortByName() {
    return sortbyname;
  }

  /**
   * Exchanges the two values wherever they occur, so selected indices follow the rows that sortMe
   * swaps.
   */
  private static void changeInIntArray(int[] a, int swap1, int swap2) {
    for (int i=0; i<a.length; i++) {
      if (a[i] == swap1)
        a[i] = swap2;
      else if (a[i] == swap2)
        a[i] = swap1;
    }
  }

  /**
   * Drops every occurrence of delval and lowers larger values by one, so the indices still point
   * to the same rows after row delval is removed. Example: {1,3,5} with delval 3 gives {1,4}. i is
   * not advanced after a removal, so the element shifted into slot i is checked, and the == test
   * must come before > for this to work.
   */
  private static int[] deleteFromIntArray(int[] a, int delval) {
    for (int i=0; i<a.length; ) {
      if (a[i] == delval) {
        int[] b = new int[a.length-1];
        System.arraycopy(a, 0, b, 0, i);
        if (i < a.length-1)
          System.arraycopy(a, i+1, b, i, a.length-(i+1));
          a=b;
      }
      else {
        if (a[i]>delval)
          a[i]--;
        /* falls a[i] gleich delval ist, ist das vorher passiert,
              weil "==" vor ">" steht
        */
        i++;
      }
    }
    return a;
  }

  /**
   * Exchange sort, O(n²). The attached JList's selection is read before any swap and written back
   * afterwards so the same rows stay selected.
   */
  private void sortMe() {
    if (vec == null)
      return;
    int[] selidx = null;
    if (mylist != null)
      selidx = mylist.getSelectedIndices();

    for (int i=0; i<vec.size(); i++) {
      for (int j=vec.size()-1; j>i; j--) {
        if (((NumberedString) vec.get(i)).
            compareTo(vec.get(j), sortbyname) > 0) {
          // Listelement i groesser als Listelement j
          Object s = vec.get(i);
          vec.set(i, vec.get(j));
          vec.set(j, s);
          if (selidx != null)
            changeInIntArray(selidx, i, j);
        }
      }
    }

    if (selidx != null)
      mylist.setSelectedIndices(selidx);
  }

  /**
   * removes all entries not in the supplied list v.
   * The resulting model is useable by the GUI-list as source.
   */
  public void trimToExternalList(List v) {
    // v is consumed: each matched entry is removed from it, so afterwards v holds only entries not
    // shown here. i is not advanced after a removal, because the next row moves into slot i.
    if (vec == null)
      return;
    int[] selidx = null;
    if (mylist != null)
      selidx = mylist.getSelectedIndices();

    int i=0, minidx=-1, maxidx=-1;

    while (i<vec.size()) {
      NumberedString ns = (NumberedString) vec.get(i);
      if (v.contains(ns)) {
        v.remove(ns);
        i++;
      }
      else {
        vec.remove(i);
        if (minidx == -1)
          minidx = i;
        maxidx = i;
        // The removed row must leave the selection before higher indices shift down.
        if (selidx != null)
          selidx = deleteFromIntArray(selidx, i);
                // Es muss gelöscht werden, noch vor ">",
                // siehe deleteFromIntArray
      }
    }
    if (minidx != -1)
      fireContentsChanged(this, minidx, maxidx);

    if (selidx != null)
      mylist.setSelectedIndices(selidx);

  }

  /* ListModel */
  public Object getElementAt(int idx) {
    // Rows outside the list, or an empty model, give null instead of throwing. With showaddnr the
    // text is "name (addnr)".
    try {
      return showaddnr?
  ((NumberedString) vec.get(idx)).getName()+" ("+
  ((NumberedString) vec.get(idx)).getAddnr()+")"
      :
  ((NumberedString) vec.get(idx)).getName();
    }
    catch (IndexOutOfBoundsException e1) {
      return null;
    }
    catch (NullPointerException e2) {
      return null;
    }
  }

  /* ListModel */
  public int getSize() {
    // A model without content reports size 0.
    try {
      return vec.size();
    }
    catch (NullPointerException e2) {
      return 0;
    }
  }

  /**
   * Sets the entire content of this listmodel, replacing any existing data
   */
  public void setContent(List v) {
    // v is kept by reference, not copied. The selection is cleared before sorting, since old
    // indices no longer fit.
    vec = v;
    if (mylist != null)
      mylist.clearSelection();
    if (dosort) sortMe();
    fireContentsChanged(this, 0, v!=null?v.size():0);
  }

  /**
   * Adds content to the existing entries. Entries are assumed to not
   * exist before, no comparison is done and entries are not removed.
   */
  public void addContent(List v) {
    // A null or empty v is ignored. If the model has no list yet, v itself becomes the content.
    if (v != null && v.size() > 0) {
      if (vec != null) {
        int minidx = vec.size();
        for (int i=0; i<v.size(); i++) {
          vec.add(v.get(i));
        }
      if (dosort) sortMe();
      // Sorting may move new rows anywhere, so the changed range then starts at 0.
      fireContentsChanged(this, dosort ? 0 : minidx, vec.size()-1);
      }
      else
        setContent(v);
    }
  }

  /**
   * Just calls @see addContent, basedon List.addAll
   */
  public void addAll(List v) {
    addContent(v);
  }

  public void removeContent() {
    setContent(null);
    if (mylist != null)
      mylist.clearSelection();
  }

  /**
    The list is returned by reference, thus it can changed
    directly.
  */
  public List getContent() {
    return vec;
  }

  /**
    Entries are compared against the according entries of the
    existing data to find the minimum number of changed elements.
  */
  public boolean changeContent(List v) {
    // With equal sizes, only the positions whose elements are not equal() are replaced. Any size
    // difference replaces the whole content with v. Returns whether anything changed.
    if (v == null && vec == null)
      return false;

    if (v != null && vec != null && v.size() == vec.size()) {
      int minidx=-1, maxidx=-1;
      for (int i=0; i<v.size(); i++) {
        if (!(v.get(i)).equals(vec.get(i))) {
          vec.set(i, v.get(i));
          if (minidx == -1)
            minidx = i;
          maxidx = i;
        }
      }
      if (minidx != -1) {
        if (dosort) sortMe();
        fireContentsChanged(this, dosort ? 0 : minidx,
                            dosort ? vec.size()-1 : maxidx);
        return true;
      }
      else
        return false;
    }
    else {
      setContent(v);
      return true;
    }
  }

  public void add(Object element) {
    List v = new ArrayList();
    v.add((NumberedString)element);
    addContent(v);
  }

  public Object remove(int index) {
    // Working on a copy gives a list one shorter, so changeContent replaces the content with w and
    // clears the selection. An invalid index throws from vec.get.
    List w = new ArrayList(vec);
    Object retval = vec.get(index);
    w.remove(index);
    changeContent(w);
    return retval;
  }

  public void clear() {
    removeContent();
  }

  public void removeAllElements() {
    clear();
  }

  public NumberedString getNSbyNSIdx(int nsidx) {
    int vecidx = NS2GUIIdx(nsidx);
    if (vecidx == -1)
      return null;
    return (NumberedString) vec.get(vecidx);
  }

  /**
    Gets a GUI-List-index and returns the internal index
    (favourite the NS entry index, but not the addnr)
  */
  public int GUI2NSIdx(int guiidx) {
    if (vec == null || guiidx < 0 || guiidx >= vec.size())
      return -1;
    return ((NumberedString) vec.get(guiidx)).getNr();
  }

  /**
   * Gets an GUI-index and returns the addnr
   * @param guiidx GUI-I
   * @return the addnr, -1 if guiidx is not in the list
   */
  public int GUI2NSAddNr(int guiidx) {
    if (vec == null || guiidx < 0 || guiidx >= vec.size())
      return -1;
    return ((NumberedString) vec.get(guiidx)).getAddnr();
  }


  public int[] GUI2NSIdx(int[] guiidx) {
    int[] retval = new int[guiidx.length];
    for (int i=0; i<guiidx.length; i++)
      retval[i] = GUI2NSIdx(guiidx[i]);
    return retval;
  }

  /**
   * Gets a NumberedString-Field Number (entry idx, favourite the number
   * from the DB) and returns the index of this field in the GUI list
   * @param nsidx
   * @return -1, if this nsidx is not represented in the GUI List
   */
  public int NS2GUIIdx(int nsidx) {
    // Linear search that returns the first row with this number, so duplicate numbers only ever
    // find the first.
    if (vec != null)
      for (int i=0; i<vec.size(); i++)
        if (((NumberedString) vec.get(i)).getNr() == nsidx)
          return i;
    return -1;
  }

  public int[] NS2GUIIdx(int[] guiidx) {
    int[] retval = new int[guiidx.length];
    for (int i=0; i<guiidx.length; i++)
      retval[i] = NS2GUIIdx(guiidx[i]);
    return retval;
  }

  public boolean containsNSIdx(int nsidx) {
    if (NS2GUIIdx(nsidx) != -1)
      return true;
    return false;
  }

  /**
   * Transforms a List with NumberedString or Integer idx numbers
   * to a array of GUIIndices. Entries that couldn't get
   * transformed are dropped.
   *
   * @param nsidx
   * @return A (perhaps empty) array, one entry per real transformed entry.
   */
  public int[] lazyNS2GUIIdx(List nsidx) {
    // Entries may be Integer NS numbers or NumberedStrings. Other types and numbers not in the
    // model are dropped, and the order is kept.
    if (nsidx == null || nsidx.size() == 0)
      return new int[0];

    List intermediate = new ArrayList();
    for (int i=0; i<nsidx.size(); i++) {
      Object o = nsidx.get(i);
      int xx = -1;
      if (o instanceof Integer)
        xx = NS2GUIIdx(((Integer) o).intValue());
      else
        if (o instanceof NumberedString)
          xx = NS2GUIIdx(((NumberedString) o).getNr());
      if (xx >= 0)
        intermediate.add(new Integer(xx));
    }
    int[] retval = new int[intermediate.size()];
    for (int i=0; i<intermediate.size(); i++)
      retval[i] = ((Integer) intermediate.get(i)).intValue();
    return retval;
  }

  public int[] lazyNS2GUIIdx(int[] nsidx) {
    List xx = new ArrayList();
    for (int i=0; i<nsidx.length; i++)
      xx.add(new Integer(nsidx[i]));
    return lazyNS2GUIIdx(xx);
  }

}
