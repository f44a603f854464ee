package biz.wellenex.quarterback.util;

import java.io.IOException;

/** This class provides a ThreadInterface with a limited queue size, specified
 * by Gems which the producer consumes and the consumer creates. If the producer
 * tries to provide additional objects, it will become blocked until
 * the consumer has consumed another object and thereby given back one Gem
 * to the producer.
 *<p>
 * This can be necessary for limiting the memory consumption, if the producer
 * can create data faster than the consumer can consume it.
 *<p>
 * The required gems are taken by the producer
 * until a limited number of data objects in the queue is reached. Then
 * the production has to wait until the next data object is taken from the
 * queue as this gives another Gem back to the producer.
 */

public class LimitedThreadInterface extends ThreadInterface{

  /**
   * tk holds the gems the producer may take. gc holds gems still to be withheld after the limit
   * was lowered.
   */
  private ThreadKicker tk,gc;
  private int maxGems;
  private Object queueLock;

  /**
   * Construct a thread interface for the given count of elements in the
   * queue.
   */
  public LimitedThreadInterface(int maxItems){
    this.queueLock=new Object();
    this.tk=new ThreadKicker();
    this.gc=new ThreadKicker();
    this.maxGems=maxItems;
    // Prefills one gem per allowed queue entry. An IOException here is ignored.
    for(int i=0;i<maxItems;i++) try{this.tk.produce();}catch(IOException e){};
  }

  /**
   * Construct a thread interface for 10 elements in the
   * queue.
   */
  public LimitedThreadInterface(){
    this(10);
  }
  /** creates a Gem and returns that object from the superclass which may
   * wait until an object is in the queue. If the queue size has been
   * reduced, the Gem is withheld instead.
   */
  public Object consume() throws IOException{
    // If no withheld gem is pending, one gem goes back to the producer. Otherwise one pending gem
    // is swallowed, so the queue shrinks one consume at a time.
    if(this.gc.consumerWouldIdle())
      this.tk.produce();
    else
      this.gc.consume();
    return(super.consume());
  }

  /**
   * Waits for a Gem until the object can be inserted in the queue. Then this
   * is done in the superclass.
   */
  public void produce(Object o)throws IOException{
    // Blocks while all gems are taken, which caps the queue at maxGems entries.
    this.tk.consume();
    super.produce(o);
  }

  /**
   * close the superclass and the "Gem queues"
   */
  public void close(){
    tk.close();
    gc.close();
    super.close();
  }


  /**
   * Sets the queue size limit.
   */
  public void setThreadQueueSize(int maxItems) throws IOException{
    // Raising the limit adds gems at once. Lowering it only takes effect as objects are consumed:
    // going from 10 to 7 puts 3 gems into gc, and the next 3 consumes return no gem.
    if(maxItems>this.maxGems)
      for(int i=0;i<maxItems-this.maxGems;i++) this.tk.produce();
    else if(maxItems<this.maxGems)
      for(int i=0;i<this.maxGems-maxItems;i++) this.gc.produce();
    this.maxGems=maxItems;
  }
}
