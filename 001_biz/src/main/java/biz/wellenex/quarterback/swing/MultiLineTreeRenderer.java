/*
 * Renders tree nodes as wrapped text in a JTextPane and hands the tree a borderless JScrollPane
 * around it, like the table renderer but with no row-height tracking. Each call sets colours and
 * border for selection and focus, then shows the node's toString text.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeCellRenderer;

public class MultiLineTreeRenderer extends JTextPane
implements TreeCellRenderer {

	protected static Border noFocusBorder = new EmptyBorder( 1, 1, 1, 1 );
	
	private JScrollPane jsp; 

	public MultiLineTreeRenderer() {
		super();
        firePropertyChange( "wrapStyleWord", false, true );
		jsp = new JScrollPane( this );
		jsp.setBorder( null );
		setBorder( null );
		// Caps the pane's maximum size at 400 by 400 pixels.
		setMaximumSize(new Dimension(400,400));
	}
	
	public MultiLineTreeRenderer( String contenttype ) {
		this();
		setContentType( contenttype );
	}

	// ------------------------------------------------------------	
	// implementing TreeCellRenderer:
	
	public Component getTreeCellRendererComponent(
			JTree tree, Object obj, boolean isSelected, boolean expanded,        
			boolean leaf, int row, boolean hasFocus) {

		// Background colours come from the Table keys, while the focus colours and border use the
		// Tree keys.
		setBackground( isSelected ? 
			(Color)UIManager.get("Table.selectionBackground") : 
			(Color)UIManager.get("Table.background") );
			
		if ( hasFocus ) {
			if ( tree.isEditable() ) {
				super.setForeground( UIManager.getColor("Tree.focusCellForeground") );
				super.setBackground( UIManager.getColor("Tree.focusCellBackground") );
			}
			setBorder( UIManager.getBorder("Tree.focusCellHighlightBorder") );
		} else {
			setBorder( noFocusBorder );
		}
			
		// obj must be non-null, since toString is called on it directly.
		setText( obj.toString() );

		Component c = jsp.getParent();
		if ( c != null )
			System.out.println("c.size: "+c.getSize()+", viewport: "+jsp.getViewport().getSize()+", mysize: "+getSize());

		// The scroll pane, not the text pane, is what the tree paints.
		return jsp;
    }


}
