package biz.wellenex.quarterback.util;

/**
 *Recodes from DOS-format ("CP 850"?, originally "CP 437") to Windows-256?? and maybe other formats.
*/

public final class Recode
{
    /**
     * All three names have the value 1, so From and To treat them the same.
     */
    public static final int DOS    =1;
    public static final int CP437  =1;
    public static final int CP850  =1;

/**
 * Prints each character of the string together with its hex code to standard output.
 **/
public static final void printString(String src)
{
    if(src == null)return;
    for(int i=0; i<src.length(); i++)
    {
    char ch=src.charAt(i);
    int chi=ch;
    if(chi>=0)System.out.print(ch+" ("+Integer.toHexString(chi)+") ");
    }
    System.out.println();
}

/**
 * Recodes to some other code, usually from DOS...
 **/

    public static final String From(int coding, String src)
    {
    if(src == null)return null;
    // Each call writes the string to standard output before and after recoding.
    printString(src);
    switch(coding)
    {
        case DOS:
        {
        /* Ä Ö Ü ä ö ü ß
           8E 99 9A 84 94 81 E1*/
        src=src.replace('\u008e','\u00c4').replace('\u0099','\u00d6').replace('\u009a','\u00dc').
            replace('\u0084','\u00e4').replace('\u0094','\u00f6').replace('\u0081','\u00fc').
            replace('\u00e1','\u00df').replace('\u001e', ' ');
        break;
        }
    }
    printString(src);
    return src;
    }

/**
 * Recodes from some other code, usually to DOS...
 **/

    public static final String To(int coding, String src)
    {
    if(src == null)return null;
    switch(coding)
    {
        case DOS:
        {
        // Reverse of the seven letter pairs in From; every other character is left as it is.
        return src.replace('\u00c4','\u008e').replace('\u00d6','\u0099').replace('\u00dc','\u009a').
               replace('\u00e4','\u0084').replace('\u00f6','\u0094').replace('\u00fc','\u0081').
               replace('\u00df','\u00e1');
        }
    }
    return src;
    }

/**
 *Recodes char from DOS.
*/
public static final char FromDos(char src)
{
 /* Ä Ö Ü ä ö ü ß
      8E 99 9A 84 94 81 E1*/
   switch(src)
   {
      case '\u008e': return '\u00c4';
      case '\u0099': return '\u00d6';
      case '\u009a': return '\u00dc';
      case '\u0084': return '\u00e4';
      case '\u0094': return '\u00f6';
      case '\u0081': return '\u00fc';
      case '\u00e1': return '\u00df';
      case '\u001e': return ' ';
      default:       return src;
   }
}

/**
 *Recodes char to DOS.
*/
public static final char ToDos(char src)
{
 /* Ä Ö Ü ä ö ü ß
      8E 99 9A 84 94 81 E1*/
   switch(src)
   {
      case '\u00c4':  return '\u008e';
      case '\u00d6':  return '\u0099';
      case '\u00dc':  return '\u009a';
      case '\u00e4':  return '\u0084';
      case '\u00f6':  return '\u0094';
      case '\u00fc':  return '\u0081';
      case '\u00df':  return '\u00e1';
      default:       return src;
   }
}

}
