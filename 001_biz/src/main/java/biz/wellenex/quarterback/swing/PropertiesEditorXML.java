/*
 * Builds a Swing settings panel from an XML description: a SAX content handler walks ITEM, PAGE,
 * LINE, LABEL and related elements and creates one labelled control per item, laid out on tabbed
 * pages or on one scrolling panel, with texts taken from the resource bundle. Each item becomes a
 * PropertyControlElement that knows its widget type and property key. setProperties pushes values
 * from a Map into the controls, and getValues pulls them back out as strings. Both iterate the
 * list that init fills, so init has to run first. A shared HelpTextPresenter writes the bundle
 * help text of the focused control into a text area at the bottom, and editProperties wraps the
 * whole panel in a modal OK/Cancel dialog.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.HierarchicalResourceBundle;
import biz.wellenex.quarterback.util.LocaleFlagTypes;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.NumberedString;
import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.metal.MetalComboBoxButton;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A component showing properties editor defined per XML.
 * Used for configuration dialogues with lots of fields.
 * Parsing the XML can take some time...
 */

public class PropertiesEditorXML extends JPanel {
   /**
    * the model for temporary use of externalcombobox and -doublecombobox
    */

   private static final ComboBoxModel interimcbm
                                    = new DefaultComboBoxModel();

   /** themes for Sonic LAF */

   private static final String[] slafthemes
                                    = { "default", "kde", "gtk", "shadow",
                                        "mondrian", "tx", "alien", "clown",
                                        "ecologic", "sand", "children", "x11" };
      
   // types for properties as int

   private static final int INT = 0;
   /**
    * Each constant equals the index of its name in proptypelist, because PropertyControlElement
    * gets its type by indexOf on the upper-cased TYPE attribute. An unknown TYPE yields -1, which
    * matches no case in getComponent, so no component is built and endElement drops the item.
    */
   private static final int STRING = 1;
   private static final int BOOL = 2;
   private static final int COMBO = 3;
   private static final int FONT = 4;
   private static final int LNF = 5;
   private static final int SLAFTHEME = 6;
   private static final int CUSTOMCOMBO = 7;
   private static final int FILENAME = 8;
   private static final int LOCALE = 9;
   private static final int EXTERNALCOMBO = 10;
   private static final int EXTERNALDOUBLECOMBO = 11;
   private static final int MULTILINE = 12;
   private static final int FLOAT = 13;
   
   /**
    * matches the former, therefore do not change one of them without
    * syncing the other!
    */
    
   private static final List proptypelist
                           = Arrays.asList( new String[] { "INT", "STRING",
                                                           "BOOL", "COMBO",
                                                           "FONT", "LNF",
                                                           "SLAFTHEME",
                                                           "CUSTOMCOMBO",
                                                           "FILENAME", 
                                                           "LOCALE",
                                                           "EXTERNALCOMBO",
                                                           "EXTERNALDOUBLECOMBO",
                                                           "MULTILINE",
                                                           "FLOAT"
                                                         } );

   /**
    * Filled once when the class loads; FontChoice offers these names in its combo, and element 0
    * is the family it selects when none is stored.
    */
   private static String[] fontnames;
   static {
      try {
         // If the AWT graphics classes cannot be loaded, the NoClassDefFoundError is caught and
         // the three logical Java font families are used instead, so fontnames is not null after
         // this block.
         fontnames = GraphicsEnvironment.getLocalGraphicsEnvironment().
                                         getAvailableFontFamilyNames();
      } catch( NoClassDefFoundError ncdfe ) {
         fontnames = new String[] { "Serif", "SansSerif", "Monospaced" };
      }
   }

   /**
    * One reader for the whole class, created lazily in init unless setXMLParserClass set it first;
    * its content handler is replaced with a new builder on each init call.
    */
   private static XMLReader xmlreader;

   /**
    * Filled by init in document order with one element per ITEM that produced a component;
    * setProperties and getValues walk it in that order.
    */
   private List propertycontrolers;
   /**
    * Maps the property key of each CUSTOMCOMBO item to its element, so setCustomCombo can find the
    * element by property name.
    */
   private Map customcombos;
   /**
    * The single and double external combo widgets found while parsing; setExternalData hands the
    * data Map to each of them.
    */
   private Set externalcombos;
   /**
    * The Map from the latest setExternalData call.
    */
   private Map externaldata;

   /**
    * baserb is the class's own bundle; rb is what all lookups use, either baserb alone or a
    * HierarchicalResourceBundle that has the caller's bundle and then baserb added.
    */
   private ResourceBundle baserb;
   private ResourceBundle rb;
   /**
    * May stay null; INT and FLOAT fields in storeToMap report parse errors through it only when it
    * is set.
    */
   private JLabeller footer; // optional

   /**
    * Read-only text area that HelpTextPresenter fills whenever a registered control gains focus.
    */
   private JTextArea helptextarea;
   private JComponent helppane;

   /**
    * Prepended with a dot by getRBStringWithPrefix; null, not an empty string, means no prefix.
    */
   private String prefix;

   /**
    * A FocusListener which writes the help text in the keyed RB String
    * to the helppane, and also registers for focusing components.
    */

   private HelpTextPresenter helptextpresenter;

   /**
    * Contructor
    * @param rb a ResourceBundle with the needed properties
    * @param keyprefix a String to inline-prefix the resource keys of
    *               PropertiesEditorXML  (e.g. "options" for module settings)
    */

   public PropertiesEditorXML(ResourceBundle rb,
                              String keyprefix) {
      // An empty prefix is turned into null, because getRBStringWithPrefix tests only for null: an
      // empty prefix would otherwise turn key "a.label" into ".a.label".
      prefix = keyprefix;
      if( prefix != null && prefix.length() == 0 ) {
         prefix = null;
      }
      
      // baserb has to be set before setResourceBundle, which builds rb from it.
      this.baserb = RB.getBundle(this);
      setResourceBundle(rb);

      // Seven wrapped rows, not editable, since the text only shows help for the focused field.
      helptextarea = new JTextArea();
      helptextarea.setRows(7);
      helptextarea.setLineWrap(true);
      helptextarea.setWrapStyleWord(true);
      helptextarea.setEditable(false);
      helppane = new JScrollPane(helptextarea);
      // The pane title is looked up in rb right now, so a later setResourceBundle does not change
      // it.
      helppane.setBorder(new TitledBorder(new EtchedBorder(),
                                          RB.getString(this.rb, "helppane.title")));
      setLayout(new BorderLayout());
      add(helppane, BorderLayout.SOUTH);
      // No footer until setFooter is called, so numeric errors are not reported by default.
      footer = null;

      // The presenter must exist before init runs, because the builder and every widget created
      // during parsing register with it.
      helptextpresenter = new HelpTextPresenter();
   }

   /**
    * Contructor for case that there are no module-specific keys
    * or they are in the base bundle already.
    */

   public PropertiesEditorXML(ResourceBundle rb) {
      // The empty prefix is turned into null by the main constructor.
      this(rb, "");
   }

   /**
    * Contructor for protected case that the module-specific keys
    * are in the base bundle already.
    */

   protected PropertiesEditorXML(String keyprefix) {
      // A null bundle makes rb equal baserb, so all keys must be in the class's own bundle.
      this(null, keyprefix);
   }

   /**
    * Contructor for cases with neither a module nor its own keys.
    */

   public PropertiesEditorXML() {
      // Neither a caller bundle nor a prefix: lookups use baserb with keys as written in the XML.
      this(null, "");
   }

   /**
    * Contructor
    * @param rb a ResourceBundle with the needed properties
    * @param keyprefix a String to inline-prefix the resource keys of
    *               PropertiesEditorXML  (e.g. "options" for module settings)
    * @param is the InputSource with the properties XML
    *
    * This one parses the XML and builds the components so it can take
    * some time.
    */

   public PropertiesEditorXML(ResourceBundle rb,
                              String keyprefix,
                              InputSource is) {
      // The main constructor sets up rb, the help pane and the presenter before init parses, since
      // the parse needs all three.
      this(rb, keyprefix);
      init(is);
   }

   /**
    * Same as the constructor above, with no prefix.
    */
   public PropertiesEditorXML(ResourceBundle rb,
                              InputSource is) {
      this(rb, "");
      init(is);
   }
    
   /**
    * Pass a String with a parser class name on to the SAX XMLReaderFactory
    */
    
   public static void setXMLParserClass(String parserclassname)
                                        throws SAXException {
      // Replaces the shared reader for every later init call on any instance; a class name the
      // factory cannot load raises SAXException here.
      xmlreader = XMLReaderFactory.createXMLReader(parserclassname);
   }


   /**
    * Callable after construction as well. With a bundle, the caller's bundle is added before
    * baserb in a new HierarchicalResourceBundle; with null, lookups go straight to baserb. Texts
    * already copied into components keep their old values.
    */
   public void setResourceBundle(ResourceBundle rb) {
      if( rb != null ) {
         this.rb = new HierarchicalResourceBundle();
         ((HierarchicalResourceBundle) this.rb).addBundle(rb);
         ((HierarchicalResourceBundle) this.rb).addBundle(baserb);
      } else {
         this.rb = baserb;
      }
   }

   /**
    * parse XML description and add the necessary components
    */
    
   public void init(InputSource is) {
      // The outer try catches only the SAXException from creating the default reader, which
      // becomes an IllegalStateException; errors during the parse itself are handled by the inner
      // try.
      try {

        // Created only once; later calls and other instances reuse the same reader.
        if( xmlreader == null ) xmlreader = XMLReaderFactory.createXMLReader();
        // keep external entities out of the parsed document
        try {
           // Both settings are in one try, so if the parser rejects the first one the second is
           // not attempted and the parser keeps its defaults.
           xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
           xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch( SAXException fe ) {
           // parser does not support these features
        }
        // A fresh builder per call collects the components; its results are read after parse
        // whether or not parsing finished without an exception.
        PropertyControlBuilder pcb = new PropertyControlBuilder();

        xmlreader.setContentHandler(pcb);
        try {
           xmlreader.parse(is);
        } catch( Exception e ) {
           // The locator is null if the parser never supplied one or after endDocument cleared it,
           // so a position is printed only when it is still available.
           Locator loc = pcb.getDocumentLocator();
           if( loc != null )
              System.out.println( "While parsing XML at line " +
                                  loc.getLineNumber() + ", column " +
                                  loc.getColumnNumber() + ":" );
           // The failure is printed to standard output and not rethrown, so init returns normally
           // after a broken document.
           e.printStackTrace(System.out);
        }

        // The built tabbed pane or scrolling panel takes the centre, above the help pane added in
        // the constructor.
        add(BorderLayout.CENTER, pcb.getMainComponent());
        // These fields are replaced with the collections of this parse, so a second init call
        // drops the controls known from the first.
        propertycontrolers = pcb.getPropertyControlers();
        customcombos = pcb.getCustomCombos();
        externalcombos = pcb.getExternalCombos();

      } catch( SAXException e ) {
         // Only the reader creation reaches here; the message keeps the SAX exception text.
         throw new IllegalStateException("SAXException: " + e.toString());
      }
   }

   /**
    * Set before getValues is called so that numeric parse errors can be shown to the user.
    */
   public void setFooter(JLabeller f) { footer = f; }

   /**
    * Show or hide the help text pane at the bottom of the panel.
    */

   public void showHelp( boolean doshow ) {
      // Hiding the pane does not stop focus events from writing help text into it.
      helppane.setVisible(doshow);
   }

   /**
    * set a custom combo data for later use
    *
    * @param key The property to override the declared contents
    * @param content List with the contents to use
    */

   public void setCustomCombo(String key, List content) {
      // Looks up the CUSTOMCOMBO element by its property key; an unknown key, or a call before
      // init while customcombos is still null, ends in a NullPointerException that is swallowed,
      // so nothing changes.
      try {
         ((PropertyControlElement) customcombos.get(key)).setCustomCombo(content);
      } catch( NullPointerException npe ) {}
   }

   /**
    * Set data for ExternalCombo objects
    *
    * @param data A Map with all the Lists of NumberedString needed
    *             for external combos.
    * The methode can be called more than once, or even not.
    */

   public void setExternalData(Map data) {
      // The map is stored, then each external combo looks up its own list in it and rebuilds its
      // entries, keeping its current choice where possible. Before init the set is null and only
      // the map is stored.
      externaldata = data;
      if( externalcombos != null ) {
         Iterator it = externalcombos.iterator();
         while( it.hasNext() ) {
            ((ExternalCombo) it.next()).checkExternalData(externaldata);
         }
      }
   }
   
   /**
    * sets GUI elements' data from a properties-compatible Map.
    * @param props the Map to read the data from.
    */

   public void setMap(Map props) { setProperties(props); }
   
   /**
    * sets GUI elements' data from a properties.
    * @param props the Properties to read the data from.
    */

   public void setProperties(Map props) {
      // Each element reads its own key from props. A missing key loads as null: text fields then
      // show nothing, checkboxes are cleared and keyed combos fall back to their first entry.
      Iterator it = propertycontrolers.iterator();
      while( it.hasNext() ) {
         ((PropertyControlElement) it.next()).loadToElement(props);
      }
   }
   
   /**
    * Returns the made changes as a properties file.
    * For backwards compatibility
    * @return The changed properties.
    */

   public Properties getProperties() {
      // getValues returns the same object it was given, so the cast to Properties always holds.
      return (Properties) getValues(new Properties());
   }

   /**
    * Returns the made changes as a Map.
    * @return The changed data.
    */

   public Map getMap() {
      // A fresh HashMap holds only the keys the controls write.
      return getValues(new HashMap());
   }
      
   /**
    * Returns the original properties, with the made changes added,
    * as a properties file.
    * For backwards compatibility
    * @param props The original properties.
    * @return The changed properties.
    */

   public Properties fillProperties(Properties props) {
      // props is filled in place and returned; keys that no control writes stay as they were.
      return (Properties) getValues(props);
   }

   /**
    * Returns the original Map, with the made changes added.
    * @param props The original Map.
    * @return The changed properties.
    */

   protected Map getValues(Map props) {
      // Every element writes its own key or keys. An INT or FLOAT field that fails to parse
      // returns without writing, so that key keeps whatever props already held.
      Iterator it = propertycontrolers.iterator();
      while( it.hasNext() ) {
         ((PropertyControlElement) it.next()).storeToMap(props);
      }
      return props;
   }

   /**
    * Add the prefix, if there is any, and return the corresponding RB String.
    */
    
   private String getRBStringWithPrefix(String key) {
      // Example: prefix "options" and key "font.label" look up "options.font.label". Only
      // ALTERNATIVE display names and the FILENAME chooser label go through here; item labels,
      // help keys, LABEL texts and page names are looked up in rb without the prefix.
      return RB.getString( rb, (prefix != null ? prefix + "." : "") + key );
   }

   /**
    * looks out for button in combo box
    * needed for Metal L&F up to 1.4
    */
    
    private static Component getFocusComponentForJComboBox(JComboBox box) {
       {
          // Only under a 1.3 or 1.4 runtime with one of the two listed look-and-feel IDs are the
          // combo's children searched for the MetalComboBoxButton, which is returned. In every
          // other case, or when no such child exists, the box itself is returned, so help
          // registration always gets a component.
          LookAndFeel currentLAF = null;
          // The look and feel is fetched inside the condition, so it is only asked for once the
          // version check has passed.
          if( (System.getProperty("java.version").startsWith("1.3") || 
               System.getProperty("java.version").startsWith("1.4")) &&
              (currentLAF = UIManager.getLookAndFeel()) != null &&
              (currentLAF.getID().equals("Metal") ||
               currentLAF.getID().equals("Kunststoff") ) ) {

             Component[] comboComponents = box.getComponents();
             for( int i = 0; i < comboComponents.length; i++ ) {
                if( comboComponents[i] instanceof MetalComboBoxButton ) {
                   return comboComponents[i];
                }
             }
          }
       }
       return box;
    }

   /**
    * A comfort method for property editing.
    * Displays a modal dialogue for editing the given properties.
    *
    * @param inputprops Properties with the real settings (between 2 calls your duty)
    * @param parent the Frame to get modal for
    * @param rb your (module's) ResourceBundle
    * @param is InputSource for the XML data describing the program's
    *           properties settings
    * @param prefix the prefix for the resource keys of the XML data
    * @param customs Map of property names to Lists for the custom combos
    * @param al if not null, it receives an ActionEvent with the
    *           PropertiesEditorXML as its source when OK is pressed
    */

   public static final void editProperties( final Properties inputprops,
                                            final Frame parent,
                                            ResourceBundle rb,
                                            InputSource is,
                                            String prefix,
                                            Map customs,
                                            final ActionListener al ) {

      // Constructing with the InputSource parses the XML right away; pedrb comes from the same
      // lookup the constructor uses for baserb and supplies the button texts and the fallback
      // title.
      final PropertiesEditorXML ped = new PropertiesEditorXML(rb, prefix, is);
      ResourceBundle pedrb = RB.getBundle(ped);

      // Custom combo lists are set before setProperties, because loading a CUSTOMCOMBO selects the
      // stored value among the items and a value not in the list would not be selected.
      if( customs != null ) {
         Iterator it = customs.keySet().iterator();
         while( it.hasNext() ) {
            String key = (String) it.next();
            ped.setCustomCombo( key, (List) customs.get(key) );
         }
      }

      // inputprops is only read here; copying the edited values back is left to the caller's
      // listener.
      ped.setProperties(inputprops);

      String title;
      // The caller's bundle may define its own dlg.title, and a MissingResourceException falls
      // back to the class bundle; rb has to be non-null here because only MissingResourceException
      // is caught.
      try {
         title = rb.getString( "dlg.title" );
      } catch( MissingResourceException mre ) {
         title = RB.getString(pedrb, "dlg.title");
      }

      // Modal dialog owned by parent, showing the editor in the centre and the buttons below it.
      final JDialog dlg = new JDialog( parent, title, true );
      // Closing the window disposes it like Cancel, and the listener is not notified.
      dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      Box buttonbox = Box.createHorizontalBox();
      buttonbox.add(Box.createHorizontalGlue());
      JButton okbutt;
      // Button texts come from the class bundle, not from the caller's bundle.
      buttonbox.add(okbutt   = TOM.makeJButton(pedrb, "dlg.ok"));
      buttonbox.add(Box.createHorizontalStrut(3));
      JButton cancelbutt;
      buttonbox.add(cancelbutt = TOM.makeJButton(pedrb, "dlg.cancel"));
      buttonbox.add(Box.createHorizontalGlue());
      buttonbox.setBorder(BorderFactory.createEmptyBorder(3,0,3,0));
      
      dlg.getContentPane().add(BorderLayout.CENTER, ped);
      dlg.getContentPane().add(BorderLayout.SOUTH, buttonbox);
      // OK disposes the dialog first, then hands the listener an ActionEvent whose source is the
      // editor, so the listener can call getProperties or fillProperties on it.
      okbutt      .addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent e) {
                                           dlg.dispose();
                                           if( al != null ) {
                                              al.actionPerformed(new ActionEvent(ped, 1, ""));
                                           }
                                        }
                                      }
                           );
      // Cancel only disposes; the edited values are dropped and inputprops was never changed.
      cancelbutt  .addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent e) {
                                           dlg.dispose();
                                        }
                                      }
                           );

      // Pack before showing, so the dialog takes the preferred size of the editor and the button
      // row.
      dlg.pack();

      QSwingUtilities.showWindow(dlg);
   }
   
   /**
    * Special editing component for full-text String fields.
    * Basically a scrollable textarea…
    */
   
   private class MultiLineEditor extends JPanel {
      /**
       * The text area also receives focus listeners through attachHelp.
       */
      private JTextArea jta;

      /**
       * width sets the columns and lines the rows of the area; the vertical scrollbar is always
       * shown and the horizontal one only when needed.
       */
      public MultiLineEditor(int width, int lines) {
         super(new GridLayout(1, 1));
         add( new JScrollPane(jta = new JTextArea(lines, width), 
                              ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, 
                              ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED) );
         jta.setLineWrap(true);
         jta.setWrapStyleWord(true);
      }

      /**
       * prefix here is the full property key, and a missing value shows as empty text.
       */
      public void setData(Map props, String prefix) {
         String s = (String) props.get(prefix);
         jta.setText(s == null ? "" : s);
         jta.setCaretPosition(0); // for backwards case start of text
      }
      
      /**
       * Empty text removes the key instead of storing an empty string, so loading and storing an
       * absent key leaves it absent.
       */
      public Map getData(Map props, String prefix) {
         String s = jta.getText();
         if( s == null || s.length() == 0 ) {
            props.remove(prefix);
         } else {
            props.put(prefix, s);
         }
         return props;
      }

      /**
       * The key is registered on the inner text area, since that is the component that receives
       * focus.
       */
      public void attachHelp(HelpTextPresenter presenter, String key) {
         presenter.registerTo(jta, key);
      }
   }

   /**
    * Special editing component for selecting one from an external List of NumberedStrings.
    * Basically a combobox with most needed GUI elements (showing, changed, …)
    * to handle them.
    */

   private class ExternalComboBox extends JPanel
                                  implements ActionListener, ExternalCombo {
      /**
       * Model and box are kept as fields because fillModel rebuilds the model and translates
       * indices in both directions.
       */
      private JComboBox cbx;
      private NumberedStringComboBoxModel cbm;
      /**
       * Number loaded by setData; -1 when the key was missing or not numeric.
       */
      private int origvalue;
      /**
       * Set by any ActionEvent from the box; getData reads the box only when it is set.
       */
      private boolean changed;
      /**
       * The list stored under externaldatakey in the external data, or null until
       * checkExternalData finds one.
       */
      private List externaldatalist;
      private String externaldatakey;
      /**
       * When true, a leading entry numbered -1 lets the user choose no value.
       */
      private boolean withunselected;
      
      /** needed for later registering the help text */
      private String helpkey;

      public ExternalComboBox( String datakey,
                               boolean withunselected ) {
         super(new GridLayout(1, 1));
         externaldatakey = datakey;
         externaldatalist = null;
         this.withunselected = withunselected;
         add(cbx = new JComboBox(cbm = new NumberedStringComboBoxModel()));
         cbx.addActionListener(this);
         origvalue = -1;
         changed = false;
      }

      /**
       * Rebuilds the entries and picks a selection: forceorig, passed by setData, always goes back
       * to origvalue, otherwise the current choice is kept. Example: with withunselected and data
       * numbered 4 and 7, origvalue 7 selects entry 7; origvalue 9 has no entry, so an extra entry
       * numbered -2 is appended and selected, which getData maps back to 9.
       */
      private void fillModel(boolean forceorig) {
         // Read before clear, since clearing the model loses the selection that a refresh should
         // keep.
         int oldsel = cbm.GUI2NSIdx(cbx.getSelectedIndex());
         cbm.clear();

         if( withunselected ) {
            // is modifying, is maybe already there
            cbm.add( new NumberedString( -1, RB.getString(rb, "cmb.unselected") ) );
         }
         if( externaldatalist != null && externaldatalist.size() > 0 ) {
            Iterator it = externaldatalist.iterator();
            while( it.hasNext() ) {
               cbm.add(((NumberedString) it.next()));
            }
         }
         // Neither an unselected entry nor data: a single disabled entry numbered -1 is shown and
         // no selection is restored.
         if( cbm.getSize() == 0 ) {
            cbm.add( new NumberedString( -1, RB.getString(rb, "cmb.unrepresentable") ) );
            cbx.setSelectedIndex(0);
            cbx.setEnabled(false);
            return;
         }
         // A negative current number (the unselected -1, the -2 entry or no selection) falls back
         // to the loaded value.
         if( oldsel < 0 || forceorig )  {
            oldsel = origvalue;
         }
         // When NS2GUIIdx gives no index for the wanted number, an entry for it has to be added,
         // so the stored number is still represented.
         int newidx = cbm.NS2GUIIdx(oldsel);
         if( newidx < 0 ) {
            // must in all cases be presented
            cbm.add( new NumberedString( -2, RB.getString(rb, "cmb.unrepresentable") ) );
            newidx = cbm.NS2GUIIdx( oldsel = -2 );
         }
         cbx.setSelectedIndex(newidx);
         cbx.setEnabled(true);
         
         // The combo itself is registered with the key kept by attachHelp each time the entries
         // are rebuilt.
         helptextpresenter.registerTo(cbx, helpkey);
      }

      /**
       * Any action marks the choice as made by the user, so getData reads the box instead of
       * origvalue.
       */
      public void actionPerformed (ActionEvent e) {
         changed = true;
      }

      /**
       * A key absent from the map gives null, and the combo then shows only the unselected entry
       * or the disabled entry.
       */
      public void checkExternalData(Map externaldata) {
         externaldatalist = (List) externaldata.get(externaldatakey);
         fillModel(false);
      }
      
      /**
       * A missing or non-numeric value leaves origvalue at -1; parseInt on null throws
       * NumberFormatException, which is caught here.
       */
      public void setData(Map props, String prefix) {
         origvalue = -1;
         try {
            // only one value needed
            origvalue = Integer.parseInt( (String) props.get(prefix));
         } catch( Exception e ) {}

         // forceorig makes the box show the loaded value instead of keeping the previous one.
         fillModel(true);
      }
      
      /**
       * Without a change, origvalue is written back even when it has no entry in the current list.
       * A chosen number below -1, the added -2 entry, also maps to origvalue, and any negative
       * result, such as the -1 unselected entry, removes the key.
       */
      public Map getData(Map props, String prefix) {
         int thevalue;
         if( changed ) {
            thevalue = cbm.GUI2NSIdx(cbx.getSelectedIndex());
            if( thevalue < -1 ) thevalue = origvalue;
         } else {
            thevalue = origvalue;
         }
         if( thevalue < 0 ) {
            props.remove(prefix);
         } else {
            props.put( prefix, Integer.toString(thevalue) );
         }
         return props;
      }

      /**
       * The arrow button or the box gets the key now, and the key is kept for fillModel, which
       * registers the box again after every rebuild.
       */
      public void attachHelp(HelpTextPresenter presenter, String key) {
         presenter.registerTo(getFocusComponentForJComboBox(cbx), key);

         helpkey = key;
      }
   }

   /**
    * Special editing component for selecting one pair from an external List of
    * Lists of NumberedStrings.
    * Basically two coordinated comboboxes with most needed GUI elements
    * (showing, changed, …) to handle them.
    */

   private class ExternalDoubleComboBox extends JPanel
                                        implements ActionListener, ExternalCombo {
      /**
       * The first box chooses a key and the second one of the values listed for that key.
       */
      private JComboBox keycbx;
      private JComboBox valuecbx;
      private NumberedStringComboBoxModel keycbm;
      private NumberedStringComboBoxModel valuecbm;
      /**
       * Key and value numbers loaded by setData, each -1 when missing or not numeric.
       */
      private int origkey;
      private int origvalue;
      private boolean changed;
      /**
       * Parallel lists: entry i of externalkeys belongs with the value list at i of
       * externalvalues.
       */
      private List externalkeys;
      private List externalvalues;
      private String externaldatakey;
      private boolean withunselected;
      
      /** needed for later registering the help text */
      private String helpkey;

      public ExternalDoubleComboBox( String datakey,
                                     boolean withunselected ) {

         // Left-aligned flow layout without gaps keeps the two boxes side by side.
         super(new FlowLayout(FlowLayout.LEFT, 0, 0));
         externaldatakey = datakey;
         externalkeys = new ArrayList();
         externalvalues = new ArrayList();
         this.withunselected = withunselected;
         add(keycbx = new JComboBox(keycbm = new NumberedStringComboBoxModel()));
         add(valuecbx = new JComboBox(valuecbm = new NumberedStringComboBoxModel()));
         // An empty border of three pixels on the right of the key box separates it from the value
         // box.
         keycbx.setBorder( BorderFactory.createEmptyBorder(0,0,0,3) );

         keycbx.addActionListener(this);
         valuecbx.addActionListener(this);

         origkey = -1;
         origvalue = -1;
         changed = false;
      }

      /**
       * Same selection rules as ExternalComboBox.fillModel, applied to the key box, after which
       * the value box is rebuilt for the chosen key.
       */
      private void fillModel(boolean forceorig) {
         int oldkey = keycbm.GUI2NSIdx(keycbx.getSelectedIndex());
         keycbm.clear();

         if( withunselected ) {
            // is modifying, is maybe already there
            keycbm.add( new NumberedString( -1, RB.getString(rb, "cmb.unselected") ) );
         }
         if( externalkeys != null && externalkeys.size() > 0 ) {
            Iterator it = externalkeys.iterator();
            while( it.hasNext() ) {
               keycbm.add(((NumberedString) it.next()));
            }
         }
         if( keycbm.getSize() == 0 ) {
            keycbm.add( new NumberedString( -1, RB.getString(rb, "cmb.unrepresentable") ) );
            keycbx.setSelectedIndex(0);
            keycbx.setEnabled(false);
            return;
         }
         // A negative or missing current key, or forceorig from setData, falls back to the loaded
         // key.
         if( oldkey < 0 || forceorig ) oldkey = origkey;
         int newidx = keycbm.NS2GUIIdx(oldkey);
         if( newidx < 0 ) {
            // must in all cases be presented
            keycbm.add( new NumberedString( -2, RB.getString(rb, "cmb.unrepresentable") ) );
            newidx = keycbm.NS2GUIIdx( oldkey = -2 );
         }
         keycbx.setSelectedIndex(newidx);
         keycbx.setEnabled(true);
         
         helptextpresenter.registerTo(keycbx, helpkey);
         fillValues();
      }

      /**
       * Fills the value box for the selected key. While values are added, the box shows the shared
       * empty interimcbm instead of valuecbm. The value list index is the key box index minus one
       * when the unselected entry leads. Example: with withunselected and keys 5 and 8, choosing
       * key 8 at box index 2 reads externalvalues at index 1.
       */
      private void fillValues() {
         valuecbm.clear();
         valuecbx.setModel(interimcbm);
         int keyidx = keycbx.getSelectedIndex();
         int thekey = keycbm.GUI2NSIdx(keyidx);
         // Only non-negative key numbers have a value list; the -1 unselected entry and the -2
         // added entry fall through to the message below.
         if( thekey > -1 ) {
            List valuelist = (List) 
                              externalvalues.get(keyidx
                                                   -
                                                 (withunselected ? 1 : 0)
                                                );
            if( valuelist != null && valuelist.size() > 0 ) {
               Iterator it = valuelist.iterator();
               while( it.hasNext() ) {
                  valuecbm.add((NumberedString) it.next());
               }
               valuecbx.setModel(valuecbm);
               valuecbx.setEnabled(true);
               // For the loaded key the loaded value is preselected when it is listed; any other
               // key, or an unlisted value, selects the first value.
               int vidx =   thekey == origkey && origvalue > -1
                          ? valuecbm.NS2GUIIdx(origvalue)
                          : 0;
               valuecbx.setSelectedIndex(vidx < 0 ? 0 : vidx);

               helptextpresenter.registerTo(valuecbx, helpkey);
               return;
            }
         }

         // Show error message
         valuecbm.add( new NumberedString( -2, RB.getString(rb, "cmb.novalue") ) );
         // The single message entry is numbered -2 and the box is disabled, so no value can be
         // chosen.
         valuecbx.setModel(valuecbm);
         valuecbx.setSelectedIndex(0);
         valuecbx.setEnabled(false);
      }

      /**
       * Any change marks the pair as edited, but only a change in the key box rebuilds the value
       * box.
       */
      public void actionPerformed (ActionEvent e) {
         changed = true;
         if( e.getSource() == keycbx ) fillValues();
      }

      /**
       * Expects a flat list alternating key and value list: key, list, key, list and so on. A
       * trailing key without a list is dropped by the break. Example: [A, [a1, a2], B] keeps only
       * A with its two values.
       */
      public void checkExternalData(Map externaldata) {
         externalkeys.clear();
         externalvalues.clear();
         List data = (List) externaldata.get(externaldatakey);
         if( data != null ) {
            Iterator it = data.iterator();
            NumberedString ns;
            List valuelist;
            while( it.hasNext() ) {
               ns = (NumberedString) it.next();

               if( ! it.hasNext() ) break;
               valuelist = (List) it.next();
               
               externalkeys.add(ns);
               externalvalues.add(valuelist);
            }
         }
         fillModel(false);
      }
      
      /**
       * Reads prefix.key, then prefix.value, e.g. "db.key" and "db.value" for prefix "db". A
       * missing or bad key ends the parse before the value, so origvalue also stays -1.
       */
      public void setData(Map props, String prefix) {
         origkey = -1;
         origvalue = -1;
         try {
            // first key, then value
            origkey = Integer.parseInt( (String) props.get(prefix + ".key"));
            origvalue = Integer.parseInt( (String) props.get(prefix + ".value"));
         } catch( Exception e ) {}

         fillModel(true);
      }
      
      /**
       * The key is chosen as in ExternalComboBox.getData, but the value is always taken from the
       * value box's current selection, even when nothing was changed. A negative key removes both
       * entries.
       */
      public Map getData(Map props, String prefix) {
         int thevalue;
         if( changed ) {
            thevalue = keycbm.GUI2NSIdx(keycbx.getSelectedIndex());
            if( thevalue < -1 ) thevalue = origkey;
         } else {
            thevalue = origkey;
         }
         if( thevalue < 0 ) {
            props.remove(prefix + ".key");
            props.remove(prefix + ".value");
         } else {
            props.put( prefix + ".key", Integer.toString(thevalue) );
            props.put( prefix + ".value",
                       Integer.toString
                        (  valuecbm.GUI2NSIdx(valuecbx.getSelectedIndex()) ));
         }
         return props;
      }

      public void attachHelp(HelpTextPresenter presenter, String key) {
         // Both boxes share one help key, so focusing either shows the same text.
         presenter.registerTo(getFocusComponentForJComboBox(keycbx), key);
         presenter.registerTo(getFocusComponentForJComboBox(valuecbx), key);

         helpkey = key;
      }
   }

   /**
    * Special editing component for font selection
    * Basically a combobox with a checkbox for all available fonts
    * in one line. 
    */

   private class FontChoice extends JPanel implements ActionListener {
      /**
       * Combo of all family names plus toggle buttons for bold and italic; together they make up
       * one font setting.
       */
      private JComboBox family;
      private JToggleButton bold;
      private JToggleButton italic;

      public FontChoice() {
         super();
         family = new JComboBox(fontnames);
         // Button labels are looked up in rb once, at construction.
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
       * Reads prefix.family, prefix.bold and prefix.italic. A missing or unknown family selects
       * index 0, the first name in fontnames, and a flag other than "true" in any letter case
       * clears its button.
       */
      public void setData(Map props, String prefix) {
         String fontfamily = (String) props.get(prefix + ".family");
         if( fontfamily == null ) {
            fontfamily = fontnames[0];
         }
         int rawnum = 0;
         for( int j = 0; j < fontnames.length; j++ ) {
            if( fontnames[j].equals(fontfamily) ) {
               rawnum = j;
               break;
            }
         }
         family.setSelectedIndex(rawnum);
         String stored;
         stored = (String) props.get(prefix + ".bold");
         bold.setSelected(stored != null && new Boolean(stored).booleanValue());
         stored = (String) props.get(prefix + ".italic");
         italic.setSelected(stored != null && new Boolean(stored).booleanValue());
         setInternalFont();
      }
      
      /**
       * All three keys are always written, the flags as "true" or "false", even when the user
       * changed nothing.
       */
      public Map getData(Map props, String prefix) {
         props.put(prefix + ".family", family.getSelectedItem().toString());
         props.put(prefix + ".bold", new Boolean(bold.isSelected()).toString());
         props.put(prefix + ".italic", new Boolean(italic.isSelected()).toString());
         return props;
      }

      /**
       * Any change to family or style updates the preview right away.
       */
      public void actionPerformed (ActionEvent e) {
         setInternalFont();
      }

      /**
       * Previews the choice by giving the combo and both buttons the selected family and style at
       * the combo's current size. Example: bold and italic both selected give Font.BOLD |
       * Font.ITALIC.
       */
      private void setInternalFont() {
         Font oldfont = family.getFont();
         boolean isbold = bold.isSelected();
         boolean isitalic = italic.isSelected();
         int style = isbold ? ( isitalic ? Font.BOLD | Font.ITALIC : Font.BOLD )
                            : ( isitalic ? Font.ITALIC : Font.PLAIN );
         Font newfont = new Font(family.getSelectedItem().toString(),
                                 style, oldfont.getSize());
         family.setFont(newfont);
         bold.setFont(newfont);
         italic.setFont(newfont);
      }

      public void attachHelp(HelpTextPresenter presenter, String key) {
         presenter.registerTo(getFocusComponentForJComboBox(family), key);
         presenter.registerTo(bold, key);
         presenter.registerTo(italic, key);
      }
   }

   /**
    * Special editing component for filename or directory selection.
    *
    * Consists of a textfield for the name and a button to select it via
    * browsing. Offers the option to display only directories.
    */

   private class FileNameChoice extends JPanel {

      private JTextField namefield;
      private JButton selboxbutton;
      private JFileChooser jfc;
      private String filterdesc;

      /**
       * A fieldsize below 1 becomes 50 columns; desc becomes the filter description and the text
       * of the chooser's approve button.
       */
      public FileNameChoice(int fieldsize, boolean filterdironly,
			    String filterexts, String desc ) {
	 super();

	 namefield = new JTextField(fieldsize < 1 ? 50 : fieldsize);
	 selboxbutton = new JButton("...");

	 filterdesc = desc == null ? "" : desc;

	 setLayout(new BorderLayout());
	 add(BorderLayout.CENTER, namefield);
	 add(BorderLayout.EAST, selboxbutton);

	 jfc = new JFileChooser();
	 FileFilter ff;

	 // Directory-only mode hides files in the chooser, because the filter lets files pass only
	 // when not dironly.
	 if( filterdironly ) {
	    ff = new MyFileFilter(true, filterdesc);
	 } else {
	    ff = new MyFileFilter(filterexts, filterdesc);
	 }

	 jfc.setFileFilter(ff);
	 // Files and directories can both be chosen; what is shown is limited by the filter above.
	 jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	 selboxbutton.addActionListener( new ActionListener() {
		 public void actionPerformed(ActionEvent e) {
		    // The chooser starts at the path currently typed in the field, and the chosen file's
		    // absolute path replaces the text only when the user approves.
		    jfc.setCurrentDirectory(new File(namefield.getText()));
		    if( jfc.showDialog(PropertiesEditorXML.this,
			               filterdesc) 
			== 
			JFileChooser.APPROVE_OPTION )
		       namefield.setText(jfc.getSelectedFile().getAbsolutePath());
		 }
	       }
				    );
      }

      /**
       * Sets the field text; loadToElement passes the raw value, so a missing key clears the
       * field.
       */
      public void setFilename(String filename ) {
	 namefield.setText(filename);
      }

      public String getFilename() {
	 return namefield.getText();
      }
      
      /**
       * Text field and browse button share one help key.
       */
      public void attachHelp(HelpTextPresenter presenter, String key) {
         presenter.registerTo(namefield, key);
         presenter.registerTo(selboxbutton, key);
      }
   }
   
   /**
    * Special combobox with L&F names for L&F selection
    */

   private static class LookAndFeelComboBox extends JComboBox {

      /**
       * Installed look-and-feel list, in the same order as the items after the optional leading
       * "none" entry.
       */
      private UIManager.LookAndFeelInfo[] lafi;
      private boolean withempty;

      public LookAndFeelComboBox(ResourceBundle rb, boolean withempty){
         super();

         this.withempty = withempty;

         lafi = UIManager.getInstalledLookAndFeels();
         // The "none" entry is added when requested, or when no look and feel is installed.
         if (withempty || lafi.length == 0 )
            addItem( RB.getString( rb, "lnf.none" ) );
            
         for (int i = 0; i < lafi.length; i++)
            addItem( lafi[i].getName() );
      }

      public void setSelectedLookAndFeel(String lnfclass) {

         // Example: withempty and a match at list index 2 select item 3, because the "none" entry
         // comes first.
         for (int i = 0; i < lafi.length; i++) {
            if( lafi[i].getClassName().equals(lnfclass) ) {
               setSelectedIndex(i + (withempty ? 1 : 0));
               return;
            }
         }
         // not in list: select no L&F
         if (withempty) setSelectedIndex(0);
      }

      /**
       * The selected item index is turned back into a list index, minus one when the "none" entry
       * leads, and that entry's class name is returned.
       */
      public String getSelectedLookAndFeel() {
         if( withempty ) {

            int selidx = getSelectedIndex();

            // "-" means no own L&F
            return selidx == 0 ? "-" : lafi[selidx - 1].getClassName();
         } else {
            return lafi[getSelectedIndex()].getClassName();
         }
      }
   }

   /**
    * A file filter for the filesel component of PropertyControlElements.
    *
    * Presents the set of allowed extensions.
    */

   private static class MyFileFilter extends FileFilter {
      /**
       * A null set accepts every extension.
       */
      private Set allowedexts = null;
      private String description = null;
      
      /**
       * When set, files are refused and only directories are shown.
       */
      private boolean dironly = false;

      public MyFileFilter() {
	 super();
      }

      public MyFileFilter(boolean dironly) {
	 super();
	 this.dironly = dironly;
      }

      public MyFileFilter(boolean dironly, String descr) {
	 super();
	 this.dironly = dironly;
	 this.description = descr;
      }

      /**
       * exts: List of allowed extensions, ';' as delimiter without '.'
       */ 
      
      public MyFileFilter(String exts, String descr) {
         super();
         setExtensions(exts);
         this.description = descr;
      }

      /**
       * Directories always pass so the user can move between them. Files pass only when dironly is
       * off and either no extension set exists or the lower-cased extension is in the set; a file
       * without an extension gives null, which never matches.
       */
      public boolean accept(File f) {
         if( f != null )
	    if (f.isDirectory()
		||
		(f.isFile()
		 && !dironly
		 && (allowedexts == null
		     || allowedexts.contains( getExtension(f) ) ) ) )
	       return true;
	    else 
	       return false;
	 else
	    return false;
      }

      /**
       * The text after the last dot, lower-cased. A dot at position 0 or at the end gives null.
       * Example: "Data.XML" gives "xml", while ".profile" and "name." give null.
       */
      private String getExtension( File f ) {
         if( f != null ) {
            String filename = f.getName();
            int i = filename.lastIndexOf('.');
            if( i>0 && i<filename.length()-1 ) {
               return filename.substring(i+1).toLowerCase();
            };
         }
         return null;
      }
      
      /**
       * Null, empty or "*" accept all; otherwise the ';'-separated tokens are stored lower-cased.
       * Example: "TXT;csv" gives {txt, csv}, and StringTokenizer skips the empty token between two
       * adjacent semicolons.
       */
      public void setExtensions(String exts) {
         if( exts == null
	     ||
	     exts.length()==0
	     ||
	     "*".equals(exts) ) {
	    allowedexts = null;
	 } else {
	    allowedexts = new HashSet();
	    StringTokenizer tokenizer = new StringTokenizer(exts, ";");
	    while( tokenizer.hasMoreTokens() ) {
	       allowedexts.add(tokenizer.nextToken().toLowerCase());
	    }
	 }
      }

      /**
       * Never returns null, so the chooser always gets a text.
       */
      public String getDescription() {
	 return description == null ? "" : description;
      }

      public void setDescription(String description) {
	 this.description = description;
      }
   }

   /* Item helper class handed from the parser to the building class */

   private class PropertyControlElement {
      /**
       * c is built on the first getComponent call and reused afterwards; attribs holds the
       * remaining XML attributes plus the internal lists _KEYS, _VALUES and _LOCALES.
       */
      private Component c;
      private int type;
      private String name;
      private String property;
      private Map attribs;

      /**
       * @param startattribs the attributes map received by the parser
       */

      public PropertyControlElement(Map startattribs) {
         // TYPE has to be present, since toUpperCase is called on it; an unknown name gives -1.
         type = proptypelist.indexOf( ((String) startattribs.get("TYPE")).toUpperCase() );
         name = (String) startattribs.get("NAME");
         property = (String) startattribs.get("PROP");
         // Without PROP, the item name doubles as the property key.
         if( property == null ) {
             property = name;
         }
         // The consumed attributes are removed, so attribs keeps only type-specific ones such as
         // SIZE, DIRONLY or KEY.
         startattribs.remove("TYPE");
         startattribs.remove("NAME");
         startattribs.remove("PROP");
         attribs = new HashMap();
         if( startattribs != null ) {
            attribs.putAll(startattribs);
         }
      }

      /**
       * Example: name "logdir" and addkey "label" look up "logdir.label", with the prefix in front
       * if one is set.
       */
      private String getRBString( String addkey ) {
         return getRBStringWithPrefix( name + "." + addkey );
      }
      
      /**
       * Keeps two parallel lists: stored values in _KEYS and their display texts in _VALUES,
       * looked up with the prefix. COMBO shows _VALUES, and load and store translate by index
       * through _KEYS. Example: alternatives with values "a" and "b" give _KEYS [a, b], and
       * choosing the second item stores "b".
       */
      public void addAlternative(String key, String value) {
         List thekeys = (List) attribs.get("_KEYS");
         List thevalues = (List) attribs.get("_VALUES");
         if( thekeys == null ) {
            thekeys = new ArrayList();
            attribs.put("_KEYS", thekeys);
            thevalues = new ArrayList();
            attribs.put("_VALUES", thevalues);
         }
         thekeys.add(key);
         thevalues.add(getRBStringWithPrefix(value));
      }

      /**
       * Empty or null parts are left out. Example: ("de", "AT", "") gives "de_AT", and ("en",
       * null, null) gives "en".
       */
      public void addLocale(String language, String country,
                            String variant) {
         List thelocales = (List) attribs.get("_LOCALES");
         if( thelocales == null ) {
            thelocales = new ArrayList();
            attribs.put("_LOCALES", thelocales);
         }
         thelocales.add( language + (country != null && country.length() > 0 ?
                                     "_" + country : "") +
                         (variant != null && variant.length() > 0 ?
                          "_" + variant : "") );
      }

      /**
       * Replaces any locales listed one by one so far.
       */
      public void setAllLocales() {
         attribs.put("_LOCALES", LocaleSelector.getSortedAvailableLocales());
      }

      /**
       * Also replaces the list, so the last of these children wins.
       */
      public void setAllLanguages() {
         attribs.put("_LOCALES", LocaleSelector.getAllLanguageLocalesList());
      }

      /**
       * set a custom combo data for later use
       *
       * @param content List with content
       */

      public void setCustomCombo(List content) {
         // Replaces all items, then reselects the previous item if it is among the new ones; a
         // non-editable combo ignores a value that is not listed.
         JComboBox cmb = (JComboBox ) c;
         Object selecteditem = cmb.getSelectedItem();
         cmb.removeAllItems();
         Iterator it = content.iterator();
         while( it.hasNext() ) {
            cmb.addItem(it.next());
         }
         if( selecteditem != null ) {
            cmb.setSelectedItem(selecteditem);
         }
      }

      /**
       * A missing attribute (parseInt on null throws NumberFormatException), non-numeric text or a
       * value that is not a String all give defaultvalue.
       */
      private int getIntAttrib(String key, int defaultvalue) {
         try {
            return Integer.parseInt((String) attribs.get(key));
         } catch( NullPointerException npe ) {
            return defaultvalue;
         } catch( NumberFormatException nfe ) {
            return defaultvalue;
         } catch( ClassCastException cce ) {
            return defaultvalue;
         }
      }
      
      /**
       * Boolean.valueOf gives true only for the text "true" in any letter case.
       */
      private boolean getBooleanAttrib(String key, boolean defaultvalue) {
         try {
            return (Boolean.valueOf((String) attribs.get(key))).booleanValue();
         } catch( NullPointerException npe ) {
            return defaultvalue;
         } catch( NumberFormatException nfe ) {
            return defaultvalue;
         } catch( ClassCastException cce ) {
            return defaultvalue;
         }
      }
      
      /**
       * A missing attribute gives defaultvalue.
       */
      private String getStringAttrib(String key, String defaultvalue) {
         try {
            String retval = (String) attribs.get(key);
            return retval == null ? defaultvalue : retval;
         } catch( NullPointerException npe ) {
            return defaultvalue;
         } catch( NumberFormatException nfe ) {
            return defaultvalue;
         } catch( ClassCastException cce ) {
            return defaultvalue;
         }
      }
      
      /**
       * Builds the widget for the type on the first call and registers its help key name +
       * ".help"; later calls return the cached widget. Default widths are 6 columns for INT, 8 for
       * FLOAT and 50 for STRING.
       */
      public Component getComponent() {
         String helpkey = name + ".help";
         if( c == null ) {
            switch(type) {
               case INT:     c = new JTextField(getIntAttrib("SIZE", 6));
                             helptextpresenter.registerTo(c, helpkey);
                             break;
               case FLOAT:   c = new JTextField(getIntAttrib("SIZE", 8));
                             helptextpresenter.registerTo(c, helpkey);
                             break;
               case STRING:  c = new JTextField(getIntAttrib("SIZE", 50));
                             helptextpresenter.registerTo(c, helpkey);
                             break;
               case BOOL:    c = new JCheckBox();
                             helptextpresenter.registerTo(c, helpkey);
                             break;
               // The item needs at least one ALTERNATIVE child, since _VALUES is read here.
               // _VALUES is removed once shown, while _KEYS stays for translating values.
               case COMBO:   c = new JComboBox();
                             Iterator it = ((List) attribs.get("_VALUES")).iterator();
                             while( it.hasNext() ) {
                                ((JComboBox) c).addItem(it.next());
                             }
                             attribs.remove("_VALUES");
                             helptextpresenter.registerTo(
                                                getFocusComponentForJComboBox(
                                                   (JComboBox) c), helpkey);
                             break;
               // Family box and both toggle buttons are registered inside attachHelp.
               case FONT: c = new FontChoice();
                             ((FontChoice) c).attachHelp(helptextpresenter, helpkey);
                             break;
               // true adds the "none" entry, which storeToMap saves as "-".
               case LNF:     c = new LookAndFeelComboBox(rb, true);
                             helptextpresenter.registerTo(
                                                getFocusComponentForJComboBox(
                                                   (JComboBox) c), helpkey);
                             break;
               // Display texts come from the keys "slaf.theme." plus each theme name, while _KEYS
               // holds the raw names, so loading and storing translate by index as for COMBO.
               case SLAFTHEME: c = new JComboBox();
                             Iterator it2 = Arrays.asList(slafthemes).iterator();
                             while( it2.hasNext() ) {
                                ((JComboBox) c).addItem(RB.getString(rb, "slaf.theme." + it2.next()));
                             }
                             attribs.put("_KEYS", Arrays.asList(slafthemes));
                             helptextpresenter.registerTo(
                                                getFocusComponentForJComboBox(
                                                   (JComboBox) c), helpkey);
                             break;
               // Stays empty until setCustomCombo supplies its items.
               case CUSTOMCOMBO:   c = new JComboBox();
                             helptextpresenter.registerTo(c, helpkey);
                             break;
               // The label text passed to the chooser is looked up with the prefix, unlike the
               // label shown next to the field.
               case FILENAME: c = new FileNameChoice( getIntAttrib("SIZE", 50),
	    				                      getBooleanAttrib("DIRONLY", false),
	    				                      getStringAttrib("FILEEXT", null),
	    				                      getRBString("label")
							    );
			     ((FileNameChoice) c).attachHelp(helptextpresenter, helpkey);
                             break;
               // FLAGMODE defaults to "normallanguage" and is upper-cased before conversion; the
               // flag height defaults to 12.
               case LOCALE:  c = LocaleSelector.getComboBox(
                                    (List) attribs.get("_LOCALES"),
                                    LocaleFlagTypes.instance.symbolToNumeric(getStringAttrib("FLAGMODE", "normallanguage").toUpperCase()),
                                    getIntAttrib("FLAGHEIGHT", 12),
                                    getBooleanAttrib("SHOWISOCODE", false)
                                 );
                             // The locale list is dropped once the combo has been built from it.
                             attribs.remove("_LOCALES");
                             helptextpresenter.registerTo(
                                                getFocusComponentForJComboBox(
                                                   (JComboBox) c), helpkey);
                             break;
               // KEY names the entry in the external data map, "__" when the attribute is absent.
               case EXTERNALCOMBO:
                             c = new ExternalComboBox(
                                    getStringAttrib("KEY", "__"),
                                    getBooleanAttrib("UNSELECTABLE", true)
                                 );
                             ((ExternalComboBox) c).attachHelp(helptextpresenter, helpkey);
                             break;
               case EXTERNALDOUBLECOMBO:
                             c = new ExternalDoubleComboBox(
                                    getStringAttrib("KEY", "__"),
                                    getBooleanAttrib("UNSELECTABLE", true)
                                 );
                             ((ExternalDoubleComboBox) c).attachHelp(helptextpresenter, helpkey);
                             break;
               // SIZE and LINES default to 50 columns and 5 rows.
               case MULTILINE:
                             c = new MultiLineEditor(
                                    getIntAttrib("SIZE", 50),
                                    getIntAttrib("LINES", 5)
                                 );
                             ((MultiLineEditor) c).attachHelp(helptextpresenter, helpkey);
                             break;
             }
         }
         // The component as a whole is also registered under the help key, in addition to the
         // inner parts registered above; this makes name + ".help" the presenter's last key.
         if( c != null ) helptextpresenter.registerTo(c, name + ".help");
         return c;
      }

      public int getType() { return type; }

      public String getName() {
         return name;
      }

      public String getProperty() {
         return property;
      }

      /**
       * A Properties object is read with getProperty, so its default properties count; any other
       * Map is read with get.
       */
      public void loadToElement(Map m) {
         String rawvalue = (String) (m instanceof Properties ?
	                              ((Properties) m).getProperty(property)
                                      :
	                              (String) m.get(property)
	                            );
         switch(type) {
            case INT:  // note the fall-through from INT over FLOAT to STRING!
            case FLOAT:
            // Text fields show the raw string unchanged, and the caret is moved to the start so
            // long values show their beginning.
            case STRING: ((JTextField) c).setText(rawvalue);
                         ((JTextField) c).setCaretPosition(0);
                         break;
            // Only "true" in any letter case checks the box; a missing value clears it.
            case BOOL:   ((JCheckBox) c).setSelected(new Boolean(rawvalue).booleanValue());
                         break;
            case COMBO:  // again fall-through
            case SLAFTHEME:
                         // The raw value is looked up in _KEYS; an unknown or missing value, or a
                         // missing list, selects the first entry.
                         int rawnum = -1;
                         try {
                         rawnum = ((List) attribs.get("_KEYS")).indexOf(rawvalue);
                         } catch( NullPointerException npe ) {}
                         if( rawnum < 0 ) {
                            rawnum = 0;
                         }
                         ((JComboBox) c).setSelectedIndex(rawnum);
                         break;
            // Composite widgets read their own derived keys, so they get the whole map and the
            // property key.
            case FONT:   ((FontChoice) c).setData(m, property);
                         break;
            case LNF:    ((LookAndFeelComboBox) c).setSelectedLookAndFeel(rawvalue);
                         break;
            case CUSTOMCOMBO: // one more
            case LOCALE:
                         ((JComboBox) c).setSelectedItem((String) rawvalue);
                         break;
            case FILENAME:
       			 ((FileNameChoice) c).setFilename((String) rawvalue);
      			 break;
            case EXTERNALCOMBO:
                         ((ExternalComboBox) c).setData(m, property);
                         break;
            case EXTERNALDOUBLECOMBO:
                         ((ExternalDoubleComboBox) c).setData(m, property);
                         break;
            case MULTILINE:
                         ((MultiLineEditor) c).setData(m, property);
                         break;
         }
      }

      public void storeToMap(Map m) {
         String s;
         switch(type) {
            case INT:                
                                // Non-empty text is parsed and written back in normal form, e.g.
                                // "042" is stored as "42". Empty text leaves an existing key in m
                                // untouched.
                                s = ((JTextField) c).getText();
                                if( s != null && s.length() > 0 ) {
                                   try {
                                      int x = Integer.parseInt(s); 
                                      m.put(property, Integer.toString(x));
                                   } catch( NumberFormatException ee ) {
                                      // The error message gets the item's label, and the early
                                      // return skips writing the key.
                                      if( footer != null )
                                         footer.setText(MF.format(RB.getString(rb, "numeric.error"),
                                                                  RB.getString(rb, name + ".label")));
                                      return;
                                   }
                                }
                                break;
            case STRING:        
                                // Empty text removes the key.
                                s = ((JTextField) c).getText();
                                if( s != null && s.length() > 0 )
                                   m.put(property, s );
                                else
                                   m.remove(property);
                                break;
            case BOOL:   
                                // Always written, as "true" or "false".
                                m.put(property, new Boolean(((JCheckBox) c).isSelected()).toString());
                                break;
            case COMBO:
            case SLAFTHEME:  // again!
                                // Stores the _KEYS entry at the selected index, not the shown
                                // text.
                                m.put(property, ((List) attribs.get("_KEYS")).get(((JComboBox) c).getSelectedIndex()));
                                break;
            case FONT:
                                ((FontChoice) c).getData(m, property);
                                break;
            case LNF:    
                                // Stores the class name, or "-" for the "none" entry.
                                m.put(property, ((LookAndFeelComboBox) c).getSelectedLookAndFeel());
                                break;
            case CUSTOMCOMBO:  // yet another one
            case LOCALE:
                                // Stores the selected item's text.
                                m.put(property, ((JComboBox) c).getSelectedItem().toString());
                                break;
            case FILENAME:
			 // Stores the text as typed, even when empty.
			 m.put(property, ((FileNameChoice) c).getFilename());
			 break;
            case EXTERNALCOMBO:
                                ((ExternalComboBox) c).getData(m, property);
                                break;
            case EXTERNALDOUBLECOMBO:
                                ((ExternalDoubleComboBox) c).getData(m, property);
                                break;
            case MULTILINE:
                                ((MultiLineEditor) c).getData(m, property);
                                break;
            case FLOAT:        
                                // Example: "3,5" is stored as "3.5", and "2" as "2.0", which is
                                // the form Double.toString gives.
                                s = ((JTextField) c).getText();
                                if( s != null && s.length() > 0 ) {
                                   try {
				      // also accepts a decimal comma
                                      double x = Double.parseDouble(s.replace(',', '.')); 
                                      m.put(property, Double.toString(x));
                                   } catch( NumberFormatException ee ) {
                                      if( footer != null )
                                         footer.setText(MF.format(RB.getString(rb, "numeric.error"),
                                                                  RB.getString(rb, name + ".label")));
                                      return;
                                   }
                                }
                                break;
         }
      }
   }

  /**
   * helper class for building PropertyControlElements
   */

   private class PropertyControlBuilder implements ContentHandler {
     
      /**
       * Becomes a JTabbedPane when the first PAGE closes, or at document end a single JScrollPane
       * when no page has closed.
       */
      private JComponent maincomponent;
      private Locator locator;
      private List pcbpropertycontrolers;
      private Map pcbcustomcombos;
      private Set pcbexternalcombos;
      /**
       * Collects rows until a PAGE or the document ends; ITEM, LINE or LABEL create it when it is
       * null.
       */
      private JPanel currentpanel;
      /**
       * Set when an ITEM starts; ALTERNATIVE and locale children add to it, and its end tag places
       * it.
       */
      private PropertyControlElement currentelement;
      private String currentpagename;
      
      public PropertyControlBuilder() {
         super();
         pcbpropertycontrolers = new LinkedList();
         pcbcustomcombos = new HashMap();
         pcbexternalcombos = new HashSet();
      }

      public JComponent getMainComponent() { return maincomponent; }

      public List getPropertyControlers() { return pcbpropertycontrolers; }

      public Map getCustomCombos() { return pcbcustomcombos; }

      public Set getExternalCombos() { return pcbexternalcombos; }
      
      /**
       * Adds an empty panel with the expanding constraint so it takes the remaining space, sets a
       * 10-pixel margin and registers the panel with the empty help key. Expects currentpanel to
       * have been created by an ITEM, LINE or LABEL.
       */
      private JPanel getFinishedCurrentPanel() {
         // discharge any GC vertical shift from last entry
         currentpanel.add(new JPanel(), GBC.expandingtableC);
         currentpanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

         helptextpresenter.registerTo(currentpanel, "");
         return currentpanel;
      }

      /**
       * Kept so that init can report the position of a parse error.
       */
      public void setDocumentLocator( Locator locator ) {
         this.locator = locator;
      }

      public Locator getDocumentLocator() { return locator; }

      public void startDocument()
      throws SAXException {}

      public void endDocument()
      throws SAXException {
         // Only documents that produced no tabs get the single panel here; once tabs exist,
         // maincomponent is kept.
         if( maincomponent == null ) maincomponent = new JScrollPane(getFinishedCurrentPanel());
         // Cleared so init prints no position once the document has ended.
         locator = null;
      }

      public void startElement( String namespaceURI,
			        String localName,
			        String qName, // rawName 
			        Attributes atts )
      throws SAXException {
         // Attribute names are upper-cased, so lookups ignore their case; values keep theirs.
         int attslength = atts.getLength();
         Map attsmap = new HashMap();
         for( int i = 0; i < attslength; i++ )
            attsmap.put(atts.getLocalName(i).toUpperCase(), atts.getValue(i));

         // Element names are upper-cased too, so "item" and "ITEM" are treated alike.
         localName = localName.toUpperCase();

         if( "ITEM".equals(localName) ) {
            // The element is only placed when its end tag arrives, after any child elements have
            // added to it.
            currentelement = new PropertyControlElement(attsmap);

         } else if( "PAGE".equals(localName) ) {
            // The name is kept until the page ends and becomes the tab title then.
            currentpagename = (String) attsmap.get("NAME");
	    
         } else if( "LINE".equals(localName) ) {
            if( currentpanel == null ) {
               currentpanel = new JPanel(GBC.gbl);
	    }
            // A horizontal separator takes a row of its own.
            currentpanel.add(new JSeparator(), GBC.separatorHC);
            
         } else if( "LABEL".equals(localName) ) {
            if( currentpanel == null ) {
               currentpanel = new JPanel(GBC.gbl);
	    }
            // NAME is a resource key in rb, looked up without the prefix.
            currentpanel.add( new JLabel(RB.getString(rb, (String) attsmap.get("NAME")) ),
                              GBC.rhorizelemC
		     	    );
            
         } else if( "ALTERNATIVE".equals(localName) ) {
            // This and the following children apply to the last ITEM started: VALUE is the stored
            // value and NAME the resource key of the display text.
            currentelement.addAlternative( (String) attsmap.get("VALUE"),
                                           (String) attsmap.get("NAME") );
         } else if( "LOCALE".equals(localName) ) {
            currentelement.addLocale( (String) attsmap.get("LANGUAGE"),
                                      (String) attsmap.get("COUNTRY"),
                                      (String) attsmap.get("VARIANT") );
         } else if( "ALLLOCALES".equals(localName) ) {
            currentelement.setAllLocales();
         } else if( "ALLLANGUAGES".equals(localName) ) {
            currentelement.setAllLanguages();
         }
      }

      public void endElement( String namespaceURI,
                              String localName,
                              String qName ) // rawName
      throws SAXException {
         localName = localName.toUpperCase();

         if( "ITEM".equals(localName) ) {
            // getComponent builds the widget here; an item whose type gives none is skipped
            // entirely, with no label and no entry in any list.
            if( currentelement == null || currentelement.getComponent() == null )
               return;
            String labelname;
            if( currentpanel == null ) currentpanel = new JPanel(GBC.gbl);
            // The label key has no prefix. setElementTitle attaches the label to the presenter's
            // last key, which getComponent just set to name + ".help", so the help text later
            // starts with the label.
            labelname = RB.getString(rb, currentelement.getName() + ".label");
            // handed off to field focus helptext this way
            helptextpresenter.setElementTitle(labelname);
            QSwingUtilities.addLabelAndElementToPanel( currentpanel, labelname,
                                                       currentelement.getComponent(),
                                                       GBC.elemC, GBC.relemC
                                                    );
            // Custom combos are indexed by property key and external combos collected, so
            // setCustomCombo and setExternalData can reach them later.
            if( currentelement.getType() == CUSTOMCOMBO )
                pcbcustomcombos.put(currentelement.getProperty(), currentelement);
            else if( currentelement.getType() == EXTERNALCOMBO ||
                     currentelement.getType() == EXTERNALDOUBLECOMBO )
                pcbexternalcombos.add((ExternalCombo) currentelement.getComponent());
            // Every placed item joins the list in document order.
            pcbpropertycontrolers.add(currentelement);
         } else if( "PAGE".equals(localName) ) {
            // The first closed page turns the main component into tabs.
            if( maincomponent == null ) maincomponent = new JTabbedPane();
            // The finished page panel goes into a scroll pane and becomes a tab named by
            // currentpagename.
            TOM.addTabbedPane( rb, (JTabbedPane) maincomponent, new JScrollPane(getFinishedCurrentPanel()),
                               currentpagename );
            // Reset so the next page starts with a new panel.
            currentpanel = null;
         } else if( "PROPERTIES".equals(localName) ) {
         	// Without pages maincomponent is still null here, because endDocument builds it later,
         	// so nothing is registered in that case.
         	if( maincomponent != null ) helptextpresenter.registerTo(maincomponent, "");
         }
      }

      /**
       * Text content is ignored; all data comes from attributes.
       */
      public void characters( char[] ch, int start, int length )
      throws SAXException {
      }

      public void ignorableWhitespace( char[] ch,
                                       int start,
                                       int length )
      throws SAXException {}

      public void startPrefixMapping( String prefix,
                                      String uri)
      throws SAXException {}

      public void endPrefixMapping(String prefix)
      throws SAXException {}
     
      public void skippedEntity(String name)
      throws SAXException {}

      public void processingInstruction(String target,
                                        String data)
      throws SAXException {}
   }

   /**
    * class to present help text for keyboard users
    */

   private class HelpTextPresenter implements FocusListener {
      
      /** association of elements and keys in the internal RB*/
      private Map elementstore;
      
      /** title for the help text, if there is an own field name */
      private Map titlestore;
      
      /** needed to set a title to the helps */
      private String lastkey;
      
      public HelpTextPresenter() {
         super();
         elementstore = new HashMap();
         titlestore = new HashMap();
      }

      /**
       * Maps the component to its key and adds this presenter as its focus listener; the key is
       * kept so the next setElementTitle applies to it.
       */
      public void registerTo(Component c, String rbkey) {
         elementstore.put(c, rbkey);
         c.addFocusListener(this);
         lastkey = rbkey;
      }

      /**
       * Example: "Font" is stored as "Font:" followed by two line breaks under the last key; null
       * or empty titles are ignored.
       */
      public void setElementTitle(String title) {
         if( title == null || title.length() == 0 )
            return;
         if( ! title.endsWith(":") )
            title += ":";
         title += "\n\n";
         titlestore.put(lastkey, title);
      }

      /**
       * Shows the stored title plus the rb text for the focused component's key. A missing key in
       * the bundle, or a component with no key, clears the area, and any other exception is
       * printed first.
       */
      public void focusGained(FocusEvent e) {
         String thekey = (String) elementstore.get(e.getSource());
         try {
            String helptitle = (String) titlestore.get(thekey);
            helptextarea.setText((helptitle == null ? "" : helptitle)
                                 +
                                 rb.getString(thekey));
            helptextarea.setCaretPosition(0);
            return;
         } catch( MissingResourceException mre ) {
            // shows empty text field
         } catch( NullPointerException npe ) {
         } catch( Exception ex ) {
	    ex.printStackTrace();
         }

	 // Reached only through one of the catches above.
	 helptextarea.setText("");
      }

      public void focusLost(FocusEvent e) {
      }
   }

   /**
    * Common interface of the combo boxes fed with external data
    */
    
   private interface ExternalCombo {
      /**
       * Called with the whole external data map; each widget picks out its own entry by key and
       * rebuilds its entries.
       */
      void checkExternalData(Map externaldata);
   }
}
