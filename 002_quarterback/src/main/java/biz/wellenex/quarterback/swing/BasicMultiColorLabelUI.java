/*
 * Paints a label's text one character at a time, each in the colour the JMultiColorLabel gives for
 * that index. The whole string is drawn once first so the mnemonic underline appears, then each
 * character is drawn over it.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class BasicMultiColorLabelUI extends MultiColorLabelUI {

    public static ComponentUI createUI(JComponent c) {
        return new BasicMultiColorLabelUI();
    }

    protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY) {
        int mnemIndex = l.getDisplayedMnemonic();
        BasicGraphicsUtils.drawString(g, s, mnemIndex, textX, textY);
        for (int i = 0; i < s.length(); i++) {
            // Any other JLabel gets its background colour for every character.
            g.setColor(l instanceof JMultiColorLabel ? ((JMultiColorLabel) l).getColorForPosition(i) : l.getBackground());
            BasicGraphicsUtils.drawString(g, String.valueOf(s.charAt(i)), -1, textX, textY);
            // Moves right by the width of the character just drawn, so each character lands where
            // the full-string pass put it.
            textX += g.getFontMetrics().charWidth(s.charAt(i));
        }
    }
}
