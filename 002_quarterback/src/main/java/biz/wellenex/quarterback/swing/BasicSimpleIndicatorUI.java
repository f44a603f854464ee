/*
 * Paints a bar two pixels high that fills the component inside its insets. The colour is
 * "Indicator.enabled" or "Indicator.disabled", read from the UIManager in installUI, and chosen by
 * the installed component's enabled state.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

	/**
	 * The generic implementation of the SimpleIndicatorUI.
	 * 
	 * It fills the component with the UIManager colors
	 * "Indicator.enabled" or "Indicator.disabled".
	 */
public class BasicSimpleIndicatorUI extends SimpleIndicatorUI {

    /**
     * Every size is 2 pixels high; the width may range from 2 to unbounded and prefers 20. The
     * instances are shared by all components using this UI.
     */
    private static final Dimension mindim = new Dimension(2, 2), prefdim = new Dimension(20, 2), maxdim = new Dimension(Integer.MAX_VALUE, 2);

    Color ecol, dcol;

    JComponent mycomponent;

    /**
	 * Creates the UI; the UIManager entries are read in installUI.
	 */
    public static ComponentUI createUI(JComponent c) {
        return new BasicSimpleIndicatorUI();
    }

    public void installUI(JComponent c) {
        mycomponent = c;
        ecol = (Color) UIManager.get("Indicator.enabled");
        dcol = (Color) UIManager.get("Indicator.disabled");
    }

    public void uninstallUI(JComponent c) {
        mycomponent = null;
    }

    public Dimension getMinimumSize(JComponent c) {
        return mindim;
    }

    public Dimension getPreferredSize(JComponent c) {
        return prefdim;
    }

    public Dimension getMaximumSize(JComponent c) {
        return maxdim;
    }

    public void paint(Graphics g, JComponent c) {
        final Insets insets = c.getInsets();
        // For example, a 100x10 component with insets of 1 on every side gets a 98x8 area starting
        // at (1,1).
        final int width = c.getWidth() - insets.left - insets.right, height = c.getHeight() - insets.top - insets.bottom;
        // Reads mycomponent, not c, so installUI must have run before painting; after uninstallUI
        // this reference is null.
        g.setColor(mycomponent.isEnabled() ? ecol : dcol);
        g.fillRect(insets.left, insets.top, width, height);
    }
}
