/*
 * Adds type-ahead search to a JList. Typed letters build an upper-case prefix that is matched
 * against each element's toString. The list scrolls to the first match and selects it when it is
 * the only match or when FIRST_ALWAYS is chosen. Backspace shortens the prefix, Enter selects the
 * pending first match, and losing focus or choosing another selection clears the prefix. The
 * installed cell renderer reads the prefix back from the handler, and the registered UI delegate
 * paints the matched leading characters in inverted colors.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicLabelUI;

public class ListKeyInputHandler {

	/**
	 * UNIQUE_ONLY selects only when the first and last matching index coincide; FIRST_ALWAYS
	 * selects the first match even when several elements match.
	 */
	public static final int UNIQUE_ONLY = 1, FIRST_ALWAYS = 2;

	/**
	 * Registers the UI delegate used by the cell renderer.
	 */
	static {
		// Mapping the renderer's UI class ID to this delegate class lets UIManager.getUI in
		// KIHCellRenderer.updateUI build a BasicKIHCellRendererUI through its static createUI.
		UIManager.put("biz.wellenex.quarterback.swing.ListKeyInputHandler$KIHCellRendererUI",
				"biz.wellenex.quarterback.swing.ListKeyInputHandler$BasicKIHCellRendererUI");
	}

	public static ListKeyInputHandler bindToList(JList x, int strategy) {
		return new ListKeyInputHandler(x, strategy);
	}

	public static ListKeyInputHandler bindToList(JList x) {
		return new ListKeyInputHandler(x, UNIQUE_ONLY);
	}

	// **************** Non-static part of the class ********************

	private JList mylist;
	private String comparestring;
	/**
	 * firstselectableindex stays -1 while nothing matches; selected tells whether that match was
	 * really selected or only anchored.
	 */
	private int selectstrategy, firstselectableindex;
	private boolean selected;

	/**
	 * Dieser Nicht-Konstruktor baut einen Handler ein, der es ermöglicht,
	 * in einer JList nach dem Anfangsbuchstaben zu suchen, und setzt
	 * dazu einen eigenen Cell-Renderer in die Liste.
	 */
	private ListKeyInputHandler(JList list, int ss) {
		mylist = list;
		comparestring = "";
		selectstrategy = ss;
		firstselectableindex = -1;
		selected = false;

		mylist.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent evt) {
				char xxc = Character.toUpperCase(evt.getKeyChar());
				if (Character.isLetter(xxc)) {
					comparestring = comparestring + xxc;
					checkCompareString(selectstrategy == FIRST_ALWAYS);
				} else if (xxc == KeyEvent.VK_BACK_SPACE && comparestring.length() > 0) {
					comparestring = comparestring.substring(0, comparestring.length() - 1);
					checkCompareString(selectstrategy == FIRST_ALWAYS);
				} else if (xxc == '\n') {
					// Enter selects the remembered first match only if it is not already selected,
					// then clears the prefix in either case.
					if (firstselectableindex > -1 && !selected)
						mylist.setSelectedIndex(firstselectableindex);
					dropCompareString();
				}
			}
		});

		mylist.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				dropCompareString();
			}
		});

		mylist.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				int[] selidxs = mylist.getSelectedIndices();
				// The handler's own setSelectedIndex also fires this listener, so the prefix is
				// kept when the selection is exactly the single match just chosen; any other
				// selection ends the search.
				if (selidxs.length > 0 && selected && (selidxs.length > 1 || selidxs[0] != firstselectableindex))
					dropCompareString();
			}
		});
		mylist.setCellRenderer(new KIHCellRenderer(this));
	}

	private void dropCompareString() {
		comparestring = "";
		firstselectableindex = -1;
		selected = false;
		mylist.repaint();
	}

	private void checkCompareString(boolean forceselect) {
		if (comparestring.length() > 0) {
			ListModel lm = mylist.getModel();
			int firstidx = -1, lastidx = -1;
			for (int i = 0; i < lm.getSize(); i++) {
				if (lm.getElementAt(i).toString().toUpperCase()
						.startsWith(comparestring)) {
					if (firstidx < 0)
						firstidx = i;
					lastidx = i;
				}
			}
			if (firstidx >= 0) {
				firstselectableindex = firstidx;
				// Scrolling first about one visible page past the match and then back to the match
				// leaves the match near the top of the view. With rows 0 to 9 visible and a match
				// at 40, this scrolls to 49 and then to 40. Math.min keeps the first target inside
				// the model.
				mylist.ensureIndexIsVisible(Math.min(firstidx
						+ (mylist.getLastVisibleIndex() - mylist.getFirstVisibleIndex()),
						lm.getSize() - 1));
				mylist.ensureIndexIsVisible(firstidx);
				// With several matches under UNIQUE_ONLY only the anchor moves. For example,
				// prefix "BA" over "Bar" and "Baz" anchors at "Bar" and leaves the selection
				// unchanged.
				if (lastidx != firstidx && !forceselect) {
					mylist.getSelectionModel().setAnchorSelectionIndex(firstidx);
					selected = false;
				} else {
					mylist.setSelectedIndex(firstidx);
					selected = true;
				}
			} else {
				// An unmatched letter is removed again and a beep follows, so the prefix only ever
				// holds strings that matched.
				comparestring = comparestring.substring(0, comparestring.length() - 1);
				Toolkit.getDefaultToolkit().beep();
			}
		}
		mylist.repaint();
	}

	private String getCompareString() {
		return comparestring;
	}

	public static class KIHCellRenderer extends DefaultListCellRenderer {

		ListKeyInputHandler lkih;
		int lksize;

		public KIHCellRenderer(ListKeyInputHandler handler) {
			lkih = handler;
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			try {
				setComponentOrientation(list.getComponentOrientation());
			} catch (NoSuchMethodError nsme) {
			}

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			if (value instanceof Icon) {
				setIcon((Icon) value);
				setText("");
			} else {
				setIcon(null);
				setText((value == null) ? "" : value.toString());
			}

			setEnabled(list.isEnabled());
			setFont(list.getFont());
			setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);

			String cs = lkih.getCompareString();
			int csl = cs.length();
			// The prefix is upper case, so the cell text is upper-cased before comparing. lksize
			// is the count of leading characters to highlight, or 0 for cells that do not match.
			lksize = (csl > 0 && getText().toUpperCase().startsWith(cs)) ? csl : 0;
			return this;
		}

		public void setUI(ComponentUI ui) {
			super.setUI(ui);
		}

		public void updateUI() {
			setUI(UIManager.getUI(this));
		}

		public String getUIClassID() {
			return "biz.wellenex.quarterback.swing.ListKeyInputHandler$KIHCellRendererUI";
		}

		// Length of the matched prefix to highlight
		public int getLKSize() {
			return lksize;
		}
	}

	// Dummy for generic UI registration
	public static class KIHCellRendererUI extends LabelUI {
	}

	public static class BasicKIHCellRendererUI extends BasicLabelUI {

		public static ComponentUI createUI(JComponent c) {
			return new BasicKIHCellRendererUI();
		}

		// Paint the rendered cell
		protected void paintEnabledText(JLabel l, Graphics g,
				String s, int textX, int textY) {

			// Math.min keeps substring within range if the text is shorter than the prefix count.
			// Labels that are not KIHCellRenderer get no highlight.
			int firstpart = Math.min(s.length(), l instanceof KIHCellRenderer ? ((KIHCellRenderer) l).getLKSize() : 0);

			if (firstpart > 0) {
				String fps = s.substring(0, firstpart);

				FontMetrics fm = g.getFontMetrics();
				int width = fm.stringWidth(fps);

				g.setColor(l.getForeground());
				// Note: Makes a single rectangle as long as the matched prefix
				g.fillRect(textX, 0, width, fm.getHeight());

				// The whole string is drawn in the background color so the prefix shows inverted
				// on the filled rectangle; the remainder is then redrawn in the foreground color
				// starting at textX plus the prefix width.
				g.setColor(l.getBackground());
				g.drawString(s, textX, textY);

				s = s.substring(firstpart);
				textX += width;
			}
			int accChar = l.getDisplayedMnemonic();
			g.setColor(l.getForeground());
			BasicGraphicsUtils.drawString(g, s, accChar, textX, textY);
		}
	}

}
