package biz.wellenex.quarterback.util;

/** A LoggingReceiver that ignores all logged objects.
 */

public class EmptyLoggingReceiver implements LoggingReceiver{
  /**
   * Discards every object, so registering it produces no output.
   */
  public void handleLogObject(Logger src,Object o){}
}
