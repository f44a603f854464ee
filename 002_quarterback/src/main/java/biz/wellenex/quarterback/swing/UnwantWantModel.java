package biz.wellenex.quarterback.swing;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Keeps the unwanted, don't-care and wanted list models and reports changes of the unwanted and
 * wanted lists as one property change per operation.
 */
public class UnwantWantModel {

    public static final int UNWANT=0;
    public static final int DONTCARE=1;
    public static final int WANT=2;



    private PropertyChangeSupport pcs=new PropertyChangeSupport(this);
    private ChangeableListModel unwantmodel,dontcaremodel,wantmodel;
    /**
     * Only the UNWANT and WANT slots are ever set, because no listener is attached to the
     * don't-care model. Its changes alone never fire an event.
     */
    private boolean[] listchanged=new boolean[3]; // order as above
    private boolean andselectable=false;

    /**
     * Sets its slot on every kind of list data event. The slot stays set until fireListChanged or
     * clear resets it.
     */
    private class LDL implements ListDataListener {
        int idx;
        public LDL(int ix) {
            idx=ix;
        }
        public void intervalAdded(ListDataEvent e){
            UnwantWantModel.this.listchanged[idx]=true;
        }
        public void intervalRemoved(ListDataEvent e){
            UnwantWantModel.this.listchanged[idx]=true;
        }
        public void contentsChanged(ListDataEvent e){
            UnwantWantModel.this.listchanged[idx]=true;
        }
    }

    public UnwantWantModel(){
        listchanged[UNWANT]=false;
        listchanged[DONTCARE]=false;
        listchanged[WANT]=false;
    }
    public UnwantWantModel(ChangeableListModel umx,
			   ChangeableListModel dmx,
			   ChangeableListModel wmx){
	this();
	setListModels(umx,dmx,wmx);
    }

    /**
     * may the wanted elements be required all together (AND) instead of any of them?
     */
    public void setAndSelectable(boolean asx){
        andselectable=asx;
    }

    public void addPropertyChangeListener(PropertyChangeListener pcl){
        pcs.addPropertyChangeListener(pcl);
    }
    public void removePropertyChangeListener(PropertyChangeListener pcl){
        pcs.removePropertyChangeListener(pcl);
    }

    private synchronized void fireListChanged(){
        // Only unwanted changed gives "UNWANT", only wanted "WANT", both "BOTH". Neither gives an
        // empty name, and then nothing is fired.
        String propname=listchanged[UNWANT]?(listchanged[WANT]?"BOTH":"UNWANT"):(listchanged[WANT]?"WANT":"");
        if(!"".equals(propname)) {
            // The flags are reset before firing, so a change a listener makes during delivery is
            // flagged again instead of lost.
            listchanged[UNWANT]=false;
            listchanged[WANT]=false;
            pcs.firePropertyChange(propname,null,new Object[]{getUnwantedElements(),getWantedElements()});
        }
    }

    public void setListModels(ChangeableListModel umx,
			      ChangeableListModel dmx,
			      ChangeableListModel wmx){
        unwantmodel=umx;
        dontcaremodel=dmx;
        wantmodel=wmx;
        // The unwanted and wanted models must not be null.
        unwantmodel.addListDataListener(new LDL(UNWANT));
        wantmodel.addListDataListener(new LDL(WANT));
    }

    public void setLists(JList ul,JList dl,JList wl){
        if(unwantmodel!=null) {
            unwantmodel.setList(ul);
        }
        if(dontcaremodel!=null) {
            dontcaremodel.setList(dl);
        }
        if(wantmodel!=null) {
            wantmodel.setList(wl);
        }
    }

    /**
     * Indexed by UNWANT, DONTCARE and WANT. Slots are null until setListModels is called.
     */
    public ChangeableListModel[] getListModels(){
        ChangeableListModel[] retval=new ChangeableListModel[3];
        retval[UNWANT]=unwantmodel;
        retval[DONTCARE]=dontcaremodel;
        retval[WANT]=wantmodel;
        return retval;
    }

    /**
     * Returns a new Vector on each call, and an empty one when no model is set.
     */
    public Vector getUnwantedElements(){
        Vector retval=new Vector();
        if(unwantmodel!=null) {
            int maxi=unwantmodel.getSize();
            for(int i=0;i<maxi;i++) {
                retval.add(unwantmodel.getElementAt(i));
            }
        } else {
            return retval;
        }
        return retval;
    }

    public Vector getWantedElements(){
        Vector retval=new Vector();
        if(wantmodel!=null) {
            int maxi=wantmodel.getSize();
            for(int i=0;i<maxi;i++) {
                retval.add(wantmodel.getElementAt(i));
            }
        } else {
            return retval;
        }
        return retval;
    }

    /**
     * change the content.
     *
     * @param fromindices the indices to change.
     * @param fromidx the source of data
     * @param toidx the target
     *
     * This method fires a property <var>UNWANT</var> or <var>WANT</var> if at least
     * one of the values were modified. As the property value it fires the new contents of
     * the lists as <var>Object[2]</var> of Vectors, first entry is the content of the unwanted list, second the
     * content of the wanted list.
     * If both lists are modified the property <var>BOTH</var> is fired with the same value.
     * If neither list is modified from the source, nothing happens.
     */

    protected void moveElements(int[] fromindices, int fromidx, int toidx){
        // Any index other than UNWANT or DONTCARE selects the wanted model.
        ChangeableListModel fm=fromidx==UNWANT?unwantmodel:(fromidx==DONTCARE?dontcaremodel:wantmodel);
        ChangeableListModel tm=toidx==UNWANT?unwantmodel:(toidx==DONTCARE?dontcaremodel:wantmodel);
        // Indices must be ascending, as JList.getSelectedIndices returns them. Removing from the
        // end keeps the lower indices valid. For {1,3}, row 3 goes first, then row 1; in forward
        // order, row 3 would already have shifted to 2.
        for(int i=fromindices.length-1;i>=0;i--){
            tm.add(fm.remove(fromindices[i]));
        }
        fireListChanged();
    }

    /**
     * Needs all three models set. It trims every list against v, then hands all of v to the
     * don't-care list, and fires once at the end.
     */
    public void trimContent(List v){
        unwantmodel.trimToExternalList(v);
        wantmodel.trimToExternalList(v);
        dontcaremodel.trimToExternalList(v);
        dontcaremodel.addAll(v);
        fireListChanged();
    }


    public void clear(){
        unwantmodel.clear();
        wantmodel.clear();
        dontcaremodel.clear();
        // Drops the flags the clears just set, so the only event is "CLEARED".
        listchanged[UNWANT]=false;
        listchanged[WANT]=false;
        pcs.firePropertyChange("CLEARED",null,null);
    }

}
