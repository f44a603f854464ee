/*
 * Reads lines from the console and runs each through two named charsets. The text is encoded with
 * GSM-SMS, and those bytes are decoded as HexNibble into a string. That string is encoded back
 * with HexNibble and decoded again with GSM-SMS. The intermediate values, the local hex form of
 * both byte arrays and three equality checks are printed until x is entered.
 */
package biz.wellenex.qdemo.charset;

import biz.wellenex.quarterback.util.ConsoleWrapper;

/**
 Prompts for text.
 Displays text and the encoded as well as decoded 
 byte/nibble-bytes.
*/
public class GSMCharsetTest
{
  // gets bytes as Nibble-Byte-Representation
  private static String convertToHexNibble(byte b[])
  {
    // Each byte becomes exactly two uppercase hex digits, so n bytes give 2n characters and an
    // empty array gives an empty string.
    StringBuffer sb=new StringBuffer();
    for (int i=0;i<b.length;i++)
    {
      // The mask stops sign extension: byte -1 gives 255 and so FF rather than FFFFFFFF, while
      // byte 10 gives a, which is upper-cased to A and padded below to 0A.
      String st=Integer.toHexString(b[i]&0xff)
        .toUpperCase();
      if (st.length()<2)
      {
        sb.append("0");
      }
      sb.append(st);
    }
    return sb.toString();
  }

  public static void main(String[] eater) throws Throwable
  {

    while (true)
    {

      ConsoleWrapper cw = new ConsoleWrapper();

      cw.println("=========");
      String source = cw.readInput("Text to convert, 'x' to exit: ");
      if ("x".equals(source))
        System.exit(0);

      // Both charset names must be known to the running JVM, otherwise getBytes and the String
      // constructor throw UnsupportedEncodingException, which main lets escape.
      byte[] bytesfromsource = source.getBytes("GSM-SMS");

      String hexnibble = new String(bytesfromsource, "HexNibble");

      byte[] bytesfromhexnibble = hexnibble.getBytes("HexNibble");

      String targetfromhexnibble = new String(bytesfromhexnibble, "GSM-SMS");

      String targetfrombytes = new String(bytesfromsource, "GSM-SMS");

      String localhexnibblefromsource = convertToHexNibble(bytesfromsource);

      String localhexnibblefrombytesfromhexnibble
        = convertToHexNibble(bytesfromhexnibble);

      // evaluations

      boolean targetequaltosource = targetfromhexnibble.equals(source);

      boolean hexnibbleequalstosourcebytes
        = hexnibble.equals(localhexnibblefromsource);

      boolean hexnibbleequalstotargetbytes
        = hexnibble.equals(localhexnibblefrombytesfromhexnibble);

      // output

      cw.println("Originally entered text:               <" + source+ ">");
      cw.println("Bytes used for representation:          " +
        bytesfromsource.length);
      cw.println("Hexnibble representation:              <" + hexnibble + ">");
      cw.println("Reconverted text:                      <" + 
        targetfromhexnibble + ">");
      cw.println("Reconverted from original bytes:       <" + 
      targetfrombytes + ">");
      cw.println("Bytes from source in local conversion: <" + 
        localhexnibblefromsource + ">");
      cw.println("Bytes to target in local conversion:   <" + 
        localhexnibblefrombytesfromhexnibble + ">");
      cw.println("Target equals to source:                " + 
        targetequaltosource);
      cw.println("Hexnibble equals to source bytes:       " + 
        hexnibbleequalstosourcebytes);
      cw.println("Hexnibble equals to target bytes:       " + 
      hexnibbleequalstotargetbytes);
    }
  }
}
