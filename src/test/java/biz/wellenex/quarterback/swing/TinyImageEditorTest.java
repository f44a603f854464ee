/*
 * Loads a transparent PNG into a TinyImageEditor, presses its JPEG button on the event thread as a
 * user would, then checks that the result still reads as an image of the same width and that the
 * editor did not switch to lossy.
 */
package biz.wellenex.quarterback.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TinyImageEditorTest {

    /**
     * Searches the component tree depth first and returns the first button whose text equals text
     * exactly, or null if none matches.
     */
    private static AbstractButton button(Container c, String text) {
        Component[] cc = c.getComponents();
        for (int i = 0; i < cc.length; i++) {
            if (cc[i] instanceof AbstractButton && text.equals(((AbstractButton) cc[i]).getText())) return (AbstractButton) cc[i];
            if (cc[i] instanceof Container) {
                AbstractButton b = button((Container) cc[i], text);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void anImageWithAlphaThatJpegCannotTakeStaysLossless() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new ARGB image has all pixels zero and so is fully transparent, which gives it an
        // alpha channel that JPEG cannot keep.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB), "PNG", png);
        final TinyImageEditor tie = new TinyImageEditor();
        tie.setImage(png.toByteArray(), false);
        // invokeAndWait returns only after the click has run on the event dispatch thread, so the
        // checks below see its effect.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button(tie, "Lossy (JPEG)").doClick();
            }
        });
        BufferedImage result = ImageIO.read(new ByteArrayInputStream(tie.getImage()));
        assertNotNull("the edited image can't be read", result);
        assertEquals(8, result.getWidth());
        assertFalse(tie.isLossy());
    }
}
