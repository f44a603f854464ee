package biz.wellenex.quarterback.swing;

import javax.swing.UIManager;

/**
 * Registers the UI delegates of the quarterback components with the UIManager,
 * and the defaults they read, unless a theme (see MyMetalTheme) set them before.
 * Call it once before the first component is created.
 */
public final class SwingClassLoader {

    private SwingClassLoader() {
    }

    public static void loadClasses() {
        UIManager.put("biz.wellenex.quarterback.swing.TitleLabelUI", "biz.wellenex.quarterback.swing.BasicTitleLabelUI");
        UIManager.put("biz.wellenex.quarterback.swing.MultiColorLabelUI", "biz.wellenex.quarterback.swing.BasicMultiColorLabelUI");
        UIManager.put("biz.wellenex.quarterback.swing.SimpleIndicatorUI", "biz.wellenex.quarterback.swing.BasicSimpleIndicatorUI");
        putIfMissing("Title.font", UIManager.get("Label.font"));
        putIfMissing("Title.background", UIManager.get("Label.background"));
        putIfMissing("Title.foreground", UIManager.get("Label.foreground"));
        putIfMissing("Indicator.enabled", UIManager.get("textHighlight"));
        putIfMissing("Indicator.disabled", UIManager.get("control"));
    }

    private static void putIfMissing(String key, Object value) {
        if (UIManager.get(key) == null) {
            UIManager.put(key, value);
        }
    }
}
