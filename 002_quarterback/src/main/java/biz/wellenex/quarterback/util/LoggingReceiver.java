package biz.wellenex.quarterback.util;

/** This interface is used with the Logger class in order to receive logging
 * traffic.
 */

public interface LoggingReceiver{
  /**
   * Throwing IllegalStateException here makes the Logger remove this receiver.
   */
  public void handleLogObject(Logger src,Object obj);
}
