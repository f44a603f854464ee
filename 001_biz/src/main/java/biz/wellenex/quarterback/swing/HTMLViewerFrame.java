/*
 * Opens help pages in frames that show HTML from the system class path and become visible as soon
 * as they are built. Page names are resolved against a static prefix shared by all frames.
 * registerHelpScreen binds F1 on a component so that each press opens a new frame. Activated links
 * load into the same pane, and each loaded page's title becomes the frame title.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.RB;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

/** Help-Display
 */

public class HTMLViewerFrame extends JFrame{ /*{{{*/

 /**
  * Prepended to every page name in setHelpPage; applies to all frames opened after it is set.
  */
 private static String helpprefix="";

 public static void setHelpPrefix(String px){
  helpprefix=px;}

 private static class AL implements ActionListener{
  String name;
  public AL(String x){name=x;}
  public void actionPerformed(ActionEvent e){
   new HTMLViewerFrame(name);
 }}

 public static void registerHelpScreen(JComponent c, String name){
  // Fires while the component's window has focus, even if the component itself does not, and each
  // press creates a separate frame.
  c.registerKeyboardAction(new AL(name),KeyStroke.getKeyStroke(KeyEvent.VK_F1,0),JComponent.WHEN_IN_FOCUSED_WINDOW);
 }

 private ResourceBundle rb=RB.getBundle(this);
 private JEditorPane showpane;

 /**
  * this() already makes the frame visible, so the page loads into a window that is on screen.
  */
 public HTMLViewerFrame(String name){this();setHelpPage(name);}

 public HTMLViewerFrame(){
  setTitle(RB.getString(rb,"title.label"));
  showpane=new JEditorPane();
  showpane.setEditable(false);
  setContentPane(new JScrollPane(showpane));

  setSize(400,400);
  setVisible(true);

  addWindowListener(new WindowAdapter(){
   public void windowClosing(WindowEvent e){ /*{{{*/
    dispose();
   } /*}}}*/});

  showpane.addHyperlinkListener(new HyperlinkListener(){ /*{{{*/
   public void hyperlinkUpdate(HyperlinkEvent e){
    if(e.getEventType()==HyperlinkEvent.EventType.ACTIVATED) setURL(e.getURL());
   }});/*}}}*/

  showpane.addPropertyChangeListener(new PropertyChangeListener(){ /*{{{*/
   // Use the title of the loaded page as frame title
   public void propertyChange(PropertyChangeEvent e){
    if(e.getPropertyName().equals("page")){
     Document d=showpane.getDocument();
     // A page without a title property leaves the previous frame title in place.
     try{setTitle(d.getProperty(Document.TitleProperty).toString());} catch(NullPointerException npe){}
    }
   }});/*}}}*/
 }

 public void setURL(URL showurl){ /*{{{*/
  try{
   showpane.setPage(showurl);
  } catch (IOException e){System.out.println(e);}
 } /*}}}*/

 public void setHelpPage(String pagename){ /*{{{*/
  setURL(ClassLoader.getSystemResource(helpprefix+pagename));
 } /*}}}*/

/*}}}*/}
