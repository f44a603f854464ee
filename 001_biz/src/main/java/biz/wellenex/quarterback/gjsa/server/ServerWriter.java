/*
 * Writer thread for one connection: it takes envelopes from the ThreadInterface and writes them
 * through the SocketLayer until doStop is called or a write fails, then it hands the socket to
 * closeSocket.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.IOException;

public class ServerWriter
 extends Thread
{
	private ThreadInterface writerinterface;
	private SocketLayer sly;
	private int myconnnr;
	private boolean dostop;

	public ServerWriter(final SocketLayer slyx, final ServerThreadBase stbx,
	 final ThreadInterface tix) throws IOException
	{
		super();
		sly = slyx;
		myconnnr = stbx.getConnectionNr();
		setName("ServerWriter-" + myconnnr);
		writerinterface = tix;
		dostop = false;
	}

	public void doStop()
	{
		dostop = true;
	}

	public void run()
	{
		// Clearing the flag makes closeSocket close the socket itself and keeps SocketLayer.run's
		// finally from closing it.
		sly.setInternalSocketClosing(false);

		while(!dostop)
			try
			{
				sly.writeToSocket((ServerEnvelope) writerinterface.consume());
			}
			catch(final IOException e)
			{
				// Mit einer Exception gehen wir direkt raus:
				System.out.println("ServerWriter exception: " + e);
				doStop();
			}

		sly.closeSocket();
	}
}
