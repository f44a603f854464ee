/*
 * Creates updaters that, on each runUpdate, send their receiver one ServerReply with code 230 for
 * every ServerThreadBase the server knows, carrying that handler's data map. Each updater reaches
 * the server through the factory that created it.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.util.LoggingReceiver;
import biz.wellenex.quarterback.util.LoggingReceiverUpdater;
import biz.wellenex.quarterback.util.LoggingReceiverUpdaterFactory;
import biz.wellenex.quarterback.util.UpdateableLogger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This LoggingReceiverUpdaterFactory returns updaters which send the data of 
 * every ServerThreadBase of the GJSAServer as ServerReply to the receiver.
 */
public class ClientUpdaterFactory implements LoggingReceiverUpdaterFactory{

    private GJSAServer myserv;

    /**
     * Create using the given GJSAServer.
     */
    public ClientUpdaterFactory(GJSAServer sx){
	myserv=sx;
    }

    public LoggingReceiverUpdater getLoggingReceiverUpdater(
	    UpdateableLogger ul, LoggingReceiver lr){

	return new ClientUpdater(this,ul,lr);
    }

    private static class ClientUpdater
	extends LoggingReceiverUpdater{

	    final ClientUpdaterFactory factory;

	    public ClientUpdater(ClientUpdaterFactory factory,
		    UpdateableLogger ul,LoggingReceiver lr){

		super(ul,lr);
		this.factory=factory;
	    }

	    public void runUpdate(){
		// Copies the current handlers into a set first, so the loop works on a snapshot instead of
		// the live map.
		Set s=new HashSet(factory.myserv.getServerThreadBaseMap().values());
		for(Iterator it=s.iterator();it.hasNext();){
		    // Checked before each send, so a stop request ends the pass without sending to the
		    // remaining handlers.
		    if(shouldbestopped || stopupdate)
			return;
		    Map props=((ServerThreadBase)it.next()).getData();
		    sendToReceiver(new ServerReply(230,props));
		}
	    }
    }
}
