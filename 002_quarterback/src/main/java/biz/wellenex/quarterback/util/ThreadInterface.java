package biz.wellenex.quarterback.util;

import java.io.IOException;

/**
 * This class defines an aspect of functionality that can be used to synchronize access to an Object among two or more Threads.
 * As long as producers and consumers stick to the synchronization mechanisms implemented here, hard to find bugs may be avoided.
 *</p>
 *For the consumers, the most important method is consume(). It returns an Object that some producer had produced. <b>This Object is owned by the consumer!</b> It has never been owned by the producer, and the producer should not use any access to it. Also note that consume() is blocking and only returns if there is actually and Object to be consumed.
 *</p>
 *For the producers, the most important method is produce(). It takes an Object that had been owned by the producer and made available to the consumers, so that the first action of this method makes the consumers the owners of it.
 *</p>
 *Also, this class features a method called close() that can be used for an orderly termination of threads.
 **/
public class ThreadInterface
{
  class ChainElem
  {
    ChainElem next;
    Object content;

    public ChainElem(ChainElem chain, Object c)
    {
      content=c;
      next=null;
      if(chain!=null)
        synchronized(chain){chain.next=this;}
    }

    public synchronized ChainElem getNext() {return next;}
  }

  ChainElem first;
  ChainElem worked;
  boolean consumersleeping;
  boolean closing=false;

  public ThreadInterface()
  {
    first=new ChainElem(null,"ROOT");
    worked=first;
    consumersleeping=false;
  }

  /** Has close() been called? */
  public synchronized boolean isClosing()
  {
    return closing;
  }

  public synchronized void close()
  {
    closing=true;
    notifyAll();
  }

/**
* Returns the next produced Object to the consuming thread, waiting until one is available.
*@throws IOException if the ThreadInterface is closed while no Object is waiting.
**/
  public synchronized Object consume() throws IOException
  {
    while(worked.getNext()==null)
    {
      if(closing)throw new IOException("consuming from a closed ThreadInterface.");
      consumersleeping=true;
      try{wait();}catch(InterruptedException ie){}
      consumersleeping=false;
    }
    worked=worked.getNext();

    return worked.content;
  }

  public synchronized boolean consumerSleeping(){return consumersleeping;}

  public synchronized void produce(Object o) throws IOException
  {
    if(closing)throw new IOException("producing to a closed ThreadInterface.");
    first=new ChainElem(first,o);

    notify();
  }

/**
* Returns true iff no object are waiting for the consumer to consume them.
**/
  public synchronized boolean consumerWouldIdle()
  {
    if(worked.next==null)return true;
    else return false;
  }
}
