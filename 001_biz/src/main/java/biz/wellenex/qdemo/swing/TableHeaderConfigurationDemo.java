/*
 * Shows a sortable table over five fixed rows, each a map of column keys to values, with the table
 * model and the button label taken from a resource bundle. A TableHeaderConfigurationModel that
 * lists five column keys is attached through TableHeaderConfigurator, along with a sorter on NR
 * and a TableCellSizeAdjustor. The single button takes the header model's current configuration
 * string, prints it and puts the same string back, which shows the save-and-restore path of the
 * configuration.
 */
package biz.wellenex.qdemo.swing;

import biz.wellenex.quarterback.swing.MapListTableModel;
import biz.wellenex.quarterback.swing.MapListTableSorter;
import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.swing.TableCellSizeAdjustor;
import biz.wellenex.quarterback.swing.TableHeaderConfigurationModel;
import biz.wellenex.quarterback.swing.TableHeaderConfigurator;
import biz.wellenex.quarterback.util.RB;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class TableHeaderConfigurationDemo extends JFrame
  { private static final List thedata= new ArrayList();

    static
      { Map m= new HashMap();
        m.put( "NR", "1");
        m.put( "NAME", "Miller");
        m.put( "PRENAME", "Henry");
        m.put( "JOB", "Greengrocer");
        m.put( "_IRIGHT", "23");
        m.put( "PET", Boolean.TRUE);
        thedata.add( m);

        m= new HashMap();
        m.put( "NR", "2");
        m.put( "NAME", "Smith");
        m.put( "PRENAME", "Anne");
        m.put( "JOB", "Pilot");
        m.put( "_IRIGHT", "26");
        m.put( "PET", Boolean.FALSE);
        thedata.add( m);

        m= new HashMap();
        m.put( "NR", "3");
        m.put( "NAME", "Wiles");
        m.put( "PRENAME", "John");
        m.put( "JOB", "Doctor");
        m.put( "_IRIGHT", "41");
        m.put( "PET", Boolean.FALSE);
        thedata.add( m);

        m= new HashMap();
        m.put( "NR", "4");
        m.put( "NAME", "Porter");
        m.put( "PRENAME", "Alfred");
        m.put( "JOB", "Programmer");
        m.put( "_IRIGHT", "38");
        m.put( "PET", Boolean.TRUE);
        thedata.add( m);

        m= new HashMap();
        m.put( "NR", "5");
        m.put( "NAME", "Johnson");
        m.put( "PRENAME", "Clara");
        m.put( "JOB", "Carpenter");
        m.put( "_IRIGHT", "18");
        m.put( "PET", Boolean.FALSE);
        thedata.add( m);
      }

    private ResourceBundle rb;
    private JTable thetable;
    private MapListTableModel themodel;
    private TableHeaderConfigurationModel headerconfigmodel;

    public TableHeaderConfigurationDemo()
      { super( "TableHeaderConfigurationDemo");

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // The bundle supplies both the model and the reload button label, so the demo needs its
        // keys to be present.
        rb= RB.getBundle( this);

        themodel= new MapListTableModel( rb);

        themodel.init( thedata);
        thetable= new JTable( themodel);
        MapListTableSorter.addTo( thetable, "NR");

        // Column keys in the order the header configuration model receives them.
        headerconfigmodel= new TableHeaderConfigurationModel( 
          new String[]{ "NR", "PRENAME", "NAME", "JOB", "PET"});

        TableHeaderConfigurator.addTo( thetable, headerconfigmodel);

        TableCellSizeAdjustor.adjustorForTable( thetable);

        ((JPanel)getContentPane()).add( "Center", new JScrollPane( thetable));

        JButton reloadschemebutt= TOM.makeJButton( rb, "button.reloadscheme");

        JPanel jp= new JPanel( new FlowLayout( FlowLayout.CENTER));
        jp.add( reloadschemebutt);
        ((JPanel)getContentPane()).add( "South", jp);

        reloadschemebutt.addActionListener( new ActionListener()
          { public void actionPerformed( ActionEvent e)
              { String s= headerconfigmodel.getConfiguration();
                         
                System.out.println( "reloading configurations: " + s);
                headerconfigmodel.putConfiguration( s);
              }
          });

        SwingUtilities.invokeLater( new Runnable()
          { public void run()
              {
              }
          });
      }

    public static void main( String[] args)
      { 
        JFrame jf= new TableHeaderConfigurationDemo();
        jf.pack();
        // The fixed 600x400 size replaces the size computed by pack.
        jf.setSize( 600, 400);
        jf.show();
      }
  }
