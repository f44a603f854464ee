/*
 * Builds a Swing editing form from metadata in a resource bundle and moves string values between
 * that form and a caller's Map or Properties. The constructor walks numbered key bases under a
 * prefix twice: first to count visible entries, then to fill parallel arrays indexed by entry
 * position with a label, a property name, a type code and a widget per entry. Every focusable part
 * of an entry is registered in katelemmap, so one shared focus listener can show that entry's help
 * text in the area at the bottom. setProperties pushes values into the widgets and getValues reads
 * them back, turning choice positions into stored values. editProperties wraps the panel in a
 * modal dialog whose OK button passes the editor to a listener.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.HierarchicalResourceBundle;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.metal.MetalComboBoxButton;

/** A panel to display entries of configuration properties in a fixed order.
    This is made for quick construction of configuration editing dialogs.
    The actual properties are not manipulated. It is only used to display
    their values in an editor dialog and return modified values into the
    given container.
*/

public class PropertiesEditor extends JPanel {

  /**
   * Stored values for SLAFTHEME entries; each display label is looked up as "slaf.theme." plus the
   * value, falling back to the value itself when that key is missing.
   */
  private final static String[] slafthemes =
                               new String[] { "default",
                                              "kde",
                                              "gtk",
                                              "shadow",
                                              "mondrian",
                                              "tx",
                                              "alien",
                                              "clown",
                                              "ecologic",
                                              "sand",
                                              "children",
                                              "x11"};
  /**
   * Each type code equals the position of its name in proptypelist, so mkprop's indexOf yields the
   * code directly; for example "bool" becomes "BOOL", at position 2, which is BOOL.
   */
  private static final int INT = 0;
  private static final int STRING = 1;
  private static final int BOOL = 2;
  private static final int COMBO = 3;
  private static final int FONT = 4;
  private static final int LNF = 5;
  private static final int SLAFTHEME = 6;
  private static final int LINE = 7;
  private static final int CUSTOMCOMBO = 8;
  private static final int FILENAME = 9;
  private static final int LOCALE= 10;
  
  /**
   * Order must stay in step with the integer constants above, because mkprop returns positions in
   * this list.
   */
  private static final List proptypelist
                        = Arrays.asList(new String[] { "INT",
                                                       "STRING",
                                                       "BOOL",
                                                       "COMBO",
                                                       "FONT",
                                                       "LNF",
                                                       "SLAFTHEME",
                                                       "LINE",
                                                       "CUSTOMCOMBO",
                                                       "FILENAME",
                                                       "LOCALE"});
  
  /** true if tabbed display has been set up */
  private boolean cardexists;
  
  /** Number of catalog entries and helper table sizes */
  private int katnum;
  
  /** types of catalog entries */
  private int[] kattype;
  
  /** property names for the entries */
  private String[] propname;
  
  /** displayed labels */
  private String[] labelname;
  
  /** tab label per entry if any, else null */
  private String[] cardtitle;
  
  /** tooltip for tab label */
  private String[] cardtitletip;
  
  /** the text label */
  private JLabel[] jlabel;
  
  /** entry objects, text fields, choices or checkboxes */
  private JComponent[] katentryelem;
  
  /** If type COMBO or SLAFTHEME: strings for property values per element
                                 else: null */
  private List[] choicekatvalues;
  
  /** Main display panel */
  private JComponent mainpanel;
  
  /**
   * Source of every metadata and message lookup. When a bundle is passed in, it is combined with
   * the bundle from RB.getBundle(this); otherwise only the latter is used.
   */
  private ResourceBundle rb;
  
  /**
   * Optional target for the error text getValues produces when an INT field does not parse; while
   * it is null such errors are not shown.
   */
  private JLabeller footer;
  
  /** this may be used to fill choices with lists of font names */
  private String[] fontnames;

  /** The help texts for all components, prefixed by their labels. */
  private String[] helptext;

  /** The text area to display help texts. */
  private JTextArea helptextarea;
  
  /** The scroll pane around the help text area. */
  private JComponent helppane;
  
  /** Associates Components to their array index
      for implementing help displays. */
  private Map katelemmap;
  
  /**
   * Key base under which PropBaseNameIterator searches for numbered entries.
   */
  private String prefix;
  /**
   * Maps the property name of each CUSTOMCOMBO entry to its Integer array index, so setCustomCombo
   * can find the combo box by name.
   */
  private Map customcombos;
  
  /** Set up the whole display from metadata in the resource bundle. */

  public PropertiesEditor(ResourceBundle bundle, final String prefixName) {
    super();
    prefix = prefixName;
    // The bundle choice must happen first, since every later lookup in the constructor, and the
    // PropBaseNameIterator inside it, reads rb.
    if (bundle != null) {
      rb = new HierarchicalResourceBundle();
      ((HierarchicalResourceBundle) rb).addBundle(bundle);
      ((HierarchicalResourceBundle) rb).addBundle(RB.getBundle(this));
    }
    else
      rb = RB.getBundle(this);
    // The font family names fill each FontChoice combo. If the AWT graphics classes cannot be
    // loaded, three logical font names are used instead.
    try {
      fontnames = GraphicsEnvironment
                             .getLocalGraphicsEnvironment()
                             .getAvailableFontFamilyNames();
    }
    catch (NoClassDefFoundError ncdfe) {
      fontnames = new String[] { "Serif", "SansSerif", "Monospaced" };
    }
    // A single listener serves every entry. The focused component is looked up in katelemmap to
    // get its entry index, and that entry's help is shown, or an empty text when the entry has
    // none. Components missing from the map leave the area unchanged.
    FocusListener elemfocushandler = new FocusAdapter() {
                        public void focusGained(FocusEvent e) {
                        Integer ii = (Integer) katelemmap.get(e.getSource());
        if (ii != null) {
                          String ht = helptext[ii.intValue()];
                          helptextarea.setText((ht == null) ? "" : ht);
                        }
                     }
                        };
    // The help area is read-only and word-wrapped, seven rows high, and is shown in a titled
    // scroll pane at the south edge.
    this.helptextarea = new JTextArea();
    helptextarea.setRows(7);
    helptextarea.setLineWrap(true);
    helptextarea.setWrapStyleWord(true);
    helptextarea.setEditable(false);
    helppane = new JScrollPane(helptextarea);
    helppane.setBorder(new TitledBorder(new EtchedBorder(),
                                        RB.getString(rb, "helppane.title")));
    // This first pass only counts entries so the arrays below can be sized. An entry whose label
    // is the literal "NULL" is skipped here and in the second pass alike, which keeps the counter
    // i in the second pass equal to the array index.
    katnum = 0;
    PropBaseNameIterator pbni = new PropBaseNameIterator(prefix);
    while (pbni.hasNext()) {
      String currentbase = (String) pbni.next();
      if (! "NULL".equals(rb.getString(currentbase + ".label"))) {
        katnum++;
      }
    }
    kattype = new int[katnum];
    propname = new String[katnum];
    labelname = new String[katnum];
    jlabel = new JLabel[katnum];
    katentryelem = new JComponent[katnum];
    cardtitle = new String[katnum];
    cardtitletip = new String[katnum];
    choicekatvalues = new List[katnum];
    helptext = new String[katnum];
    katelemmap = new HashMap();
    cardexists = false;
    customcombos = new HashMap();
    // The second pass needs a fresh iterator because the first one is exhausted; i advances only
    // for entries that are kept.
    int i = 0;
    pbni = new PropBaseNameIterator(prefix);
    while (pbni.hasNext()) {
      String currentbase = (String) pbni.next();
      String thelabel = rb.getString(currentbase + ".label");
      if ( "NULL".equals(thelabel))
        continue;
      // A size of -1 means no usable size was given. INT fields then get 6 columns, STRING fields
      // 50, and FileNameChoice, which treats anything below 1 the same way, also 50.
      int size = -1;
      // A ".card" key starts a new tab at this entry, and any one of them makes the whole layout
      // tabbed. The ".card.tip" key is optional and stays null when missing.
      try {
        cardtitle [i] = rb.getString(currentbase + ".card");
        cardexists = true;
        try { 
          cardtitletip[i] = rb.getString(currentbase + ".card.tip");
        }
        catch (MissingResourceException mre) {}
      }
      catch (MissingResourceException mre) {
        cardtitle[i] = null;
      }
      labelname[i] = thelabel;
      // A missing ".size" key or non-numeric text leaves size at -1.
      try {
        size = Integer.parseInt(rb.getString(currentbase + ".size"));
      } catch( NullPointerException npe ) {} catch( NumberFormatException nfe ) {}
        catch (MissingResourceException mre) {}
      // ".prop" and ".type" are required; a missing one makes rb.getString throw out of the
      // constructor.
      propname[i] = rb.getString(currentbase + ".prop");
      jlabel[i] = new JLabel(labelname[i]);
      kattype[i] = mkprop (rb.getString(currentbase + ".type"));
      int j;
      String showelem;
      List values;
        switch (kattype[i]) {
        case INT: katentryelem[i] =
                                  new JTextField(size == -1 ? 6 : size);
                                    break;
        case STRING: katentryelem[i] =
                                  new JTextField(size == -1 ? 50 : size);
                                    break;
        case BOOL: katentryelem[i] = new JCheckBox();
                                    break;
        // Choices are read from ".choice0.label", ".choice1.label" and so on, stopping at the
        // first missing label. Each choice's stored value comes from ".choiceN.value", or is N as
        // text when that key is absent. For example, choice0 with value "x" and choice1 without
        // one give the values ["x", "1"]. The list stays index-aligned with the combo items.
        case COMBO:
          katentryelem[i] = new JComboBox();
            j = 0;
            showelem = null;
            values = new ArrayList();
            try {
              showelem = rb.getString(currentbase + ".choice" + j + ".label");
            }
            catch (MissingResourceException a) {
              showelem = null;
            }
            while (null != showelem) {
              try {
                values.add(rb.getString(currentbase + ".choice" + j + ".value"));
              }
              catch (MissingResourceException a) {
                values.add(Integer.toString(j));
              }
              ((JComboBox) katentryelem[i]).addItem(showelem);
              j++;
              try {
                showelem = rb.getString(currentbase + ".choice" + j + ".label");
              }
      catch (MissingResourceException a) {
        showelem = null;
              }
            }
            choicekatvalues[i] = values;
            break;
        case FONT: katentryelem[i] = new FontChoice();
                                    break;
        case LNF: katentryelem[i] = new LookAndFeelComboBox();
                                    break;
        // Every theme id is stored as a value, so the values list and the combo items stay aligned
        // by position.
        case SLAFTHEME: katentryelem[i] = new JComboBox();
            showelem = null;
            values = new ArrayList();
            for (j = 0; j < slafthemes.length; j++) {
              values.add(slafthemes[j]);
              try {
                showelem = rb.getString("slaf.theme." + slafthemes[j]);
              }
              catch (MissingResourceException a) {
                showelem = slafthemes[j];
              }
              ((JComboBox) katentryelem[i]).addItem(showelem);
            }
            choicekatvalues[i] = values;
            break;
    case LINE: katentryelem[i] = new JSeparator();
                   break;
    // The combo starts empty; setCustomCombo fills it later by property name. An entry that
    // repeats a property name replaces the earlier index in customcombos.
    case CUSTOMCOMBO:
      katentryelem[i] = new JComboBox();
      customcombos.put(propname[i], new Integer(i));
      break;
    // ".fileext" holds semicolon-separated extensions for MyFileFilter. ".dironly" becomes true
    // only for the text "true" in any letter case. The entry's label serves as both the filter
    // description and the chooser's approve-button text.
    case FILENAME:
      String fext = null;
      boolean dironly = false;
      try {
        fext = rb.getString(currentbase + ".fileext");
      }
      catch ( NullPointerException npe ) {}
      catch (MissingResourceException mre) {}
      try {
        dironly = new Boolean(rb.getString(currentbase + ".dironly")).
                booleanValue();
      }
      catch ( NullPointerException npe ) {}
      catch (MissingResourceException mre) {}
      katentryelem[i] = new FileNameChoice(size, dironly, fext, thelabel);
      break;
    // ".locales" is a comma-separated list whose items are trimmed, so "de, en" gives ["de",
    // "en"]. A missing key passes an empty list to LocaleSelector.getComboBox.
    case LOCALE:
        values = new LinkedList();
        try {
          showelem = rb.getString(currentbase + ".locales");
          StringTokenizer tokenizer = new StringTokenizer(showelem, ",");
          while (tokenizer.hasMoreTokens()) {
            values.add(tokenizer.nextToken().trim());
          }
        }
        catch ( MissingResourceException mre ) {}
        katentryelem[i] = LocaleSelector.getComboBox( values );
        break;
        }
      // Linking the label to its widget lets the label's mnemonic move focus to that widget.
      jlabel[i].setLabelFor(katentryelem[i]);
      // The mnemonic is the first character of ".label.mnem". A missing key, an empty string or
      // any other failure is ignored, leaving the label without a mnemonic.
      try {
        jlabel[i].setDisplayedMnemonic(rb.getString(currentbase + ".label.mnem").charAt(0));
      } catch (Throwable e) {}
      try {
        jlabel[i].setToolTipText(rb.getString(currentbase + ".tip"));
      }
      catch (MissingResourceException a) {}
      // The help text is the label, a blank line and then ".help". Without ".help" it stays null,
      // and the focus listener shows an empty text.
      try {
        helptext[i] = labelname[i] + "\n\n"
                      + rb.getString(currentbase + ".help");
      }
      catch (MissingResourceException a) {}
      
      // The label and the widget's focus receivers are mapped to this index. FontChoice and
      // FileNameChoice register their inner components through attachHelp, because focus goes to
      // those components rather than to the enclosing panel.
      Integer ii = new Integer(i);
      katelemmap.put(jlabel[i], ii);
      // For combo boxes, getFocusComponentForJComboBox chooses which component actually receives
      // focus, and that component is what gets registered.
      if (katentryelem[i] instanceof JComboBox) {
        Component cbfc =
                  getFocusComponentForJComboBox((JComboBox) katentryelem[i]);
        katelemmap.put (cbfc, ii);
        cbfc.addFocusListener(elemfocushandler);
      }
      else if (katentryelem[i] instanceof FontChoice) {
        ((FontChoice) katentryelem[i]).attachHelp(ii, katelemmap,
                                                  elemfocushandler);
      }
      else if (katentryelem[i] instanceof FileNameChoice) {
        ((FileNameChoice) katentryelem[i]).attachHelp(ii, katelemmap,
                                                      elemfocushandler);
      }
      else {
        katelemmap.put(katentryelem[i], ii);
        katentryelem[i].addFocusListener(elemfocushandler);
      }
      i++;
    }

    // Labels use elemC and widgets use relemC, which has 0 where elemC has 1 in the third
    // argument; 0 is the value of GridBagConstraints.REMAINDER. Separators use selemC, which has a
    // centre anchor and wider insets.
    Insets insets = new Insets(1, 3, 1, 3);
    GridBagConstraints elemC = GBC.makeGBC(-1,-1, 1, 1, 0,0,0, insets, GridBagConstraints.WEST, 0, 0);
    GridBagConstraints relemC = GBC.makeGBC(-1,-1, 0, 1, 0,0,0, insets, GridBagConstraints.WEST, 0, 0);
    GridBagConstraints selemC = GBC.makeGBC(-1,-1, 0, 1, 1,0,0, new Insets(3,3,3,3),
      GridBagConstraints.CENTER, 0, 0);
    setLayout(new BorderLayout());
    // The same GridBagLayout instance is set on every tab panel created below.
    GridBagLayout gbl = new GridBagLayout( );
    JPanel addpanel;

    // With any card title, a tabbed pane holds one scrolled panel per card, and switching tabs
    // clears the help text. Without card titles, one panel serves as both mainpanel and addpanel.
    if (cardexists) {
      mainpanel = new JTabbedPane(JTabbedPane.TOP);
      ((JTabbedPane) mainpanel).addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                      helptextarea.setText("");
                                         }
                     });
      addpanel = new JPanel();
    }
    else {
      addpanel = (JPanel) (mainpanel = new JPanel());
    }
    addpanel.setLayout(gbl);
    // thiscardstart holds the index of the entry that opened the panel being filled. Example: with
    // a card title only at entry 2, entries 0 and 1 are added first, no tab is created at entry 2
    // because thiscardstart is still -1, and after the loop all entries appear under entry 2's
    // title.
    int thiscardstart = -1;
    for (i = 0; i < katnum; i++) {
      if (cardtitle[i] != null) {
        // A new card title closes the finished panel by adding it as a tab under the earlier
        // title, then starts an empty panel.
        if (thiscardstart > -1) {
          ((JTabbedPane) mainpanel).addTab(cardtitle[thiscardstart],
                                           null,
                                           new JScrollPane(addpanel),
                                           cardtitletip[thiscardstart]);
          addpanel = new JPanel();
          addpanel.setLayout(gbl);
        }
        thiscardstart = i;
      }
      if (katentryelem[i] instanceof JSeparator) {
        addpanel.add(katentryelem[i], selemC);
        }
      else {
      addpanel.add(jlabel[i], elemC);
      addpanel.add(katentryelem[i], relemC);
      }

    }
    // The last panel is added only after the loop ends, because no later card title closes it.
    if (cardexists) {
      ((JTabbedPane) mainpanel).addTab(cardtitle[thiscardstart],
                                  null,
                                  new JScrollPane(addpanel),
                                  cardtitletip[thiscardstart]);
      add(mainpanel, BorderLayout.CENTER);
      }
    else {
      add(new JScrollPane(mainpanel), BorderLayout.CENTER);
    }
    add(helppane, BorderLayout.SOUTH);
    footer = null;
  }

  public PropertiesEditor(ResourceBundle bundle) {
    this(bundle, "entry");
  }

  protected PropertiesEditor(String prefix) {
    this(null, prefix);
  }
    
  protected PropertiesEditor() {
    this(null, "entry");
  }
  
  /**
   * Passing null turns off the reporting of numeric errors.
   */
  public void setFooter(final JLabeller label) {
    this.footer = label;
  }

  /**
   * Hiding the pane removes the help area but leaves the focus listeners in place.
   */
  public void showHelp(boolean doshow) {
    helppane.setVisible(doshow);
  }

  /**
   * Replaces all items of the named CUSTOMCOMBO and reselects the previous item when one was
   * selected. An unknown name makes customcombos return null, and the resulting
   * NullPointerException is turned into an IllegalStateException.
   */
  public void setCustomCombo( String prop, List content ) {
    try {
      JComboBox jcmb = (JComboBox) katentryelem
                                          [((Integer) customcombos.get(prop))
                                               .intValue()];
      Object selecteditem = jcmb.getSelectedItem();
      jcmb.removeAllItems();
      Iterator it = content.iterator();
      while (it.hasNext()) {
        jcmb.addItem(it.next());
      }
      if (selecteditem != null)
        jcmb.setSelectedItem(selecteditem);
    }
    catch (NullPointerException npe) {
      throw new IllegalStateException( "No property \""
                                       + prop + "\" available.");
    }
  }
    
  /**
   * Same as setProperties.
   */
  public void setMap(Map props) {
    setProperties(props);
  }


  /**
   * Each entry's value is looked up by its property name; a missing key gives null. INT and STRING
   * show the raw text, and BOOL is checked only for "true" in any letter case, so null clears it.
   */
  public void setProperties(Map props) {
    for (int i = 0; i < katnum; i++) {
      // For a Properties, getProperty is used, so values from its defaults are also found.
      String rawvalue = (String) (props instanceof Properties ?
          ((Properties) props).getProperty(propname[i]) : props.get(propname[i]));
      switch (kattype[i]) {
        case INT: case STRING:
        ((JTextField) katentryelem[i]).setText(rawvalue);
        break;
        case BOOL:
        ((JCheckBox) katentryelem[i]).setSelected(new Boolean(rawvalue).booleanValue());
        break;
        case COMBO: case SLAFTHEME: {
        // The stored value's position in the values list selects the item; a value that is null or
        // not in the list selects item 0.
        int rawnum = -1;
          try {
            rawnum = choicekatvalues[i].indexOf(rawvalue);
          }
          catch (NullPointerException e) {}
        if (rawnum < 0)
          // The property has never been set before or has disappeared
          // from the possible values. Use the first one by default.
          rawnum = 0;
        ((JComboBox) katentryelem[i]).setSelectedIndex(rawnum);
        break; }
        // FONT entries read the subkeys ".family", ".bold" and ".italic" under the property name,
        // not the property name itself.
        case FONT:
        ((FontChoice) katentryelem[i]).setData(props, propname[i]);
        break;
        // A class name that matches no installed look and feel leaves the current selection as it
        // is.
        case LNF:
        ((LookAndFeelComboBox) katentryelem[i]).setSelectedLookAndFeel(rawvalue);
        break;
      // The item itself is selected, so custom combos must be filled before this call for a stored
      // value to match.
      case CUSTOMCOMBO: case LOCALE:
        ((JComboBox) katentryelem[i]).setSelectedItem(rawvalue);
        break;
      case FILENAME:
        ((FileNameChoice) katentryelem[i]).setFilename(rawvalue);
        break;
      }
    }
  }

  /** Return internal values as properties. */
  public Properties getProperties () {
    // Returns null when an INT field fails to parse, because getValues does.
    return (Properties) getValues(new Properties());
  }

  /** Return internal values in a Map. */
  public Map getMap () {
    return getValues(new HashMap());
  }

  /** Fill internal values into a Properties and return that. */
  public Properties fillProperties (Properties props) {
    // Writes into the given object and returns it, or null after an INT parse error.
    return (Properties) getValues(props);
  }

  /** Get internal values. */
  protected Map getValues (Map props) {
    // Writes one key per entry into props and returns it. On the first INT field that does not
    // parse, it reports through footer and returns null, and entries handled before that one have
    // already been written into props.
    for (int i = 0; i < katnum; i++) {
      String s;
      switch (kattype[i]) {
        case INT:
          s = ((JTextField) katentryelem[i]).getText();
          // An empty INT field leaves any existing key unchanged. Valid text is written back in
          // normal form, so "007" is stored as "7".
          if (s != null && s.length() > 0) {
            try {
              int x = Integer.parseInt(s);
              props.put(propname[i], Integer.toString(x));
            } catch (NumberFormatException ee) {
	      if (footer != null) {
                footer.setText(MF.format(rb.getString("numeric.error"),labelname[i]));
	      }
              return (null);
            }
          }
          break;
        
        // An empty STRING field removes the key rather than storing an empty value.
        case STRING:
        s = ((JTextField) katentryelem[i]).getText();
          if (s != null && s.length() > 0) {
        props.put(propname[i], s);
          }
        else {
          props.remove(propname[i]);
        }
          break;
        
        // Written as "true" or "false".
        case BOOL:
        props.put(propname[i], new Boolean(((JCheckBox) katentryelem[i]).isSelected()).toString());
          break;
        
        // The selected position is turned back into its stored value; for example, position 1 in
        // ["x", "1"] stores "1".
        case COMBO: case SLAFTHEME:
        props.put(propname[i],
                ((choicekatvalues[i]).get(((JComboBox) katentryelem[i]).getSelectedIndex())).toString());
          break;
        
        case FONT: 
        ((FontChoice) katentryelem[i]).getData(props, propname[i]);
          break;

        case LNF:
        props.put(propname[i], ((LookAndFeelComboBox) katentryelem[i]).getSelectedLookAndFeel());
          break;
        
      // Stores the selected item's toString, or writes nothing when no item is selected.
      case CUSTOMCOMBO: case LOCALE:
        if (((JComboBox) katentryelem[i]).getSelectedItem() != null)
        props.put(propname[i], 
                ( (JComboBox) katentryelem[i]).getSelectedItem().toString());
        break;
        
      // The text field's content is stored as typed, including empty text.
      case FILENAME:
        props.put(propname[i],
                  ((FileNameChoice) katentryelem[i]).getFilename());
        break;
      }
    }
    return props;
  }

  /**
   * Upper-cases the name, so type names in any letter case match; an unknown name gives -1.
   */
  private int mkprop (String name) {
        return proptypelist.indexOf(name.toUpperCase());
  }

  /**
   * On runtimes whose version starts with "1.3", and only under the two look-and-feel IDs checked,
   * focus lands on the combo's MetalComboBoxButton child, so that child is returned. In every
   * other case the box itself is returned.
   */
  private static Component getFocusComponentForJComboBox(final JComboBox box) {
    LookAndFeel currentLAF = null;
    if (System.getProperty("java.version").startsWith("1.3") && (currentLAF = UIManager.getLookAndFeel()) != null && (currentLAF.getID().equals("Metal") || currentLAF.getID().equals("Kunststoff"))) {
          Component comboComponents[] = box.getComponents();
          for (int i = 0; i < comboComponents.length; ++i) {
              if (comboComponents[i] instanceof MetalComboBoxButton) {
                  return (comboComponents[i]);
              }
          }
    }
    return (box);
  }
  
  /**
   * Builds an editor from rb and prefix, fills the custom combos, loads inputprops and shows it in
   * a modal dialog whose texts come from the editor's own bundle. OK disposes the dialog and then
   * calls al with an event whose source is the editor, so the listener can read values through
   * getProperties. Cancel only disposes the dialog, and inputprops itself is never written.
   */
  public static final void editProperties(Properties inputprops,
                                          Frame parent,
                                          final ResourceBundle rb,
                                          String prefix,
                                          final Map customs,
                                          final ActionListener al ) {
    final PropertiesEditor ped = new PropertiesEditor(rb, prefix);
    ResourceBundle pedrb = RB.getBundle(ped);
    // Custom combos are filled before setProperties, because that call can only select stored
    // values that are already items.
    if (customs != null) {
      Iterator it = customs.keySet().iterator();
      while (it.hasNext()) {
        String key = (String) it.next();
        ped.setCustomCombo(key, (List) customs.get(key));
      }
    }
    ped.setProperties(inputprops);
    final JDialog dlg = new JDialog(parent, pedrb.getString("dlg.title"), true);
    dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    Box buttonbox = Box.createHorizontalBox();
    buttonbox.add(Box.createHorizontalGlue());
    JButton okbutt;
    buttonbox.add(okbutt = TOM.makeJButton(pedrb, "dlg.ok"));
    JButton cancelbutt;
    buttonbox.add(cancelbutt = TOM.makeJButton(pedrb, "dlg.cancel"));
    buttonbox.add(Box.createHorizontalGlue());
    dlg.getContentPane().add(BorderLayout.CENTER, ped);
    dlg.getContentPane().add(BorderLayout.SOUTH, buttonbox);
    okbutt.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            dlg.dispose();
            al.actionPerformed(new ActionEvent(ped, 1, ""));
          }
        });
    cancelbutt.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            dlg.dispose();
          }
        });
    dlg.pack();
    QSwingUtilities.showWindow(dlg);
  }
  
  
  /**
   * Edits a font as three subkeys (family, bold, italic) under one property name. Each change
   * re-renders the three controls in the chosen font as a preview.
   */
  private class FontChoice extends JPanel implements ActionListener {

    private JComboBox family;
    private JToggleButton bold;
    private JToggleButton italic;

    public FontChoice() {
        super();

        family = new JComboBox(fontnames);

        bold = new JToggleButton(RB.getString(rb, "fontbutton.bold"));
        italic = new JToggleButton(RB.getString(rb, "fontbutton.italic"));

        setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));

        family.addActionListener(this);
        bold.addActionListener(this);
        italic.addActionListener(this);

        add(family);
        add(bold);
        add(italic);
    }


    /**
     * A missing family, or one not among fontnames, selects the first font name. Bold and italic
     * are set only for "true" in any letter case. setInternalFont is called explicitly because
     * setSelected on toggle buttons fires no ActionEvent.
     */
    public void setData( final Map props, String prefix ) {
      String fm = (String) props.get(prefix +".family");
      if (fm == null) {
        fm = fontnames[0];
      }
      int rawnum = 0;
      for (int j = 0; j < fontnames.length; j++) {
        if (fontnames[j].equals(fm)) {
          rawnum = j;
          break; 
        }
      }
      family.setSelectedIndex(rawnum);
      String sb = (String) props.get(prefix + ".bold");
      bold.setSelected(sb != null && new Boolean(sb).booleanValue());
      sb = (String) props.get(prefix + ".italic");
      italic.setSelected(sb != null && new Boolean(sb).booleanValue());
            setInternalFont();
        }


        /**
         * Writes the three subkeys under prefix into props and returns the same map.
         */
        public Map getData( final Map props, String prefix ) {
      props.put(prefix + ".family",
                family.getSelectedItem().toString());
      props.put(prefix + ".bold",
                new Boolean(bold.isSelected()).toString());
      props.put(prefix + ".italic",
                new Boolean(italic.isSelected()).toString());
        return props;
    }
    

    public void actionPerformed(ActionEvent e) {
        setInternalFont();
    }

    /**
     * Keeps the point size of the combo's current font and changes only the family and style.
     */
    private void setInternalFont() {
        Font oldfont = family.getFont();
        boolean b = bold.isSelected();
        boolean i = italic.isSelected();
        // Style from the flags: bold alone gives Font.BOLD (1), italic alone Font.ITALIC (2), and
        // both give their sum, 3.
        int style = b ? (i ? Font.BOLD + Font.ITALIC : Font.BOLD) :
                        (i ? Font.ITALIC : Font.PLAIN);    
        Font newfont = new Font(family.getSelectedItem().toString(), style, oldfont.getSize());

        family.setFont(newfont);
        bold.setFont(newfont);
        italic.setFont(newfont);
    }
    
    /**
     * Maps the combo's focus receiver and both toggle buttons to the same entry index, so focus on
     * any of them shows this entry's help.
     */
    public void attachHelp(Integer i, Map map, FocusListener fl) {
      Component cbfc = getFocusComponentForJComboBox(family);
      cbfc.addFocusListener(fl);
      bold.addFocusListener(fl);
      italic.addFocusListener(fl);
      map.put(cbfc, i);
      map.put(bold, i);
      map.put(italic, i);
    }
    
    } // FontChoice

  /**
   * A text field for a path plus a "..." button that opens a file chooser and writes the chosen
   * absolute path into the field.
   */
  private class FileNameChoice extends JPanel {
    private JTextField namefield;
    private JButton selboxbutton;
    private JFileChooser jfc;
    private String filterdesc;

    public FileNameChoice (int fieldsize,
                           boolean filterdironly,
                           String filterexts,
                           String fd) {
      super();
      // Field sizes below 1, including the -1 default, become 50 columns.
      namefield = new JTextField(fieldsize < 1 ? 50 : fieldsize);
      selboxbutton = new JButton("...");
      filterdesc = fd == null ? "" : fd;
      setLayout(new BorderLayout());
      add(BorderLayout.CENTER, namefield);
      add(BorderLayout.EAST, selboxbutton);
      jfc = new JFileChooser();
      // A directory-only filter hides plain files; otherwise the extension filter applies. The
      // chooser allows both files and directories, so the filter alone decides what is listed.
      FileFilter ff = filterdironly ? (FileFilter) new MyFileFilter(true, filterdesc)
                                    : (FileFilter) new MyFileFilter(filterexts, filterdesc);
      jfc.setFileFilter(ff);
      jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      selboxbutton.addActionListener(new ActionListener() {
                                      public void actionPerformed(
                                                    ActionEvent e) {
                      // The chooser opens at the path currently in the field, and only an approved
                      // choice changes the field.
                      jfc.setCurrentDirectory(new File(namefield.getText()));
                      if (jfc.showDialog(PropertiesEditor.this, filterdesc)
                          == JFileChooser.APPROVE_OPTION) {
                        namefield.setText(jfc.getSelectedFile()
                                          .getAbsolutePath());
                      }
                                                   }
                                    });
    }

    public void setFilename (final String filename) {
      namefield.setText(filename);
    }

    public String getFilename () {
      return namefield.getText();
    }

    public void attachHelp(Integer i, Map map, FocusListener fl) {
      namefield.addFocusListener(fl);
      selboxbutton.addFocusListener(fl);
      map.put(namefield, i);
      map.put(selboxbutton, i);
    }
  }

  /**
   * Yields the key bases of entries whose ".label" exists, numbered upward from 0 under the base
   * name. ".continuebase" inserts a nested iterator over another base right after the current
   * entry, and ".continuecount" jumps to a given number. A number with no label ends the sequence.
   */
  private class PropBaseNameIterator implements Iterator {
    private int currentnum;
    private String currentpart;
    private String base;
    private PropBaseNameIterator chained;

    public PropBaseNameIterator(String baseName) {
      base = baseName;
      currentnum = 0;
      currentpart = findPartForNum(currentnum);
    }

    private String findPartForNum(int i) {
      // Tries the number with leading zeros, then with fewer zeros, returning the first base whose
      // label exists. For example, 5 under "entry" tries "entry0005", "entry005", "entry05" and
      // "entry5", and 42 starts at "entry0042". It returns null when none of them exists.
      String zeroes = (i > 1000 ? "" : i > 100 ? "0" : i > 10 ? "00" : "000");
      while (true) {
        String testi = base + zeroes + i;
        try {
          rb.getString(testi + ".label");
          return testi;
        } catch (MissingResourceException e) {
          if (zeroes.length() == 0)
            return null;
          zeroes = zeroes.substring(1);
        }
      }
    }

    /**
     * A nested iterator is drained first. Once it is empty it is dropped, and the iterator's own
     * next base decides the result.
     */
    public boolean hasNext() {
      if (chained != null) {
        boolean chn = chained.hasNext();
        if (chn) {
          return chn;
        } else {
          chained = null;
        }
      }
      return currentpart != null;
    }
    
      /**
       * While a nested iterator is active, its entries come before the rest of this iterator's own
       * entries.
       */
      public Object next() {
        if (chained != null) {
          return chained.next();
        }
        if (currentpart == null) {
          throw new NoSuchElementException();
        }
        String retval = currentpart;
        try {
          // Read from the entry being returned, so that entry's continuation begins immediately
          // after it.
          String newbase = rb.getString(currentpart + ".continuebase");
          chained = new PropBaseNameIterator(newbase);
        } catch (MissingResourceException e) {}
        try {
          // Without ".continuecount" the number advances by one. For example, entry 3 with a count
          // of 10 makes number 10 the next one looked up.
          currentnum = new Integer(rb.getString(currentpart + ".continuecount")).intValue();
        } catch (MissingResourceException e) {
          currentnum++;
        }
        currentpart = findPartForNum(currentnum);
        return retval;
                        }
      public void remove() {
        throw new UnsupportedOperationException();
                        }
  }

  /**
   * Items are the display names of the installed look and feels in UIManager order. Item positions
   * match lafi positions, so a selection maps back to a class name.
   */
  private static class LookAndFeelComboBox extends JComboBox {
    private UIManager.LookAndFeelInfo[] lafi = UIManager.getInstalledLookAndFeels();

    public LookAndFeelComboBox() {
      super();
      for (int i = 0; i < lafi.length; i++) {
        this.addItem(lafi[i].getName());
          }
    }

    /**
     * Selects the first installed look and feel whose class name equals lnfclass.
     */
    public void setSelectedLookAndFeel(final String lnfclass) {
      for (int i = 0; i < lafi.length; i++) {
        if (lafi[i].getClassName().equals(lnfclass)) {
          this.setSelectedIndex(i);
          return ;
      }
    }
    // If a missing look and feel is selected, do not change the selection.
    }

    /**
     * Relies on the item positions matching lafi.
     */
    public String getSelectedLookAndFeel() {
      return (lafi[this.getSelectedIndex()]).getClassName();
    }
  }
  
  /**
   * File filter for the chooser, either directory-only or limited to a set of lower-case
   * extensions.
   */
  private static class MyFileFilter extends FileFilter {
    private Set allowedexts = null;
    private String description = null;
    private boolean dironly = false;
    
    public MyFileFilter () {}

    public MyFileFilter (boolean dirOnly) {
      dironly = dirOnly;
    }

    public MyFileFilter (boolean dirOnly, String descr) {
      dironly = dirOnly;
      description = descr;
    }

    public MyFileFilter (String exts, String descr) {
      setExtensions(exts);
      description = descr;
    }

    /**
     * Directories are always accepted so the chooser can move through folders. Plain files are
     * accepted only when the filter is not directory-only and either no extension set exists or
     * the file's extension is in it.
     */
    public boolean accept(java.io.File f) {
        return f != null && (f.isDirectory() ||
            (f.isFile() &&
                ((! dironly) &&
                  ((allowedexts == null) || allowedexts.contains(getExtension(f))))));
      }

    /**
     * Returns the lower-cased text after the last dot.
     */
    private String getExtension ( File f ) {
        if (f != null) {
            String filename = f.getName( );
            // There is no extension for names without a dot, with only a leading dot (".profile")
            // or ending in a dot. Such files are rejected whenever an extension set exists.
            int i = filename.lastIndexOf ( '.' );
            if (i>0 && i<filename.length() - 1) 
                return filename.substring( i+1 ).toLowerCase( );
        }
        return null;
    }

    /**
     * Null, empty or "*" allows every extension. Otherwise the text is split at semicolons and
     * lower-cased, so "TXT;csv" gives {"txt", "csv"}.
     */
    public void setExtensions ( String exts ) {
      if (exts == null || exts.length() == 0 || "*".equals (exts)) {
        allowedexts = null;
      } else {
        allowedexts = new HashSet();
        StringTokenizer tokenizer = new StringTokenizer(exts, ";");
        while (tokenizer.hasMoreTokens()) {
          allowedexts.add(tokenizer.nextToken().toLowerCase());
        }
      }
    }

    /**
     * Returns an empty string instead of null.
     */
    public String getDescription ( ) {
        return description == null ? "" : description;
    }

    public void setDescription ( String description ) {
        this.description = description;
    }
   }

     
}
