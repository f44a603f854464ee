/*
 * Collects burst replies queued through a ThreadInterface and hands them to the BurstReceiver
 * registered for each burst number, on a thread the constructor starts. run files each queued
 * ServerEnvelope reply into a per-burst Hashtable, then sweeps every entry, delivering buffered
 * parts and end, stop or error notices and dropping finished or idle entries. setBurstReceiver may
 * run before or after a burst's first reply, because both sides create the entry on demand and
 * share it under the handlers lock.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of a queuing BurstReceiverHandling
 *
 */
public class BurstReceiverHandler
    extends Thread {

  ThreadInterface ti;
  /**
   * Maps each burst number to a Hashtable holding KEY, ACCESS and, as they arrive, HANDLER,
   * buffered RESULT parts and the ENDED, STOPPED or ERRORED markers.
   */
  Hashtable handlers;
  int receivednum;

  /**
   * Millis for keeping alive a handler without any access
   */
  public static int ALIVEMILLIS = 20000;

  /**
   * Create the Handlers
   */
  public BurstReceiverHandler() {
    ti = new ThreadInterface();
    handlers = new Hashtable();
    receivednum = -1;
    start();
  }

  /**
   * get the ThreadInterface for queuing
   * @return ThreadInterface
   */
  public ThreadInterface getProducerInterface() {
    return ti;
  }

  /**
   * Set an action for handling the contents of a queued burst
   * @param bnum burstnumber to be handled
   * @param br the BurstReceiver for handling
   */
  public void setBurstReceiver(int bnum, BurstReceiver br) {
    Integer key = new Integer(bnum);
    synchronized (handlers) {
      Hashtable h = (Hashtable) handlers.get(key);
      if (h != null) {
        if (h.containsKey("HANDLER")) {
          // Only one receiver per burst is allowed, so a second registration fails rather than
          // replacing the first.
          throw new IllegalStateException("Burst Receiver for Burst " + bnum +
                                          " already set");
        }
      }
      else {
        h = new Hashtable();
        handlers.put(key, h);
        h.put("KEY", key);
      }
      h.put("HANDLER", br);
      h.put("ACCESS", new Long(System.currentTimeMillis()));
    }
    try {
      // A non-envelope token wakes the loop, so parts buffered before this registration are
      // dispatched without waiting for the next server reply.
      ti.produce(Boolean.FALSE); // if some client waits for content
    }
    catch (IOException ex) {
    }
  }

  /**
   * Implementation of the threadcode
   */
  public void run() {
    Vector removable;
    while (true) {
      try {
        yield();
        ServerEnvelope se = (ServerEnvelope) ti.consume();
        Integer target = new Integer(se.getSequence());
        synchronized (handlers) {
          Hashtable h = (Hashtable) handlers.get(target);
          if (h == null) {
            h = new Hashtable();
            handlers.put(target, h);
            h.put("KEY", target);
          }
          ServerReply sr = se.getFirstReply();
          switch (sr.type) {
            case BasicReplySymbols.BURSTPART:
            Vector fromserver = (Vector) sr.getResult();
            Vector avail = (Vector) h.get("RESULT");
            // The first part is stored as is, and later parts are appended to it until the sweep
            // hands them over.
            if ((avail == null) || (avail.size() == 0)) {
              h.put("RESULT", fromserver);
            }
            else {
              Enumeration enu = fromserver.elements();
              while (enu.hasMoreElements()) {
                avail.add(enu.nextElement());
              }
            }
            h.put("ACCESS", new Long(System.currentTimeMillis()));
            break;

            case BasicReplySymbols.BURSTEND:
            h.put("ENDED", Boolean.TRUE);
            h.put("ACCESS", new Long(System.currentTimeMillis()));
            break;

            case BasicReplySymbols.BURSTSTOPPED:
            h.put("STOPPED", Boolean.TRUE);
            break;

            case BasicReplySymbols.BURSTERROR:
            h.put("ERRORED",sr.getResult());
            break;
          }
        }
      }
      catch (ClassCastException cce) {
        // a non-envelope wake-up token: just dispatch what is pending
      }
      catch (IOException ioe) {
        // An IOException from the queue ends the thread, and no further dispatching happens.
        break;
      }
      // The sweep runs after every queued item, envelope or token. With ALIVEMILLIS 20000 and now
      // 100000, mintime is 80000, so an unended entry last touched at 75000 is dropped.
      long now = System.currentTimeMillis();
      long mintime = now - ALIVEMILLIS;
      Long nowo = new Long(now);
      synchronized (handlers) {
        Enumeration enu = handlers.elements();
        removable = new Vector();
        while (enu.hasMoreElements()) {
          Hashtable h = (Hashtable) enu.nextElement();
          BurstReceiver br = (BurstReceiver) h.get("HANDLER");
          Integer key=(Integer) h.get("KEY");
          Vector rp=(Vector) h.get("RESULT");
          // Parts are delivered before the end check below, so a burst whose last part and end
          // arrive together still passes every part to the receiver before burstEnd.
          if ((br != null) && (rp != null)) {
            br.handleResultPart(key,rp);
            h.remove("RESULT");
            h.put("ACCESS",nowo);
          }
          // An ended burst with no receiver yet is kept, and the timeout branch skips it, so a
          // late setBurstReceiver still gets the results.
          if (h.get("ENDED") != null && br != null) {
            br.burstEnd(key);
            removable.add(key);
          }
          else if(h.get("STOPPED")!=null) {
            if(br!=null) {
              br.burstStopped(key,h.get("STOPPED"));
            }
            removable.add(key);
          }
          else if(h.get("ERRORED")!=null) {
            if(br!=null) {
              br.burstError(key,h.get("ERRORED"));
            }
            removable.add(key);
          }
          else if (((Long) h.get("ACCESS")).longValue() < mintime && (Boolean)h.get("ENDED")==null) {
            removable.add(h.get("KEY"));
          }
        }
        // Keys are removed only after the enumeration has finished, not while the table is being
        // walked.
        enu = removable.elements();
        while (enu.hasMoreElements()) {
          handlers.remove(enu.nextElement());
        }
      }
    }
  }

}
