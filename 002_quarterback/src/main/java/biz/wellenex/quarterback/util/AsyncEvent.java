/*
 * Holds one queued job: a handler with an optional event object, or a Runnable.
 */
package biz.wellenex.quarterback.util;

import java.util.EventObject;

public class AsyncEvent{

    AsyncEventHandler target;
    Runnable r;
    EventObject e;
    
    public AsyncEvent(AsyncEventHandler t,EventObject ee){
	target=t;
	e=ee;
	r=null;
    }

    public AsyncEvent(AsyncEventHandler t){
	this(t,null);
    }

    /**
     * A null target marks this as a Runnable job for the dispatcher.
     */
    public AsyncEvent(Runnable rx){
	target=null;
	e=null;
	r=rx;
    }

}
