/*
 * A Swing chat window that reads host, port and last user name from a properties file in the
 * user's home directory, connects to a session server, logs a user in, sends messages and shows
 * incoming traffic beside a checkable list of other chatters. A three-state status (disconnected,
 * connected, logged in) set by setStatus decides which menu items and controls are enabled.
 * Reaching the logged-in state loads the current chatters and starts a background thread that
 * drains free-floating server envelopes into the log. Server queries run through
 * AsyncEventDispatcher off the event thread, and their results come back to the event thread
 * through EventQueue.invokeLater.
 */
package biz.wellenex.qdemo.chat.clients;

import biz.wellenex.qdemo.chat.util.GChatReplySymbols;
import biz.wellenex.qdemo.chat.util.GChatRequestSymbols;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.gjsa.SessionConnector;
import biz.wellenex.quarterback.gjsa.SessionedServerConnector;
import biz.wellenex.quarterback.swing.GBC;
import biz.wellenex.quarterback.swing.JLabeller;
import biz.wellenex.quarterback.swing.LogPanel;
import biz.wellenex.quarterback.swing.QSwingUtilities;
import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.util.AsyncEventDispatcher;
import biz.wellenex.quarterback.util.RB;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class SimpleGUIClient extends JFrame {

  /**
   * States passed to setStatus; any other value only clears the status bar.
   */
  private static final int DISCONNECTED = 0, CONNECTED = 1, USERLOGGED = 2;
  protected final static int UNLOCKED = 0;

  private Properties prop;
  private ResourceBundle rb;

  /**
   * Alias of this, used as the parent of dialogs opened from the anonymous inner classes below.
   */
  private SimpleGUIClient instance = this;

  private SessionedServerConnector ssc;
  private SessionConnector sc;
  private ThreadInterface ti;
  private ServerReply reply;
  private Thread consumer;

  private String servHost, userName, msgStr;
  private int servPort;

  private JMenuBar menuBar;
  private JMenu serverMenu;
  private LogPanel lp;
  private JTextField inputMSG;
  private JButton sendMSG;
  private JLabeller statusBar;
  
  private DefaultListModel listModel;
  private CheckBoxJList chattersList;

  /**
   * If the properties file is missing or unreadable, createPropertyFile fills prop with defaults
   * through saveProperties, so the three reads below still find their keys.
   */
  public SimpleGUIClient() {
    super("QJChatClient");
    prop = new Properties();
    try {
      prop.load(new FileInputStream(
      System.getProperty("user.home")+File.separator+"SimpleGUIClient.properties"));
    } catch (IOException IOEx) {
      createPropertyFile();
    }
    servHost = prop.getProperty("defaultHostName");
    // Throws NumberFormatException if an existing file lacks defaultPort or holds a non-numeric
    // value.
    servPort = Integer.parseInt(prop.getProperty("defaultPort"));
    userName = prop.getProperty("lastUser");
    // Access the Resourcebundle
    rb = RB.getBundle(this);
    setSize(400,400);
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    // Window listeners run before the frame's exit-on-close handling, so the current host, port
    // and user are written out before the process ends.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        saveProperties();
      }
    });
    // setup the menu bar
    menuBar = new JMenuBar();
    menuBar.add(serverMenu = new JMenu(RB.getString(rb, "Menu.Server")));
    // setStatus refers to these items by index (0 Connect, 1 Disconnect, 2 Login), so adding or
    // reordering items changes which controls it enables.
    serverMenu.add(new AbstractAction(RB.getString(rb, "MenuItem.Connect")) {
      public void actionPerformed(ActionEvent e) {
        ConnectionDialog cd = new ConnectionDialog(SimpleGUIClient.this.instance, true);
        // fire modal Dialog
        QSwingUtilities.showWindow(cd);
      }
    });
    serverMenu.add(new AbstractAction(RB.getString(rb, "MenuItem.Disconnect")) {
      public void actionPerformed(ActionEvent e) {
        SimpleGUIClient.this.closeConnection();
      }
    });
    serverMenu.add(new AbstractAction(RB.getString(rb, "MenuItem.Login")) {
      public void actionPerformed(ActionEvent e) {
        SimpleGUIClient.this.userLogin();
      }
    });
    setJMenuBar(menuBar);
    JPanel chatPan = new JPanel(new BorderLayout());
    JLabel statLabel;
    statusBar = new JLabeller(statLabel = new JLabel());
    chatPan.add("South",statLabel);
    JPanel mainPanel;
    chatPan.add("Center",mainPanel = new JPanel());
    mainPanel.setLayout(new GridBagLayout());
    mainPanel.add(new JLabel(RB.getString(rb, "Label.Incoming")), GBC.relemC);
    mainPanel.add(lp = new LogPanel(), GBC.expandingtableC);
    mainPanel.add(new JLabel(RB.getString(rb, "Label.Message")), GBC.relemC);
    mainPanel.add(inputMSG = new JTextField(), GBC.rhorizelemC);
    mainPanel.add(sendMSG = TOM.makeJButton(rb, "Button.SendMSG"));
   // panel for chatter listing
    JPanel privChatPan = new JPanel(new BorderLayout());
    // The checked entries of this list become the receivers of each message in sendMessage.
    privChatPan.add(new JScrollPane(chattersList=new CheckBoxJList(listModel=new DefaultListModel())), "Center");
    privChatPan.add(new JLabel(RB.getString(rb, "Label.Chatters")), "North");
    getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,chatPan,privChatPan));

    // Enter in the field clicks the send button, so both paths go through the send listener; empty
    // text is ignored.
    inputMSG.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!inputMSG.getText().equals(""))
          sendMSG.doClick();
      }
    });
    sendMSG.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!inputMSG.getText().equals(""))
          sendMessage();
        inputMSG.requestFocus();
      }
    });
    // Queued so the initial disabled state is applied on the event thread once construction has
    // finished.
    EventQueue.invokeLater(new Runnable() { public void run() { setStatus(DISCONNECTED); }});
  }

  /**
   * Defaults localhost, 51000 and anonymous; saveProperties also copies them into prop before
   * writing the file.
   */
  public void createPropertyFile() {
    servHost = "localhost";
    servPort = 51000;
    userName = "anonymous";
    saveProperties();
  }

  /**
   * Only copies the fields into prop; nothing reaches disk until saveProperties runs.
   */
  public void updateProperties() {
    prop.setProperty("defaultHostName", servHost);
    prop.setProperty("defaultPort", Integer.toString(servPort));
    prop.setProperty("lastUser", userName);
  }

  public void saveProperties() {
    updateProperties();
    try {
      prop.store(new FileOutputStream(
      System.getProperty("user.home")+File.separator+"SimpleGUIClient.properties"), null);
    } catch (IOException IOEx) {
      IOEx.printStackTrace();
    }
  }

  public Properties getProperties() { return prop; }

  public String getServHost() { return servHost; }

  public void setServHost(String servHost) { this.servHost = servHost; }

  public int getServPort() { return servPort; }

  public void setServPort(int servPort) { this.servPort = servPort; }

  public String getUserName() { return userName; }

  public void setUserName(String userName) { this.userName = userName; }

  /**
   * Enabling is queued on the event thread, so it takes effect after the current event has been
   * handled; the parameters are final so the Runnable can read them.
   */
  private void enableComponents(final Component[] comp, final boolean bool) {
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        for (Component co: Arrays.asList(comp)) co.setEnabled(bool);
      }
    });
  }

  /**
   * DISCONNECTED clears the log and chatter list and leaves only Connect enabled; CONNECTED
   * enables only Login and prompts for a user name; USERLOGGED enables input, log, send and
   * Disconnect, then loads the chatters and starts the envelope consumer.
   */
  private void setStatus(int pstat) {
    statusBar.clearText();
    switch (pstat) {
      case DISCONNECTED: lp.clearLines();
        listModel.removeAllElements();
        enableComponents(new Component[] {inputMSG, lp, sendMSG, 
          serverMenu.getItem(1), serverMenu.getItem(2)}, false);
        enableComponents(new Component[] {serverMenu.getItem(0)}, true);
        statusBar.setText(RB.getString(rb, "Status.MSG.DISCONNECTED"));
        break;
      case CONNECTED: enableComponents(new Component[] {serverMenu.getItem(0), 
          serverMenu.getItem(1)}, false);
        enableComponents(new Component[] {serverMenu.getItem(2)}, true);
        statusBar.setText(RB.getString(rb, "StatusMSG.CONNECTED")
                          +servHost+":"+servPort);
        updateProperties();
        // open the dialog immediatly
        EventQueue.invokeLater(
          new Runnable() {
            public void run() {
              userLogin();
            }
          }
        );
        break;
      case USERLOGGED: serverMenu.getItem(2).setEnabled(false);
        enableComponents(new Component[] {inputMSG, lp, 
          sendMSG, serverMenu.getItem(1)}, true);
        enableComponents(new Component[] {serverMenu.getItem(0), 
          serverMenu.getItem(2)}, false);
        inputMSG.requestFocus();
        statusBar.setText(RB.getString(rb, "StatusMSG.CONNECTED")
                + servHost+":"+servPort
                + RB.getString(rb, "StatusMSG.CONNECTEDAS")+userName);
        updateProperties();
        getCurrentChatters();
        startFFMThread();
        break;
    }
  }

  /**
   * Registers the request and reply symbol holders, then obtains the connector; ti receives
   * free-floating envelopes that the consumer thread later drains. If opening fails a message is
   * shown and the status is left unchanged.
   */
  protected void openConnection() {
    ServerRequest.addChatSymbolHolder(new GChatRequestSymbols());
    ServerReply.addChatSymbolHolder(new GChatReplySymbols());
    ssc = SessionedServerConnector.getSessionedServerConnector(servHost, servPort);
    ssc.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        // A DESASTER property change from the connector drops the client back to the disconnected
        // state.
        if (evt.getPropertyName().equals("DESASTER")) setStatus(DISCONNECTED);
      }
    });
    ssc.addFreeFloatingReceiver(ti = new ThreadInterface());
    try {
      sc = ssc.openConnection();
      setStatus(CONNECTED);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(instance, RB.getString(rb, "Message.ConnectionFailture"));
    }
  }

  /**
   * Reached only through Disconnect, which setStatus enables only after login, so ssc has already
   * been set by openConnection.
   */
  private void closeConnection() {
    ssc.closeConnection();
    setStatus(DISCONNECTED);
  }

  /**
   * The prompt is prefilled with the last saved user. The name is sent as a type 1000 query; a
   * positive reply moves to USERLOGGED, a negative one shows a failure message, and an IOException
   * shows the exception and leaves the state unchanged.
   */
  private void userLogin() {
    userName = JOptionPane.showInputDialog(this,
                                           RB.getString(rb, "Message.UserNameInut"),
               prop.getProperty("lastUser"));
    // Cancelling the dialog returns null; the saved name is restored and the client stays
    // connected but not logged in.
    if (userName==null) {
      userName = prop.getProperty("lastUser");
      return;
    }
    // The network query runs off the event thread so the window keeps responding while it waits.
    AsyncEventDispatcher.invokeLater(new Runnable() {
      public void run() {
        try {
          reply = sc.query(1000, userName);
        } catch (IOException IOEx) {
          JOptionPane.showMessageDialog(instance, IOEx);
          return;
        }
        EventQueue.invokeLater(new Runnable() {
          public void run() {
            if (reply.isPositive()) setStatus(USERLOGGED);
            else
            JOptionPane.showMessageDialog(instance, RB.getString(rb, "Message.LoginFailture"));
          }
        });
      }
    });
  }

  /**
   * Sends the text as a type 2000 query with the checked chatters as receivers; with none checked,
   * null is passed instead of an empty list. For example, checking bob and ann sends a two-element
   * list.
   */
  private void sendMessage() {
    final String message = inputMSG.getText();
    // Text and selection are copied on the event thread before the query is queued, and the field
    // is cleared at once so the user can keep typing.
    final List receiver = new ArrayList();
    receiver.addAll(Arrays.asList(chattersList.getSelectedValues()));
    inputMSG.setText("");
    AsyncEventDispatcher.invokeLater(new Runnable() {
      public void run() {
        try {
          reply = sc.query(2000, message, receiver.size()>0 ? receiver:null);
        } catch (IOException IOEx) {
          JOptionPane.showMessageDialog(instance, IOEx);
        }
      }
    });
  }

  /**
   * Loops without end: each consumed envelope is rendered by generateOutputMSG, null results are
   * skipped, and an IOException is printed before the loop continues. Closing the frame still ends
   * the process because EXIT_ON_CLOSE calls System.exit.
   */
  public void startFFMThread() {
    consumer = new Thread() {
      public void run() {
        for (;;) {
          try {
            ServerEnvelope tmp = (ServerEnvelope)ti.consume();
            if (tmp!=null) generateOutputMSG(tmp);
          }
          catch (IOException IOEx) {
            IOEx.printStackTrace();
          }
        }
        // run in an asynchronous loop
      }
    };
    consumer.start();
  }

  /**
   * Turns each reply of the envelope into one log line by reply type: 1000 is a chat message, 1200
   * a user joining, 1210 a user leaving, and any other type appends an empty string. For example,
   * CHATTER=bob and MSG=hi gives "[bob] hi" plus a newline.
   */
  private synchronized void generateOutputMSG(ServerEnvelope se) {
    List replies = se.getReplies();
    for (Iterator it = replies.iterator(); it.hasNext();) {
      ServerReply sr = (ServerReply)it.next();
      Map map = (Map)sr.getResult();
      switch (sr.getReplyType()) {
        case 1000: msgStr=new StringBuilder().append("[")
                             .append(map.get("CHATTER"))
                             .append("] ")
                             .append(map.get("MSG"))
                             .append("\n")
                             .toString();
                   break;
        case 1200: msgStr = new StringBuilder()
                             .append("[User ")
                             .append(map.get("NAME"))
                             .append(" from ")
                             .append(map.get("HOSTNAME"))
                             .append("(")
                             .append(map.get("HOSTIP"))
                             .append(") ")
                             .append("entered]\n")
                             .toString();
                    // The user's own join announcement is left out of the chatter list, the same
                    // rule getCurrentChatters applies.
                    if (!map.get("NAME").equals(userName))
                      updateTableModel(map.get("NAME"), 1200);
                   break;
        case 1210: msgStr = new StringBuilder()
                             .append("[User ")
                             .append(map.get("NAME"))
                             .append("] leaved the chat.\n")
                             .toString();
                   updateTableModel(map.get("NAME"), 1210);
                   break;
        default: msgStr="";
      }
      // keep this reply's text for the EDT, msgStr is overwritten by the next reply
      final String line = msgStr;
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          lp.dialogarea.append(line);
        }
      });
    }
  }

  /**
   * Sends a type 1500 query in the background, then on the event thread adds the NAME of each map
   * in the result to the list, skipping the current user and passing each added name to
   * setSelectedIndex.
   */
  public void getCurrentChatters() {
    AsyncEventDispatcher.invokeLater(new Runnable() {
      public void run() {
        final ServerReply reply = sc.queryNE(1500);
        // display output in EDT
        EventQueue.invokeLater(new Runnable() {
          public void run() {
            // get the List out of the result
            if (reply.getReplyType() == 20) {
              List chatterList = (List)reply.getResult();
              for (Iterator it = chatterList.iterator(); it.hasNext();) {
                // get the Nickname of the chatter
                Map map = (Map)it.next();
                Object element = map.get("NAME");
                // set not the current user to the table
                if (!element.equals(userName)) {
                  listModel.addElement(element);
                  chattersList.setSelectedIndex(listModel.indexOf(element));
                }
              }
            }
          }
        });
      }
    });
  }

  /**
   * Type 1200 appends the name and passes its index to setSelectedIndex; type 1210 scans the model
   * and removes entries equal to the name; other types are ignored.
   */
  public void updateTableModel(Object element, int replySymbol) {
    switch (replySymbol) {
      case 1200: listModel.addElement(element);
        chattersList.setSelectedIndex(listModel.indexOf(element)); break;
      case 1210: for (int i=0; i<listModel.getSize(); i++)
        if (listModel.elementAt(i).equals(element))
          listModel.remove(i); break;
    }
  }

  /**
   * Only builds and shows the frame; a connection starts from the Connect menu item.
   */
  public static void main(String[] args) {
    SimpleGUIClient sgc = new SimpleGUIClient();
    QSwingUtilities.showWindow(sgc);
  }
}
