package biz.wellenex.quarterback.util;

import biz.wellenex.quarterback.util.logic.ConstantExpr;
import biz.wellenex.quarterback.util.logic.LogicExpr;

import java.util.ArrayList;
import java.util.List;

/** This class is a wrapper for a logging facility which directs all handled data
 * objects (String or other) to all registered LoggingReceivers. The registered
 * LoggingReceiver object can do with the logged data whatever they want, such as
 * write to the console, a file or (re)send as TCP data.<br>
 *
 * The nature of data is undetermined, the Logger does not try to interpret the
 * objects, it provides not more than a FiFo.
 *
 */

public class Logger{

  // Chain of the data objects to output. New elements are appended by
  // logObject() behind "first", they are consumed by the handleloop in order
  // of being given to logObject(). The handleloop picks up the data by
  // advancing "worked" along the chain, so handled elements become free.
  protected ChainElem first;
  // the element handled last by the handleloop.
  protected ChainElem worked;
  /**
   * first is the newest chain element and worked is the last one delivered. The ROOT element is
   * never delivered, because the loop starts at its successor.
   */
  protected Thread handleloophandler;
  protected List receivers = new ArrayList();
  protected List receiverexpr = new ArrayList();
  protected boolean sleeping;

  public Logger(){
    this.first=new ChainElem(null,null,"ROOT",false);
    this.worked=this.first;
    this.sleeping=false;
    handleloophandler=new Thread(new Runnable(){
        public void run(){
          Logger.this.handleloop();
        }
      });
    handleloophandler.setName("Logger.handleLoopHandler");
    handleloophandler.setPriority(Thread.NORM_PRIORITY+1);
    handleloophandler.start();
  }

  /** Registers a LoggingReceiver with this Logger.
   * Data objects will be transmitted after that, and not before!
   */
  public void addReceiver(LoggingReceiver lr){
    addReceiver(lr,ConstantExpr.TRUE);
  }

  public void addReceiver(LoggingReceiver lr,LogicExpr sexpr){
    synchronized(this.receivers){
      // receivers and receiverexpr are parallel lists: index i of one belongs to index i of the
      // other. Both must change together under the receivers lock. A duplicate registration is
      // ignored and keeps the first filter.
      if(!this.receivers.contains(lr)){
        this.receivers.add(lr);
        this.receiverexpr.add(sexpr);
      }
    }
  }


  /** Removes a registered receiver from this Logger.
   */
  public void removeReceiver(LoggingReceiver lr){
    synchronized(this.receivers){
      int idx=this.receivers.indexOf(lr);
      if(idx>=0){
        this.receivers.remove(idx);
        this.receiverexpr.remove(idx);
      }
    }
  }

  /** Checks if a given LoggingReceiver is included in the list of
   * receivers.
   */
  public boolean containsReceiver(LoggingReceiver lr){
    return(this.receivers.contains(lr));
  }

  /** This is the main loop which works through the chain of objects.
   * After the chain has been advanced, the just worked-on ChainElem
   * is "worked".
   */
  public void handleloop(){
    while(true){
      ChainElem ce=null;

      // wait for the next element to be filled in
      synchronized(this){
        while(ce==null){
          // getNext synchronizes on the element, matching the constructor's lock on the chain, so
          // the new link is visible to this thread.
          ce=this.worked.getNext();
          if(ce==null){
            try{
              this.sleeping=true;
              // Woken by notify in logObject. sleeping is true only while the loop waits with
              // nothing pending.
              wait();
              this.sleeping=false;
            }catch(InterruptedException e){}
          }
        }
      }
      // now the new element is in ce, previous is in worked.
      this.worked=ce;
      // Delivery runs outside the lock on this, so slow receivers do not block logObject callers.
      handleLogObject(this.worked.content,this.worked.sender,this.worked.timestamp,this.worked.tosenderonly);
    }
  }

  private final void handleLogObject(Object o,LoggingReceiver sender,long ts){
  }

  protected void handleLogObject(Object o,LoggingReceiver sender,long ts, boolean tosenderonly){
    // Sequence number -1 means none, so transaction receivers get the plain handleLogObject call.
    this.continueHandleLogObject(o,sender,ts,-1,tosenderonly);
  }

  private void continueHandleLogObject(Object o,LoggingReceiver sender,long ts,int seqnr){
  }

  protected void continueHandleLogObject(Object o,LoggingReceiver sender,long ts,int seqnr,boolean tosenderonly){
    synchronized(this.receivers){
      for(int i=0;i<this.receivers.size();i++){
        LoggingReceiver rec=(LoggingReceiver) this.receivers.get(i);
        // The sender never gets its own object unless tosenderonly is set, and then only the
        // sender gets it.
        if(((!tosenderonly)&&(rec!=sender)) || (tosenderonly&&(rec==sender)))
          // either if we serve all and it was not for the actual sender or
          // if it was for the sender only
          if(((LogicExpr) this.receiverexpr.get(i)).evaluate(o))
            try{
              doSendInHandleLoop(o,rec,ts,seqnr);
            }catch(IllegalStateException e){
              // A receiver that throws IllegalStateException is dropped. The decrement keeps the
              // receiver that shifted into slot i from being skipped. Re-entering the receivers
              // lock is allowed because this thread already holds it.
              removeReceiver(rec);
              i--;
            }
      }
    }
  }

  /**
   * Here in the handleLoop, send the LogObject to a given receiver.
   */
  protected void doSendInHandleLoop(Object o,LoggingReceiver receiver,long ts,int seqnr){
    this.doSendToReceiver(o,receiver,ts,seqnr);
  }

  protected void doSendToReceiver(Object o,LoggingReceiver receiver,long ts,int seqnr){
    if(receiver instanceof TransactionLoggingReceiver && seqnr>=0)
      ((TransactionLoggingReceiver) receiver).handleLogObject(this,seqnr,o);
    else
      receiver.handleLogObject(this,o);
  }

  public synchronized boolean nothingToHandle(){
    // Stays true for a short time after logObject, until the loop thread wakes, and is false
    // before the loop first waits.
    return(this.sleeping);
  }

  // BEHAVE CAREFULLY         BEHAVE CAREFULLY         BEHAVE CAREFULLY
  //
  // No pointer to the first element may be ever set to null. Otherwise,
  // the elements appended afterwards are not reachable any more for the handleloop.
  public synchronized void logObject(Object o){
    // The constructor links the new element behind the previous newest one. first must never
    // become null, or the loop could not reach later elements.
    this.first=new ChainElem(this.first,null,o,false);
    notify();
  }

  public synchronized void logObject(LoggingReceiver lr,Object o){
    this.first=new ChainElem(this.first,lr,o,false);
    notify();
  }

  public synchronized void logObject(LoggingReceiver lr,Object o,boolean tosenderonly){
    this.first=new ChainElem(this.first,lr,o,tosenderonly);
    notify();
  }

  public synchronized void logObjectToSenderOnly(LoggingReceiver lr,Object o){
    this.first=new ChainElem(this.first,lr,o,true);
    notify();
  }

  /** Represents an entry in a chained list and references the sending
   * LoggingReceiver, the data object and the next element in the chain.
   */
  protected class ChainElem{
    ChainElem next;
    /**
     * Set when the object is logged, not when it is delivered.
     */
    long timestamp=System.currentTimeMillis();
    LoggingReceiver sender;
    Object content;
    boolean tosenderonly;

    /** Put myself in the chain. */
    public ChainElem(ChainElem chain,LoggingReceiver se,Object c,boolean tosenderonlyx){
      this.sender=se;
      this.content=c;
      this.tosenderonly=tosenderonlyx;
      this.next=null;
      if(chain!=null) synchronized(chain){
        chain.next=this;
      }
    }

    public synchronized ChainElem getNext(){
      return(this.next);
    }
  }
}
