/*
 * Shows a small dialog whose fields are prefilled from the parent client's defaultHostName and
 * defaultPort properties. On Connect it hands the host and port to the parent client, has it open
 * its connection and then closes itself. Pressing Enter in either field runs the same path as
 * clicking the button.
 */
package biz.wellenex.qdemo.chat.clients;

import biz.wellenex.quarterback.swing.GBC;
import biz.wellenex.quarterback.swing.NumericTextField;
import biz.wellenex.quarterback.swing.QSwingUtilities;
import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 Dialog asking for host and port of the chat server to connect to.
 
*/
public class ConnectionDialog extends JDialog
{
  private ResourceBundle rb;
  
  /**
   * Kept so the anonymous button listener can dispose the dialog.
   */
  private ConnectionDialog instance;
  private JPanel center,south;
  
  private JTextField hostField;
  private NumericTextField portField;
  
  private JButton conBut;
  private SimpleGUIClient parent;

  public ConnectionDialog(SimpleGUIClient parent, boolean modal)
  {
    super(parent,"Connect to Chat-Server",modal);
    
    this.parent=parent;
    instance=this;
    
    // The bundle supplies the button text looked up in initDialog, so it must be set before that
    // call.
    rb=RB.getBundle(parent);
    
    initDialog();
  }
  
  public void initDialog()
  {
    setSize(new Dimension(300,100));
    setResizable(false);
    
    Container content=getContentPane();
    content.setLayout(new BorderLayout());
    
    center=new JPanel();
    center.setLayout(new GridBagLayout());
    QSwingUtilities.addLabelAndElementToPanel
      (center,"Hostname:",hostField=new JTextField
        (parent.getProperties().getProperty("defaultHostName")),GBC.elemC,GBC.rhorizelemC);
    QSwingUtilities.addLabelAndElementToPanel
      (center,"Portname:",portField=new NumericTextField(5),GBC.elemC,GBC.rhorizelemC);
    portField.setText
      (parent.getProperties().getProperty("defaultPort"));
    content.add("Center",center);
    
    Box box=Box.createHorizontalBox();
    box.add(Box.createHorizontalGlue());
    box.add(conBut=new JButton(RB.getString(rb,"Button.Connect")));
    
    south=new JPanel();
    south.add(box);
    content.add("South",south);
    
    // Enter in a text field fires its action event, and routing that through doClick leaves a
    // single connect path.
    ActionListener al=new ActionListener()
      {public void actionPerformed(ActionEvent e)
        {
          conBut.doClick();
        }
      };
      
    hostField.addActionListener(al);
    portField.addActionListener(al);
    conBut.addActionListener(new ActionListener()
      {public void actionPerformed(ActionEvent e)
        {
          parent.setServHost(hostField.getText());
          // An empty port field leaves the parent's current port unchanged. Any other text goes
          // through Integer.parseInt, so a value outside int range throws NumberFormatException
          // before the connection is opened.
          if (!portField.getText().equals(""))
          {
            parent.setServPort(Integer.parseInt(portField.getText()));
          }
          parent.openConnection();
          instance.dispose();
        }
      });
  }

}
