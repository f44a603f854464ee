package biz.wellenex.quarterback.util;

/**
 *The special interface of LoggingReceiver that handles log objects.
 *@see Logger
 */
public interface TransactionLoggingReceiver extends LoggingReceiver
{
  /**
   * Handles a specific LogObject.
   */
  public void handleLogObject(Logger source, int priority, Object logobject);
}
