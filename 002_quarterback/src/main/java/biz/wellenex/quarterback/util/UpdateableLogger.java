/*
 * Extends Logger so that a receiver can be put into an update phase in which messages meant for it
 * are buffered instead of delivered. updateReceiver registers a factory-made updater in updaters
 * and starts it, doSendInHandleLoop routes that receiver's messages to it, and
 * finishUpdateDelayedSending flushes the buffer and unregisters it. Registering, routing and
 * unregistering all lock on updaters.
 */
package biz.wellenex.quarterback.util;

import java.util.Hashtable;

public class UpdateableLogger extends Logger {

    // constructors

    public UpdateableLogger() {

        // Maps each receiver being updated to its updater; a receiver absent from the table gets
        // messages directly.
        updaters=new Hashtable();

        // updaterfactory: later via setLoggingReceiverUpdaterFactory
        lruf=null;
    }

    public UpdateableLogger(LoggingReceiverUpdaterFactory lrufx) {

        this();
        setLoggingReceiverUpdaterFactory(lrufx);

    }

    // configuration of updaterfactory
    public void setLoggingReceiverUpdaterFactory(LoggingReceiverUpdaterFactory lrufx)
    {

        lruf=lrufx;

    }

    // receiver change
    public void removeReceiver(LoggingReceiver lr) {

	cancelUpdate(lr);

	updaters.remove(lr);

	super.removeReceiver(lr);
	
    }

    // send handling
    protected void doSendInHandleLoop(Object o, LoggingReceiver lr, long nanosnow, int seqnr) {

        LoggingReceiverUpdater lru;

	// Lookup and send-or-store happen under one lock, so no message slips between an updater being
	// registered or removed and the routing decision.
	synchronized(updaters) {

            lru=(LoggingReceiverUpdater) updaters.get(lr);

            if (lru==null) {

		// call Logger method for instant sending
		doSendToReceiver(o, lr, nanosnow, seqnr);

            } else {

		// store message for later sending
		lru.storeForDelayedSending(o, nanosnow, seqnr);

            }

	}

    }

    // updating
    public void finishUpdateDelayedSending(LoggingReceiver lr){

        LoggingReceiverUpdater lru;

        lru=(LoggingReceiverUpdater)updaters.get(lr);

	if (lru!=null) {

            lru.sendDelayed();
	    synchronized(updaters) {
	    	lru.sendDelayed();
	    	updaters.remove(lr);
	    }

	}

    }

    public void updateReceiver(LoggingReceiver lr) {

        LoggingReceiverUpdater lru;

	// Receivers not registered with the Logger, or calls made before a factory is set, do nothing.
	if ( receivers.contains(lr) && lruf!=null) {
                                                        // strange cases like lruf=null are just ignored.

	    lru=lruf.getLoggingReceiverUpdater(this, lr);
	    synchronized(updaters) {
	    	updaters.put(lr, lru);
		lru.startUpdate();
	    }

        }
    }
    public void stopUpdate(LoggingReceiver lr) {
        LoggingReceiverUpdater lru;
        if((lru = (LoggingReceiverUpdater) updaters.get(lr)) != null)
            lru.stopUpdate();
    }
    public void cancelUpdate(LoggingReceiver lr) {
        LoggingReceiverUpdater lru;
        if((lru = (LoggingReceiverUpdater) updaters.get(lr)) != null)
            lru.cancelUpdate();
    }
    // data 

    protected Hashtable updaters;

    protected LoggingReceiverUpdaterFactory lruf;

}
