/*
 * Runs as its own thread, taking envelopes from the ThreadInterface and writing them to the
 * SocketLayer until doStop is called or a write fails. On start it clears the SocketLayer's
 * internal closing flag, so the socket is closed by this writer once the loop ends.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.IOException;

public class ServerWriter extends Thread  {


// variables
private ThreadInterface writerinterface;
private Logger mess;
private SocketLayer sly;
private int myconnnr;
private boolean dostop;


// constructors
public ServerWriter(SocketLayer slyx, ServerThreadBase stbx, ThreadInterface tix) throws IOException {
    sly = slyx;
    mess = stbx.getGJSAServer().getLogger("MESS");
    myconnnr = stbx.getConnectionNr();
    setName("ServerWriter-"+myconnnr);
    writerinterface = tix;
    dostop = false;
}


// service methods
public void doStop() {
    dostop = true;
    return;
}

public void run() {
	sly.setInternalSocketClosing(false);
	// The stop flag is checked only between writes.
	for( ; !dostop; )
	    try {
		sly.writeToSocket((ServerEnvelope)writerinterface.consume());
	    } // try
	    catch (IOException ioex) {
		System.out.println("ServerWriter exception: "+ioex);
		doStop();
	    } // catch
	sly.closeSocket();
} // ServerWriter.run()

} // end class ServerWriter
