/*
 * Look-and-feel delegate for title labels whose colours and font come from the Title.* UIManager
 * keys.
 */
package biz.wellenex.quarterback.swing;

import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.plaf.ComponentUI;

public class BasicTitleLabelUI extends TitleLabelUI {

    public static ComponentUI createUI(JComponent c) {
        return new BasicTitleLabelUI();
    }

    public void installUI(JComponent c) {
        LookAndFeel.installColorsAndFont(c, "Title.background", "Title.foreground", "Title.font");
    }
}
