/*
 * Buffers burst replies from a queue and passes them to receivers registered per burst number,
 * using one thread that starts in the constructor. Producers push ServerEnvelope objects through
 * getProducerInterface. run consumes them, stores parts and end, stop and error flags in a
 * per-sequence map, then sweeps every entry to deliver them or drop idle ones. All access to the
 * shared map is synchronized on it.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BurstReceiverHandler extends Thread{
  /**
   * Read on every sweep. With 20000 and a current time of 100000, entries last touched before
   * 80000 are dropped.
   */
  public static int ALIVEMILLIS = 20000;
  ThreadInterface ti;
  Map handlers = new HashMap();
  int receivednum = -1;
  public BurstReceiverHandler() {
    super();
    ti = new ThreadInterface();
    this.start();
  }
  public ThreadInterface getProducerInterface() { return ti;}
  /**
   * Throws IllegalStateException if the burst already has a receiver. Replies that arrived before
   * registration stay buffered and are delivered on the next sweep.
   */
  public void setBurstReceiver(int bnum,BurstReceiver br) {
    Integer key = new Integer(bnum);
    synchronized(this.handlers) {
       Map h = (Map) handlers.get(key);
      if(h != null) {
        if(h.containsKey("HANDLER")) 
          throw new IllegalStateException("Burst Receiver for Burst "+bnum+" already set");
      } else {
        h = new HashMap();
        handlers.put(key,h);
        h.put("KEY",key);
      }
      h.put("HANDLER",br);
      h.put("ACCESS",new Long(System.currentTimeMillis()));
    }
    try{
      // A Boolean is not a ServerEnvelope, so the cast in run fails and the ClassCastException is
      // ignored. The sweep then runs at once and delivers any parts that were already waiting.
      ti.produce(Boolean.FALSE);// wakes up the consumer thread
    } catch(IOException ioe) {}
  }
  public void run() {
    while(true) {
      try{
        Thread.yield();
        ServerEnvelope se = (ServerEnvelope) ti.consume();
         Integer target = new Integer(se.getSequence());
        synchronized(this.handlers) {
          Map h = (Map) this.handlers.get(target);
          if(h == null) {
            h = new HashMap();
            this.handlers.put(target,h);
            h.put("KEY",target);
          }
          ServerReply sr = se.getFirstReply();
          switch(sr.type) {
            case BasicReplySymbols.BURSTPART:
              List fromserver = (List) sr.getResult();
              List avail = (List) h.get("RESULT");
              // The first list from the server becomes the buffer itself, and later parts are
              // appended to it until a sweep hands it over.
              if(avail == null || avail.size() == 0) h.put("RESULT",fromserver);
              else {
               Iterator  it = fromserver.iterator();
                while(it.hasNext())
                  avail.add(it.next());
              }
              h.put("ACCESS",new Long(System.currentTimeMillis()));
            break;
           case BasicReplySymbols.BURSTEND:
              h.put("ENDED",Boolean.TRUE);
              h.put("ACCESS",new Long(System.currentTimeMillis()));
            break;
           case BasicReplySymbols.BURSTSTOPPED:
             h.put("STOPPED",Boolean.TRUE);
           break;
           case BasicReplySymbols.BURSTERROR:
             h.put("ERRORED",sr.getResult());
           break;
         }
        }
      } catch(ClassCastException cce) 
      //then its the kick for burst handler setup
      {
      } catch(IOException ioe) {
       return;
      }
     
      long now = System.currentTimeMillis();
      long mintime = now - ALIVEMILLIS ;
      Long nowo = new Long(now); 
      synchronized(this.handlers) {
        Iterator it;
        List removable = new ArrayList();
        it = this.handlers.values().iterator();
        while(it.hasNext()) {
          Map h = (Map) it.next();
          BurstReceiver br = (BurstReceiver) h.get("HANDLER");
          Integer key = (Integer) h.get("KEY");
          List rp =  (List) h.get("RESULT");
          // Parts are delivered before the end check, so a burst's last parts reach the receiver
          // ahead of burstEnd in the same sweep.
          if(br != null && rp != null) {
            br.handleResultPart(key,rp);
            h.remove("RESULT");
            h.put("ACCESS",nowo);
          }
          // An ENDED entry with no receiver is kept until one registers or the idle limit passes.
          if(h.get("ENDED") != null && br != null) {
            br.burstEnd(key);
            removable.add(key);
          } else if(h.get("STOPPED") != null)  {
            if(br != null)
              br.burstStopped(key,h.get("STOPPED"));
            removable.add(key);
          } else if(h.get("ERRORED") != null) {
            if(br != null) br.burstError(key,h.get("ERRORED"));
            removable.add(key);
          } else if(((Long) h.get("ACCESS")).longValue() < mintime) {
            // TODO ask for result parts after this remarkable rest
            removable.add(h.get("KEY"));
          }
        }
        // Entries are removed only after iteration ends, so the values iterator is not
        // invalidated.
        it = removable.iterator();
        while(it.hasNext()) 
           this.handlers.remove(it.next());
      }
    }
  }
}
