/*
 * Runs queued work on one dedicated thread. Callers hand handlers or Runnables to sendEvent or the
 * invoke methods, which wrap them in AsyncEvent and pass them to the shared ThreadInterface. run
 * takes them back out one by one and executes them in order. The loop ends only when consume
 * throws IOException, and close is the call that reaches ThreadInterface for shutdown.
 */
package biz.wellenex.quarterback.util;

import java.io.IOException;
import java.util.EventObject;

public class AsyncEventThread extends Thread
{
    private ThreadInterface ti = new ThreadInterface ();
    
    public AsyncEventThread ()
    {
	// Priority 7 sits above Thread.NORM_PRIORITY, which is 5.
	setPriority (7);
    }
    
    public void close ()
    {
	ti.close ();
    }
    
    public boolean isMyThread ()
    {
	return Thread.currentThread () == this;
    }
    
    public boolean isIdle ()
    {
	return ti.consumerSleeping ();
    }
    
    public void sendEvent (AsyncEvent ae)
    {
	// A failed produce drops the event without notice.
	try
	    {
		ti.produce (ae);
	    }
	catch (IOException ignore)
	    {
	    }
    }
    
    public void invokeLater (AsyncEventHandler target)
    {
	sendEvent (new AsyncEvent (target));
    }
    
    public void invokeLater (EventObject e,
			     AsyncEventHandler target)
    {
	sendEvent (new AsyncEvent (target, e));
    }
    
    public void invokeIfSleeping (AsyncEventHandler target)
    {
	if (ti.consumerSleeping ())
	    sendEvent (new AsyncEvent (target));
    }
    
    public void invokeIfSleeping (EventObject e, AsyncEventHandler target)
    {
	if (ti.consumerSleeping ())
	    sendEvent (new AsyncEvent (target, e));
    }
    
    public void invokeLater (Runnable target)
    {
	sendEvent (new AsyncEvent (target));
    }
    
    public void invokeIfSleeping (Runnable target)
    {
	if (ti.consumerSleeping ())
	    sendEvent (new AsyncEvent (target));
    }
    
    /**
     * When the consumer is busy, the alternative runs right away on the calling thread instead of
     * being queued.
     */
    public void invokeIfSleeping (Runnable target, Runnable alternative)
    {
	if (ti.consumerSleeping ())
	    sendEvent (new AsyncEvent (target));
	else
	    alternative.run ();
    }
    
    public void run ()
    {
	while (true)
	    {
		AsyncEvent ae = null;
		try
		    {
			ae = (AsyncEvent) ti.consume ();
		    }
		catch (IOException isle)
		    {
			break;
		    }
		try
		    {
			// A handler target wins; otherwise the Runnable runs. Any throwable is printed and the
			// loop goes on with the next event.
			if (ae.target != null)
			    ae.target.handleAsyncEvent (ae.e);
			else
			    ae.r.run ();
		    }
		catch (Throwable t)
		    {
			t.printStackTrace ();
		    }
	    }
    }
}
