package biz.wellenex.quarterback.util;

import java.io.IOException;

/** This abstract class is a base for refreshing a LoggingReceiver's state,
 * such as when hooking onto the Logger after some data already has been
 * delivered.
 *<p>
 * In addition to sending the previous messages, the class stores messages
 * arriving while the update runs and sends them later when it is over.
 */
public abstract class LoggingReceiverUpdater extends StoppableThread{
  protected UpdateableLogger mylogger;
  protected LoggingReceiver myreceiver;
  /**
   * Buffers the objects that arrive while the update runs, until sendDelayed.
   */
  protected ThreadInterface ti=new ThreadInterface();
  protected boolean stopupdate=false;

  /**
   * Keeps the timestamp and sequence number, so delayed objects reach the receiver as they would
   * have directly.
   */
  public class KeeperInterfaceContent{
    public Object data;
    public long timestamp;
    public int seqnr;

    public KeeperInterfaceContent(Object o,long ts,int sn){
      this.data=o;this.timestamp=ts;this.seqnr=sn;
    }

    public void sendMyselfThroughLogger(Logger lgx,LoggingReceiver lrcx){
      lgx.doSendToReceiver(this.data,lrcx,this.timestamp,this.seqnr);
    }
  }

  public LoggingReceiverUpdater(){}

  /** Construct the object for the given logger and receiver.
   */

  public LoggingReceiverUpdater(UpdateableLogger myloggerx,LoggingReceiver myreceiverx){
    this();
    this.mylogger=myloggerx;
    this.myreceiver=myreceiverx;
  }

  /** Used for (re)linking with the logger.
   */
  public void setLogger(UpdateableLogger ulx){
    this.mylogger=ulx;
  }

  /** Used for (re)linking with the receiver object which shall be updated.
   */
  public void setReceiver(LoggingReceiver lrx){
    this.myreceiver=lrx;
  }

  /**
   * Collect an object through the logger for sending later.
   */
  public void storeForDelayedSending(Object o,long ts,int seqnr){
    // If produce fails, the object is dropped silently.
    try{this.ti.produce(new KeeperInterfaceContent(o,ts,seqnr));}catch(IOException e){}
  }

  /**
   * Sends all collected objects so far.
   */
  public void sendDelayed(){
    try{
      // Sends only what is queued at this moment and stops when the queue is empty, so it never
      // waits.
      while(!this.ti.consumerWouldIdle())
        ((KeeperInterfaceContent) this.ti.consume()).sendMyselfThroughLogger(this.mylogger,this.myreceiver);
    }catch(IOException e){}
  }

  /**
   * Starts the thread which transmits the update to the receiver.
   */
  public void startUpdate(){
    start();
  }

  /**
   * Runs the update and, unless stopped, tells the logger to finish
   * the delayed sending.
   */
  public void run(){
    runUpdate();
    // Only cancelUpdate sets shouldbestopped. After stopUpdate, the delayed sending is still
    // finished.
    if(!this.shouldbestopped)
      this.mylogger.finishUpdateDelayedSending(this.myreceiver);
  }
  
  /**
   * Tells the thread execution to stop as soon as possible.
   */
  public void stopUpdate(){
    // runUpdate implementations must check stopupdate themselves, because this class never reads
    // it.
    this.stopupdate=true;
  }

  /** Stops the execution entirely, so the logger is not told to finish
   * the delayed sending.
   */
  public void cancelUpdate(){
    this.shouldbestopped=true;
    this.stopupdate=true;
  }
  
  /**
   * The implementation may use this method for sending previous data objects
   * to the receiver.
   */
  protected void sendToReceiver(Object o){
    // With -1 as the sequence number, even a transaction receiver gets the plain call.
    this.mylogger.doSendToReceiver(o,this.myreceiver,-1,-1);
  }

  /**
   * This does the work to do when the thread is started. Overriding is
   * necessary.
   */
  public abstract void runUpdate();
}
