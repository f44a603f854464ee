/*
 * Presents a LogicExpr tree to a JTree through the TreeModel interface: a NOTExpr node has at most
 * one child, an AlgebraicExpr node has a list of children, and every other expression is a leaf.
 * An empty tree is shown as a root of Null.NULL. The add, insert and drop methods change the
 * expression objects themselves, record child-to-parent links in a map, and then notify listeners
 * with treeNodesInserted or treeStructureChanged events. setRoot clears and rebuilds that map from
 * the new root.
 */
package biz.wellenex.quarterback.swing.logic;

import biz.wellenex.quarterback.util.Null;
import biz.wellenex.quarterback.util.logic.AlgebraicExpr;
import biz.wellenex.quarterback.util.logic.LogicExpr;
import biz.wellenex.quarterback.util.logic.NOTExpr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model for display of LogicExprs.
 */
public class LogicExprTreeModel implements TreeModel {
	private LogicExpr rootexpr = null;
	/**
	 * Maps each child expression to its parent expression; because it is a HashMap keyed by the
	 * expressions, lookups depend on their equals and hashCode.
	 */
	private Map parentmap = new HashMap();
	/**
	 * EventListenerList stores listeners as class and instance pairs, which the fire methods walk
	 * below.
	 */
	private EventListenerList ell = new EventListenerList();

	/**
	 * Returns the expression set via {@link #setRoot} or a {@link biz.wellenex.quarterback.util.Null}.
	 */
	public Object getRoot() {
		// Returning Null.NULL instead of null gives the JTree a root object even when the tree is
		// empty; getChildCount reports no children for it.
		return rootexpr == null ? Null.NULL : rootexpr;
	}

	/**
	 * Sets a logic expression as root of the tree.
	 */
	public void setRoot(LogicExpr expression) {
		// A Null passed in is stored as null, so getRoot turns it back into Null.NULL.
		rootexpr = expression instanceof Null ? null : expression;
		scanChildren();
		fireTreeStructureChangedFromRoot();
	}

	private void scanChildren() {
		parentmap.clear();
		if (rootexpr != null) {
			scanChildrenRecursive(rootexpr);
		}
	}

	/**
	 * Walks depth-first, recording each child's parent before descending into it; for example,
	 * AND(a, NOT(b)) records a to AND, NOT to AND and b to NOT.
	 */
	private void scanChildrenRecursive(LogicExpr expr) {
		if (expr instanceof NOTExpr) {
			parentmap.put(((NOTExpr) expr).getChild(), expr);
			scanChildrenRecursive(((NOTExpr) expr).getChild());
		} else if (expr instanceof AlgebraicExpr) {
			List l = ((AlgebraicExpr) expr).getExpressions();
			Iterator it = l.iterator();
			while (it.hasNext()) {
				LogicExpr le = (LogicExpr) it.next();
				parentmap.put(le, expr);
				scanChildrenRecursive(le);
			}
		}
	}

	/**
	 * Returns count of children of a node in this tree model.
	 */
	public int getChildCount(Object parent) {
		if (parent == null || parent instanceof Null) {
			return 0;
		} else if (parent instanceof NOTExpr) {
			return ((NOTExpr) parent).getChild() == null ? 0 : 1;
		} else if (parent instanceof AlgebraicExpr) {
			return ((AlgebraicExpr) parent).getExpressions().size();
		}

		return 0;
	}

	/**
	 * Returns true for simple expressions.
	 */
	public boolean isLeaf(Object node) {
		// Leafness depends on type alone, so an AlgebraicExpr with an empty list still counts as a
		// non-leaf node with zero children.
		return !(node instanceof NOTExpr || node instanceof AlgebraicExpr);
	}

	/**
	 * Adds a TreeModelListener.
	 */
	public void addTreeModelListener(TreeModelListener l) {
		ell.add(TreeModelListener.class, l);
	}

	/**
	 * Removes a TreeModelListener.
	 */
	public void removeTreeModelListener(TreeModelListener l) {
		ell.remove(TreeModelListener.class, l);
	}

	/**
	 * Returns a logic expression.
	 *
	 * @param parent Node that is the base for search for a sub-element
	 * @param index Index of sub-element in the node's child array
	 */
	public Object getChild(Object parent, int index) {
		if (parent == null) {
			return null;
		} else if (parent instanceof NOTExpr) {
			return index != 0 ? null : ((NOTExpr) parent).getChild();
		} else if (parent instanceof AlgebraicExpr) {
			// An index outside the list makes List.get throw IndexOutOfBoundsException.
			return ((AlgebraicExpr) parent).getExpressions().get(index);
		}

		return null;
	}

	/**
	 * You can't edit stuff in this model.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
		System.out.println("GGG - vFPC, path: " + path + ", newValue: " +
				newValue);
	}

	protected void fireTreeStructureChangedFromRoot() {
		TreeModelEvent tme = new TreeModelEvent(this, new Object[] { getRoot() });
		Object[] listeners = ell.getListenerList();
		// Even slots hold the listener class and the next slot the listener; walking backward
		// notifies the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TreeModelListener.class) {
				((TreeModelListener) listeners[i + 1])
						.treeStructureChanged(tme);
			}
		}
	}

	protected void fireTreeStructureChangedForPath(TreePath tp) {
		TreeModelEvent tme = new TreeModelEvent(this, tp);
		Object[] listeners = ell.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TreeModelListener.class) {
				((TreeModelListener) listeners[i + 1])
						.treeStructureChanged(tme);
			}
		}
	}

	protected void fireTreeNodeInserted(TreePath parent, int idx,
			LogicExpr newexpr) {
		TreeModelEvent tme = new TreeModelEvent(this, parent, new int[] { idx },
				new Object[] { newexpr });
		Object[] listeners = ell.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TreeModelListener.class) {
				((TreeModelListener) listeners[i + 1]).treeNodesInserted(tme);
			}
		}
	}

	/**
	 * Adds a new expression below the selected node.
	 */
	public void addLogicExpr(TreePath parentpath, LogicExpr expr) {
		if (parentpath == null) {
			return;
		}

		// A Null as the last component means the tree is empty, so the new expression becomes the
		// root.
		Object parento = parentpath.getLastPathComponent();
		if (parento instanceof Null) {
			setRoot(expr);
			fireTreeStructureChangedFromRoot();
		} else {
			if (parento instanceof AlgebraicExpr) {
				List l = ((AlgebraicExpr) parento).getExpressions();

				// The new child is appended, so its index is size minus one; with two existing
				// children it is reported at index 2.
				l.add(expr);
				parentmap.put(expr, parento);
				fireTreeNodeInserted(parentpath, l.size() - 1, expr);
			} else if (parento instanceof NOTExpr) {
				// A NOTExpr that already has a child is left unchanged and no event is fired.
				if (((NOTExpr) parento).getChild() == null) {
					((NOTExpr) parento).setChild(expr);
					parentmap.put(expr, parento);
					fireTreeNodeInserted(parentpath, 0, expr);
				}
			}
		}
	}

	/**
	 * Inserts an expression between a node and its current parent.
	 */
	public void insertLogicExpr(TreePath parentpath, LogicExpr expr) {
		if (parentpath == null) {
			return;
		}

		Object parento = parentpath.getLastPathComponent();
		if (parento instanceof Null) {
			setRoot(expr);
			fireTreeStructureChangedFromRoot();
		} else {
			// The selected node becomes the child of expr, and expr takes its place; selecting b
			// in OR(a, b) and inserting AND yields OR(a, AND(b)).
			LogicExpr mover = (LogicExpr) parento;
			if (expr instanceof AlgebraicExpr) {
				((AlgebraicExpr) expr).getExpressions().add(mover);
				parentmap.put(mover, expr);
			} else if (expr instanceof NOTExpr) {
				((NOTExpr) expr).setChild(mover);
				parentmap.put(mover, expr);
			} else {
				// Expressions that cannot hold children are rejected before the grandparent is
				// touched.
				return;
			}

			// now locate new expr in parent
			if (parentpath.getPathCount() == 1) {
				// A path of one component means the selected node was the root, so expr becomes
				// the new root and setRoot rescans the parent map.
				setRoot(expr);
				fireTreeStructureChangedFromRoot();
			} else {
				LogicExpr grandparent = (LogicExpr) parentpath
						.getPathComponent(parentpath.getPathCount() - 2);
				parentmap.put(expr, grandparent);
				if (grandparent instanceof AlgebraicExpr) {
					List el = ((AlgebraicExpr) grandparent).getExpressions();
					// indexOf uses equals and finds the first equal entry; the replacement keeps
					// expr at that same position.
					int idx = el.indexOf(mover);
					el.remove(idx);
					el.add(idx, expr);
				} else if (grandparent instanceof NOTExpr) {
					((NOTExpr) grandparent).setChild(expr);
				} else {
					throw new IllegalStateException(
							"error.invalidgrandparentnodetype");
				}

				// Copies every component except the last to form the grandparent's path, where the
				// rearranged subtree is announced.
				Object[] oo = new Object[parentpath.getPathCount() - 1];
				for (int i = 0; i < parentpath.getPathCount() - 1; i++) {
					oo[i] = parentpath.getPathComponent(i);
				}
				fireTreeStructureChangedForPath(new TreePath(oo));
			}
		}
	}

	/**
	 * Drops a node and reconnects its string of sub-elements to the node's parent.
	 */
	public void dropLogicExpr(TreePath exprpath) {
		// The parent is the second-to-last path component, or null when the dropped node is the
		// root.
		LogicExpr parent = exprpath.getPathCount() > 1 ? (LogicExpr) exprpath
				.getPathComponent(exprpath.getPathCount() - 2) : null;
		LogicExpr droppee = (LogicExpr) exprpath.getLastPathComponent();

		LogicExpr child = null;
		List children = null;

		// For an AlgebraicExpr, child is its first element and children its whole list; an empty
		// list leaves both null.
		if (droppee instanceof AlgebraicExpr) {
			List l = ((AlgebraicExpr) droppee).getExpressions();
			if (l.size() > 0) {
				child = (LogicExpr) l.get(0);
			}
			if (l.size() > 0) {
				children = l;
			}
		} else if (droppee instanceof NOTExpr) {
			child = ((NOTExpr) droppee).getChild();
			children = new LinkedList();
			if (child != null) {
				children.add(child);
			}
		}
		// When the root is dropped, only its first child becomes the new root, so dropping a root
		// AND(a, b) leaves a, and dropping a leaf root empties the tree.
		if (parent == null) {
			setRoot(child);
			fireTreeStructureChangedFromRoot();
		} else {
			if (parent instanceof AlgebraicExpr) {
				List l = ((AlgebraicExpr) parent).getExpressions();
				int idx = l.indexOf(droppee);

				// The promoted children go to the end of the parent's list, not to the dropped
				// node's position; dropping AND(a, b) from OR(x, AND(a, b), y) gives OR(x, y, a,
				// b). A NOTExpr parent keeps only the first child.
				l.remove(idx);
				if (children != null) {
					l.addAll(children);
				}
			} else if (parent instanceof NOTExpr) {
				((NOTExpr) parent).setChild(child);
			}

			// The change is announced on the parent's path, built by leaving out the dropped node.
			Object[] oo = new Object[exprpath.getPathCount() - 1];
			for (int i = 0; i < exprpath.getPathCount() - 1; i++) {
				oo[i] = exprpath.getPathComponent(i);
			}
			fireTreeStructureChangedForPath(new TreePath(oo));
		}
	}

	/**
	 * Returns the index of a child within its parent node.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		// A result of -1 means the child was not found under this parent.
		if (parent == null || child == null) {
			return -1;
		} else if (parent instanceof NOTExpr) {
			return (child != null && child
					.equals(((NOTExpr) parent).getChild())) ? 0 : -1;
		} else if (parent instanceof AlgebraicExpr) {
			return ((AlgebraicExpr) parent).getExpressions().indexOf(child);
		}

		return -1;
	}
}
