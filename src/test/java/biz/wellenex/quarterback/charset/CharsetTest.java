/*
 * Checks the two charsets the library registers under the names GSM-SMS and HexNibble, reached
 * through Charset.forName like any platform charset. The GSM tests compare an encoding against a
 * fixed byte sequence and decode it back, and check what happens to characters and escapes outside
 * the table; the hex test converts bytes to digit pairs and back.
 */
package biz.wellenex.quarterback.charset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;

import org.junit.Test;

public class CharsetTest {

    @Test
    public void gsmByNameEncodesDefaultAndExtensionCharacters() {
        Charset gsm = Charset.forName("GSM-SMS");
        String text = "@Grüße [5€]";
        byte[] bytes = text.getBytes(gsm);
        assertArrayEquals(new byte[] {0x00, 0x47, 0x72, 0x7E, 0x1E, 0x65, 0x20,
                                      0x1B, 0x3C, 0x35, 0x1B, 0x65, 0x1B, 0x3E}, bytes);
        // Decoding the same bytes must give the original text, extension characters included.
        assertEquals(text, new String(bytes, gsm));
    }

    @Test
    public void gsmReplacesWhatItCannotEncodeAndDecodesUnknownEscapesAsDefault() {
        Charset gsm = Charset.forName("GSM-SMS");
        // A character the set cannot encode becomes a single replacement byte instead of raising
        // an error.
        assertArrayEquals(new byte[] {0x61, 0x3F}, "a\u4e2d".getBytes(gsm));
        // An escape followed by a byte without an extension meaning decodes as that byte's
        // default-table character.
        assertEquals("A", new String(new byte[] {0x1B, 0x41}, gsm));
    }

    @Test
    public void hexNibbleRoundTrip() {
        Charset hex = Charset.forName("HexNibble");
        byte[] bytes = {0x00, 0x1B, (byte) 0xA5, 0x7F};
        String text = new String(bytes, hex);
        // Each byte becomes two uppercase hex digits, so 0xA5 gives "A5" and four bytes give eight
        // characters.
        assertEquals("001BA57F", text);
        assertArrayEquals(bytes, text.getBytes(hex));
        // Encoding also accepts lowercase digits.
        assertArrayEquals(bytes, "001ba57f".getBytes(hex));
    }
}
