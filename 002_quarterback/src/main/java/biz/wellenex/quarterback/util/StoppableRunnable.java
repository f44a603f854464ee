package biz.wellenex.quarterback.util;

/**
 * An <code>Runnable</code> that can be stopped externally.
 */
public interface StoppableRunnable extends Runnable
{
 /**
  * A request to stop - or pause - the current action.
  * In case of high demand it may be wise to delegate the stopping to the runnable. Otherwise
  * the Thread/Runnable combination may be hold back from garbage collection.
  */

 public void stopGracefully();
}
