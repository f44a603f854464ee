/*
 * Unchecked exception, raised by Obj2StrParser for a non-String Hashtable key.
 */
package biz.wellenex.quarterback.gjsa;

public class ParserException extends RuntimeException
{
  public ParserException() {
    super();
  }

  public ParserException(String s) {
    super(s);
  }
}
