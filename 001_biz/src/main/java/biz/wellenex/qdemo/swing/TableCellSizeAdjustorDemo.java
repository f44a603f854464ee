/*
 * Builds a frame whose table is filled with randomly generated rows, each row a map keyed by the
 * column names in tableheader, so the size adjustor can be tried against changing content. The
 * table gets a sorter, a header configurator, a multi-line renderer for the two MOTTO columns and
 * a TableCellSizeAdjustor. Buttons either rewrite one column value in one random row, or flip that
 * column's doublify flag and rewrite it in every row; further buttons add a row, remove the
 * selected rows or reset to ten rows. The doublify array is the shared state: changeAll flips it,
 * and createMap and changeOne read it. Rows first appear when the frame is shown, through
 * componentShown calling reinit.
 */
package biz.wellenex.qdemo.swing;

import biz.wellenex.quarterback.swing.GBC;
import biz.wellenex.quarterback.swing.MapListTableCellManager;
import biz.wellenex.quarterback.swing.MapListTableModel;
import biz.wellenex.quarterback.swing.MapListTableSorter;
import biz.wellenex.quarterback.swing.MultiLineTableRenderer;
import biz.wellenex.quarterback.swing.TableCellSizeAdjustor;
import biz.wellenex.quarterback.swing.TableHeaderConfigurationModel;
import biz.wellenex.quarterback.swing.TableHeaderConfigurator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class TableCellSizeAdjustorDemo extends JFrame
{ 
  private final static String []properties= 
    { "tasty", "fine", "fresh", "nice", "cool", 
      "hot", "great", "spicy", "sweet", "salty",
      "peppered", "boring", "boiled", "cooked", "frozen",
      "milky", "shiny", "small", "huge", "fluffy",
      "cute"
    };

  private final static String []meals= 
    { "fish", "veggies", "pork", "beaf", "ham", 
      "chicken", "penguin", "ants", "salad", "gnu",
      "mushrooms", "onions", "hotdogs", "steaks", "soups",
      "turkeys", "sausages",
    };

  private final static String []prenames= 
    { "Anne", "Berta", "Carolin", "Daisy", "Emily",
      "Fracine", "Georgia", "Holly", "Iris", "Jane",
      "Karin", "Lilo", "Martha", "Nora", "Olga",
      "Pauline", "Ramona", "Sandra", "Theodora", "Victoria",
      "Wanda", 
    };

  private final static String []surnames= 
    { "Brown", "Richards", "Miller", "Smith", "Clark",
      "Armstrong", "Davidson", "Walthers", "Cook", "Davis",
      "Herman", "Bishop",
    };

  private final static String []m1= 
    { "The best", "The worst", "The most average", "The darkest", "The brightenest", 
      "The sweetest", "The nicest", "The most beautiful", "The greatest", "The most enourmous",
      "The cheapest", "The most expensive", "The most annoying",
    };

  private final static String []m2= 
    { "people I have ever been with", "people I ever saw", "fruits I have ever eaten", 
      "animals I have visited", "journeys I have ever taken", "computers I have worked with", 
      "countries I have visited",
    };

  private final static String []m3= 
    { "are the ones", "were the ones", "might have been the ones", "are surely not the ones",
      "will never be the ones", "could have been the ones", "are most certainly the ones",
    };

  private final static String []m4= 
    { "I've read about in newspapers", "my parents warned me against", "my granny told me about when I was younger", 
      "I dream of so often", "I might have missed so far", "I will never forget any more", 
      "I'm not so sure about right now", "I've not yet seen in reality", "I've seen on TV", 
    };

  /**
   * Math.random() is below 1, so floor(random*length) always lands in 0..length-1; for the 21
   * properties that is 0..20. An empty array would throw.
   */
  private final static String pickRandom( String []x)
    { return x[ (int) Math.floor( Math.random()*x.length)]; }

  /**
   * Column keys that also serve as button labels and action commands; position i here matches
   * position i in doublify, chngone and chngall, and createMap depends on this order of the six
   * keys.
   */
  private final static String []tableheader= 
    { "PRENAME", "NAME", "FAVOURITE", "DISLIKES", "MOTTO", "MOTTO2" };

  private MapListTableModel mltm;
  private JTable jt;

  private JButton addone, dropone, allnew;
  private JButton []chngone;
  private JButton []chngall;
  /**
   * One flag per column, indexed like tableheader and all false at start; when a flag is set,
   * values for that column join two different picks.
   */
  private boolean []doublify;

  public TableCellSizeAdjustorDemo()
    { super( "TableCellSizeAdjustor Demo");
      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

      mltm= new MapListTableModel( tableheader);
      jt= new JTable( mltm);

      // One listener serves every "change one" button, because each button's action command is its
      // column key.
      ActionListener chngoneal= new ActionListener()
        { public void actionPerformed( ActionEvent e)
            { changeOne( e.getActionCommand()); }
        };

      ActionListener chngallal= new ActionListener()
        { public void actionPerformed( ActionEvent e)
            { changeAll( e.getActionCommand()); }
        };

      chngone= new JButton[tableheader.length];
      chngall= new JButton[tableheader.length];
      doublify= new boolean[tableheader.length];
      for( int i= 0; i<tableheader.length; i++)
        { chngone[i]= new JButton( tableheader[i]);
          chngone[i].setActionCommand( tableheader[i]);
          chngone[i].addActionListener( chngoneal);
          
          chngall[i]= new JButton( tableheader[i]);
          chngall[i].setActionCommand( tableheader[i]);
          chngall[i].addActionListener( chngallal);
        }

      JPanel bp1= new JPanel( GBC.gbl);
      bp1.add( new JLabel( "Change one"), GBC.elemC);
      for( int i= 0; i<chngone.length; i++)
        bp1.add( chngone[i], i<chngone.length-1 ? GBC.elemC : GBC.relemC);

      bp1.add( new JLabel( "Change all"), GBC.elemC);
      for( int i= 0; i<chngall.length; i++)
        bp1.add( chngall[i], i<chngall.length-1 ? GBC.elemC : GBC.relemC);

      JPanel bp2= new JPanel( GBC.gbl);
      bp2.add( addone= new JButton( "Add one"), GBC.elemC);
      bp2.add( dropone= new JButton( "Remove selected"), GBC.elemC);
      bp2.add( allnew= new JButton( "Reinit with 10 entries"), GBC.relemC);

      JPanel jp=(JPanel) getContentPane();
      jp.setLayout( GBC.gbl);
      jp.add( new JScrollPane( jt), GBC.expandingtableC);
      jp.add( bp1, GBC.relemcenteredC);
      jp.add( bp2, GBC.relemcenteredC);

      MapListTableSorter.addTo( jt, "NAME");

      TableHeaderConfigurator.addTo( jt, new TableHeaderConfigurationModel( tableheader));
      
      // A single renderer instance is shared by both MOTTO columns, whose values can hold two
      // sentences joined by "\n" once doublified.
      MapListTableCellManager mltcm= new MapListTableCellManager();
      TableCellRenderer tcr= new MultiLineTableRenderer();
      mltcm.addRenderer( "MOTTO", tcr);
      mltcm.addRenderer( "MOTTO2", tcr);
      mltcm.addTo( jt);

      TableCellSizeAdjustor.adjustorForTable( jt);

      addone.addActionListener( new ActionListener()
        { public void actionPerformed( ActionEvent e)
            { addOne(); }
        });

      dropone.addActionListener( new ActionListener()
        { public void actionPerformed( ActionEvent e)
            { removeSelected(); }
        });

      allnew.addActionListener( new ActionListener()
        { public void actionPerformed( ActionEvent e)
            { reinit(); }
        });

      // The table stays empty until the frame is shown; every componentShown event clears it and
      // refills it with ten new rows.
      addComponentListener( new ComponentAdapter()
        { public void componentShown( ComponentEvent e)
            { reinit(); }
        });

    }

  public void reinit()
    { mltm.clear();
      for( int i= 0; i<10; i++)
        mltm.add( createMap());        
    }

  public void addOne()
    { mltm.add( createMap()); }

  /**
   * getSelectedRows lists indices in increasing order, so removal runs from the end. For a
   * selection {1,3}, row 3 goes first and row 1 keeps its index; removing 1 first would shift the
   * old row 4 into position 3.
   */
  public void removeSelected()
    { int []selidx= jt.getSelectedRows();
      if( selidx != null && selidx.length > 0)
        for( int i= selidx.length-1; i>=0; i--)
          { mltm.remove( selidx[i]); } 
    }

  /**
   * When doublify is set, the second pick is redrawn until it differs from the first, so the
   * resource needs at least two distinct entries; for example "hot" and "spicy" with separator " "
   * give "hot spicy".
   */
  private String makeString( String []resource, boolean doublify, String separator)
    { String r1= pickRandom( resource);
      if( doublify)
        { String r2; 
          do { r2= pickRandom( resource); } while( r1.equals( r2));
          return r1 + separator +r2;
        }
      else
        return r1;
    }

  /**
   * Redraws until the new value differs from the old one, so every change is visible; a fresh map
   * returns null for the key, and the first draw is then accepted. The map is changed in place and
   * returned so that calls can be nested.
   */
  private Map changeEntry( Map m, String key, boolean doublify)
    { String oldval= (String) m.get( key);
      String newval;

      do
        { if( "MOTTO".equals( key) || "MOTTO2".equals( key))
            { newval= pickRandom( m1) + " " + pickRandom( m2) + " " + pickRandom( m3) + " " + pickRandom( m4) + ".";
              if( doublify)
                { String newval2;
                  do { newval2= pickRandom( m1) + " " + pickRandom( m2) + " " + pickRandom( m3) + " " + pickRandom( m4) + "."; }
                  while ( newval2.equals( newval));
                  newval= newval + "\n" + newval2;
                }
            }
          else if( "PRENAME".equals( key))
            { newval= makeString( prenames, doublify, "-"); }
          else if( "NAME".equals( key))
            { newval= makeString( surnames, doublify, "-"); }
          else
            { newval= makeString( properties, doublify, " ") + " " + pickRandom( meals); }
        } while( newval.equals( oldval)); // ensure new entry
      m.put( key, newval);
      return m;
    }

  private Map createMap()
    { return changeEntry( changeEntry( changeEntry( changeEntry( changeEntry( changeEntry( new HashMap(), "PRENAME", doublify[0]), "NAME", doublify[1]), "FAVOURITE", doublify[2]), "DISLIKES", doublify[3]), "MOTTO", doublify[4]), "MOTTO2", doublify[5]); }

  private void changeAll( String key)
    { int idx= Arrays.asList( tableheader).indexOf( key);
      doublify[idx]= ! doublify[idx];
      for( int i= 0; i<mltm.getRowCount(); i++)
        mltm.set( i, changeEntry( (Map) mltm.getData().get( i), key, doublify[idx]));
    }

  private void changeOne( String key)
    { if( mltm.getRowCount() < 1) return;
      int idx= Arrays.asList( tableheader).indexOf( key);
      int row= (int) Math.floor( Math.random()*mltm.getData().size());
      mltm.set( row, changeEntry( (Map) mltm.getData().get( row), key, doublify[idx]));
    }

  public static void main( String[] args)
    { TableCellSizeAdjustorDemo td= new TableCellSizeAdjustorDemo();
      td.pack();
      // setSize replaces the size that pack computed with a fixed 600x600.
      td.setSize( 600, 600);
      td.show();
    }

}
