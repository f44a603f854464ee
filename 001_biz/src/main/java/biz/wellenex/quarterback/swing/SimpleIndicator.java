package biz.wellenex.quarterback.swing;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 Class for an indicator bar.
 */
public class SimpleIndicator extends JPanel
{
    /**
     * Maps the custom UI class ID to its delegate class, so UIManager.getUI can find it. This runs
     * at class load, before any instance calls updateUI.
     */
    static
    {
	UIManager.put("biz.wellenex.quarterback.swing.SimpleIndicatorUI", "biz.wellenex.quarterback.swing.BasicSimpleIndicatorUI");
    }

    public SimpleIndicator()
    {
	// Starts disabled, meaning the indicator is off until it is switched on.
	setEnabled(false);
    }

    /**
       Sets the UI delegate to use.
    */
    public void setUI(ComponentUI ui)
    {
	super.setUI(ui);
    }

    /**
       Resets the ui property to a value from the current look and feel.
    */
    public void updateUI()
    {
	setUI(UIManager.getUI(this));
    }

    /**
       Gets the classID to find the correct UI delegate to use.
    */
    public String getUIClassID()
    {
	return "biz.wellenex.quarterback.swing.SimpleIndicatorUI";
    }

  public void setEnabled(boolean x)
  {
    super.setEnabled(x);
    // Repaints so the delegate draws the new state straight away.
    repaint();
  }

  /**
   * Places one indicator above and one below the list's scroll pane. Both are on only while the
   * list has keyboard focus.
   */
  public static JPanel createIndicatedJListPanel(JList li)
  {
    final JPanel j = new JPanel(new BorderLayout());
    final SimpleIndicator si1 = new SimpleIndicator();
    final SimpleIndicator si2 = new SimpleIndicator();
    j.add("North", si1);
    j.add("Center", new JScrollPane(li));
    j.add("South", si2);
    li.addFocusListener(new FocusListener()
	{
	  public void focusGained(FocusEvent e)
	  {
	    si1.setEnabled(true);
	    si2.setEnabled(true);
	  }
	  public void focusLost(FocusEvent e)
	  {
	    si1.setEnabled(false);
	    si2.setEnabled(false);
	  }
	});
    return j;
  }
}
