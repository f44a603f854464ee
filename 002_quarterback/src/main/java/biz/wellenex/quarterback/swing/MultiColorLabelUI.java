/*
 * Declares an abstract Swing label UI delegate that inherits all painting and layout from
 * BasicLabelUI and adds nothing of its own.
 */
package biz.wellenex.quarterback.swing;

import javax.swing.plaf.basic.BasicLabelUI;

public abstract class MultiColorLabelUI extends BasicLabelUI {

}
