package de.cyteria.helpsetmaker.gui;

import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.util.AsyncEventDispatcher;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import de.cyteria.helpsetmaker.engine.DocumentTreeNode;
import de.cyteria.helpsetmaker.engine.ImageLibrary;
import de.cyteria.helpsetmaker.engine.ProjectEngine;
import de.cyteria.helpsetmaker.util.STMLParser;
import de.cyteria.helpsetmaker.util.entities.Document;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Keymap;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.UndoManager;

/**
 * This class is the editor for all text-based formats, although
 * there are some highly specialized methods only for STML or HTML processed with
 * the help of <code>STMLParser</code> and <code>ProjectEngine</code>.
 */
public class STMLEditor extends JPanel {
    /**
     * This is a fixed magic number coding that the common STML article is
     * shown.
     */
   public final static int NORMAL = 1; 

    /**
     * This is a fixed magic number coding that a CSS-file is shown.
     */
   public final static int CSS = 2; 

    /**
     * This is a fixed magic number coding that a Globalmacro-file is shown.
     */
   public final static int MACRO = 3; 

   private final static int BEGIN_SCROLL_POS = 1_000_000;
   
   private JWrappedEditorPane editpane;
   private JWrappedEditorPane showpane;
    
   private JButton makecurrbutt;
   private JButton showbutt;
   private JButton closebutt;
   private JCheckBox autocurrcb;
   private Timer autoupdatetimer;
   private boolean starttimer;
   private boolean changedaftersave;
   private boolean changedafterrender;
   private ResourceBundle rb;
   private STMLParser stmlparser;
   private ProjectEngine peng;

   private ButtonGroup switchgrp = new ButtonGroup();
   private JRadioButton plainradio;
   private JRadioButton htmlradio;

   private JViewport leftvp;
   private JViewport rightvp;
   private int current_pos = BEGIN_SCROLL_POS;
   private DocumentTreeNode currentnode = null;
   private Document currentdocument = null;
   private String stmlfilename = "";
   
   private int editmode = NORMAL;
   
   private JPanel stmlbpanel;
   private JPanel cssbpanel;

   private CardLayout cly;
   private JPanel southpanel;
   private DropTarget droptarget;
   private ActionListener autocurral;
   private ActionListener showhtmlal;
   private String editordata;
   private ProjectFrame projectframe;
   private UndoManager undo;
   
    /**
     * This constructs a new generic text editor.
     * The editor is used as an HTML editor by relying very much on the STMLParser.
     * 
     * @param prjfx ProjectFrame which is informed about footer and undo state changes
     * @see STMLParser
     * @see #setProjectEngine(ProjectEngine)
     */
   public STMLEditor(ProjectFrame prjfx) {
      projectframe = prjfx;
      rb = RB.getBundle(this);
      JScrollPane leftscrpane, rightscrpane;
      
      // panels for editor and show
      JPanel mainpan = new JPanel(new GridLayout(1,2));
      JPanel leftpan = new JPanel(new BorderLayout());
      JPanel rightpan = new JPanel(new BorderLayout());
      leftpan.add(leftscrpane = new JScrollPane(editpane = new JWrappedEditorPane()));
      rightpan.add(rightscrpane = new JScrollPane(showpane = new JWrappedEditorPane()));
      
      // styled editor kits for editing and showing
      editpane.setEditorKit(new StyledEditorKit());
      showpane.setEditorKit(new StyledEditorKit());
      showpane.setEditorKitForContentType("text/plain", new StyledEditorKit());
      editpane.setWordWrapping(true);
      showpane.setWordWrapping(true);
      undo = new UndoManager();
      leftvp = leftscrpane.getViewport();
      rightvp = rightscrpane.getViewport();
      mainpan.add(leftpan);
      mainpan.add(rightpan);
      showpane.setEditable(false);

      // panel for buttons in NORMAL mode
      setLayout(new BorderLayout());
      add("Center", mainpan);
      stmlbpanel = new JPanel(new GridLayout(1,2));
      JPanel st1 = new JPanel();
      st1.add(makecurrbutt = TOM.makeJButton(rb, "butt.update"));
      makecurrbutt.setFocusable(false);
      st1.add(autocurrcb = TOM.makeJCheckBox(rb, "checkbox.autocurr"));
      autocurrcb.setFocusable(false);
      stmlbpanel.add(st1);
      st1 = new JPanel();
      st1.add(plainradio = TOM.makeJRadioButton(rb, "radio.plain"));
      plainradio.setSelected(true);
      plainradio.setFocusable(false);
      st1.add(htmlradio = TOM.makeJRadioButton(rb, "radio.html"));
      htmlradio.setFocusable(false);
      stmlbpanel.add(st1);

      // panel for buttons in special modes (CSS, macro)
      cssbpanel = new JPanel(new GridLayout(1,2));
      st1 = new JPanel();
      st1.add(showbutt = TOM.makeJButton(rb, "butt.show"));
      showbutt.setFocusable(false);
      st1.add(closebutt = TOM.makeJButton(rb, "butt.close"));
      closebutt.setFocusable(false);
      cssbpanel.add(st1);
      st1 = new JPanel();
      cssbpanel.add(st1);
      
      // control panel - swap content according to NORMAL or other modes
      switchgrp.add(plainradio);
      switchgrp.add(htmlradio);
      southpanel = new JPanel(cly = new CardLayout());
      southpanel.add("stml", stmlbpanel);
      southpanel.add("css", cssbpanel);
      cly.show(southpanel, "stml");
      editmode = NORMAL;
      add("South", southpanel);

      // timer to generate automatic updates with 2 idle seconds
      autoupdatetimer = new Timer(2000, new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if(starttimer) updateHTMLView();
         }
      });
      autoupdatetimer.setRepeats(false);

      // buttons and checkboxes
      makecurrbutt.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if(editmode == NORMAL) updateHTMLView();
         }
      });
      showbutt.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if(editmode != NORMAL) {
               try {
                  save(false); updateHTMLView();
               } catch(IOException ioe) {
                  JOptionPane.showMessageDialog(STMLEditor.this, MF.format(RB.getString(rb, "msg.saveerror.tmpl"), ioe.toString()),
                     RB.getString(rb, "msg.saveerror.title"), JOptionPane.ERROR_MESSAGE);
               }
            }
         }
      });
      closebutt.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if(editmode != NORMAL) {
               try {
                  closeSpecialFile();
               } catch(IOException ioe) {
                  JOptionPane.showMessageDialog(STMLEditor.this, MF.format(RB.getString(rb, "msg.saveerror.tmpl"), ioe.toString()),
                     RB.getString(rb, "msg.saveerror.title"), JOptionPane.ERROR_MESSAGE);
               }
            }
         }
      });
      autocurrcb.addActionListener(autocurral = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            starttimer = autocurrcb.isSelected();
            if(starttimer) 
               autoupdatetimer.start();
            else
               autoupdatetimer.stop();
         }
      });
      editpane.getDocument().addDocumentListener(new DocumentListener() {
         public void insertUpdate(DocumentEvent e) { doUpdate(); }
         public void removeUpdate(DocumentEvent e) { doUpdate(); }
         // Attribute-only changes leave the text alone and are ignored.
         public void changedUpdate(DocumentEvent e) {}
         private void doUpdate() {
            changedaftersave = true;
            changedafterrender = true;
            projectframe.clearFooter();
            // Special modes never render automatically.
            if(editmode == NORMAL && starttimer) {
               if(autoupdatetimer.isRunning())
                  autoupdatetimer.restart();
               else
                  autoupdatetimer.start();
            }
            projectframe.setUndoState(undo.canUndo(), undo.canRedo());
         }
      });

      // key bindings for the editor pane: F2 updates the view, F3 moves the focus to the tree
      Keymap editkeymap = editpane.getKeymap();
      // F2 acts like the visible button: show in special modes, update otherwise.
      editkeymap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            if(editmode != NORMAL) showbutt.doClick();
            else makecurrbutt.doClick();
         }
      });
      editkeymap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            // F3 only announces FOCUSTOTREE as a property change; moving the focus is up to the
            // listeners.
            firePropertyChange("FOCUSTOTREE", Boolean.FALSE, Boolean.TRUE);
         }
      });

      // link both visible sides as synchronous as possible
      leftvp.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            // Only articles have a matching preview; style and macro previews scroll on their own.
            if(editmode != NORMAL) return;
            rightvp.setViewPosition(getProportionalPos());
         }
      });
      
      // undoing in editor pane
      editpane.getDocument().addUndoableEditListener(new UndoableEditListener() {
         public void undoableEditHappened(UndoableEditEvent evt) {
            // All edits go into one manager, shared with the project frame through getUndo.
            undo.addEdit(evt.getEdit());
         }
      });
      
      // bind radiobuttons with actionlistener
      showhtmlal = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // The source button decides the content type. The current document is printed again
            // because changing the content type replaces the pane's document.
            showpane.setContentType(e.getSource() == htmlradio ? "text/html" : "text/plain");
            if(currentdocument != null) try {
               StringWriter sw = new StringWriter();
               currentdocument.printTo(100, sw);
               showpane.setText(sw.toString());
               rightvp.setViewPosition(getProportionalPos());
            } catch(IOException ioe) {}
         }
      };
      plainradio.addActionListener(showhtmlal);
      htmlradio.addActionListener(showhtmlal);

      // STMLParser as core engine
      stmlparser = new STMLParser();
      
      // some defaults
      starttimer = false;
      autocurrcb.setSelected(false);
      changedaftersave = false;
      editpane.setEnabled(false);
      // The drop target starts inactive and is enabled once an article is loaded.
      droptarget=new DropTarget(editpane,new TextDropTargetListener(editpane));
      droptarget.setActive(false);
   }

    /**
     * Set the proper ProjectEngine for processing requests - normally done
     * when loading a new project. This also sets some editor design parameters.
     * 
     * @param engine the new current ProjectEngine
     */
   public void setProjectEngine(ProjectEngine engine) {
      peng = engine;
      if(peng != null) {
         try {
            autocurrcb.setSelected(Boolean.valueOf(peng.getProperty("stmleditor.autoupdate")));
         } catch(NullPointerException npe) {
            autocurrcb.setSelected(false);
         }
         // setSelected fires no action event, so the listener is called directly to bring
         // starttimer and the timer in line with the checkbox.
         autocurral.actionPerformed(null);
         try {
            htmlradio.setSelected(Boolean.valueOf(peng.getProperty("stmleditor.showhtml")));
         }  catch(NullPointerException npe) {
            plainradio.setSelected(false);
         }
         // Same for the preview: the source of the synthetic event tells the listener which
         // content type to use.
         showhtmlal.actionPerformed(new ActionEvent(htmlradio.isSelected() ? htmlradio : plainradio, -1, ""));
      }
   }

    /**
     * Returns the current editmode, a magic number that symbolizes with which content
     * the panel is loaded (normal ones for real output or CSS- or macro-related ones).
     * 
     * @return current editmode, i.e. one of <code>STMLEditor.NORMAL</code>, <code>STMLEditor.CSS</code> or <code>STMLEditor.MACRO</code>
     */
   public int getEditMode() {
      return editmode;
   }
   
    /**
     * Loads all editor content with style-related definitions.
     * Affected are all special purpose text files, i.e. all files that are not directly
     * processed for the output but for additional processing. If there is already an
     * open file, it will be saved first.
     * 
     * @param newmode the desired magic number that symbolizes what file should be loaded, i.e. one of STMLEditor.CSS or STMLEditor.MACRO
     * @throws IOException if an error occurs
     */
   public void editSpecialFile(int newmode) throws IOException {
      // The open file is saved while editmode still names its kind, so the text goes to the
      // matching file.
      save(true);
      autoupdatetimer.stop();
      editpane.setText("");
      editpane.setEnabled(true);
      showpane.setContentType("text/html");
      
      // Any value other than MACRO selects CSS.
      editmode = newmode == MACRO ? MACRO : CSS;
      // A missing or unreadable file leaves the editor empty; the next save creates it.
      try {
         String filename = editmode == CSS ? peng.getAbsoluteStyleSheetFilename() : peng.getAbsoluteGlobalMacroFilename();
         String charset = editmode == CSS ? "ISO-8859-1" : peng.getDocumentProperty("stml.charset", "ISO-8859-1");
         Reader cssfilereader = new InputStreamReader(new BufferedInputStream(new FileInputStream(filename)), charset);
         editpane.getEditorKit().read(cssfilereader, editpane.getDocument(), 0);
         cssfilereader.close();
      } catch(IOException ioe) {
      } catch(BadLocationException ble) {
      }
      
      cly.show(southpanel, "css");
   }

    /**
     * Returns to the NORMAL output mode. Restarts the automatic update timer if
     * automatic updates are selected and reloads the current node into the editor.
     * 
     * @see #editSpecialFile(int)
     * @see #updateHTMLView()
     * @throws IOException if an error occurs
     */
   public void closeSpecialFile() throws IOException {
      // Saved while editmode is still CSS or MACRO, so the special file receives the text.
      save(true);
      editpane.setText("");
      cly.show(southpanel, "stml");
      showpane.setContentType(htmlradio.isSelected() ? "text/html" : "text/plain");

      // Must be NORMAL before reloading so the article is rendered into the preview.
      editmode = NORMAL;
      if(autocurrcb.isSelected()) autoupdatetimer.start();
      reloadCurrentNodeInEditor();
   }
   
    /**
     * Request the rendering of the editor content as "good" HTML. This method
     * can be called manually by the user (button) or may be called automatically
     * by the timer.
     */
   public void updateHTMLView() {
      // In CSS or MACRO mode the editor text is not parsed; the last loaded article is printed
      // again instead.
      if(editmode != NORMAL) {
         if(currentdocument == null) return;

         StringWriter sw = new StringWriter();
         try {
            currentdocument.printTo(100, sw);
         } catch(IOException ioe) {}
         Point showpanepoint = rightvp.getViewPosition();
         showpane.setText(sw.toString());
         // setText moves the view, so the old position is restored afterwards to keep the preview
         // where the user left it.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               rightvp.setViewPosition(showpanepoint);
            }
         });
         return;
      }
      
      // Renders only when the text changed since the last render. The flag is cleared before
      // parsing, so edits made in the meantime mark it dirty again.
      if(changedafterrender == false) return;
      changedafterrender = false;
      // Cleared while the parse runs so the plain/HTML switch does not print an outdated document.
      // The new one is set on the event dispatch thread after its properties were fired.
      currentdocument = null;
      // The text is read here on the calling thread; the parse itself runs later through
      // AsyncEventDispatcher.
      final String s = editpane.getText(); // blocking accessor only here!
      AsyncEventDispatcher.invokeLater(new Runnable() {
         public void run() {
            try {
               final Document doc = stmlparser.parseDocument(peng.getGlobalMacroReader(), new StringReader(s));
               doc.setDocumentTreeNode(currentnode);
               StringWriter sw = new StringWriter();
               doc.printTo(100, sw);
               showpane.setText(sw.toString());
               // Node properties, preview scrolling and currentdocument are updated on the event
               // dispatch thread.
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     firePropertyChanges(doc);
                     rightvp.setViewPosition(getProportionalPos());
                     currentdocument = doc;
                  }
               });
            } catch(IOException ioe) {
               showpane.setText("while parsing: " + ioe);
            }
         }
      });
   }

    /**
     * Loads an assigned STML file into the editor.
     * The file can be in a NORMAL format (for real output) or otherwise. In the first case,
     * it will be immediately loaded as editor content and automatically rendered for the
     * output. In all other cases, the file is only parsed and rendered to the output
     * while the editor keeps its content.
     * The assigned STML file is selected by the parameter <code>docnode</code> which holds
     * the essential data for STML output (like namly the STML filename). 
     * 
     * @param docnode the node of the document to load
     * @throws IOException if the reading of the STML file is not possible
     */
   public void load(DocumentTreeNode docnode) throws IOException {
      currentnode = docnode;
      stmlfilename = peng.getAbsoluteSTMLFilename(currentnode);
      
      // In a special mode the editor keeps the special file and the article is only parsed for the
      // preview. Errors opening it propagate as IOException.
      if(editmode != NORMAL) {
         currentdocument = stmlparser.parseDocument(peng.getGlobalMacroReader(), new InputStreamReader(new BufferedInputStream(new FileInputStream(stmlfilename)), 
             peng.getDocumentProperty("stml.charset", "ISO-8859-1")));
         currentdocument.setDocumentTreeNode(currentnode);
         updateHTMLView();
         return;
      }
      
      editpane.setText("");
      if(currentnode == null)
         editpane.setEnabled(false);
      else {
         editpane.setEnabled(true);
         // Drops stay disabled until an article is loaded.
         droptarget.setActive(true);
         editordata = docnode.getEditorData();
         reloadCurrentNodeInEditor();
      }
      // Discards undo steps, including the inserts made by loading, so undo cannot reach into the
      // previous file.
      undo.discardAllEdits();
   }

   /**
    * Reads the node's STML file and restores caret and scroll from editordata, stored as
    * "caret,scrollY", e.g. "120,340". Read errors are swallowed and leave the editor empty.
    */
   private void reloadCurrentNodeInEditor() throws IOException {
      try {
         Reader stmlfilereader = new InputStreamReader(new BufferedInputStream(new FileInputStream(stmlfilename)), 
            peng.getDocumentProperty("stml.charset", "ISO-8859-1"));
         editpane.getEditorKit().read(stmlfilereader, editpane.getDocument(), 0);
         stmlfilereader.close();
      } catch(IOException ioe) {
      } catch(BadLocationException ble) {
      }
      try {
         StringTokenizer tokenizer = new StringTokenizer(editordata, ",");
         editpane.setCaretPosition(tokenizer.hasMoreTokens() ? Integer.parseInt(tokenizer.nextToken()) : 0);
         leftvp.setViewPosition(new Point(0, tokenizer.hasMoreTokens () ? Integer.parseInt(tokenizer.nextToken()) : 0));
      }
      catch (Exception e){
          e.printStackTrace();
          editpane.setCaretPosition(0);
          leftvp.setViewPosition(new Point(0, 0));
      }
      // Loading the file fires the document listener. Resetting the flag here keeps a merely
      // opened file from being written back.
      changedaftersave = false;
      // Forces one render even though nothing was typed, because updateHTMLView skips unchanged
      // text.
      changedafterrender = true; // trigger automatic rendering ...
      updateHTMLView();
      // Cleared again once queued events have run, so the load itself does not count as a pending
      // edit.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() { changedafterrender = false; }
      });
   }

    /**
     * Requests to request the focus for the editor pane.
     */
   public void doRequestFocus() {
      editpane.requestFocus();
   }

   private String createEditorData() {
      int caretpos = editpane.getCaretPosition();
      int viewpos = leftvp.getViewPosition().y;
      return caretpos + "," + viewpos;
   }

    /**
     * Saves the current content of the editor pane into the matching file.
     * The node's document properties will only be updated and fired, if <code>fireproperties</code> is true.
     * 
     * @param fireproperties false if the node data and the tree must not be updated
     * @throws IOException if file saving fails for some reason
     */
   public void save(boolean fireproperties) throws IOException {
      // Caret and scroll position are recorded on the node even when nothing needs writing.
      if(editmode == NORMAL && currentnode != null) {
         editordata = createEditorData();
         currentnode.setEditorData(editordata);
      }
      // Nothing is written without unsaved changes, a node, a filename and an enabled editor.
      if(changedaftersave == false || currentnode == null || stmlfilename == null || stmlfilename.length() == 0 || editpane.isEnabled() == false) return;
      // Node metadata only lags behind when the text changed after the last render. In that case
      // the text is parsed once more so the tree sees current values.
      if(changedafterrender && fireproperties && editmode == NORMAL) firePropertyChanges(stmlparser.parseDocument(peng.getGlobalMacroReader(), new StringReader(editpane.getText())));
      editordata = createEditorData();
      currentnode.setEditorData(editordata);

      String filename = (editmode == CSS) ? peng.getAbsoluteStyleSheetFilename() : 
         ((editmode == MACRO) ? peng.getAbsoluteGlobalMacroFilename() : stmlfilename);
      // Style sheets are always written as ISO-8859-1; articles and the macro file use the
      // project's stml.charset.
      String charset = editmode == CSS ? "ISO-8859-1" : peng.getDocumentProperty("stml.charset", "ISO-8859-1");
      File storedirectory = new File(filename).getParentFile();
      // Missing parent directories are created. The message carries a key and the path separated
      // by '|'.
      if(storedirectory != null && !storedirectory.isDirectory() && !storedirectory.mkdirs()) 
         throw new IOException("error.directory|" + storedirectory.toString());
      if(storedirectory == null || !storedirectory.isDirectory()) {
         throw new IOException("error.directory|" + storedirectory.toString()); 
      }

      Writer fw = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(filename)), charset);
      try {
         editpane.getEditorKit().write(fw, editpane.getDocument(), 0, editpane.getDocument().getLength());
      } catch(BadLocationException ble) {
      }
      fw.close();
      // Both flags clear only after the write succeeded; an IOException from the kit propagates
      // and leaves them set.
      changedaftersave = false;
      changedafterrender = false;
      // The editor toggles are kept in the project properties on each successful save.
      if(peng != null) {
         peng.setProperty("stmleditor.autoupdate", Boolean.toString(autocurrcb.isSelected()));
         peng.setProperty("stmleditor.showhtml", Boolean.toString(htmlradio.isSelected()));
      }
   }

   /**
    * Options are '|'-separated. Each one is trimmed and uppercased before an exact comparison, so
    * tobefound must be uppercase. Example: " nofulltextsearch | x" contains NOFULLTEXTSEARCH. Null
    * options find nothing.
    */
   private boolean scanOptionsFor(String options, String tobefound) {
      if(options != null) {
         StringTokenizer tokenizer = new StringTokenizer(options, "|");
         while(tokenizer.hasMoreTokens()) {
            if(tobefound.equals(tokenizer.nextToken().trim().toUpperCase())) return true;
         }
      }
      return false;
   }
   
   /**
    * Copies title, author, label, anchors and flags from the parsed document onto currentnode and
    * fires DOCDATA with the old and new values. currentnode must not be null.
    */
   private void firePropertyChanges(Document doc) {
      Map olddata = new HashMap();
      olddata.put("TITLE", currentnode.getTitle());
      olddata.put("AUTHOR", currentnode.getAuthor());
      olddata.put("LABEL", currentnode.getLabel());
      olddata.put("ANCHORS", currentnode.getAnchors());
      olddata.put("FULLTEXTSEARCH", new Boolean(currentnode.isFullTextSearch()));
      olddata.put("IMAGELINKBROKEN", new Boolean(currentnode.isImageLinkBroken()));
      olddata.put("PAGELINKBROKEN", new Boolean(currentnode.isPageLinkBroken()));
      
      currentnode.setTitle(doc.getAttr("TITLE"));
      currentnode.setAuthor(doc.getAttr("AUTHOR"));
      currentnode.setLabel(doc.getAttr("LABEL"));
      currentnode.setAnchors(doc.getAnchors());
      // Full-text search is on unless OPTIONS lists NOFULLTEXTSEARCH.
      currentnode.setFullTextSearch(scanOptionsFor(doc.getAttr("OPTIONS"), "NOFULLTEXTSEARCH") == false);
      // problem kinds: 1 = broken image link, 2 = broken page link
      currentnode.setImageLinkBroken(doc.hasProcessingProblem(1) > 0);
      currentnode.setPageLinkBroken(doc.hasProcessingProblem(2) > 0);

      Map newdata = new HashMap();
      newdata.put("TITLE", currentnode.getTitle());
      newdata.put("AUTHOR", currentnode.getAuthor());
      newdata.put("LABEL", currentnode.getLabel());
      newdata.put("ANCHORS", currentnode.getAnchors());
      newdata.put("FULLTEXTSEARCH", new Boolean(currentnode.isFullTextSearch()));
      newdata.put("IMAGELINKBROKEN", new Boolean(currentnode.isImageLinkBroken()));
      newdata.put("PAGELINKBROKEN", new Boolean(currentnode.isPageLinkBroken()));
      
      firePropertyChange("DOCDATA", olddata, newdata);
   }   

   /**
    * Computes where the preview should scroll so it follows the editor. koef scales by the ratio
    * of document heights. The exponent moves an anchor row from the top edge of the editor window,
    * at the start of the text, to its bottom edge at the end. Example: left height 1000, window
    * 200, right height 1500, so koef is 1.5. At y=400, 400 px remain below, 2^(400/400)=2, the
    * anchor sits 100 px into the window, and the result is (400+100)*1.5-100 = 650. At y=800 the
    * exponent is 0, the anchor is 200, and the result is 1300, so both bottoms line up.
    */
   private Point getProportionalPos() {
      double rightdocheight = rightvp.getViewSize().height;
      double leftdocheight = leftvp.getViewSize().height;
      double koef = rightdocheight / leftdocheight;
         
      int winheight = leftvp.getExtentSize().height;

      double beforedelta = leftvp.getViewPosition().y;
      double afterdelta = leftdocheight - winheight - beforedelta;

      // Text shorter than its window gives a negative remainder, and the preview then stays at the
      // top.
      if(afterdelta < 0) return new Point(0,0);
      
      // The tiny addend avoids dividing by zero at the top. There the power overflows to infinity,
      // intValue clamps it to Integer.MAX_VALUE, the anchor becomes 0 and both tops line up. Since
      // afterdelta is not negative here, the value is at least 1, so the division below never
      // divides by zero.
      current_pos = new Double(Math.pow(2, afterdelta / (beforedelta + 0.0000001))).intValue();

      int pointtoimage = winheight / current_pos;
      int ypos = new Double((leftvp.getViewPosition().y + pointtoimage) * koef).intValue();
      
      return new Point(0, ypos-pointtoimage);
   }

    /**
     * Returns an UndoManager for the undo/redo actions done before in this
     * STMLEditor.
     * 
     * @return a representing UndoManager
     */
   public UndoManager getUndo() {
      return undo;
   }
   
    /**
     * Sets some proper default settings when a new project is initialized.
     */
   public void setNewProjectDefault() {
       // setSelected does not fire the checkbox listener, so starttimer and the timer are set here
       // directly.
       autocurrcb.setSelected(true);
       starttimer = true;
       autoupdatetimer.start();

       htmlradio.setSelected(true);
       showpane.setContentType("text/html");
   }

  private class JWrappedEditorPane extends JEditorPane {

    boolean word = false;

    public void setWordWrapping(boolean wp) {
        boolean wordOld, wordNew;
        wordOld = word;
        wordNew = wp;
        if(wp != word) firePropertyChange("wrapStyleWord", wordOld, wordNew);
    }

    /**
     * Tracking the viewport width makes lines wrap at the visible width instead of scrolling
     * sideways.
     */
    public boolean getScrollableTracksViewportWidth() {
       return true;
    }
  }

  private class TextDropTargetListener extends DropTargetAdapter {
      JEditorPane epane;
      JPopupMenu popup;

      Action imageact;
      Action iconact;
      
      boolean isicon;
      String strtoinsert;
      
      public TextDropTargetListener(JEditorPane pane){
          super();
          epane=pane;
          imageact = TOM.makeAction(rb, "action.image", new AbstractAction() {
            public void actionPerformed(ActionEvent e){
                isicon=false;
                try{
                    epane.getDocument().insertString(epane.getCaretPosition(),strtoinsert,
                        epane.getDocument().getRootElements()[0].getAttributes());
                }
                catch (BadLocationException e1){
                    e1.printStackTrace();
                }
            }
          });
          
          iconact = TOM.makeAction(rb, "action.icon", new AbstractAction() {
            public void actionPerformed(ActionEvent e){
                isicon=true;
                try{
                    // Strips the first ImageLibrary.LEN_IMG_PREFIX characters before wrapping the
                    // rest as an inline reference.
                    epane.getDocument().insertString(epane.getCaretPosition(),"##"+strtoinsert.substring(ImageLibrary.LEN_IMG_PREFIX)+"##",
                        epane.getDocument().getRootElements()[0].getAttributes());
                }
                catch (BadLocationException e1){
                    e1.printStackTrace();
                }
            }
          });
          
          popup = new JPopupMenu();
          popup.add(new JMenuItem(imageact));
          popup.add(new JMenuItem(iconact));
      }

      /**
       * Only copy or move drops are taken; others are rejected.
       */
      public boolean isDropAcceptable(DropTargetDropEvent ev) {
          return (ev.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) != 0;
      }
      
      public boolean isDragAcceptable(DropTargetDragEvent ev) {
          return (ev.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) != 0;
      }
      
      public void dragEnter(DropTargetDragEvent ev) {
          if(!isDragAcceptable(ev)) {
              ev.rejectDrag();
              return;
          }
      }

      /**
       * Dropped strings are inserted at the caret with file separators turned into '/'. Next to a
       * blank line an ":image" line is inserted, otherwise an inline "##...##" reference.
       */
      public void drop(DropTargetDropEvent ev) {
          if(!isDropAcceptable(ev)) {
              ev.rejectDrop();
              return;
          }
          ev.acceptDrop(ev.getDropAction());
          Transferable transferable = ev.getTransferable();
          DataFlavor[] flavors = transferable.getTransferDataFlavors();
          try {
              int curp = epane.getCaretPosition();
              // Looks at the character before the caret and the one at it; at position 0 it looks
              // at the first two characters.
              curp = (curp>0)?curp-1:curp;
              isicon=epane.getText(curp,2).indexOf("\n\n")==-1;
          }
          catch (BadLocationException e1){
              e1.printStackTrace();
          }
          
          for (int i = 0; i < flavors.length; i++) {
              DataFlavor flav=flavors[i];
              try {
                  if(flav.equals(DataFlavor.stringFlavor)) {
                      strtoinsert=((String) transferable.getTransferData(flav)).replace(File.separatorChar, '/');
                      if (!isicon)
                          epane.getDocument().insertString(epane.getCaretPosition(),"\n:image "+strtoinsert,
                              epane.getDocument().getRootElements()[0].getAttributes());
                      else
                          epane.getDocument().insertString(epane.getCaretPosition(),"##"+strtoinsert+"##",
                              epane.getDocument().getRootElements()[0].getAttributes());
                 }
             }
             catch (Exception e) {
                 e.printStackTrace();
             }
          }
          // Hides the caret that dragOver made visible.
          editpane.getCaret().setVisible(false);
      }

      /**
       * The caret follows the pointer during the drag so the text lands where the mouse is
       * released.
       */
      public void dragOver(DropTargetDragEvent ev) {
          Caret caret = editpane.getCaret();
          caret.setVisible(true);
          Point p=ev.getLocation();
          epane.setCaretPosition(epane.viewToModel(p));
      }

  }
}
