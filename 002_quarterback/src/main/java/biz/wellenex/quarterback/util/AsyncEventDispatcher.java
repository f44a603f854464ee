package biz.wellenex.quarterback.util;

import java.io.IOException;
import java.util.EventObject;

/**
 * Static entry points feeding one shared dispatch thread, so queued handlers and Runnables never
 * run concurrently with each other.
 */
public class AsyncEventDispatcher extends Thread{

    private static ThreadInterface ti=new ThreadInterface();
    private static DispatchedRunningLoop drl;

    static{
	// The dispatch thread is started once, at class load, and nothing here starts another one.
	drl=new DispatchedRunningLoop(ti);
	drl.start();
    }

    /**
     * Returns true if the current Thread is an AsyncEventLoop dispatch thread (rather than an application thread).
     * @return boolean true only if the current Thread is the internal dispatch thread.
     */
    public static boolean isAsyncDispatchThread(){
	// Lets code tell whether it already runs on the dispatch thread, where waiting for a queued
	// event would never return.
	if(Thread.currentThread()==drl){
	    return true;
	}
	return false;
    }
    /**
     * Schedule an AsyncEvent for asynchronous delivery (that is, always executed in another Thread than the running application eventhandler threads). If there are events waiting in the queue, events are processed in order.
     * @param ae AsyncEvent instance to deliver by invocation of its target's handleAsyncEvent method in another Thread.
     */
    public static synchronized void sendEvent(AsyncEvent ae){
	// An event that cannot be queued is dropped without any notice to the caller.
	try{
	    ti.produce(ae);
	}catch(IOException e){
	    // ignored
	}
    }

    /**
     * Create an AsyncEvent and schedule it for asynchronous delivery (that is, always executed in another Thread than the running application eventhandler threads). If there are events waiting in the queue, events are processed in order.
     * @param target Implementation of the AsyncEventHandler interface that is willing to deliver the asynchronous event by its handleAsyncEvent method
     */
    public static synchronized void sendEvent(AsyncEventHandler target){
	sendEvent(new AsyncEvent(target));
    }

    /**
     * Create an AsyncEvent and schedule it for asynchronous delivery (that is, always executed in another Thread than the running application eventhandler threads). If there are events waiting in the queue, events are processed in order.
     * @param target Implementation of the AsyncEventHandler interface that is willing to deliver the asynchronous event by its handleAsyncEvent method
     */
    public static synchronized void sendEvent(EventObject e,AsyncEventHandler target){
	sendEvent(new AsyncEvent(target,e));
    }

    /**
     * Schedules the handleAsyncEvent method of a specific AsyncEventHandler for execution by the dispatcher's (only) Thread.
     * @param target Implementation of the AsyncEventHandler interface that is willing to deliver the asynchronous event by its handleAsyncEvent method.
     */
    public static synchronized void invoke(AsyncEventHandler target){
	sendEvent(new AsyncEvent(target));
    }

    /**
     * Schedules the handle(EventObject) method of a specific AsyncEventHandler for execution by the dispatcher's (only) Thread.
     * @param target Implementation of the AsyncEventHandler interface that is willing to deliver the EventObject e by its handleAsyncEvent method.
     */
    public static synchronized void invoke(EventObject e,AsyncEventHandler target){
	sendEvent(new AsyncEvent(target,e));
    }

    /**
     * Schedules the handleAsyncEvent method of a specific AsyncEventHandler for later execution by the dispatching Thread, but only if the dispatcher is sleeping, and returns doing nothing else.
     * @param target Implementation of the AsyncEventHandler interface that is willing to deliver the asynchronous event by its handleAsyncEvent method.
     */
    public static synchronized void invokeIfSleeping(AsyncEventHandler target){
	// The sleeping check and the enqueue happen under the class lock, so no other sender can
	// enqueue between them.
	if(ti.consumerSleeping()){
	    sendEvent(new AsyncEvent(target));
	}
    }

    /**
     * Schedules the handle(EventObject) method of a specific AsyncEventHandler for later execution by the dispatching Thread, but only if the dispatcher is sleeping, and returns doing nothing else. No handling action is performed else in this case.
     * @param target Implementation of the AsyncEventHandler interface that is willing to deliver the asynchronous event by its handleAsyncEvent method.
     */
    public static synchronized void invokeIfSleeping(EventObject e,AsyncEventHandler target){
	if(ti.consumerSleeping()){
	    sendEvent(new AsyncEvent(target,e));
	}
    }

    /**
     * Schedules a Runnable for execution by the dispatching Thread. Use this if invocated from another Thread than the dispatcher's.
     * @param target Runnable to be executed after the previously delivered Events have been handled.
     */
    public static synchronized void invoke(Runnable target){
	sendEvent(new AsyncEvent(target));
    }

    /**
     * Schedules a Runnable for later execution by the dispatching Thread.
     * @param target Runnable to be executed after the previously delivered Events have been handled.
     */
    public static synchronized void invokeLater(Runnable target){
	sendEvent(new AsyncEvent(target));
    }

    /**
     * Schedules a Runnable for later execution by the dispatching Thread, but only if the dispatcher is sleeping, and returns. No handling action is performed otherwise.
     * @param target Runnable to be executed after the previously delivered Events have been handled.
     */
    public static synchronized void invokeIfSleeping(Runnable target){
	if(ti.consumerSleeping()){
	    sendEvent(new AsyncEvent(target));
	}
    }

    /**
     * Schedules a Runnable for later execution by the dispatching Thread and returns. If the Thread was busy already, the alternative Runnable is executed directly.
     * @param target Runnable to be executed after the previously delivered Events have been handled and only if the dispatcher is sleeping (and not busy doing AsyncEvent-related tasks).
     * @param alternative  Runnable to be executed directly only if the dispatcher's Thread is busy.
     */
    public static synchronized void invokeIfSleeping(Runnable target,Runnable alternative){
	if(ti.consumerSleeping()){
	    sendEvent(new AsyncEvent(target));
	}else{
	    // The alternative runs on the caller's thread while the class lock is held, so every other
	    // sender waits until it returns.
	    alternative.run();
	}
    }

    private static class DispatchedRunningLoop extends Thread{

	private ThreadInterface ti;

	public DispatchedRunningLoop(ThreadInterface tix){
	    super("DispatchedRunningLoop");
	    ti=tix;
	    // Runs above normal priority so queued events are taken ahead of ordinary application
	    // threads.
	    setPriority(Thread.NORM_PRIORITY+2);
	}
    
	public void run(){
	    while(true){
		AsyncEvent ae=null;
		try{
		    // A failing consume ends this loop for good; since the thread is started only in the
		    // static block, nothing dispatches afterwards.
		    ae=(AsyncEvent)ti.consume();
		}catch(IOException e){
		    return;
		}
		try{
		    // A handler takes precedence over a Runnable; ae.e is null when the event was sent
		    // without an EventObject.
		    if(ae.target!=null){
			ae.target.handleAsyncEvent(ae.e);
		    }else{
			ae.r.run();
		    }
		}catch(Throwable t){
		    t.printStackTrace();
		}
	    }
	}

    }
}
