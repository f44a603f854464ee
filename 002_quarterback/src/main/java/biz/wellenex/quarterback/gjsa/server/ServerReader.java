/*
 * Runs a thread that keeps reading objects from a SocketLayer for one ServerThreadBase and hands
 * each to a ThreadInterface, recording when the last read succeeded. Read timeouts just retry; an
 * IOException or ClassNotFoundException ends the loop and is logged to the MESS logger, and the
 * ThreadInterface is closed whenever the loop ends.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.IOException;
import java.io.InterruptedIOException;

public class ServerReader
    extends Thread
{
    private SocketLayer sly;
    private ThreadInterface ti;
    private Logger mess;
    private int myconnnr;
    /**
     * Milliseconds of the last completed produce; 0 before the first read.
     */
    private long lastreadts;
    private ServerThreadBase myhandler;
    /**
     * Set by doStop and checked only between reads; an IOException after it is set is not logged.
     */
    private boolean dostop;

    public ServerReader(SocketLayer slyx, ServerThreadBase sthx,
                        ThreadInterface tix)
        throws IOException
    {
        sly=slyx;
        ti=tix;
        myhandler=sthx;
        dostop=false;
        myconnnr=myhandler.getConnectionNr();
        setName("ServerReader-"+myconnnr);
        mess = myhandler.getGJSAServer().getLogger("MESS");
    }
    
    public long getLastReadTimeStamp() {
        return lastreadts;
    }

    public void doStop(){
        dostop=true;
    }

    public void run() {
        // read all communication data from socket
        boolean done=false;
        while (!done && !dostop) {
            try {
                ti.produce(sly.readFromSocket(myhandler));
                lastreadts=System.currentTimeMillis();
            } catch (InterruptedIOException ioi) {
            } catch (IOException ioe) {
                done=true;
                if (!dostop) {
                    mess.logObject(myconnnr+" E: Reader: "
                                   +"IOException: "
                                   +ioe);
                };
            } catch (ClassNotFoundException ex) {
                done=true;
                mess.logObject(myconnnr+" E: Reader: "
                               +"ClassNotFoundException: "
                               +ex);
            };
        }
        ti.close();
    }
}
