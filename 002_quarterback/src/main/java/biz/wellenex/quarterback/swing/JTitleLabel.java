package biz.wellenex.quarterback.swing;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * JTitleLabel is an opaque label with a black line border around the icon
 * and the text plus a small spacing.
 */
public class JTitleLabel extends JLabel{

    /**
     * Creates a label with a null <code>text</code>
     */
    public JTitleLabel(){
        super();
        continueInit();
    }

    /**
     * Creates a label displaying a <code>image</code>.
     * @param image A image to display.
     */
    public JTitleLabel(Icon image){
        super(image);
        continueInit();
    }

    /**
     * Creates a label displaying a <code>image</code> with a horizontal
     *  alignment.
     * @param image A image to display.
     * @param horizontalAlignment One of: LEFT, CENTER, RIGHT, LEADING or
     *  TRAILING.
     */
    public JTitleLabel(Icon image, int horizontalAlignment){
        super(image, horizontalAlignment);
        continueInit();
    }

    /**
     * Creates a label with a string to display.
     * @param text A string to display.
     */
    public JTitleLabel(String text){
        super(text);
        continueInit();
    }

    /**
     * Creates a label with a string and a image to display.
     * @param text A string to display.
     * @param image A image to display.
     * @param horizontalAlignment One of: LEFT, CENTER, RIGHT, LEADING or
     * TRAILING.
     */
    public JTitleLabel(String text, Icon image, int horizontalAlignment){
        super(text,image,horizontalAlignment);
        continueInit();
    }

    /**
     * Creates a label with a string to display with a horizontal alignment.
     * @param text A string to display.
     * @param horizontalAlignment One of: LEFT, CENTER, RIGHT, LEADING or
     * TRAILING.
     */
    public JTitleLabel(String text, int horizontalAlignment){
        super(text, horizontalAlignment);
        continueInit();
    }

    /**
     * Every constructor calls this after super(), so all labels end up opaque and share the same
     * border.
     */
    private void continueInit(){
        setOpaque(true);
        // The black line is outermost. Inside it sit 5 pixels of empty space at top and bottom and
        // 9 pixels at left and right.
        setBorder(new CompoundBorder(
         LineBorder.createBlackLineBorder(), new EmptyBorder(5, 9, 5, 9)));
    }

    /**
     * Returns a string that specifies the name of the UI class that renders
     * this component.
     */
    public String getUIClassID(){
        // UIManager looks this key up to find the UI delegate. JLabel's constructor already calls
        // updateUI(), so the key must be registered in the UIDefaults before the first label is
        // created.
        return "biz.wellenex.quarterback.swing.TitleLabelUI";
    }
}
