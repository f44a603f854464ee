/*
 * Answers administrative requests from a connection. It subscribes and unsubscribes this executor
 * to the message logger (MESS) and the connection logger (CLIE) through the server's LoggerCenter.
 * It also lists connections, describes threads and closes another connection by its key.
 * leavingActions unregisters from both loggers, so a closing connection leaves no subscription of
 * this executor behind.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoggingExecutor extends CommandExecutor {

  public LoggingExecutor(ServerThreadBase thethreadbase) {
    super(thethreadbase);
  }

  private boolean removeFromMessageLogger() {
    return myserv.getLoggerCenter().unregisterExecutor("MESS", this);
  }

  private boolean removeFromConnectionLogger() {
    return myserv.getLoggerCenter().unregisterExecutor("CLIE", this);
  }

  public ServerReply query(ServerRequest sq) {
    switch (sq.command) {
      // A repeated subscription still replies 20, but with an info key.
      case 400 : {
        return myserv.getLoggerCenter().registerExecutor("MESS", this) ?
               new ServerReply(20) :
               new ServerReply(20, "info.allreadyadded");
      }
      // Replies info.stilladded when other executors of the same handler keep the subscription.
      case 410 : {
        return removeFromMessageLogger() ?
               new ServerReply(20) :
               new ServerReply(20, "info.stilladded");
      }
      case 420 : {
        // Subscribing to CLIE asks for an update, so the logger must be an UpdateableLogger and
        // sends its current state to the new receiver.
        return myserv.getLoggerCenter().registerExecutor("CLIE", this, true) ?
               new ServerReply(20) :
               new ServerReply(20, "info.allreadyadded");
      }
      case 430 : {
        return myserv.getLoggerCenter().unregisterExecutor("CLIE", this) ?
               new ServerReply(20) :
               new ServerReply(20, "info.stilladded");
      }
      case 440 : {
        // Builds one "connectionID, host" string per distinct handler and returns them through the
        // handler's burst mechanism rather than in a single reply.
        List v = new ArrayList();
        Iterator it =
          new HashSet(myserv.getServerThreadBaseMap().values()).iterator();
        while (it.hasNext()) {
          ServerThreadBase stb = (ServerThreadBase)it.next();
          v.add(stb.getConnectionID() + ", " + stb.getClientHostDescription());
        }
        return mythreadbase.initBurstableReply(new ListBurstMaker(v));
      }
      case 460 : {
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        int ac = tg.activeCount();
        int multi = 1;
        int enumi = 0;
        Thread[] ti = null;
        // Thread.enumerate drops threads that do not fit, so a completely filled array may mean
        // some were cut off. The array is therefore sized activeCount times 2, 3, ... until fewer
        // slots are filled than exist. With activeCount 10 the first array has 20 slots, and if
        // all 20 are filled it retries with 30.
        while ((ti == null) || (enumi == ti.length)) {
          multi++;
          ti = new Thread[ac * multi];  // enumerate ignoriert zu kurze Arrays
          enumi = tg.enumerate(ti);
        }
        List v = new ArrayList();
        for (int i = 0;i < enumi;i++) {
          Map h = new HashMap();
          h.put("NAME", ti[i].getName());
          h.put("PRIO", new Integer(ti[i].getPriority()));
          h.put("ALIVE", new Boolean(ti[i].isAlive()));
          h.put("DAEMON", new Boolean(ti[i].isDaemon()));
          v.add(h);
        }
        return new ServerReply(20, v);
      }
      case 470 : {
        // Thread.activeCount gives an estimate for the current thread's group.
        return new ServerReply(20, new Integer(Thread.activeCount()));
      }
      case 480 : {
        // The first parameter is used as a key into the server's handler map; an unknown key is
        // ignored and still answered with 20.
        ServerThreadBase target =
          (ServerThreadBase)myserv.getServerThreadBaseMap().get(sq.getParam(0));
        if (target != null) {
          target.close();
        }
        return new ServerReply(20);
      }
    }
    // Other command numbers yield null.
    return null;
  }

  public void leavingActions() {
    removeFromMessageLogger();
    removeFromConnectionLogger();
  }

}
