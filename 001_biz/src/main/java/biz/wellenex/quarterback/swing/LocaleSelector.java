package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.LocaleComparator;
import biz.wellenex.quarterback.util.LocaleConverter;
import biz.wellenex.quarterback.util.RB;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A LocaleSelector offers handling of locales in Swing contexts.
 *
 * @see biz.wellenex.quarterback.swing
 * @see PropertyChangeSupport
 */
public class LocaleSelector extends JPanel {


  static {
    // Runs once when the class loads, so the path is registered before any button panel asks for a
    // flag icon.
    ResourceLoader.addIconPath("biz/wellenex/quarterback/swing/images/");
  }

  // the constructor must not be public because this is functionally a service class
  private LocaleSelector() {
    super();
  }

  /**
	 * The (private) visual component for a list of buttons that select locales.
	 * changed is LOCALE, the oldvalue always null
	 */
  private static class LSButtonPanel extends JPanel  {

    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    private ActionListener bal = new ActionListener () {
        public void actionPerformed(ActionEvent e) {
          // The action command holds the unparsed list entry, so listeners get back exactly the
          // string the caller supplied, for example "de_CH".
          pcs.firePropertyChange("LOCALE", null, ((JButton)e.getSource()).getActionCommand());
        }
      };

    public LSButtonPanel(List localesx, String defaultx) {
      super();
      setLocales(localesx);
      if (defaultx != null)
        setDefault(defaultx);
    }

    /**
     * Rebuilds the panel from scratch. Each entry must be a String of the form language or
     * language_country. An empty or all-underscore entry makes nextToken throw
     * NoSuchElementException.
     */
    public void setLocales(List locales) {

      int localecount = locales.size();
      removeAll();
      // Zero rows lets GridLayout add rows as needed. Columns grow with the count: 1 to 6 locales
      // give 1 column, 7 to 12 give 2, 13 to 18 give 3, and more give 4. For example, 10 locales
      // give 2 columns of 5 rows.
      setLayout(new GridLayout(0,
                                        localecount < 7  ? 1 :
                                        localecount < 13 ? 2 :
                                        localecount < 19 ? 3 :
                                        4
                                       ));

      for (int i = 0; i < localecount; i++) {

        final String currstring = (String)locales.get(i);

        StringTokenizer str = new StringTokenizer(currstring, "_");
        String lang = str.nextToken();
        String country = str.hasMoreTokens() ? str.nextToken() : null;

        Locale currlocale = country == null ? new Locale(lang) : new Locale(lang, country);

        JButton localebutt = new JButton();
        // The names are shown in the locale's own language, so every user can find their own
        // entry.
        localebutt.setText(currlocale.getDisplayLanguage(currlocale) + " (" + currlocale.getDisplayCountry(currlocale) + ")");
        // Looks for an image named after the ID, for example flags/de_CH.png. Without one, the
        // button shows text only.
        Icon ic = ResourceLoader.getIcon("flags/" + currstring + ".png");
        if (ic != null)
          localebutt.setIcon(ic);
        localebutt.setActionCommand(currstring);

        localebutt.setHorizontalTextPosition(SwingConstants.CENTER);
        localebutt.setVerticalTextPosition(SwingConstants.BOTTOM);
        localebutt.addActionListener(bal);

        add(localebutt);
      }

    }

    /**
     * Focuses the button whose ID equals defaultlocale exactly. If none matches, nothing happens.
     * The cast relies on setLocales adding nothing but JButtons.
     */
    public void setDefault(String defaultlocale) {

      Iterator it = Arrays.asList(getComponents()).iterator();
      while (it.hasNext()) {
        JButton currbutt = (JButton)(it.next());
        if (defaultlocale.equals(currbutt.getActionCommand())) {
          currbutt.requestFocus();
          return;
        }
      }

    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {

      pcs.addPropertyChangeListener(listener);
    }


    public void removePropertyChangeListener(PropertyChangeListener listener) {

      pcs.removePropertyChangeListener(listener);
    }

  }

	/**
	 * A (private) JComboBox for locales.
	 */
	private static class LSComboBox extends JComboBox  {
	  
	  public LSComboBox(List locales, String defaultlocale, int flagmode, int flagsize, boolean showisocode) {
	    super();
	
	    // Works on a copy, so the caller's list is never changed. String entries are converted so
	    // that the model holds only Locale objects.
	    locales = new ArrayList(locales);
	    ListIterator it = locales.listIterator();
	    while (it.hasNext()) {
	      Object o = it.next();
	      if (!(o instanceof Locale))
	        it.set(LocaleConverter.stringToLocale(o.toString()));
	    }
	
	    setModel(new DefaultComboBoxModel(locales.toArray()));
	    if (defaultlocale != null)
	      setSelectedItem(defaultlocale);
	    
	    setRenderer(new LocaleListCellRenderer(flagmode, flagsize, showisocode));
	  }
	  
	  /**
	   * Null is ignored. A non-Locale item is converted first, so a string ID can select the
	   * matching Locale entry in the model.
	   */
	  public void setSelectedItem(Object item) {
	    if (item != null) {
	      super.setSelectedItem(item instanceof Locale ? item :
	                            LocaleConverter.stringToLocale(item.toString())
	                           );
	    }
	  }
	
	}  
  

	/**
	 * get all pure languages known to the VM.
	 * @return a List of Locale objects; the locales are sorted by localized display names
	 */
	public static List getAllLanguageLocalesList() {
	  // Each ISO language code becomes a language-only Locale with no country.
	  String[] langs = Locale.getISOLanguages();
	
	  List retval = new ArrayList(langs.length);
	  for (int i = 0; i < langs.length; i++)
	    retval.add(new Locale(langs[i]));
	  Collections.sort(retval, LocaleComparator.getInstance());
	  
	  return retval;
	}
  
  /**
   * get the available locales sorted by localized displaynames.
   * @return a List of Locales sorted as indicated above
   */
  public static List getSortedAvailableLocales() {

    // The list is backed by the array, so sorting it reorders that array, and the list cannot grow
    // or shrink.
    List alllocales = Arrays.asList(Locale.getAvailableLocales());
    Collections.sort(alllocales, LocaleComparator.getInstance());

    return alllocales;
  }


	/**
	 * get a JComboBox for the specified locales.
	 * @param locales a List of locales in string form
	 * @param defaultlocale the locale to be selected by default
	 * @param flagmode the mode for displaying flags
	 * @param flagheight the height of the flags
	 * @param showisocode append the ISO country code to the display name
	 * @return the JComboBox
	 */
	public static JComboBox getComboBox(List locales, String defaultlocale, int flagmode, int flagheight, boolean showisocode) {

	  return new LSComboBox(locales, defaultlocale, flagmode, flagheight, showisocode);
	}
	
	/**
	 * get a JComboBox for the specified locales.
	 * @param locales a List of locales in string form
	 * @param flagmode the mode of displaying flags
	 * @param flagheight the height of the flags
	 * @param showisocode append the ISO country code to the display name
	 * @return the JComboBox
	 * @see LocaleSelector#showLocaleSelection showLocaleSelection
	 */
	public static JComboBox getComboBox(List locales, int flagmode, int flagheight, boolean showisocode) {

	  return new LSComboBox(locales, null, flagmode, flagheight, showisocode);
	}
	
  /**
   * Uses flag mode 3 and flag height 12, and no ISO code.
   */
  public static JComboBox getComboBox(List locales, String defaultlocale) {
    return new LSComboBox(locales, defaultlocale, 3, 12, false);
  }
  
  public static JComboBox getComboBox(List locales) {
    return new LSComboBox(locales, null, 3, 12, false);
  }


  /**
   * show a modal dialogue prompting the user to choose a locale.
   * The result is not available here. Instead, the specified
   * PropertyChangeListener is informed.
   * @param owner the anchor for window placement
   * @param title the title for the selection window
   * @param locales a List of locales in string format
   * @param currlocale the currently selected locale (as String)
   * @param pcl a PropertyChangeListener for informing of the result
   */
  public static void showLocaleSelection(Frame owner, String title, List locales, String currlocale, PropertyChangeListener pcl) {

    // The dialog is modal, so show() below blocks the caller until the dialog is disposed.
    final JDialog mydlg = new JDialog(owner, title, true);
    mydlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    // currlocale only decides which button gets focus.
    LSButtonPanel lsbp = new LSButtonPanel(locales, currlocale);
    lsbp.addPropertyChangeListener(pcl);
    // Any button click closes the dialog. Closing the window instead disposes it without notifying
    // pcl, so the caller gets no result.
    lsbp.addPropertyChangeListener(new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
          mydlg.dispose();
        }
      });

    mydlg.getContentPane().add("Center", lsbp);
    mydlg.pack();
    mydlg.setLocationRelativeTo(owner);
    mydlg.show();
  }


  /**
   * let the user select a new locale with display updating immediately
   * and an optional message informing of the locale switchover.
   * @param anchor the anchor for window placement
   * @param title a title for the dialog
   * @param availablelocales a List of locales in string format
   * @param props the Properties to be altered
   * @param warn if true, a information Dialog will be displayed about the switch of the locale.
   */
  public static void handleLocaleSelection(final Frame anchor, final String title, List availablelocales, final Properties props, final boolean warn) {

    // A missing property becomes the text "null", for example "de_null". That matches no button,
    // so no button is focused.
    String currentlocale = props.getProperty("user.language") + "_" + props.getProperty("user.region");
    showLocaleSelection(anchor, title, availablelocales, currentlocale, new PropertyChangeListener() {
        public void propertyChange(final PropertyChangeEvent e) {

          // this is run in the AWT event thread so that we can be fairly sure that the JDialog
          // has disappeared when this runs.
          SwingUtilities.invokeLater(new Runnable () {
              public void run() {
                String newlocale = (String)(e.getNewValue());
                StringTokenizer str = new StringTokenizer(newlocale, "_");
                props.setProperty("user.language", str.nextToken());
                // A language-only choice removes the region, so a region from an earlier choice
                // does not stay behind.
                if (str.hasMoreTokens())
                  props.setProperty("user.region", str.nextToken());
                else
                  props.remove("user.region");
                // Language-only yields an empty country here, because the region was removed
                // above.
                Locale.setDefault(new Locale(props.getProperty("user.language"), props.getProperty("user.region", "")));
                if (warn) {
                  ResourceBundle rb = RB.getBundle(LocaleSelector.class);
                  JOptionPane.showMessageDialog(anchor, RB.getString(rb, "message.locale.reload"), RB.getString(rb, "title.locale.reload"), JOptionPane.INFORMATION_MESSAGE);
                }
              }
            });

        }
      });

    // The dialog has returned by now. Without the message, the calling thread pauses for one
    // second. An interrupt ends the pause early and is not raised again.
    if (warn == false) {
      try {
        Thread.sleep(1000);
      }
      catch (InterruptedException ire) {
      }
    }

  }


  /**
   * transform a locale ID, i.e. a string in the form language_Country_Variant,
   * into a Locale object.
   * The variant, or country and variant, may be omitted.
   * @param id the id string; may be null or empty
   * @return the new locale object, or null
   */
  public static Locale iDToLocale(String id) {

    if (id == null || id.length() == 0)
      return null;

    // StringTokenizer skips empty tokens, so an empty country cannot be expressed: "en__X" yields
    // country "X". A third token gives a variant, for example "de_CH_X".
    StringTokenizer str = new StringTokenizer(id, "_");
    String lang = str.hasMoreTokens() ? str.nextToken() : "";
    String country = str.hasMoreTokens() ? str.nextToken() : null;
    String variant = str.hasMoreTokens() ? str.nextToken() : null;

    return country == null ? new Locale(lang) : variant == null ? new Locale(lang, country)
           : new Locale(lang, country, variant);
  }


  /**
   * transform a Locale into a string of type language_country_variant.
   * @param locale the locale to be transformed; if it is null, an empty string is returned
   * @return the locale's string value
   */
  public static String localeToID(Locale locale) {
    if (locale == null)
      return "";

    String lang = locale.getLanguage();
    String country = locale.getCountry();
    String variant = locale.getVariant();

    // The variant is written only when a country exists. For example, ("de","CH") gives "de_CH",
    // and ("de","","X") gives just "de".
    return lang + (country.length() > 0 ? "_" + country + (variant.length() > 0 ? "_" + variant : "")
                   : ""
                  );
  }

}
