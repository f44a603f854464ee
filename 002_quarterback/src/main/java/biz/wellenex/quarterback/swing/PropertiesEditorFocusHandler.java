/*
 * When an editor component gains focus, its index from katelemmap selects the helptext entry shown
 * in helptextarea; a null entry clears the area.
 */
package biz.wellenex.quarterback.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class PropertiesEditorFocusHandler
    extends FocusAdapter {

    final PropertiesEditor editor;

    PropertiesEditorFocusHandler(PropertiesEditor t) {
	this.editor = t;
    }

    public void focusGained(FocusEvent e) {
	Integer ii =
	    (Integer) editor.katelemmap.get(e.getSource());
	// Unmapped components leave the shown text as it is.
	if (ii != null) {
	    String ht = editor.helptext[ii.intValue()];
	    editor.helptextarea.setText(ht == null ? "" : ht);
	}
    }

}
