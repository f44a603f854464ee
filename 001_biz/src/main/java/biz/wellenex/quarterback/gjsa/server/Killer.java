/*
 * Thread that shuts down the server process. With a pre-kill time set, it first counts down that
 * many seconds, sending the kill message and remaining-time replies to an optional config logger,
 * and stopGracefully can cancel it during this phase. It then polls every 200 ms whether all
 * connection handlers may be closed. It calls System.exit with the given exit code as soon as they
 * may, or after 30 more seconds at most. The pre-kill time and message must be set before the
 * thread starts.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.StoppableThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Killer extends StoppableThread {

  /**
   * Grace period in milliseconds that handlers get after the countdown before the exit is forced.
   */
  private static final long maximumwait = 30000l;
  protected GJSAServer server;
  protected int exitcode;
  protected Logger mess;
  protected Logger config;
  protected int prekilltime;
  protected boolean prekillphase = false;
  protected String killmessage;

  public Killer(GJSAServer s, int ec, String configloggername) {
    super("Server Killer");
    server = s;
    exitcode = ec;
    mess = server.getLogger("MESS");
    // Without a config logger name no countdown or notice replies are sent; only the MESS logger
    // is written.
    if (configloggername != null) {
      config = server.getLogger(configloggername);
    }
  }

  public Killer(GJSAServer s, int ec) {
    this(s, ec, null);
  }

  public void setPrekillTime(int seconds) {
    if (isAlive()) {
      throw new IllegalStateException("error.alreadyrunning");
    }
    if (seconds < 1) {
      throw new IllegalArgumentException("error.secondsmustbepositive");
    }
    prekilltime = seconds;
    prekillphase = true;
  }
  
  public void setKillMessage(String messagex) {
    if (isAlive()) {
      throw new IllegalStateException("error.alreadyrunning");
    }
    killmessage = messagex;
  }

  /**
   * Cancelling is allowed only while the countdown phase is pending or running; once it has ended,
   * or if no pre-kill time was set, a CommandException is raised.
   */
  public void stopGracefully() {
    if (prekillphase) {
      super.stopGracefully();
    } else {
      throw new CommandException("error.alreadyinkillphase");
    }
  }

  public void run() {
    // Deadlines are built from the start time: with prekilltime 60 the countdown ends at
    // start+60000 ms, and the forced exit comes 30000 ms after that.
    long closetime = System.currentTimeMillis();
    int lastsent = -1;
    if (prekilltime > 0) {
      if (config != null && killmessage != null) {
        Map data = new HashMap();
        data.put("MESSAGE", killmessage);
        data.put("TIMEOUT", new EDate(prekilltime));
        config.logObject(new ServerReply(194, data));
      } 
      closetime += prekilltime * 1000l;
      for (long currtime = System.currentTimeMillis();
           currtime < closetime;
           currtime = System.currentTimeMillis()) {
        int waitrestseconds = (int)((closetime - currtime)/1000l);
        // Reports on the first pass and then whenever the remaining whole seconds reach a multiple
        // of ten not yet sent; with 200 ms polling, 40 s stays current for about five passes but
        // is reported once.
        if ((waitrestseconds % 10 == 0 && waitrestseconds != lastsent) ||
             lastsent < 0) {
          if (config != null) {
             lastsent = waitrestseconds;
             EDate waitrest = new EDate(waitrestseconds);
            config.logObject(new ServerReply(192, waitrest));
           }
        }
        try {
          synchronized (this) {
            // Waits on this object, so a notify on the Killer wakes it early; otherwise it
            // rechecks every 200 ms.
            wait(200l);
          }
        } catch (InterruptedException e) {}
        if (shouldbestopped) {
          if (config != null) {
            config.logObject(new ServerReply(193));
          }
          return;
        }
      }
      prekillphase = false;
      // Rechecked after the loop, covering a stop requested after the last check inside it.
      if (shouldbestopped) {
        if (config != null) {
          config.logObject(new ServerReply(193));
        }
        return;
      }
    }
    closetime += maximumwait;
    lastsent = -1;
    while (true) {
      boolean maybeclosed = true;
      Map m = server.getServerThreadBaseMap();
      ServerThreadBase blocker = null;
      // Holds the map's monitor while iterating; for a synchronized map this keeps other threads
      // from changing it meanwhile.
      synchronized (m) {
        Iterator it = m.values().iterator();
        while (it.hasNext()) {
          ServerThreadBase stb = (ServerThreadBase)it.next();
          // Stops at the first handler that refuses, so one blocker is logged per pass.
          if (!stb.mayBeClosed()) {
            blocker = stb;
            break;
          }
        }
      }
      if (blocker != null) {
        maybeclosed = false;
        mess.logObject("K -- Not exiting due to handler " + blocker.getConnectionID() +
                       " (" + blocker.getClientHostDescription() + ")");
      }
      long thistime = System.currentTimeMillis();
      // Exits when no handler blocks or once the deadline has passed, whichever comes first.
      if ((maybeclosed) || (thistime > closetime)) {
        System.exit(exitcode);
      }
      int killrestseconds = (int)((closetime - thistime)/1000l);
      // Same throttling as the countdown, here sending reply 190 with the seconds left before the
      // forced exit.
      if ((killrestseconds % 10 == 0 && killrestseconds != lastsent) ||
           lastsent < 0) {
        if (config != null) {
          config.logObject(new ServerReply(190, new Integer(killrestseconds)));
          lastsent = killrestseconds;
        }
      }
      try {
        synchronized (this) {
          wait(200l);
        }
      } catch (InterruptedException e) {}
    }
  }

}
