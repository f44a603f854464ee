/*
 * Edits the supplementary LaTeX files packages.ltx, environments.ltx and docstart.ltx, one tab
 * each, kept in the project's source directory. loadFiles fills each text area and uses its
 * editable flag to remember whether the file may be written back; saveFiles then writes only the
 * editable areas. showDialog wraps the tabs in a modal dialog, loads from the project's absolute
 * source directory, saves on OK and asks for confirmation before Cancel discards edits.
 */
package de.cyteria.helpsetmaker.gui;

import biz.wellenex.quarterback.swing.HotkeyMaker;
import biz.wellenex.quarterback.swing.QSwingUtilities;
import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.util.Hotkeys;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import de.cyteria.helpsetmaker.engine.ProjectEngine;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * Editor for the 3 supplementary LaTeX files
 */
public class LaTeXEditors extends JTabbedPane {

    /**
     * Base names of the files; each gets ".ltx" appended on disk and "editor." prepended as the
     * key of its tab title.
     */
    private static final String[] filenames = {"packages",
            "environments", "docstart"};

    private static final ResourceBundle rb = RB.getBundle (LaTeXEditors.class);
    private static final Hotkeys hotkeys = new Hotkeys();

    /**
     * Parallel to filenames: area i holds the contents of file i.
     */
    private JTextArea[] fileeditors = new JTextArea[filenames.length];

    public LaTeXEditors() {
        super();
        for (int i = 0; i < filenames.length; i++) {
            TOM.addTabbedPane (rb, this,
                    new JScrollPane (fileeditors[i] = new JTextArea (20, 60)),
                    "editor." + filenames[i]);
            fileeditors[i].setLineWrap (true);
        }
        setSelectedIndex (0);
    }


    /**
     * Read all three files into the editors.
     * @param dir source dir
     */
    public void loadFiles (String dir) {
        for (int i = 0; i < filenames.length; i++) {
            File loadfile = new File (dir, filenames[i] + ".ltx");
            try {
                // Reading replaces the area's whole contents with the file.
                Reader filereader = new BufferedReader (new FileReader (loadfile));
                fileeditors[i].read (filereader, null);
                fileeditors[i].setEditable (true);
                filereader.close();
            } catch (IOException ioe) {
                // An existing file that failed to read shows the error text and becomes read-only,
                // so saveFiles will not overwrite it with that text; a missing file gives an empty
                // editable area, so saving creates it.
                fileeditors[i].setText (loadfile.exists() ? ioe.getLocalizedMessage() : "");
                fileeditors[i].setEditable (!loadfile.exists());
            }
            // Puts the caret at the start so each tab opens scrolled to the top.
            fileeditors[i].setCaretPosition (0);
        }
    }

    /**
     * Save file editors' contents into three files in dir.
     * @param dir  source dir
     */
    public void saveFiles (String dir) {
        for (int i = 0; i < filenames.length; i++) {
            // Skips areas locked by loadFiles after a read error.
            if (!fileeditors[i].isEditable())
                continue;
            try {
                File savefile = new File (dir, filenames[i] + ".ltx");
                BufferedWriter writer = new BufferedWriter (new FileWriter (savefile));
                fileeditors[i].write (writer);
                writer.close();
            } catch (IOException ioe) {
                // A failed write reports that file's error and the loop goes on to the next file,
                // so one failure does not block the others.
                JOptionPane.showMessageDialog (this, MF.format (
                        RB.getString (rb, "error.save.tmpl"), ioe.getLocalizedMessage()),
                        RB.getString (rb, "error.save.title"), JOptionPane.ERROR_MESSAGE);
             }
        }
    }

    /**
     * Display the editor for the file contents in a dialog.
     * @param pframe the current project
     */
    public static void showDialog (final ProjectFrame pframe) {
        final ProjectEngine peng = pframe.getProjectEngine();
        final LaTeXEditors editorpane = new LaTeXEditors();
        JButton okbutt = TOM.makeJButton (rb, "button.ok");
        JButton cancelbutt = TOM.makeJButton (rb, "button.cancel");
        Box b = Box.createHorizontalBox();
        b.add (Box.createHorizontalGlue());
        b.add (okbutt);
        b.add (Box.createHorizontalStrut (3));
        b.add (cancelbutt);
        b.add (Box.createHorizontalGlue());
        b.setBorder (BorderFactory.createEmptyBorder (3,0,3,0));

        // Modal dialog owned by the outermost frame around the project frame, titled with the
        // project title.
        final JDialog dlg = new JDialog (QSwingUtilities.getOutermostFrameOf (pframe),
                MF.format (RB.getString (rb, "dialog.title.tmpl"),
                        peng.getProjectTitle()), true);
        JPanel dlgpane = (JPanel)dlg.getContentPane();
        dlgpane.add ("Center", editorpane);
        dlgpane.add ("South", b);

        // Loads before the dialog is shown, so the user never sees empty tabs for existing files.
        editorpane.loadFiles (peng.getAbsoluteSourceDir());
        okbutt.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent e) {
                editorpane.saveFiles (peng.getAbsoluteSourceDir());
                dlg.dispose();
            }
        });
        cancelbutt.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent e) {
                // 0 is the yes answer of the confirmation; any other answer, including closing the
                // prompt, keeps the dialog open with its edits.
                if (0 == JOptionPane.showConfirmDialog (dlg,
                        RB.getString (rb, "dialog.cancel.text"),
                        RB.getString (rb, "dialog.cancel.title"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
                    dlg.dispose();
            }
        });
        // Registers hotkeys on the dialog's content pane, using the shared static table under the
        // key "ltxdlg".
        HotkeyMaker.forContainer (dlgpane, hotkeys, "ltxdlg", null, null);
        dlg.pack();
        QSwingUtilities.showWindow (dlg);
    }
}
