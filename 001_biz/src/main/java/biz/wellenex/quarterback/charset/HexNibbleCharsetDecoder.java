package biz.wellenex.quarterback.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * A CharsetDecoder reinterpreting the octets in ISO-8859-1/GSM
 * encoding as itself ISO-8859-1 characters but providing the
 * byte values as two hex digits in uppercase.
 * It is also not possible to build this decoder via a CharsetProvider but it
 * depends on {@link GSMCharset} if instantiated directly.
 *
 */

public class HexNibbleCharsetDecoder extends CharsetDecoder {

    /**
     * Constructs a new decoder.
     * It is not possible to get this decoder directly via a CharsetProvider.
     */
    public HexNibbleCharsetDecoder() {
	// Each input byte yields exactly two chars, so the average and maximum chars per byte are both
	// 2.
	super(new GSMCharset(), 2f, 2f);
    }

    protected CoderResult decodeLoop(final ByteBuffer in,
				     final CharBuffer out) {
	while (in.hasRemaining()) {
	    // Check for room for both chars before taking a byte, so no byte is consumed without its
	    // output.
	    if (out.position() > (out.limit() - 2)) {
		return CoderResult.OVERFLOW;
	    }
	    // The mask keeps bytes above 0x7F positive: 0xF3 gives 243, hex "F3", not "FFFFFFF3".
	    final int i = in.get() & 0xFF;
	    String tmp = Integer.toHexString(i).toUpperCase();
	    // Values below 16 give one digit: 10 gives "a", which becomes "A" and is padded to "0A".
	    while (tmp.length() < 2) {
		tmp = "0" + tmp;
	    }
	    out.put(tmp.toCharArray());
	}
	return CoderResult.UNDERFLOW;
    }
}
