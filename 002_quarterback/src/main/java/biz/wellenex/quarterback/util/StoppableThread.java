package biz.wellenex.quarterback.util;

/** This class is a thread that can be stopped gracefully.<p>
  Note that stopping a thread gracefully means that it stops itself, i.e. that it enters its run()-method and activy monitors shouldBeStopped.
*/
public abstract class StoppableThread extends Thread
{
  /**
   * volatile so a stop request from another thread is seen by the loop in run().
   */
  protected volatile boolean shouldbestopped=false;

  public StoppableThread()
  {
    super();
  }

  public StoppableThread(String name)
  {
    super(name);
  }

  /** Has the Thread been requested to stop gracefully?
  *<br>
  *In more detail: The  <code>StoppableThread</code> enters the <code>run()</code>
  * method of a descendant class of <code>StoppableThread</code>, and this
  * <code>run()</code>-method actively checks for a return value of true from
  * <code>shouldBeStopped()</code>
  * to return by itself and thus stop gracefully.
   */
  public boolean shouldBeStopped(){return shouldbestopped;}

  /** Requests the<code>StoppableThread</code> to stop gracefully, i.e. should any thread call this method
   * then the
  * <code>StoppableThread</code> enters the <code>run()</code>
  * method of a descendant class of <code>StoppableThread</code>, and this
  * <code>run()</code>-method should actively check the return value of
  * <code>shouldBeStopped()</code>
  * in regular intervals in order to return from run() and thus stop gracefully.
  */
  public void stopGracefully(){shouldbestopped=true;}

  /**
  * An exception carrying the thread that is to be stopped.
  */
  protected static class StopException extends RuntimeException{final StoppableThread owner;

  /**
   * Keeps the thread the stop applies to, so a handler can check it is stopping its own thread.
   */
  public StopException(StoppableThread thr){super();owner=thr;}
  }
}
