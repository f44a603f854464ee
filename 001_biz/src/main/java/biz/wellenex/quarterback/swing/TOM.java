/*
 * Builds Swing actions, buttons, menus, labels, frames and tabs from resource-bundle entries keyed
 * on one resource name. The name itself gives the text, and the suffixes .iconfile,
 * .pressediconfile, .tip, .mnem and .helpid give the icon, pressed icon, tooltip, mnemonic and
 * help id. getStringIconHelpid gathers text, icon and help id; each maker applies them plus
 * whichever optional keys exist, skipping missing ones silently. Help ids are stored under the
 * "HelpID" key, where QSwingUtilities.getHelpID looks for them.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.RB;

import java.awt.Component;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 TOM creates actions, buttons, labels, frames and tabs
 from the resource strings given.

 Text, icon, tooltip, mnemonic and help id are all taken from
 resource bundle entries derived from one resource name.
 */
public class TOM
{
	private TOM() {}
	/**
	 * Returns {text, icon, help id}, any of which may be null. With "save" and "save.iconfile"
	 * both present you get text and icon; with only "save.iconfile", icon and a null text, for an
	 * icon-only control; with only "save", the text comes from RB.getString and the icon is null.
	 */
	private static Object[] getStringIconHelpid(ResourceBundle rb, String resname)
	{
		final Object[] retval=new Object[3]; // String, Icon, String
		try
		{
			// ResourceLoader.getIcon never returns null; a file that cannot be found or read gives
			// a one-pixel transparent icon.
			retval[1]=ResourceLoader.getIcon(rb.getString(resname+".iconfile"));
			try
			{
				retval[0]=rb.getString(resname);
			}
            catch (MissingResourceException mre1)
				{
				}
		}
		catch (MissingResourceException mre2)
		{
			// RB.getString is used only in this branch, so its handling of a missing key applies
			// only to entries with no .iconfile.
			retval[0]=RB.getString(rb, resname);
		}
		try
		{
			retval[2]= rb.getString(resname+".helpid");
		}
        catch (MissingResourceException mre3)
		{
		}
		return retval;
	}

	/**
	 * NAME, SMALL_ICON and the help id are set only when found, so values already on the action
	 * otherwise remain; the same action object is returned.
	 */
	public static Action makeAction(ResourceBundle rb, String resname, Action action)
	{
		final Object[] oo=getStringIconHelpid(rb, resname);
		if (oo[0]!=null)
			action.putValue(Action.NAME, oo[0]);
		if (oo[1]!=null)
			action.putValue(Action.SMALL_ICON, oo[1]);
		try
		{
			action.putValue(Action.SHORT_DESCRIPTION, rb.getString(resname+".tip"));
		}
        catch (MissingResourceException mre2)
		{
		}
		try
		{
			// The mnemonic key is the first character of .mnem, upper-cased and widened to an int
			// key code; for example "f" gives 'F', which is 70. An empty entry throws on charAt(0)
			// and is skipped by the catch.
			action.putValue(Action.MNEMONIC_KEY,
				Integer.valueOf(Character.toUpperCase(rb.getString(resname+".mnem").charAt(0))));
		}
        catch (Exception e)
		{
		} // check for several reasons, like bogus property (e.g. a poor translation). 
		if (oo[2]!=null)
			action.putValue("HelpID", oo[2]);
		return action;
	}

	public static JButton makeJButton(ResourceBundle rb, String resname)
	{
		return (JButton)makeAnyButton(rb, resname, new JButton());
	}

	public static JButton makeJButton(ResourceBundle rb, String resname, JButton b)
	{
		return (JButton)makeAnyButton(rb, resname, b);
	}

	/**
	 * Unlike makeAction, text and icon are always set, so a null from the bundle clears what b
	 * had. The action command is set to resname, so listeners can tell buttons apart by it.
	 */
	public static AbstractButton makeAnyButton(ResourceBundle rb, String resname, AbstractButton b)
	{
		final Object[] oo=getStringIconHelpid(rb, resname);
		b.setText((String) oo[0]);
		b.setIcon( (Icon) oo[1]);
		if (oo[2]!=null)
			b.putClientProperty("HelpID", oo[2]);
        try
		{
            b.setPressedIcon(ResourceLoader.getIcon(rb.getString(resname+".pressediconfile")));
		}
        catch (MissingResourceException mre2)
		{
    	}
        try
		{
			b.setToolTipText(rb.getString(resname+".tip"));
		}
    	catch (MissingResourceException mre2)
		{
    	}
    	try
		{
			b.setMnemonic(rb.getString(resname+".mnem").charAt(0));
		}
    	catch (Exception e)
		{
        } // check for several reasons, like bogus property (e.g. a poor translation).
        b.setActionCommand(resname);
        return b;
	}

	public static JMenu makeJMenu(ResourceBundle rb, String resname)
	{
		return (JMenu)makeAnyButton(rb, resname, new JMenu());
	}
	
    public static JRadioButton makeJRadioButton(ResourceBundle rb, String resname)
    {
        return (JRadioButton) makeAnyButton(rb, resname, new JRadioButton());
    }
	public static JCheckBox makeJCheckBox(ResourceBundle rb, String resname)
	{
		return (JCheckBox) makeAnyButton(rb, resname, new JCheckBox());
	}

	/**
	 * The JLabel constructor is chosen by which of text and icon exist, and text with an icon is
	 * centred. The mnemonic is set only when lc is given, so an unlinked label gets none.
	 */
	public static JLabel makeLinkedJLabel(ResourceBundle rb, String resname, Component lc)
	{
		final Object[] oo=getStringIconHelpid(rb, resname);
		final JLabel l = oo[0]==null ? new JLabel((Icon)oo[1])
			: (oo[1]==null ? new JLabel((String)oo[0]) : new JLabel((String)oo[0], (Icon)oo[1], SwingConstants.CENTER));
		try
		{
			l.setToolTipText(rb.getString(resname+".tip"));
		}
		catch (MissingResourceException mre2)
		{
		}
		try
		{
			if (lc != null)
			{
				l.setLabelFor(lc);
				l.setDisplayedMnemonic(rb.getString(resname+".mnem").charAt(0));
			}
		}
		catch (Exception e)
		{
		} // check for several reasons, like bogus property (e.g. a poor translation).
		if (oo[2]!=null)
		{
			l.putClientProperty("HelpID", oo[2]);
			// The help id is also put on the labelled component, so getHelpID on that field finds
			// it without going through the label.
			if ((lc != null) && (lc instanceof JComponent))
				((JComponent)lc).putClientProperty("HelpID", oo[2]);
		}

		return l;
	}
	
	public static JLabel makeJLabel(ResourceBundle rb, String resname)
	{
		return makeLinkedJLabel(rb, resname, null);
	}

	/**
	 * Only non-null values are applied, so an existing title or frame icon survives when the
	 * bundle lacks them.
	 */
	public static JInternalFrame makeJInternalFrame(ResourceBundle rb, String resname, JInternalFrame theframe)
	{
		final Object[] oo=getStringIconHelpid(rb, resname);
		if (oo[0]!=null)
			theframe.setTitle((String)oo[0]);
		if (oo[1]!=null)
			theframe.setFrameIcon((Icon)oo[1]);
		if (oo[2]!=null)
			theframe.putClientProperty("HelpID", oo[2]);
		return theframe;
	}

	public static JInternalFrame makeJInternalFrame(ResourceBundle rb, String resname)
	{
		return makeJInternalFrame(rb, resname, new JInternalFrame());
	}

	public static JFrame makeJFrame(ResourceBundle rb, String resname, JFrame theframe)
	{
		final Object[] oo=getStringIconHelpid(rb, resname);
		if (oo[0]!=null)
			theframe.setTitle((String)oo[0]);
		// The cast to ImageIcon holds because ResourceLoader.getIcon returns an ImageIcon.
		if (oo[1]!=null)
			theframe.setIconImage(((ImageIcon)oo[1]).getImage());
		// The help id goes on the content pane rather than the frame, because getHelpID reads
		// client properties only from JComponents and a JFrame is not one; the content pane must
		// therefore be a JComponent.
		if (oo[2]!=null)
			((JComponent)theframe.getContentPane()).putClientProperty("HelpID", oo[2]);
		return theframe;
	}

	public static JFrame makeJFrame(ResourceBundle rb, String resname)
	{
		return makeJFrame(rb, resname, new JFrame());
	}

	/**
	 * Adds co as a tab with text and icon from name, passing a null tooltip when .tip is missing;
	 * the help id is put on co only when co is a JComponent. Returns jtp so calls can be chained.
	 */
	public static JTabbedPane addTabbedPane(ResourceBundle rb, JTabbedPane jtp, Component co, String name)
	{
		final Object[] oo=getStringIconHelpid(rb, name);
		String tip=null;
		try
		{
			tip=rb.getString(name+".tip");
		}
	    catch (MissingResourceException mre1)
		{
		}
		jtp.addTab((String)oo[0], (Icon)oo[1], co, tip);

		if ((oo[2]!=null) && (co instanceof JComponent))
			((JComponent)co).putClientProperty("HelpID", oo[2]);
		return jtp;
	}
}
