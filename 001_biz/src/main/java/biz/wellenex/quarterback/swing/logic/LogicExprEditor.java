package biz.wellenex.quarterback.swing.logic;

import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.util.RB;
import biz.wellenex.quarterback.util.logic.ANDExpr;
import biz.wellenex.quarterback.util.logic.AlgebraicExpr;
import biz.wellenex.quarterback.util.logic.LogicExpr;
import biz.wellenex.quarterback.util.logic.NOTExpr;
import biz.wellenex.quarterback.util.logic.ORExpr;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Component that is able to edit logic expressions,
 * using a clean tree layout.
 */
public class LogicExprEditor extends JPanel {
	protected ResourceBundle rb;

	/**
	 * The JTree used to show the expressions.
	 */
	protected JTree thetree;

	/**
	 * The tree model that holds the logic expressions.
	 */
	protected LogicExprTreeModel themodel;

	/**
	 * Desired action: Add an andexpr as child of selected node.
	 */
	protected Action addanda;
	/**
	 * Desired action: Add an orexpr as child of selected node.
	 */
	protected Action addora;
	/**
	 * Desired action: Add an notexpr as child of selected node.
	 */
	protected Action addnota;
	/**
	 * Desired action: Add an andexpr as new parent of selected node.
	 */
	protected Action insertanda;
	/**
	 * Desired action: Add an orexpr as new parent of selected node.
	 */
	protected Action insertora;
	/**
	 * Desired action: Add an notexpr as new parent of selected node.
	 */
	protected Action insertnota;
	/**
	 * Desired action: Drop selected node.
	 */
	protected Action dropa;

	private boolean rendererset = false;

	private JPopupMenu popup;

	/**
	 * Creates the componens and layouts.
	 */
	public LogicExprEditor() {
		super(new BorderLayout());

		rb = RB.getBundle(this);

		themodel = new LogicExprTreeModel();

		thetree = new JTree(themodel);
		// The actions read only getSelectionPath, so exactly one node may be selected.
		thetree.getSelectionModel()
				.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		add("Center", new JScrollPane(thetree));

		addanda = TOM.makeAction(rb, "action.addand",
				new NewAlgebraicNodeAction(ANDExpr.class, true));
		addora = TOM.makeAction(rb, "action.addor",
				new NewAlgebraicNodeAction(ORExpr.class, true));
		addnota = TOM.makeAction(rb, "action.addnot",
				new NewAlgebraicNodeAction(NOTExpr.class, true));
		insertanda = TOM.makeAction(rb, "action.insertand",
				new NewAlgebraicNodeAction(ANDExpr.class, false));
		insertora = TOM.makeAction(rb, "action.insertor",
				new NewAlgebraicNodeAction(ORExpr.class, false));
		insertnota = TOM.makeAction(rb, "action.insertnot",
				new NewAlgebraicNodeAction(NOTExpr.class, false));
		dropa = TOM.makeAction(rb, "action.drop", new DropNodeAction());

		thetree.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				checkPopup(e);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				checkPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				checkPopup(e);
			}

			private void checkPopup(MouseEvent e) {
				TreePath clickpath = thetree.getPathForLocation(e.getX(),
						e.getY());
				// A click outside any node shows no menu and cancels a running edit.
				if (clickpath == null) {
					if (thetree.isEditing()) {
						thetree.cancelEditing();
					}
					return;
				}
				// isPopupTrigger is true on press on some platforms and on release on others,
				// which is why all three mouse events are routed here.
				if (e.isPopupTrigger()) {
					// The actions read the selection, so the clicked node is selected first; with
					// single selection this replaces any earlier one.
					if (!thetree.isPathSelected(clickpath)) {
						thetree.getSelectionModel().setSelectionPath(clickpath);
					}

					JPopupMenu popup = getPopupMenu();
					preparePopup(clickpath, popup);
					popup.show(thetree, e.getX(), e.getY());
				}
			}
		});
	}

	/**
	 * Override to adjust the popup menu before it is shown.
	 */
	protected void preparePopup(TreePath clickpath, JPopupMenu popup) {
	}

	/**
	 * Override to add own menu items.
	 */
	protected void addPopupMenuEntries(JPopupMenu popup) {
	}

	/**
	 * Creates and returns the popup menu.
	 */
	protected JPopupMenu getPopupMenu() {
		// The menu is built once, so addPopupMenuEntries runs only on the first call while
		// preparePopup runs before every showing. Drop stays the last item after any added
		// entries.
		if (popup == null) {
			popup = new JPopupMenu();

			popup.add(new JMenuItem(addanda));
			popup.add(new JMenuItem(addora));
			popup.add(new JMenuItem(addnota));
			popup.add(new JMenuItem(insertanda));
			popup.add(new JMenuItem(insertora));
			popup.add(new JMenuItem(insertnota));
			addPopupMenuEntries(popup);
			popup.add(new JMenuItem(dropa));
		}

		return popup;
	}

	/**
	 * Sets the logic expression that is used as the tree's root element.
	 */
	public void setLogicExpr(LogicExpr expression) {
		// The default renderer goes in only if none was set before; this call latches rendererset,
		// so later setTreeCellRenderer calls have no effect.
		if (!rendererset) {
			setTreeCellRenderer(new LogicExprTreeCellRenderer());
		}
		themodel.setRoot(expression);
	}

	/**
	 * Returns the logic expression that is used as the tree's root element.
	 */
	public LogicExpr getLogicExpr() {
		Object root = themodel.getRoot();
		// The model reports an empty tree as Null.NULL; callers get null instead.
		return root instanceof LogicExpr ? (LogicExpr) root : null;
	}

	/**
	 * Adds a TreeModelListener.
	 */
	public void addTreeModelListener(TreeModelListener l) {
		// Registers on the tree's current model, which is themodel as long as no other model is
		// set on the tree.
		thetree.getModel().addTreeModelListener(l);
	}

	/**
	 * Sets the TreeCellEditor that will be used when editing.
	 */
	public void setTreeCellEditor(TreeCellEditor editor) {
		// Editing needs an editable tree. The model only prints committed values, so
		// valueForPathChanged does not change the expression.
		thetree.setEditable(true);
		thetree.setCellEditor(editor);
	}

	/**
	 * Sets the TreeCellRenderer that will be used to draw the
	 * tree cells.
	 *
	 * Note that there are only expressions.
	 *
	 * If you use this at all you have to ensure that it can
	 * draw AlgebraicExprs as well as other LogicExprs.
	 *
	 * To avoid overwriting user-set a renderer with a default,
	 * this has no effect after the first call or implicit call by
	 * setting the tree's LogicExpr.
	 */
	public void setTreeCellRenderer(TreeCellRenderer renderer) {
		if (!rendererset) {
			thetree.setCellRenderer(renderer);
			rendererset = true;
		}
	}

	private class NewAlgebraicNodeAction extends AbstractAction {
		private Class myclazz;
		private boolean doadd;

		/**
		 * clazz must be a LogicExpr type with an accessible no-arg constructor. With add true the
		 * new node becomes a child of the selection; with false it becomes the selection's new
		 * parent.
		 */
		public NewAlgebraicNodeAction(Class clazz, boolean add) {
			myclazz = clazz;
			doadd = add;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			TreePath selpath = thetree.getSelectionModel().getSelectionPath();
			if (selpath == null) {
				return;
			}

			try {
				if (doadd) {
					// A fresh instance per invocation, so no node is shared between two places in
					// the tree.
					themodel.addLogicExpr(selpath, (LogicExpr) myclazz
							.newInstance());
				} else {
					themodel.insertLogicExpr(selpath, (LogicExpr) myclazz
							.newInstance());
				}
			} catch (InstantiationException ex) {
				// Instantiation failures are only printed; the tree stays unchanged.
				ex.printStackTrace();
			} catch (IllegalAccessException ex) {
				ex.printStackTrace();
			}
		}
	}

	private class DropNodeAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			TreePath selpath = thetree.getSelectionModel().getSelectionPath();
			if (selpath == null) {
				return;
			}

			Object o = selpath.getLastPathComponent();

			// && groups before ||, so the dropalgebraic question is asked only for an algebraic
			// node with more than one child. If that first clause is false, the dropany question
			// follows for any LogicExpr. Nothing is dropped unless a dialog is answered yes.
			if (o instanceof AlgebraicExpr
					&& ((AlgebraicExpr) o).getExpressions().size() > 1
					&& JOptionPane.showConfirmDialog(LogicExprEditor.this,
							RB.getString(rb, "dropalgebraic.text"),
							RB.getString(rb, "dropalgebraic.title"),
							JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION
					|| o instanceof LogicExpr
					&& JOptionPane.showConfirmDialog(LogicExprEditor.this,
							RB.getString(rb, "dropany.text"),
							RB.getString(rb, "dropany.title"),
							JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				themodel.dropLogicExpr(selpath);
			}
		}
	}
}
