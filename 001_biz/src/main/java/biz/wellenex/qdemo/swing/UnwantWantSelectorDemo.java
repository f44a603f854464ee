/*
 * Demonstrates UnwantWantSelector on three NumberedStringListModels that are combined into one
 * UnwantWantModel, with every label taken from an inline ListResourceBundle. Two buttons pass
 * different lists of numbered items to the model's trimContent, so the selector can be seen moving
 * between an older and a newer content set. main loads classes, sets the Metal theme and look and
 * feel, and only then builds and shows the frame.
 */
package biz.wellenex.qdemo.swing;

import biz.wellenex.quarterback.swing.MyMetalTheme;
import biz.wellenex.quarterback.swing.NumberedStringListModel;
import biz.wellenex.quarterback.swing.SwingClassLoader;
import biz.wellenex.quarterback.swing.UnwantWantModel;
import biz.wellenex.quarterback.swing.UnwantWantSelector;
import biz.wellenex.quarterback.util.NumberedString;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class UnwantWantSelectorDemo extends JFrame
{ private ResourceBundle rb= new ListResourceBundle()
    { protected Object[][] getContents()
        { return new String[][]{ 
                                 { "frame.title", "UnwantWantSelector Demo" },
                                 { "button.new", "New content" },
                                 { "button.old", "Old content" },
                                 { "list.content.1", "Shoes" },
                                 { "list.content.2", "Sockets" },
                                 { "list.content.3", "Trousers" },
                                 { "list.content.4", "Shirt" },
                                 { "list.content.5", "Blazer" },
                                 { "list.content.6", "Tie" },
                                 { "list.content.7", "Glasses" },
                                 { "list.content.8", "Hat" },
                               };
        }
    };

  public UnwantWantSelectorDemo()
    { 
      setTitle( rb.getString( "frame.title"));

      addWindowListener( new WindowAdapter()
        { public void windowClosing(WindowEvent e)
            { System.exit(0); }
        });

      // All three list models get sorting and sort-by-name turned on before they are passed to
      // UnwantWantModel in the order um, dm, wm.
      NumberedStringListModel um= new NumberedStringListModel();
      NumberedStringListModel dm= new NumberedStringListModel();
      NumberedStringListModel wm= new NumberedStringListModel();

      um.setSorting( true);
      dm.setSorting( true);
      wm.setSorting( true);

      um.setSortByName( true);
      dm.setSortByName( true);
      wm.setSortByName( true);

      UnwantWantModel uwm= new UnwantWantModel( um, dm, wm);
      
      uwm.setAndSelectable( true);
      // The selector is built over the model that the two button listeners below feed through
      // trimContent.
      UnwantWantSelector uws= new UnwantWantSelector( uwm, true);

      JButton cb1= new JButton( rb.getString( "button.new"));
      JButton cb2= new JButton( rb.getString( "button.old"));

      JPanel p= new JPanel( new BorderLayout());
      p.add( "North", cb2);
      p.add( "Center", uws);
      p.add( "South", cb1);

      cb1.addActionListener( new ActionListener()
        { public void actionPerformed( ActionEvent e)
            { List v= new ArrayList();
              v.add( new NumberedString( 1, rb.getString( "list.content.1")));
              v.add( new NumberedString( 3, rb.getString( "list.content.3")));
              v.add( new NumberedString( 2, rb.getString( "list.content.2")));
              v.add( new NumberedString( 4, rb.getString( "list.content.4")));
              v.add( new NumberedString( 6, rb.getString( "list.content.6")));
              v.add( new NumberedString( 7, rb.getString( "list.content.7")));
              uwm.trimContent( v);
            }
        });

      cb2.addActionListener( new ActionListener()
        { public void actionPerformed( ActionEvent e)
            { List v= new ArrayList();
              v.add( new NumberedString( 1, rb.getString( "list.content.1")));
              v.add( new NumberedString( 3, rb.getString( "list.content.3")));
              v.add( new NumberedString( 2, rb.getString( "list.content.2")));
              v.add( new NumberedString( 4, rb.getString( "list.content.4")));
              v.add( new NumberedString( 5, rb.getString( "list.content.5")));
              uwm.trimContent( v);
            }
        });

      getContentPane().add( p);
    }

  public static void main( String []args)
    { SwingClassLoader.loadClasses();

      // The theme is set before the look and feel is installed, so the new MetalLookAndFeel builds
      // its defaults from it.
      MetalLookAndFeel.setCurrentTheme( new MyMetalTheme());

      try
        { UIManager.setLookAndFeel
            ( new MetalLookAndFeel());
        }
      catch( UnsupportedLookAndFeelException e)
        {}

      JFrame jf= new UnwantWantSelectorDemo();
      jf.addWindowListener( new WindowAdapter()
        { public void windowClosing( WindowEvent e)
            { System.exit( 0); }
        });

      // No fixed size follows, so the frame keeps the size that pack computes.
      jf.pack();
      jf.show();
    }
}
