package biz.wellenex.quarterback.swing;

import java.util.List;

import javax.swing.ComboBoxModel;

/**
 * Combo box model over the numbered string list. selidx is a GUI index into vec, and -1 means no
 * selection.
 */
public class NumberedStringComboBoxModel
extends NumberedStringListModel
implements ComboBoxModel {
	
	protected int selidx;

	/**
	 * if true, getSelectedItem returns the index (Integer)
	 * instead of the string.
	 */
	protected boolean indexreturning = false;

	public NumberedStringComboBoxModel() {
		super();
		selidx = -1; // no elements yet, so nothing is selected
	}
	
	public NumberedStringComboBoxModel(boolean sad) {
		super(sad);
		selidx = -1; // no elements yet, so nothing is selected
	}
	
	public NumberedStringComboBoxModel(List v) {
		super(v);
		// The list constructors preselect index 0, even for an empty list.
		selidx = 0;
	}
	
	public NumberedStringComboBoxModel(List v, boolean sad) {
		super(v, sad);
		selidx = 0;
	}
	
	/**
	 * tells this model, if the items should return the index 
	 * (Integer) for the selected item or the Object. default: false.
	 * @param x true to return the index
	 */
	public void setIndexReturning( boolean x ) { indexreturning = x; }
	
	/**
	 * Gets a value indicating whether this model returns the index (Integer)
	 * for the selected item or the Object it self for getSelectedItem.
	 * @return true if the index is returned
	 */
	public boolean isIndexReturning() { return indexreturning; }
    
    public void setSelectedItem(Object selobj) {
    	int oldselidx = selidx;
		if( selobj == null ) {
			// Null selects index 0, not "no selection".
			selidx = 0;
			// Listeners are notified only when the index actually changes. The -1/-1 range signals
			// a selection change.
			if ( selidx != oldselidx ) fireContentsChanged(this, -1, -1);
			return;
		} else if ( selobj instanceof Integer ) {
    		// An Integer is taken as an NS number and converted to a GUI index; a negative result
    		// selects index 0.
    		selidx = NS2GUIIdx( ((Integer) selobj ).intValue() );
			if( selidx < 0 ) selidx = 0;
			if ( selidx != oldselidx ) fireContentsChanged(this, -1, -1);
			return;
    	} else {
			// Any other object must be a String, or ClassCastException is thrown. A string with no
			// match leaves the selection unchanged.
			String stri = (String)selobj;
			int i;
    		for ( i = 0; i < vec.size(); i++ ) {			
				if ( stri.equals(getElementAt(i)) ) {
					selidx = i;
					if ( selidx != oldselidx ) fireContentsChanged(this, -1, -1);
					return; 
				}
			}
			i = 0; // no matching element: selection stays unchanged
		}
	} // setSelectedItem
    
    public Object getSelectedItem() {
    	// In index-returning mode the NS index of the selection is returned as an Integer.
    	return indexreturning ? new Integer( GUI2NSIdx(selidx) ) : getElementAt( selidx );
    }
	
	public int getGUISelectedIndex() { return selidx; }
	
	/** length-checking set of selected index */
	public void setGUISelectedIndex(int selx) {
		// Out-of-range values clear the selection to -1. Listeners are notified even when nothing
		// changed.
		if ( selx >= 0 && selx < vec.size() ) selidx = selx; else selidx = -1;
		fireContentsChanged(this, selidx, selidx);
	}
	
	public int getNSSelectedIndex() { return GUI2NSIdx(selidx); }
	
}
