/*
 * Offers two Swing choosers for locale codes such as "de_DE": a combo box whose items are the code
 * strings, drawn as labels with a flag and the locale's own-language name, and a modal dialog with
 * one flag button per code. Each code is split at "_" into a language and an optional country, and
 * flag images are looked up as "flags/<code>.png" through ResourceLoader, whose icon path the
 * static block registers when the class is initialized. A button click fires a "LOCALE" property
 * change carrying the code, and showLocaleSelection disposes its dialog on that event.
 * handleLocaleSelection then writes the chosen code into the user.language and user.region
 * properties and into the default Locale.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Auswahl von Lokalen ueber Flaggen.
 *
 * Die Flaggen werden unter flags/kuerzel.png geladen, wobei das kuerzel
 * der Eintrag aus der Liste der Lokalen ist, also z.B.: de_DE.png
 * @see biz.wellenex.quarterback.swing.ResourceLoader
 */
public class LocaleSelector extends JPanel {

    /**
     * Gemeinsam genutztes Label fuer unbekannte Eintraege
     */
    private final static JLabel unknownlabel = new JLabel();

    static {
        // Ressource Pfad einstellen
        ResourceLoader.addIconPath(
                "biz/wellenex/quarterback/swing/images/");
    }

    /**
     * No instances are made; all access goes through the static factory and dialog methods.
     */
    private LocaleSelector() {
    }

    /**
     * Panel of flag buttons, one per code, laid out in a grid. Listeners registered here receive a
     * "LOCALE" event whose new value is the code of the clicked button.
     */
    static class LSButtonPanel extends JPanel {

        /**
         * The old value is always null, so each click fires, even when the same code is chosen
         * twice.
         */
        PropertyChangeSupport pcs = new PropertyChangeSupport(this);

        /**
         * One listener is shared by every button and reads the chosen code from the action command
         * of the event source.
         */
        private ActionListener bal = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    pcs.firePropertyChange("LOCALE",
                            null, ((JButton) e.getSource()).getActionCommand());
                }
            };

        /**
         * Buttons are built before setDefault runs, because setDefault searches the components
         * that already exist.
         */
        public LSButtonPanel(List localesx, String defaultx) {
            setLocales(localesx);

            if (defaultx != null) {
                setDefault(defaultx);
            }
        }

        /**
         * Each list entry must be a String with at least one token, or the cast or nextToken
         * throws. removeAll lets a repeated call replace the old buttons. The column count grows
         * with the number of codes: 5 codes give 1 column, 10 give 2, 15 give 3, and 20 or more
         * give 4, while rows 0 lets the grid add rows as needed.
         */
        public void setLocales(List locales) {
            int localecount;
            Locale currlocale;
            JButton localebutt;
            String currstring;
            StringTokenizer str;
            String lang;
            String country;
            String pic;
            Icon ic;

            localecount = locales.size();
            removeAll();
            setLayout(new GridLayout(0,
                    localecount < 7 ? 1 : localecount < 13 ? 2 : localecount
                    < 19 ? 3 : 4));

            for (int i = 0; i < localecount; i++) {
                currstring = (String) locales.get(i);
                str = new StringTokenizer(currstring, "_");
                lang = str.nextToken();
                // "de" yields Locale("de") and "de_DE" yields Locale("de", "DE"); any tokens after
                // the country are ignored.
                country = str.hasMoreTokens() ? str.nextToken() : null;
                currlocale = country == null ? new Locale(lang)
                        : new Locale(lang, country);
                pic = "flags/" + currlocale + ".png";
                localebutt = new JButton();
                // Names are shown in the locale's own language, e.g. "Deutsch (Deutschland)"; a
                // code without a country gets an empty country name and shows as "Deutsch ()".
                localebutt.setText(currlocale.getDisplayLanguage(currlocale)
                        + " (" + currlocale.getDisplayCountry(currlocale) + ")");
                // The icon is found by the raw code string; if none is found, the button shows
                // only its text.
                ic = ResourceLoader.getIcon("flags/" + currstring + ".png");

                if (ic != null) {
                    localebutt.setIcon(ic);
                }

                // The action command holds the original code, which is what the event delivers and
                // what setDefault compares against.
                localebutt.setActionCommand(currstring);
                // Places the text centred below the flag.
                localebutt.setHorizontalTextPosition(SwingUtilities.CENTER);
                localebutt.setVerticalTextPosition(SwingUtilities.BOTTOM);
                localebutt.addActionListener(bal);
                add(localebutt);
            }
        }

        /**
         * Gives focus to the first button whose code equals the given one; with no match nothing
         * happens. The cast relies on setLocales adding only buttons.
         */
        public void setDefault(String defaultlocale) {
            for (Iterator it = Arrays.asList(getComponents())
                    .iterator();
                    it.hasNext();) {
                JButton currbutt = (JButton) it.next();

                if (defaultlocale.equals(currbutt.getActionCommand())) {
                    currbutt.requestFocus();
                    break;
                }
            }
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {
            pcs.addPropertyChangeListener(listener);
        }

        public void removePropertyChangeListener(
                PropertyChangeListener listener) {
            pcs.removePropertyChangeListener(listener);
        }
    }

    /**
     * The model holds the plain code strings, and the renderer swaps each code for a prepared
     * label kept in thelabels.
     */
    private static class LSComboBox extends JComboBox {

        /**
         * Vorrats Map der Labels
         */
        private Map thelabels = new HashMap();

        /**
         * Renderer Klasse fuer die Combobox
         */
        private class TheCellRenderer implements ListCellRenderer {

            /**
             * Konstruktor der Rendererklasse
             */
            TheCellRenderer() {
            }

            public Component getListCellRendererComponent(JList list,
                    Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // A null value (no selection) or an unknown code falls back to the shared
                // unknownlabel, showing the value as text, e.g. "null".
                JLabel retval = (JLabel) thelabels.get(value);

                if (retval == null) {
                    retval = unknownlabel; // Keine Parallelitaet?
                    retval.setText(value + "");
                }

                // Colours are set again on every call because the same label instance is reused
                // for every cell showing that code.
                if (isSelected) {
                    retval.setBackground(list.getSelectionBackground());
                    retval.setForeground(list.getSelectionForeground());
                } else {
                    retval.setBackground(list.getBackground());
                    retval.setForeground(list.getForeground());
                }

                retval.setEnabled(list.isEnabled());
                retval.setFont(list.getFont());
                // Without opacity the selection background would not be painted.
                retval.setOpaque(true);

                return retval;
            }
        }

        /**
         * Labels and keys are built in list order. A duplicate code appears twice in the model but
         * keeps only its last label in the map.
         */
        public LSComboBox(List locales, String defaultlocale) {
            super();

            String[] thekeys = new String[locales.size()];
            String lang;
            String country;
            String currstring;
            Locale currlocale;
            StringTokenizer str;
            JLabel currlabel;
            String pic;
            ImageIcon ic;

            for (int i = 0; i < locales.size(); i++) {
                currstring = (String) locales.get(i);
                str = new StringTokenizer(currstring, "_");
                lang = str.nextToken();
                country = str.hasMoreTokens() ? str.nextToken() : null;
                currlocale = country == null ? new Locale(lang)
                        : new Locale(lang, country);
                pic = "flags/" + currlocale + ".png";

                currlabel = new JLabel();
                currlabel.setText(currlocale.getDisplayLanguage(currlocale)
                        + " (" + currlocale.getDisplayCountry(currlocale) + ")");
                ic = ResourceLoader.getImageIcon(
                        "flags/" + currstring + ".png");

                if (ic != null) {
                    // Only flags taller than 24 pixels are scaled down to a height of 24, and
                    // width -1 keeps the aspect ratio: a 48x32 image becomes 36x24.
                    if (ic.getIconHeight() > 24) {
                        ic = new ImageIcon(
                                ic.getImage().getScaledInstance(-1, 24,
                                Image.SCALE_SMOOTH));
                    }

                    currlabel.setIcon(ic);
                    // The border and icon gap are applied only to labels that actually have an
                    // icon.
                    currlabel.setBorder(new EmptyBorder(2, 2, 2, 2));
                    currlabel.setIconTextGap(4);
                }

                thelabels.put(currstring, currlabel);
                thekeys[i] = currstring;
            }

            // A DefaultComboBoxModel built from a non-empty array already selects its first item.
            setModel(new DefaultComboBoxModel(thekeys));

            // Goes through the override below, so a default that is not in the list selects the
            // first entry.
            if (defaultlocale != null) {
                setSelectedItem(defaultlocale);
            }

            setRenderer(new TheCellRenderer());
        }

        /**
         * Only known codes can be selected; any other item, including null, selects index 0
         * instead of clearing the selection.
         */
        public void setSelectedItem(Object item) {

            if (thelabels.containsKey(item)) {
                super.setSelectedItem(item);
            } else {
                setSelectedIndex(0);
            }
        }
    }

    /**
     * Liefert eine Komponente mit Flaggen zur Lokalen-Auswahl
     *
     * @param locales Liste von ISO-Codes (de_De)
     * @return Komponente
     */
    public static JComboBox getComboBox(List locales, String defaultlocale) {

        return new LSComboBox(locales, defaultlocale);
    }

    public static JComboBox getComboBox(List locales) {

        // With no default, the model's own selection of the first entry stays.
        return new LSComboBox(locales, null);
    }

    /**
     * Zeigt einen Dialog fuer die Eingabe der Locale an.
     * Die Temporaere Setzung der Properties oder Lokalen muss der aufrufende
     * Thread durchfuehren. Bei der Auswahl wird ein PropertyChangeEvent
     * "LOCALE" ausgeloest.
     *
     * @param owner
     * @param title
     * @param locales
     * @param currlocale
     * @param pcl - erhaelt das PropertyChangeEvent der Auswahl
     */
    public static void showLocaleSelection(Frame owner, String title,
            List locales, String currlocale, PropertyChangeListener pcl) {

        // The dialog is modal, so show() blocks the caller until the dialog is disposed.
        final JDialog mydlg = new JDialog(owner, title, true);
        mydlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        LSButtonPanel lsbp = new LSButtonPanel(locales, currlocale);
        lsbp.addPropertyChangeListener(pcl);
        // Disposes the dialog on any "LOCALE" event, so a single click both chooses and closes.
        lsbp.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                mydlg.dispose();
            }
        });

        mydlg.getContentPane().add(BorderLayout.CENTER, lsbp);
        mydlg.pack();

        mydlg.setLocationRelativeTo(owner);
        // Returns once a button is clicked or the window is closed; closing the window fires no
        // event, so pcl is never called.
        mydlg.show();

    }

    // um eine Localeauswahlbox zu bauen
    public static void handleLocaleSelection(Frame anchor, String title,
            final List availablelocales, final Properties props,
            final boolean warn) {

        // Final copy so the inner Runnable can reach the frame.
        final Frame ancx = anchor;
        // Builds the preselected code, e.g. "de" and "DE" give "de_DE". Missing properties give
        // "null_null", which matches no button.
        String currentlocale = props.getProperty("user.language") + "_"
                + props.getProperty("user.region");
        showLocaleSelection(anchor,
                title, availablelocales,
                currentlocale,
                new PropertyChangeListener() {
                    public void propertyChange(final PropertyChangeEvent e) {

                        // The property update runs as a later event-queue task, after the click
                        // handling has returned.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                String newlocale = (String) e.getNewValue();
                                StringTokenizer str = new StringTokenizer(
                                        newlocale, "_");
                                // The region is overwritten only when the code has a country, so
                                // choosing "en" after "de_DE" keeps region "DE" and sets
                                // Locale("en", "DE").
                                props.setProperty("user.language",
                                        str.nextToken());

                                if (str.hasMoreTokens()) {
                                    props.setProperty("user.region",
                                            str.nextToken());
                                }

                                // An absent region becomes an empty country.
                                Locale.setDefault(new Locale(
                                        props.getProperty("user.language"),
                                        props.getProperty("user.region", "")));

                                // Tells the user, with texts from this class's bundle, that the
                                // change takes effect after a reload.
                                if (warn == true) {
                                    ResourceBundle rb = RB.getBundle(
                                            LocaleSelector.class);
                                    JOptionPane.showMessageDialog(ancx,
                                            RB.getString(rb,
                                            "message.locale.reload"),
                                            RB.getString(rb,
                                            "title.locale.reload"),
                                            JOptionPane.
                                            INFORMATION_MESSAGE);
                                }
                            }
                        });
                    }
                });

        // Without the warning, the calling thread pauses for one second before returning; an
        // interrupt ends the pause early and is ignored.
        if (warn == false) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
        }
    }
}
