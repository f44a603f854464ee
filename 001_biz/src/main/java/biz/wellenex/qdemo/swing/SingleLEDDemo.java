/*
 * Shows 35 LEDs in a grid five columns wide, coloured in turn red, orange, green and blue. Two
 * toggle buttons switch every LED on or off and start or stop its blinking. The window title and
 * button labels come from a bundle defined in the code.
 */
package biz.wellenex.qdemo.swing;

import biz.wellenex.quarterback.swing.GBC;
import biz.wellenex.quarterback.swing.LED;
import biz.wellenex.quarterback.swing.MyMetalTheme;
import biz.wellenex.quarterback.swing.SwingClassLoader;
import biz.wellenex.quarterback.swing.TOM;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class SingleLEDDemo extends JFrame
{
    /**
     * Applied in rotation by index modulo the array length: LED 5 gets 5 % 4 = 1, orange.
     */
    private final static Color [] colors=new Color []
    {
        Color.RED,
        Color.ORANGE,
        Color.GREEN,
        Color.BLUE,
    };

    private ResourceBundle rb=new ListResourceBundle()
    {
        protected Object[][] getContents()
        {
            return new String[][]
                {
                {"frame.title","LED Widget Demo"},
                {"button.blink","Blink"},
                {"button.on","On"},
                {"button.red","Red"},
                {"button.orange","Orange"},
                {"button.green","Green"},
                {"label.ontime","On time (ms)"},
                {"label.offtime","Off time (ms)"},
            };
        }
    };

    private JPanel ledpanel;
    private LED [] leds;

    public SingleLEDDemo()
    {
        super();
	setTitle(rb.getString("frame.title"));

	// 35 LEDs in a five-column grid give seven rows.
	leds=new LED[35];
	for (int i=0; i<leds.length; ++i)
	{
	    leds[i]=new LED(10);
            leds[i].setColor(colors[i%colors.length]);
	}

        // Built from bundle keys and cast back to JToggleButton so that isSelected can be read.
        final JToggleButton blinkbutton=(JToggleButton) TOM.makeAnyButton
            (rb,"button.blink",new JToggleButton());
        blinkbutton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The selection is read from the event source, so every LED follows the
                    // button's state at click time.
                    for (int i=0; i<leds.length; ++i)
                        leds[i].setBlinking
                            (((JToggleButton) e.getSource()).isSelected());
                }
            });

        final JToggleButton onbutton=(JToggleButton) TOM.makeAnyButton
            (rb,"button.on",new JToggleButton());
        onbutton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    for (int i=0; i<leds.length; ++i)
                        leds[i].setOn
                            (((JToggleButton) e.getSource()).isSelected());
                    // The on handler repaints the whole panel; the blink handler does not.
                    ledpanel.repaint(); 
                }
            });

	Box buttonbox=Box.createHorizontalBox();
	buttonbox.add(Box.createHorizontalGlue());
        buttonbox.add(onbutton);
	buttonbox.add(blinkbutton);
	buttonbox.add(Box.createHorizontalGlue());

        // Zero rows lets GridLayout add as many rows as five columns need. Both gaps are 3 pixels.
        ledpanel=new JPanel(new GridLayout(0,5,3,3));
	for (int i=0; i<leds.length; ++i)
	    ledpanel.add(leds[i]);


        JPanel p=new JPanel(new BorderLayout());
	p.add("Center",GBC.packedPanel(ledpanel));
	p.add("South",buttonbox);

	setContentPane(p);
	// Sets each LED to the buttons' initial selection, so the LEDs match the buttons from the
	// start whatever state an LED begins in.
	for (int i=0; i<leds.length; ++i)
        {
            leds[i].setOn(onbutton.isSelected());
            leds[i].setBlinking(blinkbutton.isSelected());
        }
    }

    public static void main(String [] args)
    {
        SwingClassLoader.loadClasses();
        MetalLookAndFeel.setCurrentTheme(new MyMetalTheme());
        try
        {UIManager.setLookAndFeel(new MetalLookAndFeel());}
        catch (UnsupportedLookAndFeelException e2){}

        JFrame jf=new SingleLEDDemo();
	// Closing the window exits the JVM instead of only hiding the frame.
	jf.addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    System.exit(0);
                }
            });
        jf.pack();
        jf.show();
    }
}
