/*
 * Lets the user pick a file through a FileNameChoice's chooser, starting in the directory typed in
 * its name field, and writes the approved file's absolute path back into that field.
 */
package biz.wellenex.quarterback.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

final class PropertiesEditorFileChooserAction
    implements ActionListener {
    final PropertiesEditor.FileNameChoice choice;

    PropertiesEditorFileChooserAction(PropertiesEditor.FileNameChoice choice) {
	this.choice = choice;
    }

    public void actionPerformed(ActionEvent e) {
	choice.jfc.setCurrentDirectory(
				       new File(choice.namefield.getText()));
	// filterdesc labels the approve button.
	if (choice.jfc.showDialog(choice.owner, choice.filterdesc)
	    == JFileChooser.APPROVE_OPTION) {
	    choice.namefield.setText(
				     choice.jfc
				     .getSelectedFile()
				     .getAbsolutePath());
	};
    }
}
