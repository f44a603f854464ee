package biz.wellenex.quarterback.swing;

import java.util.List;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A ListModel that can be edited and that keeps a reference to the JList showing it.
 */
public interface ChangeableListModel extends ListModel {

    /**
	 * Sets the list showing this model.
	 */
    public void setList(JList l);

    public JList getList();

    /**
	 * Adds the given object to the end of the list.
	 */
    public void add(Object o);

    /**
	 * Adds all the given objects to the end of the list.
	 */
    public void addAll(List o);

    /**
	 * Removes the element at the specified index.
	 */
    public Object remove(int index);

    /**
	 * Removes all entries.
	 */
    public void clear();

    /**
	 * Removes every entry not present in the given list.
	 */
    public void trimToExternalList(List o);
}
