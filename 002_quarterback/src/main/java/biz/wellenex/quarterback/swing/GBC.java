/*
 * Provides one shared GridBagLayout and a set of ready-made GridBagConstraints, each built by
 * makeGBC. These are shared mutable objects, so changing a field on one changes it for every later
 * user. All the presets use relative gridx and gridy, so position comes from the order of adding.
 * A gridwidth of 0 (REMAINDER) ends a row, and a gridwidth of 1 leaves the row open.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

	/**
	 * It proved convenient to have one static instance of a 
	 * GridBagConstraints for the whole Swingville.
	 * A few other GridBagConstraints-Objects are initialized 
	 * here too, as all you usually have to change are the 
	 * grid-x and grid-y reorderings.
	 */
public class GBC extends GridBagConstraints {

    public static final GridBagLayout gbl = new GridBagLayout();

    public static final Insets insets = new Insets(1, 2, 1, 2);

    /**
     * A plain default instance that is not set up by makeGBC.
     */
    public static final GridBagConstraints c = new GridBagConstraints();

    /**
     * A fill of 2 is HORIZONTAL. Presets with a leading r use gridwidth REMAINDER and close their
     * row. Every preset except separatorHC and singlecenterC holds the same Insets object.
     */
    public static final GridBagConstraints elemC = makeGBC(1, 1, 0, insets, GridBagConstraints.WEST, 0, 0), horizelemC = makeGBC(1, 1, 2, insets, GridBagConstraints.WEST, 1, 0), relemC = makeGBC(0, 1, 0, insets, GridBagConstraints.WEST, 0, 0), rfillC = makeGBC(0, 1, GridBagConstraints.BOTH, insets, GridBagConstraints.CENTER, 0, 0), rnorthwestfillC = makeGBC(0, 1, GridBagConstraints.BOTH, insets, GridBagConstraints.CENTER, 0, 0), rhorizelemC = makeGBC(0, 1, 2, insets, GridBagConstraints.WEST, 1, 0), expandingtableC = makeGBC(0, 1, GridBagConstraints.BOTH, insets, GridBagConstraints.CENTER, 1, 1), expandingverticalC = makeGBC(0, 1, GridBagConstraints.VERTICAL, insets, GridBagConstraints.CENTER, 0, 1), separatorHC = makeGBC(0, 1, GridBagConstraints.BOTH, new Insets(3, 5, 3, 5), GridBagConstraints.CENTER, 0, 0), singlecenterC = makeGBC(0, 1, GridBagConstraints.BOTH, null, GridBagConstraints.CENTER, 0, 0);

    public static final GridBagConstraints elemcenteredC = makeGBC(1, 1, 0, insets, GridBagConstraints.CENTER, 0, 0), relemcenteredC = makeGBC(0, 1, 0, insets, GridBagConstraints.CENTER, 0, 0), fillC = makeGBC(1, 1, GridBagConstraints.BOTH, insets, GridBagConstraints.CENTER, 0, 0);

    private GBC() {
    }

    /**
     * Copies each argument into a new instance. A null ins keeps the default zero insets; any
     * other ins is stored by reference, not copied.
     */
    public static final GridBagConstraints makeGBC(int gx, int gy, int gw, int gh, int f, int ix, int iy, Insets ins, int a, int wx, int wy) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = gx;
        c.gridy = gy;
        c.gridwidth = gw;
        c.gridheight = gh;
        c.fill = f;
        c.ipadx = ix;
        c.ipady = iy;
        if (ins != null) c.insets = ins;
        c.anchor = a;
        c.weightx = wx;
        c.weighty = wy;
        return c;
    }

    public static final GridBagConstraints makeGBC(int gw, int gh, int f, Insets ins, int a, int wx, int wy) {
        // -1 is RELATIVE for gridx and gridy, so the component goes after the one added before it,
        // with no internal padding.
        return makeGBC(-1, -1, gw, gh, f, 0, 0, ins, a, wx, wy);
    }

    public static final JPanel packedPanel(Component c) {
        JPanel p = new JPanel(gbl);
        // The only component takes the single cell and fills it both ways.
        p.add(c, singlecenterC);
        return p;
    }
}
