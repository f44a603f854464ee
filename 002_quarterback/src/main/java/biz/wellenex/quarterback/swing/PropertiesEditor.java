/*
 * Builds a Swing panel of labelled input fields from a resource bundle and moves values between
 * those fields and a property map. The constructor walks numbered keys under a prefix, following
 * continuation keys. It creates one component per entry by its declared type, groups entries into
 * tabs when card titles are given, and places a help area below. Parallel arrays indexed by entry
 * position hold each entry's type, property name, label, component and combo values, and a shared
 * map from components to those indices serves the focus handler. Callers fill the fields with
 * setProperties, after setCustomCombo for any custom combos, read them back with getProperties,
 * getMap or fillProperties, and editProperties wraps all of this in a modal dialog that notifies a
 * listener on OK.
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
import java.util.Vector;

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

/**
  * The PropertiesEditor is a Panel with panels in it of different Properties.<p>
  * The Layout of the Properties is read from a resource bundle
  */
public class PropertiesEditor extends JPanel {
    /**
     * Theme identifiers offered by SLAFTHEME entries. Each one is stored as the value, while its
     * display text is looked up under "slaf.theme." plus the identifier and falls back to the
     * identifier itself.
     */
    static private final String[] slafthemes = {"default", "kde", "gtk", "shadow", "mondrian",
	"tx", "alien", "clown", "ecologic", "sand", "children", "x11"
    };

    /**
     * Each type code equals the position of its name in proptypelist, so the two must stay in the
     * same order; mkprop relies on this.
     */
    final static private int INT = 0, STRING = 1, BOOL = 2, COMBO = 3, FONT = 4, LNF = 5, SLAFTHEME = 6;
    final static private int LINE = 7, CUSTOMCOMBO = 8, FILENAME = 9, LOCALE = 10;
    /**
     * mkprop upper-cases the bundle's ".type" text before searching, so "combo" and "Combo" both
     * map to COMBO (3).
     */
    final static private List proptypelist = Arrays.asList(new String[] {"INT", "STRING", "BOOL", "COMBO", "FONT", "LNF", "SLAFTHEME", "LINE", "CUSTOMCOMBO", "FILENAME", "LOCALE"});

    /**
     * Set when any entry has a ".card" key; it decides between a tabbed layout and a single panel.
     */
    private boolean cardexists;
    /**
     * Number of entries whose label is not "NULL"; it sizes every parallel array below, and all of
     * them are indexed 0..katnum-1 in bundle order.
     */
    private int katnum;
    private int[] kattype;
    private String[] propname;
    private String[] labelname;
    private String[] cardtitle;
    private String[] cardtitletip;
    private JLabel[] jlabel;
    private JComponent[] katentryelem;
    /**
     * For COMBO and SLAFTHEME entries, the stored values in the same order as the combo items, so
     * a selected index maps straight to a value; null for other types.
     */
    private List[] choicekatvalues;
    private JComponent mainpanel;
    private JButton savebutt, reloadbutt, backbutt;

    private ResourceBundle rb;

    /**
     * Optional status target; getValues writes the numeric error message there when one is set.
     */
    private JLabeller footer;

    private String[] fontnames;

    /**
     * Help text per entry: the label, a blank line, then the ".help" text; it stays null when no
     * help key exists.
     */
    String[] helptext;
    JTextArea helptextarea;
    private JComponent helppane;
  
    // key: focusable component or JLabel
    // value: Integer
    Map katelemmap;

    /** The prefix all the entries in the resouce bundle have.
     */
    private String prefix;

    /**
     * Maps the property name of each CUSTOMCOMBO entry to its Integer index so setCustomCombo can
     * find the combo box.
     */
    private Map customcombos;

    // Constructors

    /** Create a PropertiesEditor using the GUI description in the resource bundle.
     */
    public PropertiesEditor(ResourceBundle bundle, String keyPrefix) {
	this.prefix = keyPrefix;

	// Prepare the resource bundle for later use...

	if (bundle != null) {
	    // The caller's bundle is added before the editor's own bundle, and both entry keys and
	    // editor texts are then read through this combined bundle.
	    rb = new HierarchicalResourceBundle();
	    ((HierarchicalResourceBundle) rb).addBundle(bundle);
	    ((HierarchicalResourceBundle) rb).addBundle(RB.getBundle(this));
	} else {
	    rb = RB.getBundle(this);
	}

	// Load the list of available fonts
	try {
	    fontnames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
	} catch (NoClassDefFoundError ncdfe) {
	    // Without a usable graphics environment the font list falls back to the three logical font
	    // families.
	    fontnames = new String[] { "Serif", "SansSerif", "Monospaced" };
	}

	// One focus listener, created with this editor, is shared by every focusable part of every
	// entry below.
	FocusListener elemfocushandler = new PropertiesEditorFocusHandler(this);

	// Components

	helptextarea = new JTextArea();
        helptextarea.setRows(7);
	helptextarea.setLineWrap(true);
	helptextarea.setWrapStyleWord(true);
	helptextarea.setEditable(false);
	helppane = new JScrollPane(helptextarea);
        ((JScrollPane) helppane).setBorder(new TitledBorder(new EtchedBorder(), RB.getString(rb, "helppane.title")));
	
	String thelabel,currentbase;

        katnum=0;

	// Count the number of properties...

	PropBaseNameIterator pbni = new PropBaseNameIterator(prefix);
	// This first pass only counts entries so the parallel arrays can be allocated at exact size.
	// It skips bases whose label is the literal "NULL", as the second pass does, so both passes
	// agree on numbering.
	while ( pbni.hasNext() ) {
	    currentbase = (String) pbni.next();
	    if (! "NULL".equals(rb.getString(currentbase + ".label")))
		katnum++;
	}

	kattype=new int[katnum];
	propname=new String[katnum];
	labelname=new String[katnum];
	jlabel=new JLabel[katnum];
	katentryelem=new JComponent[katnum];
	cardtitle = new String[katnum];
	cardtitletip = new String[katnum];
	choicekatvalues=new List[katnum];
	helptext = new String[katnum];

	katelemmap = new HashMap();

	// -1 marks "no .size given"; it is reset for each entry so one entry's size never carries over
	// to the next.
	int size=-1;
	
	cardexists = false;

	customcombos = new HashMap();
	
	int i=0;
	// A fresh iterator is needed because the first one is exhausted; i only advances for entries
	// that are kept.
	pbni = new PropBaseNameIterator(prefix);
	while ( pbni.hasNext() ) {
	    currentbase = (String) pbni.next();
	    size = -1;
	    if ("NULL".equals(rb.getString(currentbase + ".label")))
		continue;
	    // An entry with a ".card" key starts a new tab titled by it, and entries without one stay
	    // on the current tab. The optional ".card.tip" becomes the tab's tooltip.
	    try {
		cardtitle[i] = rb.getString(currentbase + ".card");
		cardexists = true;
		try {
		    cardtitletip[i] = rb.getString(currentbase + ".card.tip");
		} catch (MissingResourceException mre) {
		    // ignored
		}
	    } catch (MissingResourceException mre) {
		cardtitle[i] = null;
	    }
	    if (! "NULL".equals(thelabel = rb.getString(currentbase + ".label"))) {
		labelname[i] = thelabel;
		// Optional field size
		try {
		    // Missing or non-numeric sizes leave size at -1, so the type defaults apply: 6 columns
		    // for INT, 50 for STRING, and 50 inside FileNameChoice.
		    size = Integer.parseInt(rb.getString(currentbase + ".size"));
		} catch (NullPointerException npe) {
		} catch (NumberFormatException nfe) {
		} catch (MissingResourceException mre) {
		}
		propname[i]= rb.getString(currentbase + ".prop");
		jlabel[i]=new JLabel(labelname[i]);
		// Generate the right Field
		kattype[i]=mkprop(rb.getString(currentbase + ".type"));
		switch (kattype[i]) {
		    case INT:
			katentryelem[i] = new JTextField(size == -1? 6: size);
			break;
		    case STRING:
			katentryelem[i] = new JTextField(size == -1? 50: size);
			break;
		    case BOOL:
			katentryelem[i] = new JCheckBox();
			break;
		    case COMBO: {
			katentryelem[i] = new JComboBox();
			int j=0;
			String showelem=null;
			List values=new ArrayList();
			// Read the Elements
			try {
			    showelem = rb.getString(currentbase + ".choice" + j + ".label");
			} catch (MissingResourceException mre) {
			    showelem = null;
			}
			while ( showelem != null ) {
			    try {
				values.add(rb.getString(currentbase + ".choice" + j + ".value"));
			    } catch (MissingResourceException mre) {
				values.add(Integer.toString(j));
			    }
			    ((JComboBox) katentryelem[i]).addItem(showelem);
			    j++;
			    try {
				showelem = rb.getString(currentbase + ".choice" + j + ".label");
			    } catch (MissingResourceException mre) {
				showelem = null;
			    }
			}
			choicekatvalues[i] = values;
			}
			break;
		    case FONT:
			katentryelem[i] = new FontChoice(this);
			break;
		    case LNF:
			katentryelem[i] = new LookAndFeelComboBox();
			break;
		    case SLAFTHEME: {
			katentryelem[i] = new JComboBox();
			String showelem=null;
			

			// The value list holds the raw identifiers while the combo shows the display names, so
			// index positions stay aligned.
			List values=new Vector();
			for (int j=0; j<slafthemes.length; j++) {
			    values.add(slafthemes[j]);
			    try {
				showelem = rb.getString("slaf.theme."+slafthemes[j]);
			    } catch (MissingResourceException mre) {
				showelem = slafthemes[j];
			    }
			    ((JComboBox) katentryelem[i]).addItem(showelem);
			}
			choicekatvalues[i] = values;
			}
			break;
		    case LINE:
			katentryelem[i] = new JSeparator();
			break;
		    case LOCALE: {
			    List values = new LinkedList();
			    try {
				// ".locales" is a comma-separated list and its tokens are trimmed, so "de, en"
				// yields "de" and "en". Without the key, an empty list is passed on.
				String localesstr = rb.getString(currentbase+".locales");
				StringTokenizer localest = new StringTokenizer(localesstr, ",");
				while (localest.hasMoreTokens()) {
				    values.add(localest.nextToken().trim());
				}
			    } catch (MissingResourceException mre) {
			    }
			    katentryelem[i] = LocaleSelector.getComboBox(values);
			}
			break;		    
		    case CUSTOMCOMBO: {
			katentryelem[i] = new JComboBox();
			// The combo starts empty; its items arrive later through setCustomCombo under this
			// property name.
			customcombos.put(propname[i], new Integer(i));
			}
		      break;

		    case FILENAME: {
			String fext = null;
			boolean dironly = false;
			try {
			    fext = rb.getString(currentbase + ".fileext");
			} catch (NullPointerException npe) {
			    // do nothing
			} catch (MissingResourceException mre) {
			    // do nothing
			}
			try {
			    // Boolean's string constructor is true only for "true", ignoring case; any other
			    // text leaves directory-only mode off.
			    dironly = new Boolean(rb.getString(currentbase + ".dironly")).booleanValue();
			} catch (NullPointerException npe) {
			    // do nothing
			} catch (MissingResourceException mre) {
			    // do nothing
			}
			// The label text doubles as the file chooser's filter description.
			katentryelem[i] = new FileNameChoice(this, size, dironly, fext, thelabel);
			}
		      break;
		}
		// Linking the label lets its mnemonic move focus to the field.
		jlabel[i].setLabelFor(katentryelem[i]);

		// Set the mnemonic
		try {
		    // Catching Throwable covers both a missing key and an empty mnemonic string, where
		    // charAt(0) fails.
		    jlabel[i].setDisplayedMnemonic(rb.getString(currentbase+".label.mnem").charAt(0));
		} catch (Throwable t) {
		    // ignored
		}
	
		try {
		    jlabel[i].setToolTipText(rb.getString(currentbase+".tip"));
		} catch (MissingResourceException mre) {
		    // do nothing
		}

		try {
		    helptext[i] = labelname[i] + "\n\n" + rb.getString(currentbase+".help");
		} catch (MissingResourceException mre) {
		    // do nothing
		}

		// The label and the focusable parts of the entry are all mapped to the same index, so any
		// of them leads back to this entry's help text. Combo boxes register the component that
		// actually receives focus, and the composite choices register their own parts.
		Integer index = new Integer(i);
		katelemmap.put(jlabel[i], index);
		if (katentryelem[i] instanceof JComboBox) {
		    Component cbfc = getFocusComponentForJComboBox((JComboBox) katentryelem[i]);
		    katelemmap.put(cbfc, index);
		    cbfc.addFocusListener(elemfocushandler);
		} else if (katentryelem[i] instanceof FontChoice) {
		    ((FontChoice) katentryelem[i]).attachHelp(index, katelemmap, elemfocushandler);
		} else if (katentryelem[i] instanceof FileNameChoice) {
		    ((FileNameChoice) katentryelem[i]).attachHelp(index, katelemmap, elemfocushandler);
		} else {
                    katelemmap.put(katentryelem[i], index);
		    katentryelem[i].addFocusListener(elemfocushandler);
		}

		i++;
	    }
	}
	
	// Insert all the components into the Panel

	Insets insets = new Insets(1, 3, 1, 3);
	GridBagConstraints elemC, relemC, selemC;

	// elemC is used for labels, relemC for the fields beside them, and selemC for separator lines,
	// which take the place of a label-field pair.
	elemC=GBC.makeGBC(-1,-1,1,1,0,0,0,insets,GridBagConstraints.WEST, 0,0);
	relemC=GBC.makeGBC(-1,-1,0,1,0,0,0,insets,GridBagConstraints.WEST, 0,0);
	selemC=GBC.makeGBC(-1,-1,0,1,1,0,0,new Insets(3, 3, 3, 3),GridBagConstraints.CENTER, 0,0);
	this.setLayout(new BorderLayout());
	
	GridBagLayout gbl;
	gbl = new GridBagLayout();
	JPanel addpanel;
	// With cards, each tab's rows collect in a fresh panel that is added to a tabbed pane. Without
	// cards, the main panel itself receives all rows.
	if (cardexists) {
	    this.mainpanel = new JTabbedPane(JTabbedPane.TOP);
	    // catch changes in the panel state and update the help panel
	    ((JTabbedPane) this.mainpanel).addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
		    // Switching tabs clears the help text, since the previously focused entry may now be
		    // hidden.
		    helptextarea.setText("");
		}
	    });
	    addpanel = new JPanel();
	} else {
	    this.mainpanel = new JPanel();
	    addpanel = (JPanel) this.mainpanel;
	}
	addpanel.setLayout(gbl);
	
	// Index of the entry that opened the current tab, or -1 before any card. A panel only becomes
	// a tab when the next card begins, so entries listed before the first card land on the first
	// card's tab. For example, entries 0 to 2 without ".card" and entry 3 with one all end up on
	// entry 3's tab.
	int thiscardstart = -1;
	for (i=0;i<katnum;i++) {
	    if (cardtitle[i] != null) {
		if (thiscardstart > -1) {
		    ((JTabbedPane) this.mainpanel).addTab(cardtitle[thiscardstart],
							  null, new JScrollPane(addpanel), cardtitletip[thiscardstart]);
		    addpanel = new JPanel();
		    addpanel.setLayout(gbl);
		}
		thiscardstart = i;
	    }

	    if (katentryelem[i] instanceof JSeparator) {
		addpanel.add(katentryelem[i], selemC);
	    } else {
		addpanel.add(jlabel[i], elemC);
		addpanel.add(katentryelem[i], relemC);
	    }
	}

	// The last tab is still open after the loop and is added here.
	if (cardexists) {
	    ((JTabbedPane) this.mainpanel).addTab(cardtitle[thiscardstart],
						  null, new JScrollPane(addpanel), cardtitletip[thiscardstart]);
	    this.add(this.mainpanel, BorderLayout.CENTER);
	} else {
	    // Only the non-tabbed layout gets an outer scroll pane; each tab already has its own.
	    this.add(new JScrollPane(this.mainpanel), BorderLayout.CENTER);
	}

	this.add(helppane, BorderLayout.SOUTH);

	footer = null;
	    
    }

    /** Create a PropertiesEditor using the given resource bundle.
     * The prefix used for the rb-entries is "entry".
     */
    public PropertiesEditor(ResourceBundle bundle) {
	this(bundle, "entry");
    }

    /**
     * Without a caller bundle, all keys, including the entries, are read from the editor's own
     * bundle.
     */
    protected PropertiesEditor(String prefix) {
	this(null, prefix);
    }

    protected PropertiesEditor() {
	this(null, "entry");
    }

    // Methods for PropertiesEditor
    // methods to be called by the caller

    public void setFooter(JLabeller f) {
	footer = f;
    }

    /** Show or hide the Helppane.
     *
     * The Helppane shows a longer description of the focused element.
     */
    public void showHelp(boolean tf) {
	helppane.setVisible(tf);
    }

    public void setCustomCombo(String prop, List content) {
	try {
	    // An unknown property name makes the lookup null, and the resulting NullPointerException
	    // becomes an IllegalStateException naming the property; a null content list ends the same
	    // way.
	    JComboBox jcmb = (JComboBox) katentryelem[((Integer) customcombos.get(prop)).intValue()];
	    // The current selection is saved before clearing so it can be restored when the new
	    // content holds an equal item.
	    Object selecteditem = jcmb.getSelectedItem();
	    jcmb.removeAllItems();
	    Iterator it = content.iterator();
	    while (it.hasNext()) {
		jcmb.addItem(it.next());
	    }
	    if (selecteditem != null) {
		jcmb.setSelectedItem(selecteditem);
	    }
	} catch (NullPointerException npe) {
	    throw new IllegalStateException("No property \"" + prop + "\" available.");
	}
    }

    /** Use {@link #setProperties(Map) setProperties}. */
    public void setHashtable(Map props) {
	setProperties(props);
    }

    /** Fill the editor fields from the given map.
     */
    public void setProperties(Map props) {
	// Every entry is set even when the map lacks its key. A missing key gives null, which clears
	// text and file fields, unchecks boxes and selects the first choice of COMBO and SLAFTHEME
	// entries.
	for (int i=0; i<katnum;i++) {
	    // Extract default
	  String rawvalue = (String) (props instanceof Properties?
				      ((Properties) props).getProperty(propname[i]):
				      props.get(propname[i]));

	    switch(kattype[i]) {
		case INT:
		case STRING:
		    ((JTextField) katentryelem[i]).setText(rawvalue);
		    break;
		case BOOL:
		    ((JCheckBox) katentryelem[i]).setSelected((new Boolean(rawvalue)).booleanValue());
		    break;
		case COMBO:
		case SLAFTHEME:
		    int rawnum = -1;
		    try {
			rawnum = choicekatvalues[i].indexOf(rawvalue);
		    } catch (NullPointerException npe) {
			// do nothing
		    }
		    // A value that is not among the stored choices falls back to the first item; for
		    // example, "7" with choices "0" and "1" selects index 0.
		    if (rawnum < 0)
			rawnum = 0;
		    ((JComboBox) katentryelem[i]).setSelectedIndex(rawnum);
		    break;
		case FONT:
		    ((FontChoice) katentryelem[i]).setData(props,propname[i]);
		    break;
		case LNF:
		    ((LookAndFeelComboBox) katentryelem[i]).setSelectedLookAndFeel(rawvalue);
		    break;
		case LOCALE:
		case CUSTOMCOMBO:
		    ((JComboBox) katentryelem[i]).setSelectedItem(rawvalue);
		    break;
		case LINE:
		    break;
		case FILENAME:
		    ((FileNameChoice) katentryelem[i]).setFilename(rawvalue);
		    break;
	    }
	}
    }

    /**
     * Create a new Properties object from the values of the fields.
     *
     * @return the new Properties, or <code>null</code> if a numeric field holds an invalid value
     */
    public Properties getProperties() {
	// The cast holds because getValues returns the map it was given, or null after an invalid
	// number.
	return (Properties) getValues(new Properties());
    }

    /**
     * Same as getProperties but fills a HashMap; it also returns null after an invalid number.
     */
    public Map getMap() {
	return getValues(new HashMap());
    }

    /** 
     * Load the values from the fields into a provided map.
     *
     * Only the values that are handled by the editor overwrite the values in the map,
     * all others are preserved.
     *
     * @param props provides some values that are <em>not</em> overwritten
     * @return props with the values from the fields included
     */
    public Properties fillProperties(Properties props) {
	return (Properties) getValues(props);
    }

    /**
     * Load the values from the fields into a provided map.
     *
     * Only the values that are handled by the editor overwrite the values in the map,
     * all others are preserved.
     *
     * @param props provides some values that are <em>not</em> overwritten
     * @return props with the values from the fields included
     */
    protected Map getValues(Map props) {
	// Entries are written in order, so a failing INT entry returns null after earlier entries were
	// already stored in props; with fillProperties, the caller's map is then partly updated.
	for (int i=0; i<katnum;i++) {
	    switch (kattype[i]) {
		case INT:
		    String s=((JTextField) katentryelem[i]).getText();
		    // An empty INT field leaves any existing value in the map untouched, unlike STRING,
		    // which removes it.
		    if ( s != null && s.length() > 0 ) {
			try {
			    // Parsing normalizes the text, so "007" is stored as "7"; text with spaces or
			    // outside the int range fails.
			    int x=Integer.parseInt(s);
			    props.put(propname[i],Integer.toString(x));
			} catch (NumberFormatException ee) {
			    if (footer != null) {
				footer.setText(MF.format(rb.getString("numeric.error"),labelname[i]));
			    }
			    return null;
			}
		    }
		    break;
		case STRING:
		    s = ((JTextField) katentryelem[i]).getText();
		    if ( s != null && s.length() > 0 ) {
			props.put(propname[i], s);
		    } else {
			props.remove(propname[i]);
		    }
		    break;
		case BOOL:
		    props.put(propname[i], (new Boolean(((JCheckBox) katentryelem[i]).isSelected())).toString());
		    break;
		case COMBO:
		case SLAFTHEME:
		    // The selected position indexes the stored value list, turning the displayed label
		    // back into its value.
		    props.put(propname[i], ((List) choicekatvalues[i]).get(((JComboBox) katentryelem[i]).getSelectedIndex()).toString());
		    break;
		case FONT:
		    ((FontChoice) katentryelem[i]).getData(props,propname[i]);
		    break;
		case LNF:
		    props.put(propname[i], ((LookAndFeelComboBox) katentryelem[i]).getSelectedLookAndFeel());
		    break;
		case LOCALE:
		case CUSTOMCOMBO:
		    Object sel = ((JComboBox) katentryelem[i]).getSelectedItem();
		    // Locale and custom combos with no selection leave the map entry as it was.
		    if (sel != null)
			props.put(propname[i], sel.toString());
		    break;
		case LINE:
		    break;
		case FILENAME:
		    props.put(propname[i], ((FileNameChoice) katentryelem[i]).getFilename());
		    break;
	    }
	}
	return props;
    }

    
    // private functions

    private int mkprop(String x) {
	// Returns the position of the upper-cased name, or -1 when the name is unknown.
	return proptypelist.indexOf(x.toUpperCase());
    }

    private static Component getFocusComponentForJComboBox(JComboBox box) {

	// Under Java 1.3 with the Metal or Kunststoff look and feel, the focus
	// component of a combo box is its MetalComboBoxButton.

	LookAndFeel currentLAF = null;

	// A child is searched only when the runtime version starts with "1.3" and the look-and-feel ID
	// is one of the two named; in every other case the box itself is returned.
	if (     System.getProperty("java.version").startsWith("1.3")
		 &&
		 (currentLAF = UIManager.getLookAndFeel()) != null
		 &&
		 (
		  currentLAF.getID().equals("Metal")
		  ||
		  currentLAF.getID().equals("Kunststoff")
		  )
		 ) {
	    Component[] comboComponents = box.getComponents();
	    for (int i=0; i<comboComponents.length; i++) {
		if (comboComponents[i] instanceof MetalComboBoxButton) {
		    return comboComponents[i];
		}
	    }
	    // When no such button child exists, the box itself is used.
	    return box;

	} else {
	    return box;
	}
    }

    /**
     * Filter for the chooser of FILENAME entries. In directory-only mode files are rejected;
     * otherwise a file must carry one of the allowed extensions, or any extension when none is
     * set.
     */
    private static class MyFileFilter extends FileFilter {
	private Set allowedexts = null;
	private String description = null;
	private boolean dironly = false;
	
	public MyFileFilter() {
	    super();
	}
	public MyFileFilter(boolean dirOnly) {
	    super();
	    dironly = dirOnly;
	}
	public MyFileFilter(boolean dirOnly, String descr) {
	    super();
	    dironly = dirOnly;
	    description = descr;
	}
	
	public MyFileFilter(String exts, String descr) {
	    setExtensions(exts);
	    description = descr;
	}

	public boolean accept(File f) {
	    if (f == null) {
		return false;
	    }
	    // Directories are always accepted so the user can still navigate into them.
	    if (f.isDirectory()) {
		return true;
	    }
	    if (f.isFile() && !dironly && (allowedexts == null || allowedexts.contains(getExtension(f)))) {
		return true;
	    }
	    return false;
	}

	/**
	 * Returns the lower-cased text after the last dot, or null when the dot is first or last.
	 * "Data.TXT" gives "txt", while ".profile" and "name." give null, so such files never match a
	 * non-empty extension set.
	 */
	private String getExtension(File f) {
	    if (f != null) {
		String filename = f.getName();
		int dot = filename.lastIndexOf('.');
		if (dot>0 && dot<filename.length()-1) {
		    return filename.substring(dot+1).toLowerCase();
		}
	    }
	    return null;
	}

	public void setExtensions(String exts) {
	    // Null, empty or "*" means no restriction. Otherwise the text is split on ';' and
	    // lower-cased, so "TXT;csv" allows "txt" and "csv"; entries are compared with
	    // getExtension's result, which has no dot.
	    if (exts == null || exts.length() == 0 || "*".equals(exts)) {
		allowedexts = null;
	    } else {
		allowedexts = new HashSet();
		StringTokenizer tokenizer = new StringTokenizer(exts, ";");
		while (tokenizer.hasMoreTokens()) {
		    allowedexts.add(tokenizer.nextToken().toLowerCase());
		}
	    }
	}

	public String getDescription() {
	    return (description == null? "": description);
	}

	public void setDescription(String description) {
	    this.description = description;
	}
    }

    /**
     * Text field plus "..." button for FILENAME entries; the button opens the chooser configured
     * here, through an action created with this panel.
     */
    static class FileNameChoice extends JPanel {
	JTextField namefield;
	private JButton selboxbutton;

	JFileChooser jfc;
	String filterdesc;

	final PropertiesEditor owner;

	public FileNameChoice(PropertiesEditor editor, int fieldsize, boolean filterdironly, String filterexts, String fd) {
	    owner = editor;

	    // Sizes below 1, including the -1 "not given" marker, fall back to 50 columns.
	    namefield = new JTextField(fieldsize < 1? 50: fieldsize);
	    selboxbutton = new JButton("...");

	    filterdesc = (fd == null? "": fd);
	    
	    this.setLayout(new BorderLayout());
	    this.add(BorderLayout.CENTER, namefield);
	    this.add(BorderLayout.EAST, selboxbutton);

	    jfc = new JFileChooser();
	    FileFilter ff = filterdironly?
		new MyFileFilter(true, filterdesc):
		new MyFileFilter(filterexts, filterdesc);
	    jfc.setFileFilter(ff);
	    // Both files and directories are selectable in the chooser whatever the directory-only
	    // mode; the filter only decides which files are listed.
	    jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

	    selboxbutton.addActionListener(new PropertiesEditorFileChooserAction(this));
	}

	public void setFilename(String filename) {
	    namefield.setText(filename);
	}

	public String getFilename() {
	    return namefield.getText();
	}

	/**
	 * The text field and the button both get the help focus listener and the same index.
	 */
	public void attachHelp(Integer index, Map map, FocusListener listener) {
	    namefield.addFocusListener(listener);
	    selboxbutton.addFocusListener(listener);
	    map.put(namefield, index);
	    map.put(selboxbutton, index);
	}

    }
    
    private static class LookAndFeelComboBox extends JComboBox {
	/**
	 * The installed look-and-feels are read once; the combo's item positions match this array, so
	 * a selected index maps back to its class name.
	 */
	private UIManager.LookAndFeelInfo[] lafi = UIManager.getInstalledLookAndFeels();
	
	public LookAndFeelComboBox() {
	    super();
	    for (int i=0; i<lafi.length; i++) {
		addItem( lafi[i].getName());
	    }
	}

	/**
	 * A class name that is not installed leaves the current selection unchanged.
	 */
	public void setSelectedLookAndFeel(String lnfclass) {
	    for (int i=0; i < lafi.length; i++) {
		if (lafi[i].getClassName().equals(lnfclass)) {
		    setSelectedIndex(i);
		    return;
		}
	    }
	}

	public String getSelectedLookAndFeel() {
	    return (lafi[getSelectedIndex()].getClassName());
	}
    }

    /**
     * Yields entry base names, the base plus a padded number, in numeric order, and stops at the
     * first number for which no label key exists under any padding. An entry can divert to another
     * base through ".continuebase", whose entries are all yielded first, and can jump to another
     * number through ".continuecount".
     */
    private class PropBaseNameIterator implements Iterator {
	private int currentnum;
	private String currentpart;
	private String base;
	private PropBaseNameIterator chained;

	public PropBaseNameIterator(String basex) {
	    this.base = basex;
	    currentnum = 0;
	    currentpart = findPartForNum(currentnum);
	}

	private String findPartForNum(int i) {
	    // Starts with enough zeros to make four digits and drops one at a time until a key
	    // matches. For base "entry" and 5 it tries "entry0005", "entry005", "entry05" and
	    // "entry5", and returns null when none has a ".label"; at exactly 10, 100 or 1000 the
	    // first try has one digit more, such as "entry00010".
	    String zeroes = (i > 1000? "": i > 100? "0": i > 10? "00": "000");

	    while (true) {
		String testi = base + zeroes + i;
		try {
		    // a missing key throws MissingResourceException
		    rb.getString(testi + ".label");
		} catch (MissingResourceException mre) {
		    if (zeroes.length() == 0)
			return null;
		    zeroes = zeroes.substring(1);
		    continue;
		}
		return testi;
	    }
	}

	/**
	 * A chained iterator is drained first; once it is empty it is dropped and this iterator's own
	 * next base decides.
	 */
	public boolean hasNext() {
	    if (chained != null) {
		boolean chn = chained.hasNext();
		if (chn)
		    return chn;
		chained = null;
	    }

	    if (currentpart != null)
		return true;
	    return false;
	}

	public Object next() {
	    if (chained != null)
		return chained.next();
	    if (currentpart == null)
		throw new NoSuchElementException();

	    String retval = currentpart;

	    try {
		// A ".continuebase" key on the returned entry makes that base's whole sequence, starting
		// from number 0, come next before this base resumes.
		String newbase = rb.getString(currentpart + ".continuebase");
		chained = new PropBaseNameIterator(newbase);
	    } catch (MissingResourceException mre) {
	    }
	    try {
		// ".continuecount" sets the next number to look for; otherwise numbering advances by one.
		// For example, a value of 10 on "entry0003" skips numbers 4 through 9.
		currentnum = (new Integer(rb.getString(currentpart +
						       ".continuecount"))).intValue();
	    } catch (MissingResourceException mre) {
		currentnum ++;
	    }
	    currentpart = findPartForNum(currentnum);

	    return retval;
	}

	public void remove() {
	    throw new UnsupportedOperationException();
	}
    }
    
    /**
     * FONT entry editor: a family combo plus bold and italic toggles, with the widgets redrawn in
     * the chosen font as a preview. It stores three keys: the property name plus ".family",
     * ".bold" and ".italic".
     */
    private static class FontChoice extends JPanel
	implements ActionListener
    {	
	private JComboBox family;
	private JToggleButton bold;
	private JToggleButton italic;

	final PropertiesEditor owner;

	public FontChoice(PropertiesEditor editor)
	{
	    owner = editor;

	    family = new JComboBox(owner.fontnames);
	    bold = new JToggleButton(RB.getString(editor.rb, "fontbutton.bold"));
	    italic = new JToggleButton(RB.getString(editor.rb, "fontbutton.italic"));

	    setLayout(new FlowLayout(FlowLayout.LEFT,5,5));
	    family.addActionListener(this);
	    bold.addActionListener(this);
	    italic.addActionListener(this);
	    add(family);
	    add(bold);
	    add(italic);
	}
	
	/** Read the font family and style flags from the map.
	 */
	public void setData(Map props,String prefix) {
	    // put everything into the panel
	    String familyname = (String) props.get(prefix+".family");
	    // A missing family and an unknown family both select index 0, the first available font.
	    if (familyname == null) {
		familyname = (String) owner.fontnames[0];
	    }
	    int rawnum = 0;
	    for (int j=0; j<owner.fontnames.length; j++) {
	 	if (owner.fontnames[j].equals(familyname)) {
		    rawnum = j;
		    break;
		}
	    }
	    family.setSelectedIndex(rawnum);
	    // Missing flags read as false.
	    String flag = (String) props.get(prefix+".bold");
	    bold.setSelected((new Boolean(flag)).booleanValue());
	    flag = (String) props.get(prefix+".italic");
	    italic.setSelected((new Boolean(flag)).booleanValue());
	    setInternalFont();
	}
	
	/** Write the selected font family and style flags into the map.
	 */
	public Map getData(Map props,String prefix) {
	    // Writes the three derived keys and never a key under the bare property name.
	    props.put(prefix+".family",family.getSelectedItem().toString());
	    props.put(prefix+".bold",(new Boolean(bold.isSelected())).toString());
	    props.put(prefix+".italic",(new Boolean(italic.isSelected())).toString());
	    return props;
	}
	
	public void actionPerformed(ActionEvent e) {
	    setInternalFont();
	}
	
	private void setInternalFont() {
	    Font oldfont = family.getFont();
	    boolean isBold = bold.isSelected();
	    boolean isItalic = italic.isSelected();
	    // 1 is bold, 2 italic and 3 both, matching Font.BOLD, Font.ITALIC and their combination;
	    // the old size is kept.
	    int style = (isBold?(isItalic?3:1):(isItalic?2:0));
	    Font newfont = new Font(family.getSelectedItem().toString(),style,oldfont.getSize());
	    family.setFont(newfont);
	    bold.setFont(newfont);
	    italic.setFont(newfont);
	}

	public void attachHelp(Integer index, Map map, FocusListener listener) {
	    // The combo's focus component and both toggles are each mapped to the same entry index.
	    Component cbfc = getFocusComponentForJComboBox(family);
	    cbfc.addFocusListener(listener);
	    bold.addFocusListener(listener);
	    italic.addFocusListener(listener);

	    map.put(cbfc, index);
	    map.put(bold, index);
	    map.put(italic, index);
	}
    }

    /** General Purpose Utility Function for a Dialog to edit Properties
     *
     * The accepted input are only the resourcebundle and the properties.
     * The output is an ActionEvent sent to your ActionListener 
     */
    public static final void editProperties(final Properties inputprops, Frame parent, ResourceBundle rb, String prefix, Map customs, final ActionListener al) {
	// Entry keys come from the given bundle and prefix, while dialog texts are read from the
	// editor's own bundle.
	final PropertiesEditor ped = new PropertiesEditor(rb, prefix);
	final ResourceBundle pedrb = RB.getBundle(ped);

	// Custom combos are filled before setProperties so that their stored values can be selected
	// among the new items.
	if (customs != null) {
	    Iterator it = customs.keySet().iterator();
	    while (it.hasNext()) {
		String key = (String) it.next();
		ped.setCustomCombo(key, (List) customs.get(key));
	    }
	}

	// The input properties are only read here; results are handed out through the listener.
	ped.setProperties(inputprops);

	// The dialog is modal, so show blocks the caller until OK, Cancel or closing disposes it.
	final JDialog dlg = new JDialog(parent,pedrb.getString("dlg.title"),true);
	dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	Box buttonbox = Box.createHorizontalBox();  // You can place one or more buttons into this Box
	buttonbox.add(Box.createHorizontalGlue());
	JButton okbutt, cancelbutt;
	buttonbox.add(okbutt = TOM.makeJButton(pedrb, "dlg.ok"));
	buttonbox.add(cancelbutt = TOM.makeJButton(pedrb, "dlg.cancel"));
	buttonbox.add(Box.createHorizontalGlue());
	dlg.getContentPane().add("Center",ped);
	dlg.getContentPane().add("South",buttonbox);
	    
	okbutt.addActionListener(new ActionListener() {
	    // On OK the dialog closes first, and the listener then gets an event whose source is the
	    // editor, from which it can read the values; Cancel and closing send no event.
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
	dlg.show();
    }
}
