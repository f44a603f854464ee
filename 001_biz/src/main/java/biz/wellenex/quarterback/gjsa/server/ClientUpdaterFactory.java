/*
 * Creates updaters that bring a logging receiver up to date. For each registered connection
 * handler, an updater sends one reply with code 230 carrying a copy of that handler's data map.
 * The handler map is fetched from the server given to the constructor at each update.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.util.LoggingReceiver;
import biz.wellenex.quarterback.util.LoggingReceiverUpdater;
import biz.wellenex.quarterback.util.LoggingReceiverUpdaterFactory;
import biz.wellenex.quarterback.util.UpdateableLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ClientUpdaterFactory implements LoggingReceiverUpdaterFactory {

  private GJSAServer myserv;
  
  public ClientUpdaterFactory(GJSAServer sx) {
    myserv = sx;
  }

  public LoggingReceiverUpdater getLoggingReceiverUpdater(UpdateableLogger ul,
                                                          LoggingReceiver lr) {
    return new ClientUpdater(ul, lr);
  }

  private class ClientUpdater extends LoggingReceiverUpdater {

    public ClientUpdater(UpdateableLogger ul, LoggingReceiver lr) {
      super(ul, lr);
    }

    public void runUpdate() {
      // Copies the map values into a set first, so the loop does not iterate the live map, and a
      // handler reached through several keys is sent once.
      Set s = new HashSet(myserv.getServerThreadBaseMap().values());
      Iterator it = s.iterator();
      while (it.hasNext()) {
        // Checks the stop flags inherited from LoggingReceiverUpdater before each handler, so an
        // update can end partway through.
        if (shouldbestopped || stopupdate) {
          return;
        }
        Map data = ((ServerThreadBase)it.next()).getData();
        // Sends a HashMap copy, so later changes to the handler's data do not alter the reply
        // already queued.
        sendToReceiver(new ServerReply(230, new HashMap(data)));
      }
    }

  }

}
