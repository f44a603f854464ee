package biz.wellenex.quarterback.util;

/**
 * Implementing classes serve mainly for the purpose of creating 
 * LoggingReceiverUpdater objects.
 *<p>
 * To create a new LoggingReceiverUpdater, both the Logger and the Receiver are given as 
 * parameters.
 */
public interface LoggingReceiverUpdaterFactory{
  /**
   * The returned updater links ml and lr, as the two-argument LoggingReceiverUpdater constructor
   * does.
   */
  public LoggingReceiverUpdater getLoggingReceiverUpdater(UpdateableLogger ml,LoggingReceiver lr);
}
