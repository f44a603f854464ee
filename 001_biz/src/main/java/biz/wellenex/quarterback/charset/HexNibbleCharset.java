package biz.wellenex.quarterback.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * The "HexNibble" charset: each byte is written as two uppercase hex digits.
 * Decoding gives the hex text of the bytes, encoding turns hex text back into bytes.
 */
public class HexNibbleCharset extends Charset {

    public HexNibbleCharset() {
	super("HexNibble", new String[0]);
    }

    public boolean contains(Charset cs) {
	return cs instanceof HexNibbleCharset;
    }

    public CharsetDecoder newDecoder() {
	return new HexNibbleCharsetDecoder();
    }

    public CharsetEncoder newEncoder() {
	return new HexNibbleCharsetEncoder(this);
    }
}
