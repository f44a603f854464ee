package biz.wellenex.quarterback.swing;

import java.awt.Color;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * A JMultiColorLabel is a JLabel with the ability to return different colors for
 * its text elements. Want red errors and green OK-messages? This is the class
 * you need.
 */
public class JMultiColorLabel extends JLabel {
    /**
     * Only container for the interface between the label and the UI.
     */
    protected List colorRanges = new LinkedList();

    public JMultiColorLabel(String text) {
	super(text);
    }

    public void setUI(ComponentUI ui) {
	super.setUI(ui);
    }

    public void updateUI() {
	setUI(UIManager.getUI(this));
    }

    public String getUIClassID() {
	// UIManager looks up the UI class under this key, so the look and feel must register it.
	return "biz.wellenex.quarterback.swing.MultiColorLabelUI";
    }

    public void setColorRange(int low, int high, Color color) {
	// Ranges are only added, never removed; on overlap the one added first wins. Example:
	// (0,4,red) then (3,9,green) colours position 3 red.
	colorRanges.add(new ColorRange(low, high, color));
    }

    /**
     * The main interface to the UI. Allows the UI to determine the color of a
     * special character of the label.
     */
    public Color getColorForPosition(int pos) {
	Iterator it = colorRanges.iterator();
	ColorRange range;
	while (it.hasNext()) {
	    range = (ColorRange) it.next();
	    if (range.contains(pos))
		return range.getColor();
	}
	// Positions outside every range use the foreground colour.
	return getForeground();
    }

    /**
     * Just a little helper class. No sense in publishing it.
     */
    private static class ColorRange {
	int high, low;

	Color color;

	/**
	 * Makes a range of one color starting at low and containing every
	 * following index up to and including high.
	 */
	public ColorRange(int low, int high, Color color) {
	    this.color = color;
	    this.low = low;
	    this.high = high;
	}

	public boolean contains(int index) {
	    // Both ends are inclusive; a range with low greater than high matches nothing.
	    if (index >= low && index <= high)
		return true;
	    else
		return false;
	}

	public Color getColor() {
	    return color;
	}

    }
}
