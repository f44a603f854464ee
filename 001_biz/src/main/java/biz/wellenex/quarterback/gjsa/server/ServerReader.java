/*
 * Reads objects from the socket layer on behalf of one partner connection and passes each to the
 * thread interface through produce, recording when each read finished. The loop keeps running
 * until doStop sets the flag, a non-interrupt IOException occurs, or a ClassNotFoundException
 * occurs. Interrupted reads are retried. Once the loop ends, the thread interface is closed.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Socket listener class.
 **/
public class ServerReader
        extends Thread {

    private SocketLayer socketlayer;
    private ThreadInterface threadinterface;
    private Logger messlog;

    private int connectionnr;
    /**
     * Volatile because this thread writes it and other threads read it through
     * getLastReadTimeStamp; it stays zero until the first read completes.
     */
    private volatile long lastreadtimestamp;
    private ServerThreadBase partner;
    private boolean stoprequested;

    public ServerReader(SocketLayer thesocket,
            ServerThreadBase thepartner,
            ThreadInterface theinterface)
            throws IOException {
        socketlayer = thesocket;
        threadinterface = theinterface;
        partner = thepartner;
        stoprequested = false;
        connectionnr = partner.getConnectionNr();
        setName("ServerReader-" + connectionnr);
        messlog = 
            partner.getGJSAServer().getLogger("MESS");
    }

    public long getLastReadTimeStamp() {
        return lastreadtimestamp;
    }

    public void doStop() {
        stoprequested = true;
    }

    @Override
    public void run() {
        while (!stoprequested) {
            try {
                threadinterface.produce(
                        socketlayer.readFromSocket(partner));
                // Set only after produce returns, so it marks the last delivered read.
                lastreadtimestamp = System.currentTimeMillis();

            } catch (InterruptedIOException ioe) {
                // Read was interrupted; keep reading until a stop is requested.
            } catch (IOException ioe) {
                // An IOException after doStop is not logged, but the loop ends either way.
                if (!stoprequested) {
                    messlog.logObject(
                            connectionnr + " E: Reader: IOException: " + ioe);
                }
                break;
            } catch (java.lang.ClassNotFoundException cnfe) {
                messlog.logObject(
                        connectionnr
                        + " E: Reader: ClassNotFoundException: " + cnfe);
                break;
            }
        } // while
        // Reached on every exit from the loop, so the consumer is always closed.
        threadinterface.close();
    } // run()
}
