/*
 * Shows the XML-driven properties editor in a window. A description string of pages and items,
 * together with a bundle of label texts, builds the editor. The editor then receives choice lists,
 * grouped external data and starting values. A button reads the edited values back and prints them
 * to standard output. main sets the Metal theme and the XML parser class before it constructs the
 * frame.
 */
package biz.wellenex.qdemo.swing;

import biz.wellenex.quarterback.swing.MyMetalTheme;
import biz.wellenex.quarterback.swing.PropertiesEditorXML;
import biz.wellenex.quarterback.swing.SwingClassLoader;
import biz.wellenex.quarterback.util.NumberedString;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropertiesEditorXMLDemo extends JFrame
{
    /**
     * Label texts: every item name in editordescription has a key made from the name plus .label
     * here. The page names and the color alternatives' name attributes appear here as keys as they
     * stand.
     */
    private ResourceBundle rb;
    {
        rb=new ListResourceBundle()
        {
            protected Object [][] getContents()
            {
                return new String [][]
                {
                    {"length.label","Length"},
                    {"name.label","Name"},
                    {"active.label","Activated"},
                    {"file.label","Filename"},
                    {"port.label","Port"},
                    {"color.label","Favourite color"},
                    {"color.red","Red"},
                    {"color.green","Green"},
                    {"color.blue","Blue"},
                    {"locale.label","Locale"},
                    {"basefont.label","Basic font"},
                    {"looknfeel.label","Look \'n\' Feel"},
                    {"slaf.label","Slaf theme"},
                    {"page.base","Basics"},
                    {"page.outfit","Outfit"},
                    {"letterpaper.label","Letter paper"},
                    {"writebelow.label","Text below"},
                    {"favitem.label","Favourite item"},
                };
            }
        };
    }
    /**
     * Two pages of items. prop names the Properties key that an item edits, and type names the
     * kind of editor. The key attributes of the externalcombo and externaldoublecombo items match
     * the map keys given to setExternalData. The customcombo item's prop is the one given to
     * setCustomCombo.
     */
    private String editordescription=
        "<properties>"+
        "<page name=\"page.base\">"+
        "<item name=\"letterpaper\" prop=\"test.letterpaper\" type=\"externalcombo\" key=\"LETTERPAPER\" unselectable=\"true\" />"+
        "<item name=\"locale\" prop=\"test.locale\" type=\"locale\" flagmode=\"normallanguage\" flagheight=\"36\">"+
        "  <alllanguages />"+
        "</item>"+
        "<item name=\"writebelow\" prop=\"test.writebelow\" type=\"multiline\" />"+
        "<item name=\"favitem\" prop=\"test.favitem\" type=\"externaldoublecombo\" key=\"FAVITEM\" unselectable=\"true\" />"+
        "<item name=\"length\" prop=\"test.length\" type=\"int\" />"+
        "<item name=\"name\" prop=\"test.name\" type=\"String\" />"+
        "<item name=\"active\" prop=\"test.active\" type=\"bool\" />"+
        "<item name=\"file\" prop=\"test.file\" type=\"filename\" />"+
        "<item name=\"port\" prop=\"test.port\" type=\"customcombo\" />"+
        "</page>"+
        "<page name=\"page.outfit\">"+
        "<item name=\"color\" prop=\"test.color\" type=\"combo\">"+
        "  <alternative value=\"red\" name=\"color.red\" />"+
        "  <alternative value=\"green\" name=\"color.green\" />"+
        "  <alternative value=\"blue\" name=\"color.blue\" />"+
        "</item>"+
        "<item name=\"basefont\" prop=\"test.basefont\" type=\"font\" />"+
        "<item name=\"looknfeel\" prop=\"test.looknfeel\" type=\"lnf\" />"+
	"<item name=\"slaf\" prop=\"test.slaftheme\" type=\"slaftheme\" />"+
        "</page>"+
        "</properties>";

    public PropertiesEditorXMLDemo()
    {
        super();
        setTitle("PropertiesEditor demo");

        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        PropertiesEditorXML ped=new PropertiesEditorXML(rb,"");
        InputSource is=new InputSource(new StringReader(editordescription));
        // init receives the description first, because every call that follows addresses a prop or
        // key declared in it.
        ped.init(is);

        // Choice list for the customcombo item. The starting value /dev/ttyS1 set below is one of
        // these entries.
        ped.setCustomCombo("test.port",Arrays.asList(new String []{"/dev/ttyS0","/dev/ttyS1","/dev/ttyS2"}));
        Map ed=new HashMap();
        // Flat list of numbered entries. test.letterpaper=3 below refers to the entry numbered 3.
        ed.put("LETTERPAPER",
            Arrays.asList(
                new NumberedString []
                {
                    new NumberedString(1,"Sample Transit"),
                    new NumberedString(3,"Ökomobil"),
                }));
        // Two-level data: the list alternates a numbered group entry with the list of that group's
        // entries. Group 1 holds entries 105 to 107, and group 2 holds 205 to 207.
        ed.put("FAVITEM",
            Arrays.asList(
                new Object []
                {
                    new NumberedString(1,"Tiere"),
                    Arrays.asList
                      (new NumberedString []
                        {
                            new NumberedString(105,"Hund"),
                            new NumberedString(106,"Katze"),
                            new NumberedString(107,"Maus"),
                        }),
                    new NumberedString(2,"Vornamen"),
                    Arrays.asList
                      (new NumberedString []
                        {
                            new NumberedString(205,"Anna"),
                            new NumberedString(206,"Berta"),
                            new NumberedString(207,"Carla"),
                        }),
                }));

        ped.setExternalData(ed);

        Properties props=new Properties();
        props.setProperty("test.length","15");
        props.setProperty("test.name","Sampleware");
        props.setProperty("test.active","false");
        props.setProperty("test.port","/dev/ttyS1");
        props.setProperty("test.file","/tmp/infile");
        props.setProperty("test.letterpaper","3");
        // The favitem start value is given as two properties, prop plus .key for the group number
        // and prop plus .value for the entry number. The values 2 and 207 pick the last entry of
        // the second group.
        props.setProperty("test.favitem.key","2");
        props.setProperty("test.favitem.value","207");
        props.setProperty("test.locale","de");

        // test.color, test.basefont, test.looknfeel, test.slaftheme and test.writebelow get no
        // starting value here.
        ped.setProperties(props);

        getContentPane().add("Center",ped);
        JButton resultbutt=new JButton("Retrieve settings");
        resultbutt.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Values are read at click time. store writes a line for the empty comment, a date
                // line, then the key=value pairs. A write error is ignored.
                Properties result=ped.getProperties();
                try
                {
                    result.store(System.out,"");
                }
                catch (IOException ex){}
            }
        });
        getContentPane().add("South",resultbutt);
    }

    public static void main(String [] args)
    {
        SwingClassLoader.loadClasses();
        // The theme is set before setLookAndFeel so that the Metal look and feel installed next
        // uses it.
        MetalLookAndFeel.setCurrentTheme(new MyMetalTheme());
        try
        {UIManager.setLookAndFeel(new MetalLookAndFeel());}
        catch (UnsupportedLookAndFeelException e2){}

        // Selects the SAX parser by class name before any editor is built. A SAXException is only
        // printed, and the demo goes on.
        try
        {PropertiesEditorXML.setXMLParserClass("com.bluecast.xml.Piccolo");}
        catch (SAXException e){e.printStackTrace();}

        JFrame jf=new PropertiesEditorXMLDemo();
        jf.pack();
        jf.show();
    }
}
