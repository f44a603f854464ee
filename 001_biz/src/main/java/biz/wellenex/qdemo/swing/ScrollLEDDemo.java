/*
 * Scrolls text across a grid of LEDs, XSIZE columns by YSIZE rows. Glyphs are drawn as strings of
 * spaces and marks, one string per LED column. A static initializer turns each string into an int
 * bit pattern. Every 80 ms a Swing timer shifts the column values one place left and appends the
 * next column from ScrollingContext. ScrollingContext walks through the text typed into the field
 * below the grid, glyph by glyph, and repeats it without end. The timer and the text field
 * listener both run on the event dispatch thread, so the context is never used from two threads at
 * once.
 */
package biz.wellenex.qdemo.swing;

import biz.wellenex.quarterback.swing.GBC;
import biz.wellenex.quarterback.swing.LEDField;
import biz.wellenex.quarterback.swing.MyMetalTheme;
import biz.wellenex.quarterback.swing.SwingClassLoader;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class ScrollLEDDemo extends JFrame
{

    /**
     * Number of LED columns; also the length of writeval.
     */
    private static final int XSIZE=64;
    /**
     * Rows per column. The padding loop in the static initializer left-aligns every column pattern
     * to this width of 9 bits.
     */
    private static final int YSIZE=9;
    /**
     * A character's position here selects the glyph at the same position in thestringchars, so the
     * two must stay in the same order. Characters not found use position 0, the space.
     */
    private static final String charindir=" A\u00c4\u00c5\u00c6BCDEFGHIJKLMNO\u00d6\u00d8PQRSTU\u00dcVWXYZ?!.,:;-";
    /**
     * Each inner array is one glyph, and each string in it is one LED column. A non-space
     * character in a string marks a lit LED. The trailing empty string gives a dark column that
     * separates a glyph from the next one. Glyph 0 is three dark columns.
     */
    private static final String [][] thestringchars=new String [][]
    {
        new String []
        {
            "",
            "",
            "",
        },		
        new String []
        {
            " xxxxx",
            "   x  x",
            "   x   x",
            "   x   x",
            "   x  x",
            " xxxxx",
            "",
        },
        new String []
        {
            " xxxxx  x",
            "   x  x",
            "   x   x",
            "   x   x",
            "   x  x",
            " xxxxx  x",
            "",
        },
        new String []
        {
            " xxxx",		
            "  x  x x",	
            "  x   x x",	
            "  x   x x",	
            "  x  x x",	
            " xxxx",	
            "",
        },
        new String []
        {
            " xxxxxx",		
            "   x   x",	
            "   x   x",	
            " xxxxxx",
            " x  x  x",
            " x  x  x",
            " x  x  x",
            "",
        },
        new String []
        {
            " x     x",	
            " xxxxxxx",	
            " x  x  x",
            " x  x  x",
            " x  x x",
            "  xx x",
            "",
        },
        new String []
        {
            "  xxxx",
            " x    x",
            " x     x",
            " x     x",
            " x     x",
            "  x   x",
            "",
        },
        new String []
        {
            " x     x",
            " xxxxxxx",
            " x     x",
            " x     x",
            " x    x",
            "  xxxx",
            "",
        },
        new String []
        {
            " x     x",
            " xxxxxxx",
            " x  x  x",
            " x  x  x",
            " x  x  x",
            " x    x",
            "",
        },
        {
            " x     x",
            " xxxxxxx",
            " x  x  x",
            "    x  x",
            "       x",
            "      x",
            "",
        },
        new String []
        {
            "  xxxx",
            " x    x",
            " x     x",
            " x  x  x",
            " x  x  x",
            "  xx  x",
            "",
        },
        new String []
        {
            " xxxxxxx",
            "    x",
            "    x",
            "    x",
            "    x",
            " xxxxxxx",
            "",
        },
        new String []
        {
            " x     x",
            " xxxxxxx",
            " x     x",
            "",
        },
        new String []
        {
            "  xx",
            " x",
            " x     x",
            "  xxxxxx",
            "",
        },
        new String []
        {
            " x     x",
            " xxxxxxx",
            "   x",
            "  x xx",
            " x    x",
            " x     x",
            "",
        },
        new String []
        {
            " x     x",
            " xxxxxxx",
            " x     x",
            " x",
            " x",
            "  x",
            "",
        },
        new String []
        {
            " xxxxxxx",
            "      x",
            "     x",
            "    x",
            "     x",
            "      x",
            " xxxxxxx",
            "",
        },
        new String []
        {
            " xxxxxxx",
            "     x",
            "    x",
            "   x",
            "  x",
            " xxxxxxx",
            "",
        },
        new String []
        {
            "  xxxxx",
            " x     x",
            " x     x",
            " x     x",
            " x    x",
            "  xxxx",
            "",
        },
        new String []
        {
            "  xxxx  x",
            " x    x ",
            " x     x",
            " x     x",
            " x    x",
            "  xxxx  x",
            "",
        },
        new String []
        {
            " x xxxx",
            "  x    x",
            " x x   x",
            " x  x  x",
            " x   x x",
            " x    x",
            "  xxxx x",
            "",
        },
        new String []
        {
            " x     x",
            " xxxxxxx",
            " x x   x",
            "   x   x",
            "   x  x",
            "    xx",
            "",
        },
        new String []
        {
            "  xxxxx",
            " x     x",
            " x     x",
            " x x   x",
            "  x    x",
            " x xxxx",
            "",
        },
        new String []
        {
            " x     x",
            " xxxxxxx",
            "   x   x",
            "  xx   x",
            " x x  x",
            " x  xx",
            "",
        },
        new String []
        {
            "  x  xx",
            " x  x  x",
            " x  x  x",
            " x  x  x",
            "  xx  x",
            "",
        },
        new String []
        {
            "       x",
            " x     x",
            " xxxxxxx",
            " x     x",
            "      x",
            "",
        },
        new String []
        {
            "  xxxxxx",
            " x",
            " x",
            " x",
            "  x",
            "   xxxxx",
            "",
        },
        new String []
        {
            "  xxxxx",
            " x      x",
            " x",
            " x",
            "  x     x",
            "   xxxx",
            "",
        },
        new String []
        {
            "    xxxx",
            "  xx",
            " x",
            " x",
            "  xx",
            "    xxxx",
            "",
        },
        new String []
        {
            "  xxxxxx",
            " x",
            " x",
            "  xxx",
            " x",
            "  x",
            "   xxxxx",
            "",
        },
        new String []
        {
            " xx   xx",
            "   x x",
            "    x",
            "   x x",
            " xx   xx",
            "",
        },
        new String []
        {
            " x   xxx",
            " x  x",
            " x  x",
            "  x x",
            "   xxxxx",
            "",
        },
        new String []
        {
            " xx    x",
            " x x   x",
            " x  x  x",
            " x   x x",
            "  x   xx",
            "",
        },
        new String []
        {
            "      x",
            "       x",
            " x x   x",
            "    x x",
            "     x",
            "",
        },
        new String []
        {
            "      xx",
            "    xxxx",
            " x xxxxx",
            "    xxxx",
            "      xx",
            "",
        },
        new String []
        {
            " xx",
            " xx",
            "",
        },
        new String []
        {
            " xx",
            "xxx",
            "",
        },
        new String []
        {
            " xx xx",
            " xx xx",
            "",
        },
        new String []
        {
            " xx xx",
            "xxx xx",
            "",
        },
        new String []
        {
            "   x",
            "   x",
            "   x",
            "   x",
            "",
        },
    };


    /**
     * Bit patterns with the same shape as thestringchars: one int per column, built once when the
     * class loads.
     */
    private static final int [][] thechars=new int
                    [thestringchars.length][];
    static
    {
        for (int c=0; c<thestringchars.length; ++c)
        {
            thechars[c]=new int [thestringchars[c].length];
            for (int r=0; r<thechars[c].length; ++r)
            {
                String currstri=thestringchars[c][r];
                int target=0;
                int idx= -1;
                // Each character shifts the pattern left and adds 1 for a non-space, so the first
                // character ends in the highest bit.
                while (++idx<currstri.length())
                {
                    target<<=1;
                    if (currstri.charAt(idx)!=' ')
                        target++;
                }
                // After the first loop idx equals the string length, and the pre-increment makes
                // this loop shift 9 minus length more times. Example: " xxxxx" gives binary 011111
                // = 31, and three more shifts give 248. Strings of 9 or more characters are not
                // shifted. A dark column stays 0.
                if (target!=0)
                {
                    while(++idx<10)
                    {
                        target<<=1;
                    }
                }
                thechars[c][r]=target;
            }
        }
    }

    private ResourceBundle rb=new ListResourceBundle()
    {
        protected Object[][] getContents()
        {
            return new String[][]
                {
                {"frame.title","LED Runlight Demo"},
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

    private LEDField ledfield;
    /**
     * Column values from left to right; index XSIZE-1 holds the newest column.
     */
    private int [] writeval;
    private Timer scrolltimer;
    private ScrollingContext scrollingcontext;
    private JTextField scrolltextfield;

    public ScrollLEDDemo()
    {
        super();
	setTitle(rb.getString("frame.title"));

	ledfield=new LEDField(XSIZE,YSIZE,10,10,2,2);
	ledfield.setAutoRepaint(false);
	scrolltextfield=new JTextField(80);
	// Enter replaces the scrolling text. setScrollString leaves charidx and incharidx unchanged,
	// so the rest of the glyph being drawn still appears before the new text starts.
	scrolltextfield.addActionListener(new ActionListener()
	    {
		public void actionPerformed(ActionEvent e)
		{
		    scrollingcontext.setScrollString
		        (scrolltextfield.getText());
		}
	    });
	JPanel p=new JPanel(new BorderLayout());
	p.add("Center",GBC.packedPanel(ledfield));
	p.add("South",scrolltextfield);
	setContentPane(p);

	writeval=new int [XSIZE];
	// The timer below only changes this array in place and repaints; it never calls setValues
	// again.
	ledfield.setValues(writeval);
	// Each tick, System.arraycopy moves columns 1 to 63 onto 0 to 62, and it handles the
	// overlapping ranges correctly. The next glyph column goes into the last slot, and the field
	// is set to paint a left scroll.
	scrolltimer=new Timer(80,new ActionListener()
	    {
		public void actionPerformed(ActionEvent e)
		{
		    System.arraycopy(writeval,1,writeval,0,XSIZE-1);
		    writeval[XSIZE-1]=scrollingcontext.nextRow();
		    ledfield.setNextPaintMode(LEDField.LEFTSCROLL);
		    ledfield.repaint();
		}
	    });

	// Must exist before the timer starts, because the first tick calls nextRow. Until text is
	// entered, nextRow returns 0, a dark column.
	scrollingcontext=new ScrollingContext();
	    
	// With coalescing off, ticks that queue up while the event thread is busy are all delivered,
	// so no column is skipped.
	scrolltimer.setCoalesce(false);
	scrolltimer.start();
    }

    /**
     * Read position in the scroll text. instringidx is the character position and charidx is its
     * glyph. incharidx is the next column inside that glyph, where -1 means a new character must
     * be fetched.
     */
    private static class ScrollingContext
    {
        private String scrollstring=null;
	private int charidx; // current charindir,thechars indexes
	private int incharidx=-1;
	private int instringidx=0;

	public ScrollingContext()
	{
	    super();

	}

	/**
	 * Advances to the next character and wraps to 0 past the end, so the text repeats. indexOf
	 * gives -1 for an unknown character, which is replaced by glyph 0. An empty string leaves
	 * incharidx at -1.
	 */
	private void initNextChar()
	{
	    instringidx++;
	    if (instringidx>=scrollstring.length())
		instringidx=0; // endlozendo
	    if (instringidx>=scrollstring.length())
            {
                incharidx=-1;
            }
            else
            {
		charidx=charindir.indexOf
		    (scrollstring.charAt(instringidx));
		if (charidx<0)
		    charidx=0;
		incharidx=0;
            }
	}

	/**
	 * Returns one column pattern per call and advances. When the glyph is used up or none is set,
	 * it fetches the next character first. Example with " A ": three dark columns for the space,
	 * the columns of A, three dark columns for the trailing space, then the leading space again.
	 */
	public int nextRow()
	{
            if (scrollstring==null)
                return 0;
	    if (incharidx<0||incharidx>=thechars[charidx].length)
	        initNextChar();
	    return incharidx==-1?0:thechars[charidx][incharidx++];
        }

        public void setScrollString(String s)
        {
            // The space on each side puts two space glyphs, six dark columns, between repeats.
            // Setting instringidx to -1 makes the next fetch start at position 0. null stops the
            // text, and every column after that is 0.
            scrollstring=s==null?null:(" "+s+" ");
            instringidx= -1;
        }
    }

    public static void main(String [] args)
    {
        SwingClassLoader.loadClasses();
        MetalLookAndFeel.setCurrentTheme(new MyMetalTheme());
        try
        {UIManager.setLookAndFeel(new MetalLookAndFeel());}
        catch (UnsupportedLookAndFeelException e2){}

        JFrame jf=new ScrollLEDDemo();
	// Closing the window ends the JVM; a JFrame would otherwise only hide itself.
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
