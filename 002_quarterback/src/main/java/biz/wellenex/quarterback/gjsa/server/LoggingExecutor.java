/*
 * Handles commands 400 to 480 for one connection: subscribing and unsubscribing its thread base to
 * the MESS and CLIE loggers through the server's LoggerCenter, listing connections and threads,
 * counting threads and closing a connection. Each handled command answers with status 20; any
 * other command gets null, so the caller can offer it to another executor. leavingActions drops
 * both logger subscriptions.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class LoggingExecutor extends CommandExecutor
{
    public LoggingExecutor(ServerThreadBase thethreadbase){
        super(thethreadbase);
    }

    /**
     * True when no executor of this thread base is left on MESS, as unregisterExecutor reports.
     */
    private boolean removeFromMessageLogger(){
        return myserv.getLoggerCenter().unregisterExecutor("MESS",
                                                           this);
    }

    private boolean removeFromConnectionLogger(){
        return myserv.getLoggerCenter().unregisterExecutor("CLIE",
                                                           this);
    }

    public ServerReply query(ServerRequest sq)
    {
        switch (sq.command) {
        case 400: // EnableMessageLogger
            // A false result means the thread base was already subscribed; still status 20, but
            // with an info key.
            return (myserv.getLoggerCenter().
                    registerExecutor("MESS",this))?
                new ServerReply(20):
                new ServerReply(20,
                                "info.allreadyadded");
        case 410: // DisableMessageLogger
            return (removeFromMessageLogger())?
                new ServerReply(20):
                new ServerReply(20,
                                "info.stilladded");
        case 420: // EnableConnectionLogger
            // Passing true requires CLIE to be an UpdateableLogger; otherwise LoggerCenter's
            // IllegalStateException propagates out of query.
            return (myserv.getLoggerCenter().
                    registerExecutor("CLIE",this, true))?
                new ServerReply(20):
                new ServerReply(20,
                                "info.allreadyadded");
        case 430: // DisableConnectionLogger
            return (myserv.getLoggerCenter().
                    unregisterExecutor("CLIE",this))?
                new ServerReply(20):
                new ServerReply(20,
                                "info.stilladded");
        case 440: // ListConnections
            {
                Vector v = new Vector();
                // Values are copied into a HashSet before iterating, so reply order is not
                // defined; each line is the connection ID, a comma and the client host
                // description.
                Set s=new HashSet(myserv.getServerThreadBaseMap().
                                  values()); // threadsave copy
                Iterator it = s.iterator();
                while(it.hasNext()){
                    ServerThreadBase stb = (ServerThreadBase)it.next();
                    v.add(stb.getConnectionID()+", "+
                          stb.getClientHostDescription());
                }
                return
                    mythreadbase.
                    initBurstableReply(new VectorBurstMaker(v));
            }
        case 460: // listThreads
            // activeCount is only an estimate, so the array grows until enumerate leaves a slot
            // free. Example: ac 5 gives 10 slots; 7 threads ends the loop, 10 threads retries with
            // 15.
            ThreadGroup tg = Thread.currentThread().getThreadGroup();
            int ac = tg.activeCount();
            Thread[] ti;
            int enumi=0;
            int multi=1;
            for(ti=null; ti==null || enumi==ti.length;
                ti=new Thread[ac*multi], enumi=tg.enumerate(ti)) {
                multi++;
            }
            Vector v = new Vector();
            for (int i=0; i<enumi; i++) {
                Hashtable h = new Hashtable();
                h.put("NAME", ti[i].getName());
                h.put("PRIO", new Integer(ti[i].getPriority()));
                h.put("ALIVE", new Boolean(ti[i].isAlive()));
                h.put("DAEMON", new Boolean(ti[i].isDaemon()));
                v.add(h);
            }
            return new ServerReply(20,v);
        case 470: // activeCount
            return new ServerReply(20,
                                   new Integer(Thread.activeCount()));
        case 480: // closeConnection
            ((ServerThreadBase)(myserv.getServerThreadBaseMap().get
                                (sq.getParam(0)))).close();
            return new ServerReply(20);
        default:
            return null;
        }
    }

    public void leavingActions(){
        removeFromMessageLogger();
        removeFromConnectionLogger();
    }
}
