/*
 * A label whose shown background and foreground are each a weighted blend of a standard colour and
 * an optional additional colour. Every setter stores its value and then recomputes the blend,
 * passing the result to JLabel through super. When no additional colour is set, the standard
 * colour is shown unchanged.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

public class JAdditionalColorsLabel extends JLabel {

	protected Color addbkg =null;
	protected Color stdbkg = Color.green;
	protected Color addfrg = null;
	protected Color stdfrg = Color.white;
	/**
	 * Weights default to 2:1 in favour of the standard colour.
	 */
	protected int mstdbkg = 2, maddbkg = 1;
	protected int mstdfrg = 2, maddfrg = 1;

	public JAdditionalColorsLabel() {
		continueInit();
	}

	public JAdditionalColorsLabel(String text) {
		super(text);
		continueInit();
	}

	public JAdditionalColorsLabel(String text, Icon icon, int alignment) {
		super(text,icon,alignment);
		continueInit();
	}

	public JAdditionalColorsLabel(String text, int alignment) {
		super(text,alignment);
		continueInit();
	}

	public JAdditionalColorsLabel(Icon image) {
		super(image);
		continueInit();
	}

	public JAdditionalColorsLabel(Icon image, int alignment) {
		super(image,alignment);
		continueInit();
	}

	/**
	 * Runs after the field initializers, which reset stdbkg and stdfrg to green and white. Reading
	 * the UIManager here makes the standard colours come from the look and feel.
	 */
	private void continueInit() {
		setOpaque(true);
		setBackground(UIManager.getColor("Label.background"));
		setForeground(UIManager.getColor("Label.foreground"));
	}

	private static Color mixColors(Color c1, Color c2, int mc1,int mc2 ) {
		if (c2 == null) 
			return c1;
		// Each channel is the weighted mean, truncated. For example, white at weight 2 with red at
		// weight 1 gives (255*2+0)/3 = 170 for green and blue, which is (255,170,170). Weights
		// summing to 0 throw an ArithmeticException.
		return new Color((c1.getRed()*mc1+c2.getRed()*mc2)/(mc1+mc2),
				 (c1.getGreen()*mc1+c2.getGreen()*mc2)/(mc1+mc2),
				 (c1.getBlue()*mc1+c2.getBlue()*mc2)/(mc1+mc2));
	}

	private void mixBackgroundColors() {
		super.setBackground(mixColors(stdbkg,addbkg,mstdbkg,maddbkg));
	}

	private void mixForegroundColors() {
		super.setForeground(mixColors(stdfrg,addfrg,mstdfrg,maddfrg));
	}

	/**
	 * Any caller, including the look and feel, sets only the standard part of the blend here.
	 */
	public void setBackground(Color c) {
		stdbkg = c;
		mixBackgroundColors();
	}

	public void setAdditionalBackground(Color c) {
		addbkg = c;
		mixBackgroundColors();
	}

	public void setForeground(Color c) {
		stdfrg = c;
		mixForegroundColors();
	}

	public void setAdditionalForeground(Color c) {
		addfrg = c;
		mixForegroundColors();
	}

	public void setBackgroundRelation(int stdweight, int addweight) {
		mstdbkg = stdweight;
		maddbkg = addweight;
		mixBackgroundColors();
	}

	public void setForegroundRelation(int stdweight, int addweight) {
		mstdfrg = stdweight;
		maddfrg = addweight;
		mixForegroundColors();
	}

	/**
	 * Switching the UI resets both standard colours to the Label.* values, while additional
	 * colours and weights stay.
	 */
	public void setUI(ComponentUI ui) {
		super.setUI(ui);
		setBackground(UIManager.getColor("Label.background"));
		setForeground(UIManager.getColor("Label.foreground"));
	}

	public void updateUI() {
		setUI(UIManager.getUI(this));
		setBackground(UIManager.getColor("Label.background"));
		setForeground(UIManager.getColor("Label.foreground"));
	}

}
