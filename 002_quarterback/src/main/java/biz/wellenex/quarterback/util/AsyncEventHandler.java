/*
 * Callback that the dispatcher thread invokes with a queued event's object, which may be null.
 */
package biz.wellenex.quarterback.util;

import java.util.EventObject;

public interface AsyncEventHandler{

    public void handleAsyncEvent(EventObject e);

}
