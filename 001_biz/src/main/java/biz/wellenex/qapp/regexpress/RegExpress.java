/*
 * A Swing window for trying a regular expression against an input string. doEvaluate compiles the
 * pattern field, requires it to match the whole input, and writes either every capturing group or
 * the syntax error into the read-only result area. A toggle button switches between evaluating on
 * demand through the evaluate button and evaluating after every edit of either field.
 * Independently, each edit of the pattern field rewrites the escaped field so the pattern can be
 * pasted into a Java string literal.
 */
package biz.wellenex.qapp.regexpress;

import biz.wellenex.quarterback.swing.GBC;
import biz.wellenex.quarterback.swing.HotkeyMaker;
import biz.wellenex.quarterback.swing.QSwingUtilities;
import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.util.Hotkeys;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RegExpress
	extends JFrame
{
    private JTextField patternfield;
    private JTextField inputfield;
    private JTextField escapedfield;
    private JTextArea resultarea;
    private AbstractButton autoevaluate;
    private AbstractButton doevaluate;

    /**
     * Field initializers run right after super(), so the bundle is ready before the constructor
     * body looks up any label key.
     */
    private ResourceBundle rb = RB.getBundle(this);

    public
	RegExpress()
	throws HeadlessException
    {
	super();

	TOM.makeJFrame(rb,"frame.title",this);
	setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

	JPanel mainpane=(JPanel)getContentPane();
	mainpane.setLayout(GBC.gbl);

	QSwingUtilities.addLabelAndElementToPanel(mainpane,rb,"label.pattern",
						  patternfield=new JTextField(60),
						  GBC.elemC,GBC.rhorizelemC);

	QSwingUtilities.addLabelAndElementToPanel(mainpane,rb,"label.input",
						  inputfield=new JTextField(60),
						  GBC.elemC,GBC.rhorizelemC);

	mainpane.add(new JSeparator(),GBC.separatorHC);

	Box buttonbox=Box.createHorizontalBox();
	buttonbox.add(Box.createHorizontalGlue());
	buttonbox.add(autoevaluate=(JToggleButton)TOM.makeAnyButton(rb,"label.autoevaluate",new JToggleButton()));
	buttonbox.add(doevaluate=TOM.makeJButton(rb,"label.doevaluate"));
	buttonbox.add(Box.createHorizontalGlue());

	// Non-focusable buttons leave keyboard focus in the text field being edited when they are
	// clicked.
	autoevaluate.setFocusable(false);
	doevaluate.setFocusable(false);
	
	mainpane.add(buttonbox,GBC.rfillC);

	mainpane.add(new JSeparator(),GBC.separatorHC);

	QSwingUtilities.addLabelAndElementToPanel(mainpane,rb,"label.result",
						  new JScrollPane(resultarea=new JTextArea()),
						  GBC.elemC,GBC.expandingtableC);

	QSwingUtilities.addLabelAndElementToPanel(mainpane,rb,"label.escaped",
						  escapedfield=new JTextField(60),
						  GBC.elemC,GBC.rhorizelemC);

	resultarea.setEditable(false);
	escapedfield.setEditable(false);

	HotkeyMaker.forContainer(mainpane,new Hotkeys(),"rgex",null,null);

	doevaluate.addActionListener(new ActionListener()
	    {
		public void
		    actionPerformed(ActionEvent e)
		{
		    doEvaluate();
		}
	    }
	    );
	// Switching automatic mode on disables the manual button and evaluates at once, so the result
	// reflects the current text without waiting for the next edit; switching it off only
	// re-enables the button.
	autoevaluate.addActionListener(new ActionListener()
	    {
		public void
		    actionPerformed(ActionEvent e)
		{
		    if (autoevaluate.isSelected())
		    {
			doevaluate.setEnabled(false);
			doEvaluate();
		    }
		    else
			doevaluate.setEnabled(true);
		}
	    }
	    );

	// One listener serves both fields and evaluates on insert, removal or attribute change, but
	// only while automatic mode is selected.
	DocumentListener dl=new DocumentListener()
	    {
		public void
		    changedUpdate(DocumentEvent e)
		{
		    doit();
		}
		public void
		    insertUpdate(DocumentEvent e)
		{
		    doit();
		}
		public void
		    removeUpdate(DocumentEvent e)
		{
		    doit();
		}
		private void
		    doit()
		{
		    if (autoevaluate.isSelected())
			doEvaluate();
		}
	    };
	patternfield.getDocument().addDocumentListener(dl);
	inputfield.getDocument().addDocumentListener(dl);
	// Registered on the pattern field alone, so the escaped text stays current whether or not
	// automatic mode is on.
	patternfield.getDocument().addDocumentListener(new DocumentListener()
	    {
		public void
		    changedUpdate(DocumentEvent e)
		{
		    createEscaped();
		}
		public void
		    insertUpdate(DocumentEvent e)
		{
		    createEscaped();
		}
		public void
		    removeUpdate(DocumentEvent e)
		{
		    createEscaped();
		}
	    });
    }

    /**
     * matches() needs the whole input to match, so pattern a(b) on "ab" lists group 0 = ab and
     * group 1 = b, while on "abc" it reports no match.
     */
    private void
	doEvaluate()
    {
	StringBuffer resultsb=new StringBuffer();
	try
	{
	    Pattern p=Pattern.compile(patternfield.getText());
	    Matcher m=p.matcher(inputfield.getText());
	    if (m.matches())
	    {
		resultsb.append(RB.getString(rb,"result.matches")).append('\n');
		// The bound is inclusive because group 0 is the whole match and groupCount counts only the
		// capturing groups.
		for (int i=0;i<=m.groupCount();i++)
		{
		    resultsb.append(MF.format(RB.getString(rb,"result.group.tmpl"),
					      Integer.toString(i),m.group(i))).append('\n');
		}
	    }
	    else
		resultsb.append(RB.getString(rb,"result.matchesnot")).append('\n');
	}
	catch(PatternSyntaxException pse)
	{
	    resultsb.append(pse.getMessage());

	    try
	    {
		// The caret jumps to the error only in manual mode, so typing in automatic mode is not
		// interrupted; setCaretPosition rejects getIndex's -1 for errors without a position, which
		// the empty catch swallows.
		if (!autoevaluate.isSelected())
		{
		    patternfield.setCaretPosition(pse.getIndex());
		    patternfield.requestFocus();
		}
	    }
	    catch(Exception e)
	    {
	    }
	}
	resultarea.setText(resultsb.toString());
    }

    /**
     * Prefixes every backslash and double quote with a backslash, so the pattern \d"x becomes
     * \\d\"x.
     */
    private void
	createEscaped()
    {
	StringBuffer sb=new StringBuffer();
	String s=patternfield.getText();
	for (int i=0;i<s.length();i++)
	{
	    char c=s.charAt(i);
	    if ("\\\"".indexOf(c)>=0)
		sb.append('\\');
	    sb.append(c);
	}
	escapedfield.setText(sb.toString());
    }

    public static void
	main(String[] args)
    {
	RegExpress re=new RegExpress();
	re.pack();
	// This fixed size replaces the size that pack() computed.
	re.setSize(600,400);
	re.show();
    }
}
