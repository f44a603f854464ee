/*
 * A combo box model over the numbered-string list model that also tracks the selected row. The
 * selection is a row index. setSelectedItem accepts null, an Integer number that it maps to a row,
 * or display text matched row by row. getSelectedItem reports either the row's display text or, in
 * index-returning mode, the entry's number as an Integer. A change event fires only when the row
 * actually changes.
 */
package biz.wellenex.quarterback.swing;

import java.util.List;

import javax.swing.ComboBoxModel;

public class NumberedStringComboBoxModel extends NumberedStringListModel
                                         implements ComboBoxModel {
  /**
   * Starts at -1 without content and at 0 with a list.
   */
  protected int selidx;
  protected boolean indexreturning = false;

  public NumberedStringComboBoxModel() {
    super();
    selidx = -1;
  }

  public NumberedStringComboBoxModel(boolean sad) {
    super(sad);
    selidx = -1;
  }

  public NumberedStringComboBoxModel(List v) {
    super(v);
    selidx = 0;
  }

  public NumberedStringComboBoxModel(List v, boolean sad) {
    super(v, sad);
    selidx = 0;
  }

  public void setIndexReturning(boolean x) {
    indexreturning = x;
  }

  public boolean isIndexReturning() {
    return indexreturning;
  }

  /**
   * Unmatched text leaves the selection as it was, and any object other than null, Integer or
   * String fails the String cast.
   */
  public void setSelectedItem(Object selobj) {
    int oldselidx = selidx;

    if (selobj == null) {
      selidx = 0;
      if (selidx != oldselidx)
        fireContentsChanged(this, -1, -1);
      return;
    }


    if (selobj instanceof Integer) {
      selidx = NS2GUIIdx(((Integer) selobj).intValue());

      // An unknown number selects row 0.
      if (selidx < 0) selidx = 0; // the JComboBox HATES a -1
      if (selidx != oldselidx)
        fireContentsChanged(this, -1, -1);
      return;
    }

    String stri = (String) selobj;

    for (int i=0; i<vec.size(); i++) {
      if (stri.equals(getElementAt(i))) {
        selidx = i;
        if (selidx != oldselidx)
          fireContentsChanged(this, -1, -1);
        return;
      }
    }
  }

  public Object getSelectedItem() {
    return indexreturning?new Integer(GUI2NSIdx(selidx)):getElementAt(selidx);
  }

  /**
   * @return the GUI index of the selected item
   */
  public int getGUISelectedIndex() {
    return selidx;
  }

  /**
   * @return the NumberedString number of the current selected item,
   * -1 if there is none.
   */
  public int getNSSelectedIndex() {
    return GUI2NSIdx(selidx);
  }
}
