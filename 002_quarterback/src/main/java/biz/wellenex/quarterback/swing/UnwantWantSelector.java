/*
 * Builds a Swing panel of three lists (unwanted, don't care, wanted) with two button columns and
 * arrow-key bindings that move selected entries between the lists through an UnwantWantModel. The
 * constructor lays out the lists and six buttons, all disabled, and ButtonEnabler turns on a
 * list's two outgoing buttons while that list has a selection. No move works until setModel has
 * run, either directly or through a model-taking constructor: it points the JLists at the model's
 * list models and attaches one CopyAction per button and keystroke. Each CopyAction reads the
 * source selection, clears it, and asks the model to move those indices, which fires the model's
 * property change.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * UnwantWantSelector.java
 *
 * Purpose: UI for distributing elements among three lists: unwanted, don't care and wanted,
 *          all optionally indicated with SimpleIndicator.
 *
 */

public class UnwantWantSelector extends JPanel {
    static { 
	// Runs once, when the class is loaded, before any instance builds its buttons.
	ResourceLoader.addIconPath("biz/wellenex/quarterback/swing/images/");
    }
    public static final GridBagConstraints c=new GridBagConstraints();
    public static final GridBagConstraints tblC=GBC.makeGBC(1,1,1,null,GridBagConstraints.CENTER,GridBagConstraints.BOTH,1);
    public static final GridBagConstraints rtblC=GBC.makeGBC(0,1,1,null,GridBagConstraints.CENTER,GridBagConstraints.BOTH,1);
    public static final GridBagConstraints bbtC=GBC.makeGBC(1,1,3,null,GridBagConstraints.CENTER,GridBagConstraints.NONE,1);
    public static final GridBagConstraints bt1C=GBC.makeGBC(0,1,1,null,GridBagConstraints.CENTER,GridBagConstraints.NONE,2);
    public static final GridBagConstraints bt2C=GBC.makeGBC(0,1,1,null,GridBagConstraints.CENTER,GridBagConstraints.NONE,1);
    private UnwantWantModel uwm;
    private JList unwant,dontcare,want;
    private JButton d2u,d2w,u2d,w2d,u2w,w2u;
    private ActionListener[] als;

    /**
     * Moves the selected entries of one list to another; srcidx and targetidx are the model's
     * UNWANT, DONTCARE or WANT constants, and one instance serves both a button and a keystroke.
     */
    private class CopyAction implements ActionListener {
	JList source;
	int srcidx,targetidx;
	public CopyAction(JList s,int si,int ti){
	    source=s;
	    srcidx=si;
	    targetidx=ti;
	}
	public void actionPerformed(ActionEvent e){
	    int[] fromidx=source.getSelectedIndices();
	    // Clearing first keeps the selection from pointing at rows that shift after the move, and
	    // the empty selection makes ButtonEnabler disable this list's buttons. getSelectedIndices
	    // is ascending, e.g. {1,4}, and moveElements removes 4 before 1, so the first removal does
	    // not shift the second index.
	    source.clearSelection();
		uwm.moveElements(fromidx,srcidx,targetidx);
	}
    }


    /**
     * Attached once per source list: both buttons that move entries out of that list are enabled
     * exactly while at least one row is selected, e.g. selecting two rows in the wanted list
     * enables w2d and w2u.
     */
    private class ButtonEnabler implements ListSelectionListener {
	JButton b1,b2;
	public ButtonEnabler(JButton bb1,JButton bb2){
	    b1=bb1;
	    b2=bb2;
	}
	public void valueChanged(ListSelectionEvent e){
	    JList sl=(JList)e.getSource();
	    int[] selidx=sl.getSelectedIndices();
	    b1.setEnabled(selidx.length>0);
	    b2.setEnabled(selidx.length>0);
	}
    }
    

/**
 * Buttons that cannot take focus, so clicking one leaves focus on the list; the arrow-key bindings
 * from setModel apply only while a list has focus (WHEN_FOCUSED).
 */
private static class NonFocusableButton extends JButton {
        final UnwantWantSelector owner;

        public NonFocusableButton(UnwantWantSelector selector) {
            owner = selector;
            setFocusable(false);
        }
    
        public NonFocusableButton(UnwantWantSelector selector, String s) {
            super(s);
            this.owner = selector;
            setFocusable(false);
        }
    }
    
    /**
     *
     * create a new panel with three lists connected not to indicated components.
     *
     * @see #setModel(UnwantWantModel uwmx) setModel
     */
    public UnwantWantSelector(){
	// Uses plain scroll panes rather than indicated lists.
	this(false);
    }

    /**
     *
     * create a new panel with three lists connected not to indicated components.
     *
     * @param uwmx the model with lists for the panel.
     * @see #setModel(UnwantWantModel uwmx) setModel
     */
    public UnwantWantSelector(UnwantWantModel uwmx){
	this();
	// Builds the panel with plain lists, then wires in the model.
	setModel(uwmx);
    }


    /**
     *
     * create a new panel with three lists and an optional indication functionality.
     *
     * @param uwmx the model with lists for the panel.
     * @param indicatedlists If set to true all lists will be indicated.
     * @see #setModel(UnwantWantModel uwmx) setModel
     */
    public UnwantWantSelector(UnwantWantModel uwmx,boolean indicatedlists){
        this(indicatedlists);
        setModel(uwmx);
    }

    /**
     *
     * create a new panel with three lists and an optional indication functionality.
     *
     * @param indicatedlists If set to true all lists will be indicated.
     */
    public UnwantWantSelector(boolean indicatedlists){
	unwant=new JList();
	unwant.setMaximumSize(new Dimension());
	unwant.setMinimumSize(new Dimension());
	dontcare=new JList();
	dontcare.setMaximumSize(new Dimension());
	dontcare.setMinimumSize(new Dimension());
	want=new JList();
	want.setMaximumSize(new Dimension());
	want.setMinimumSize(new Dimension());
	GridBagLayout gbl=new GridBagLayout();

	JPanel up=new JPanel(new BorderLayout());
	// rb is declared at the end of the class but is still set here, because field initializers run
	// before any constructor body.
	up.add("North",TOM.makeLinkedJLabel(rb,"unwant.list",unwant));
	// With indicatedlists each list is wrapped by SimpleIndicator; otherwise it sits in a plain
	// scroll pane. The same choice is made for all three lists.
	up.add("Center",indicatedlists?SimpleIndicator.createIndicatedJListPanel(unwant):new JScrollPane(unwant));
	JPanel lb=new JPanel(gbl);
	lb.add(d2u=TOM.makeJButton(rb,"oneleft.butt",new NonFocusableButton(this)),bt1C);
	lb.add(u2d=TOM.makeJButton(rb,"oneright.butt",new NonFocusableButton(this)),bt1C);
	lb.add(u2w=TOM.makeJButton(rb,"tworight.butt",new NonFocusableButton(this)),bt2C);

	JPanel dp=new JPanel(new BorderLayout());
	dp.add("North",TOM.makeLinkedJLabel(rb,"dontcare.list",dontcare));
	dp.add("Center",indicatedlists?SimpleIndicator.createIndicatedJListPanel(dontcare):new JScrollPane(dontcare));
	JPanel rbp=new JPanel(gbl);
	rbp.add(d2w=TOM.makeJButton(rb,"oneright.butt",new NonFocusableButton(this)),bt1C);
	rbp.add(w2d=TOM.makeJButton(rb,"oneleft.butt",new NonFocusableButton(this)),bt1C);
	rbp.add(w2u=TOM.makeJButton(rb,"twoleft.butt",new NonFocusableButton(this)),bt2C);

	JPanel wp=new JPanel(new BorderLayout());
	wp.add("North",TOM.makeLinkedJLabel(rb,"want.list",want));
	wp.add("Center",indicatedlists?SimpleIndicator.createIndicatedJListPanel(want):new JScrollPane(want));

	// The five parts are added in order (unwanted list, its buttons, don't-care list, its buttons,
	// wanted list); tblC, bbtC and rtblC decide their cells.
	setLayout(gbl);
	add(up,tblC);
	add(lb,bbtC);
	add(dp,tblC);
	add(rbp,bbtC);
	add(wp,rtblC);
	want.addListSelectionListener(new ButtonEnabler(w2d,w2u));
	dontcare.addListSelectionListener(new ButtonEnabler(d2w,d2u));
	unwant.addListSelectionListener(new ButtonEnabler(u2d,u2w));
	// Nothing is selected yet, so every move button starts disabled until ButtonEnabler sees a
	// selection.
	d2u.setEnabled(false);
	d2w.setEnabled(false);
	u2d.setEnabled(false);
	u2w.setEnabled(false);
	w2d.setEnabled(false);
	w2u.setEnabled(false);
	// Slots 0 to 5 hold the CopyActions for d2u, d2w, u2d, u2w, w2d and w2u in that order, filled
	// by setModel.
	als=new ActionListener[6];
    }

    /**
     *
     * change the input/output model.
     *
     * @param uwmx change the model of lists to show the unwanted, dontcare and wanted elements of.
     * @see #UnwantWantSelector()
     */
    public void setModel(UnwantWantModel uwmx){
	// Detaching the previous model's actions stops a second setModel call from making one click
	// act twice; on the first call every slot is still null.
	if(als[0]!=null) {
	    d2u.removeActionListener(als[0]);
	}
	if(als[1]!=null) {
	    d2w.removeActionListener(als[1]);
	}
	if(als[2]!=null) {
	    u2d.removeActionListener(als[2]);
	}
	if(als[3]!=null) {
	    u2w.removeActionListener(als[3]);
	}
	if(als[4]!=null) {
	    w2d.removeActionListener(als[4]);
	}
	if(als[5]!=null) {
	    w2u.removeActionListener(als[5]);
	}
	uwm=uwmx;
	// Indices 0, 1 and 2 of getListModels match UNWANT, DONTCARE and WANT, so each JList shows its
	// own column.
	ListModel[] lms=uwm.getListModels();
	unwant.setModel(lms[0]);
	dontcare.setModel(lms[1]);
	want.setModel(lms[2]);
	uwm.setLists(unwant,dontcare,want);
	d2u.addActionListener(als[0]=new CopyAction(dontcare,UnwantWantModel.DONTCARE,UnwantWantModel.UNWANT));
	d2w.addActionListener(als[1]=new CopyAction(dontcare,UnwantWantModel.DONTCARE,UnwantWantModel.WANT));
	u2d.addActionListener(als[2]=new CopyAction(unwant,UnwantWantModel.UNWANT,UnwantWantModel.DONTCARE));
	u2w.addActionListener(als[3]=new CopyAction(unwant,UnwantWantModel.UNWANT,UnwantWantModel.WANT));
	w2d.addActionListener(als[4]=new CopyAction(want,UnwantWantModel.WANT,UnwantWantModel.DONTCARE));
	w2u.addActionListener(als[5]=new CopyAction(want,UnwantWantModel.WANT,UnwantWantModel.UNWANT));
	// In don't care, Left moves entries to unwanted and Right to wanted. In unwanted, Right moves
	// them to don't care and Shift+Right straight to wanted. In wanted, Left moves them to don't
	// care and Shift+Left to unwanted. Calling setModel again binds the same keystrokes to the new
	// actions.
	dontcare.registerKeyboardAction(als[0],KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0),JComponent.WHEN_FOCUSED);
	dontcare.registerKeyboardAction(als[1],KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0),JComponent.WHEN_FOCUSED);
	unwant.registerKeyboardAction(als[2],KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0),JComponent.WHEN_FOCUSED);
	unwant.registerKeyboardAction(als[3],KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,InputEvent.SHIFT_MASK),JComponent.WHEN_FOCUSED);
	want.registerKeyboardAction(als[4],KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0),JComponent.WHEN_FOCUSED);
	want.registerKeyboardAction(als[5],KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,InputEvent.SHIFT_MASK),JComponent.WHEN_FOCUSED);

    }

    // resource bundle relevant stuff
    private ResourceBundle rb=RB.getBundle(this);

}// UnwantWantSelector
