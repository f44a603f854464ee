/*
 * Shows an internal frame for editing a server's named properties, one row per property, and sends
 * changes back through a ServerConnector. The constructor reads a flat list of name and
 * type-letter pairs plus a map of current values, and builds each row as label, editor, send
 * button and erase button. Send buttons and the transmit-all button convert an editor's content
 * into an object and post it to the server off the event thread; erase restores the value seen at
 * construction. The exit buttons record a close reason before their request, and the
 * connection-failure listener shows that reason when it disposes the frame.
 */
package biz.wellenex.qapp.gjsaadminclient;

import biz.wellenex.quarterback.gjsa.ConnectionDesasterListener;
import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.gjsa.ServerConnector;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.Str2ObjParser;
import biz.wellenex.quarterback.swing.GBC;
import biz.wellenex.quarterback.swing.NumericTextField;
import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.util.AsyncEventDispatcher;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Internal frame holding one editor row per property; the row layout in displayPanel is
 * positional, so every lookup depends on each row adding exactly four components.
 */
public class IModifyingDialog extends JInternalFrame

{
   /**
    * Scratch state for the row currently being built in the constructor loop; listeners copy these
    * into their own fields because the loop overwrites them on every pass.
    */
   private String propName;
   /**
    * Current value of the row being built, taken from props, or null when the map has no entry.
    */
   private Object propValue;
   private ServerConnector serCo;
   /**
    * Property values as passed in; the erase buttons read from it to restore a row's starting
    * value.
    */
   private Map props;
   /**
    * Flat list of pairs: even index is the property name, odd index its type letter looked up in
    * "IBS".
    */
   private List names;
   private ResourceBundle rb;
   /**
    * Text shown when the connection breaks; stays empty unless an exit button set it first.
    */
   private String reason = "";
   private GJSAAdminClient vati;
   /**
    * Status line under the form, cleared at the start of every button action and by a click on it.
    */
   private JLabel jlTuttiFrutti;
   private JPanel displayPanel;
   /**
    * Index of the row being built, copied by each row's listeners.
    */
   private int rowNumber;

   public IModifyingDialog (GJSAAdminClient vatix,
			    String hostname,
			    int port,
			    ServerConnector scx,
			    List vnames,
			    Map vprops)
   {
      rb = RB.getBundle (this);
      setTitle (MF.format (RB.getString (rb, "frame.title.tmpl"),
			   hostname, Integer.toString (port)));
      serCo = scx;
      vati = vatix;
      // Registered before the form is built; on a connection break it returns to the Swing thread,
      // closes this frame and reports the break with the current reason, so an exit request shows
      // why the link was dropped.
      serCo.addConnectionDesasterListener (new ConnectionDesasterListener () {
      public void connectionDesaster ()
      {
         SwingUtilities.invokeLater (new Runnable ()
         {
            public void run ()
            {
               dispose();
               JOptionPane.showMessageDialog
               (vati,
                MF.format (RB.getString (rb, "connection.break.text.tmpl"),
                           reason),
                RB.getString (rb, "connection.break.title"),
                JOptionPane.ERROR_MESSAGE);
            }
         });

      }
      }

                                                 );
      initComponents();
      resizable = true;
      closable = true;
      iconable = true;
      maximizable = true;
      props = vprops;
      names = vnames;
      // Type letters map to editors by position: "I" gives 0 (numeric field), "B" gives 1 (check
      // box), "S" gives 2 (plain text), any other letter gives -1 (text converted with
      // Obj2StrParser).
      String ibs = "IBS";
      // names holds pairs of (property name, type letter from "IBS")
      for (int i = 0;i < (names.size() / 2);i++)
      {
         // Rows are numbered from zero; with names = [port, I, debug, B] there are two rows, and
         // row 1 reads its letter from names.get(3) = "B".
         rowNumber = i;
         propName = (String) names.get (i * 2);
         propValue = props.get (propName);
         displayPanel.add (new JLabel (propName), GBC.elemC);
         switch (ibs.indexOf ( (String) names.get (i * 2 + 1)))
         {
            // String property: the value is cast to String and shown as is; the catch leaves an
            // empty field.
            case 2:
            try
            {
               displayPanel.add (new JTextField ( (String) propValue),
                                 GBC.horizelemC);
            }
            catch (NullPointerException npe)
            {
               displayPanel.add (new JTextField(), GBC.horizelemC);
            }
            break;
            // Boolean property: unboxing a null value throws, which is caught, so a missing value
            // leaves the box unchecked.
            case 1:
            JCheckBox chb = new JCheckBox();
            try
            {
               if ( ( (Boolean) propValue).booleanValue())
               {
                  chb.setSelected (true);
               }
            }
            catch (NullPointerException npe)
            {
            }
            // Added without constraints, but it still counts as the second of the row's four
            // components.
            displayPanel.add (chb);
            break;
            case 0:
            // Integer property shown in a numeric field; a missing value is set as null.
            NumericTextField ntf = new NumericTextField (2);
            try
            {
               ntf.setInteger ( (Integer) propValue);
            }
            catch (NullPointerException npe)
            {
               ntf.setInteger (null);
            }
            displayPanel.add (ntf, GBC.horizelemC);
            break;
            // Any other type letter: the value is rendered to text by Obj2StrParser, and an absent
            // value gives an empty field.
            case -1:
            try
            {
               if (propValue == null)
               {
                  displayPanel.add (new JTextField(), GBC.horizelemC);
               }
               else
               {
                  displayPanel.add (new JTextField
                                    (Obj2StrParser.parseObject (propValue)),
                                    GBC.horizelemC);
               }
            }
            catch (NullPointerException npe)
            {
               displayPanel.add (new JTextField(), GBC.horizelemC);
            }
         }
         // Per-row send button; its listener freezes the row number and name at creation,
         // otherwise every button would act on the last row built.
         JButton jb = TOM.makeJButton (rb, "but.IModifier.send");
         displayPanel.add (jb, GBC.elemC);
         jb.addActionListener (new ActionListener ()
         {
            int rn = rowNumber;
            String aName = propName;

            public void actionPerformed (ActionEvent ae)
            {
               jlTuttiFrutti.setText ("");
               inspiteOfActionPerformed (aName, rn);
            }
         });
         // Per-row erase button, restoring the value the map held when the row was built.
         jb = TOM.makeJButton (rb, "but.IModifier.erase");
         displayPanel.add (jb, GBC.relemC);
         jb.addActionListener (new ActionListener ()
         {
            // These field initializers run while the listener is created inside the loop, so
            // value, row and editor belong to this row; for row 1 the editor is component 1 * 4 +
            // 1 = 5.
            final Object value = props.get (propName);
            int reihe = rowNumber;
            // each row holds 4 components: label, editor, send, erase
            JComponent jc = (JComponent)
                            displayPanel.getComponent (reihe * 4 + 1);

            public void actionPerformed (ActionEvent ae)
            {
               jlTuttiFrutti.setText ("");
               // The editor's own type picks the restore path, matching how the constructor chose
               // it.
               if (jc instanceof NumericTextField)
               {
                  try
                  {
                     ( (NumericTextField) jc).setInteger ( (Integer) value);
                  }
                  catch (NullPointerException npe)
                  {
                     ( (NumericTextField) jc).setInteger (null);
                  }
               }
               else if (jc instanceof JCheckBox)
               {
                  // A null value makes unboxing throw, so the box is cleared instead.
                  try
                  {
                     ( (JCheckBox) jc).setSelected ( (Boolean) value);
                  }
                  catch (NullPointerException npe)
                  {
                     ( (JCheckBox) jc).setSelected (false);
                  }
               }
               else
               {
                  // Text editors need the type letter again to tell converted values from plain
                  // strings.
                  try
                  {
                     switch (ibs.indexOf ( (String) names.get (reihe * 2 + 1)))
                     {
                        // Converted type: the stored object is rendered with Obj2StrParser, or the
                        // field is emptied when there is no value.
                        case -1:
                        if (value != null)
                        {
                           ( (JTextField) jc).setText
                           (Obj2StrParser.parseObject (value));
                        }
                        else
                        {
                           ( (JTextField) jc).setText ("");
                        }
                        break;
                        // Type "S": the stored value is cast to String; any NullPointerException
                        // along the way ends with an empty field.
                        default:
                        ( (JTextField) jc).setText ( (String) value);

                     }
                  }
                  catch (NullPointerException npe)
                  {
                     ( (JTextField) jc).setText ("");
                  }
               }
            }
         }

                                     );
      }

      try
      {
         // The frame starts iconified and takes the size of the parent's content pane; a veto on
         // iconifying is only printed.
         setIcon (true);
         setSize (vati.getContentPane().getSize());
      }
      catch (PropertyVetoException pve)
      {
         System.out.println (pve);
      }


   }

   /**
    * This method is called from within the constructor to initialize the form.
    */
   private void initComponents()
   {
      // The four bottom buttons each clear the status line before running their handler.
      JButton jbTransmitAll = TOM.makeJButton (rb,
                                               "but.IModifier.TransmitAll");
      jbTransmitAll.addActionListener (new ActionListener ()
      {
         public void actionPerformed (ActionEvent evt)
         {
            jlTuttiFrutti.setText ("");
            jbTransmitAllActionPerformed (evt);
         }
      }

                                      );

      JButton jbSaveAll = TOM.makeJButton (rb,
                                           "but.IModifier.SaveAll");
      jbSaveAll.addActionListener (new ActionListener ()
      {
         public void actionPerformed (ActionEvent evt)
         {
            jlTuttiFrutti.setText ("");
            jbSaveAllActionPerformed (evt);
         }
      }

                                  );

      JButton jbExit0 = TOM.makeJButton (rb,
                                         "but.IModifier.Exit0");
      jbExit0.addActionListener (new ActionListener ()
      {
         public void actionPerformed (ActionEvent evt)
         {
            jlTuttiFrutti.setText ("");
            jbExit0ActionPerformed (evt);
         }
      }

                                );

      JButton jbExit1 = TOM.makeJButton (rb,
                                         "but.IModifier.Exit1");
      jbExit1.addActionListener (new ActionListener ()
      {
         public void actionPerformed (ActionEvent evt)
         {
            jlTuttiFrutti.setText ("");
            jbExit1ActionPerformed (evt);
         }
      }
                                );
      Box jLittleBox = Box.createHorizontalBox();
      jLittleBox.add (Box.createGlue());
      jLittleBox.add (jbTransmitAll);
      jLittleBox.add (jbSaveAll);
      jLittleBox.add (jbExit0);
      jLittleBox.add (jbExit1);
      jLittleBox.add (Box.createGlue());
      // GridBagLayout panel holding the property rows, scrolled, with the button box below it.
      displayPanel = new JPanel (new GridBagLayout());
      JScrollPane jsUpnDown = new JScrollPane();
      jsUpnDown.setViewportView (displayPanel);
      JPanel jpFrGrd = new JPanel(new BorderLayout());
      jpFrGrd.add (jsUpnDown, BorderLayout.CENTER);
      jpFrGrd.add (jLittleBox, BorderLayout.SOUTH);
      // Status label placed at the very bottom under the form and button box.
      jlTuttiFrutti = TOM.makeJLabel
                      (rb, "label.IModifier.AllesM\u00f6gliche");
      jlTuttiFrutti.addMouseListener (new MouseAdapter()
      {
         public void mouseClicked (MouseEvent evt)
         {
            jlTuttiFruttiMouseClicked (evt);
         }
      });

      JPanel jpBkGrd = new JPanel(new BorderLayout());
      jpBkGrd.add (jpFrGrd, BorderLayout.CENTER);
      jpBkGrd.add (jlTuttiFrutti, BorderLayout.SOUTH);
      getContentPane().add (jpBkGrd);

      // pack sizes the frame before the constructor adds the rows; the later setSize in the
      // constructor then fixes the final size.
      pack();
   }

   private void jlTuttiFruttiMouseClicked (MouseEvent evt)
   {
      jlTuttiFrutti.setText ("");
   }

   private void jbTransmitAllActionPerformed (ActionEvent evt)
   {
      // Row count comes from components divided by four, so each row is sent in turn through the
      // same path as its own send button.
      for (int i = 0;i < (displayPanel.getComponentCount() / 4);i++)
      {
         inspiteOfActionPerformed ( (String) names.get (i * 2), i);
      }
   }

   private void jbExit1ActionPerformed (ActionEvent evt)
   {
      // With OK_CANCEL_OPTION, OK returns 0, the same value as YES_OPTION, so confirming with OK
      // passes this check.
      if (JOptionPane.showConfirmDialog
	  (vati.desktopPane,
	   RB.getString (rb, "info.exit1"),
	   RB.getString (rb, "info.exit.title"),
	   JOptionPane.OK_CANCEL_OPTION)
	  ==
	  JOptionPane.YES_OPTION)
      {
         // The reason is set before the request so the connection-failure listener can show it if
         // the server drops the link.
         reason = RB.getString (rb, "closereason.exit1");
         AsyncEventDispatcher.invokeLater (new Runnable ()
         {
            public void run ()
            {
               // Sent on the async dispatcher so the Swing thread does not wait on the server.
               serCo.queryNE (560);
            }
         });

      }
   }

   private void jbExit0ActionPerformed (ActionEvent evt)
   {
      if (JOptionPane.showConfirmDialog
	  (vati.desktopPane,
	   RB.getString (rb, "info.exit0"),
	   RB.getString (rb, "info.exit.title"),
	   JOptionPane.OK_CANCEL_OPTION)
	  ==
	  JOptionPane.YES_OPTION)
      {
         // Same flow as the other exit button, with its own reason text and request code.
         reason = RB.getString (rb, "closereason.exit0");
         AsyncEventDispatcher.invokeLater (new Runnable ()
         {
            public void run ()
            {
               serCo.queryNE (550);
            }
         });

      }
   }

   private void jbSaveAllActionPerformed (ActionEvent evt)
   {
      if (JOptionPane.showConfirmDialog
	  (vati.desktopPane,
 RB.getString (rb, "info.save.text"),
	   RB.getString (rb, "info.save.title"),
	   JOptionPane.OK_CANCEL_OPTION)
	  ==
	  JOptionPane.YES_OPTION)
      {
         AsyncEventDispatcher.invokeLater (new Runnable ()
         {
            public void run ()
            {
               // Runs off the Swing thread; the reply is then shown back on the Swing thread,
               // where reply type 20 is treated as success and anything else shows the reply's
               // result in an error message.
               final ServerReply sr = serCo.queryNE (540);
               SwingUtilities.invokeLater (new Runnable ()
               {
                  public void run ()
              {
                     if (sr.getReplyType() == 20)
                     {
                        JOptionPane.showMessageDialog
                        (vati,
                         RB.getString (rb, "info.save.ok.text"),
                         RB.getString (rb, "info.save.ok.title"),
                         JOptionPane.INFORMATION_MESSAGE);
                     }
                     else
                     {
                        JOptionPane.showMessageDialog
                        (vati,
                         MF.format (RB.getString (rb, "info.save.error.text"),
                                    (Object) sr.getResult()),
                         RB.getString (rb, "info.save.ok.title"),
                         JOptionPane.ERROR_MESSAGE);
                     }
                  }
               });
            }
         });
      }
   }

   /**
    * Reads the editor of one row and sends its value under the given name; conversion errors
    * anywhere in the try land in the outer catch and are shown in the status line.
    */
   private void inspiteOfActionPerformed (String aName, int reihenNummer)
   {
      try
      {
         // Editor is the second component of the row, at row * 4 + 1.
         JComponent jc = (JComponent)
                         displayPanel.getComponent (reihenNummer * 4 + 1);
         String eigenName = aName;
         Object value;
         if (jc instanceof NumericTextField)
         {
            // Numeric and check-box editors are recognized by class, so the type letter is only
            // consulted for text fields.
            value = new Integer ( ( (NumericTextField) jc).getInt());
         }
         else if (jc instanceof JCheckBox)
         {
            value = new Boolean ( ( (JCheckBox) jc).isSelected());
         }
         else switch ("IBS".indexOf ( (String) names.get (reihenNummer * 2 + 1)))
              {
                 // Type "S" sends the text as a string, even when empty.
                 case 2:
                 value = new String ( ( (JTextField) jc).getText());
                 break;
                 // Converted types go through Str2ObjParser; an empty field yields null, which
                 // suppresses the send below.
                 default:
                 if ( ( (JTextField) jc).getText().length() != 0)
                 {
                    value = Str2ObjParser.createObject
                            ( ( (JTextField) jc).getText());
                 }
                 else
                 {
                    value = null;
                 }
              }
         // The server call runs on the async dispatcher; value is assigned once per branch, so the
         // Runnable can capture it.
         final ServerConnector mijSerCo = serCo;
         AsyncEventDispatcher.invokeLater (new Runnable ()
         {
            public void run ()
            {
               try
               {
                  // A null value means nothing is sent for this row.
                  if (value != null)
                  {
                     mijSerCo.query (530, eigenName, value);
                  }
               }
               catch(IOException ioe)
               {
		  // An IOException from the query is reported in the status line, switched back to the
		  // Swing thread.
		  SwingUtilities.invokeLater (new Runnable ()
		  {
		     public void run ()
		     {
			jlTuttiFrutti.setVisible (true);
			jlTuttiFrutti.setText ("Nothing_is_saved");
		     }
		  });
               }
	       
            }
         });
      }
      catch (Exception e)
      {
         // Parse or cast failures are reported here on the calling thread, and no request is
         // queued.
         jlTuttiFrutti.setVisible (true);
         jlTuttiFrutti.setText ("Error occured. Probably wrong string format.");
      }
   }

}
