package biz.wellenex.quarterback.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/** A FileSelectionField consists of an editable TextField and a button.
 * After pressing the button a FileChooserDialog is shown, which allows the
 * selection of a file or a dir.
 * As a cautionary method when field is not enabled, all sub-components are
 * disabled.
 */

public class FileSelectionField extends JPanel{ /*{{{*/

 private JTextField namefield;
 private JButton selboxbutton;
 private JFileChooser jfc;
 private String filterdesc;
 /**
  * This starts empty so the first edit reports "" as the old value; an unchanged text fires
  * nothing.
  */
 private String lastsentfilename="";

 /**
  * Creates a new FileSelectionField.
  * fieldsize is the width in characters of the Textfield, when set to a value
  * lower than 1 the textfield has 50 columns
  * exts is a String of special extensions, seperated by a ; with no whitespace,
  * if the String is null or empty all files are accepted.
  * Example: "gif;jpg;png"
  * The parameter fd is used as the title of the FileChooserDialog and as the
  * description for the FileFilter in that dialog
  */

 public FileSelectionField(int fieldsize,boolean filterdironly,String filterexts,String fd){ /*{{{*/
  namefield=new JTextField(fieldsize<1?50:fieldsize);
  selboxbutton=new JButton("...");
  filterdesc=fd==null?"":fd;

  setLayout(new BorderLayout());
  add("Center",namefield);
  add("East",selboxbutton);

  jfc=new JFileChooser();

  // A dir-only filter hides files, but the selection mode below still allows both files and
  // directories.
  FileFilter ff=filterdironly?
   new MyFileFilter(true,filterdesc):
   new MyFileFilter(filterexts,filterdesc);

  jfc.setFileFilter(ff);
  jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

  selboxbutton.addActionListener(new ActionListener(){
   public void actionPerformed(ActionEvent e){
    // The dialog opens at the typed path. A path that is not a directory makes the chooser use its
    // parent instead.
    jfc.setCurrentDirectory(new File(namefield.getText()));
    if(jfc.showDialog(FileSelectionField.this,filterdesc)==JFileChooser.APPROVE_OPTION)
     namefield.setText(jfc.getSelectedFile().getAbsolutePath());
   }});

  namefield.getDocument().addDocumentListener(new DocumentListener(){
   public void changedUpdate(DocumentEvent e){doUpdate();}
   public void     insertUpdate(DocumentEvent e){doUpdate();}
   public void     removeUpdate(DocumentEvent e){doUpdate();}
   // JTextField.setText replaces the text by a removal and then an insertion. Listeners may
   // therefore first see "" before the final name.
   private void doUpdate(){
    String oldname=lastsentfilename;
    lastsentfilename=namefield.getText();
    firePropertyChange("FILENAME",oldname,lastsentfilename);
   }});

 } /*}}}*/

 public void setFilename(String filename){ /*{{{*/
  namefield.setText(filename);
 } /*}}}*/

 public String getFilename(){ /*{{{*/
  return namefield.getText();
 } /*}}}*/

 /**
  * The text field and button are passed the enabled state because disabling the panel alone leaves
  * its children active.
  */
 public void setEnabled(boolean enabled){ /*{{{*/
  namefield.setEnabled(enabled);
  selboxbutton.setEnabled(enabled);
  super.setEnabled(enabled);
 } /*}}}*/

/*}}}*/

 private static class MyFileFilter extends FileFilter{ /*{{{*/

  private Set allowedexts;
  private String description;
  private boolean dironly;

  public MyFileFilter(){allowedexts=null;description=null;dironly=false;}

  public MyFileFilter(boolean don){allowedexts=null;description=null;dironly=don;}

  public MyFileFilter(boolean don,String descr){allowedexts=null;description=descr;dironly=don;}

  public MyFileFilter(String exts,String descr){
   setExtensions(exts);
   description=descr;
  }

  public boolean accept(File file){ /*{{{*/
   // Accept dirs and, unless restricted to dirs, files with an allowed extension
   if(file==null) return false;

   // Directories are always accepted so the chooser can still navigate them, even with an
   // extension filter.
   if(file.isDirectory()) return true;

   if(!dironly && file.isFile() && (allowedexts==null || allowedexts.contains(getExtension(file)))) return true;

   return false;
  } /*}}}*/

  private String getExtension(File file){ /*{{{*/
   if(file!=null){
    String filename=file.getName();
    int i=filename.lastIndexOf('.');
    // i>0 gives a name that starts with a dot, like ".profile", no extension, and a trailing dot
    // gives none either. A null extension is never in the set, so such files are rejected when a
    // filter is set.
    if(i>0 && i<filename.length()-1) return filename.substring(i+1).toLowerCase();
   }
   return null;
  } /*}}}*/

  public void setExtensions(String exts){ /*{{{*/
   // An empty or "*" string means every file is accepted.
   if(exts==null || exts.length()==0 || "*".equals(exts)) allowedexts=null;
   else{
    allowedexts=new HashSet();
    StringTokenizer tokenizer=new StringTokenizer(exts,";");
    while(tokenizer.hasMoreTokens()) allowedexts.add(tokenizer.nextToken().toLowerCase());
   }
  } /*}}}*/

  public String getDescription(){
   return description==null?"":description;}

  public void setDescription(String description){
   this.description=description;}

 } /*}}}*/

}
