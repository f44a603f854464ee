package biz.wellenex.quarterback.gjsa;

import java.io.IOException;
import java.util.List;

/**
 Class supporting synchronous receiving of long-termed "burst"-requests.

 <p>This base-class exposes a lot of methods to enable writing of handlers,
 which do the sending by themselves and may use different calling mechanisms.
 */
public abstract class SyncBurstReceiver implements Runnable
{
 /**
  * Read by run to switch the connector's background session on and off. runSynchronously overrides
  * it.
  */
 private boolean background = true;
 /**
  * Guarded by doloopfinishwaiter. True from just before initBurst until the outcome callback has
  * run.
  */
 private boolean dolooprunning = false;
 private Object doloopfinishwaiter = new Object();

 protected   ServerConnector sc;
 protected boolean doserverloop = true;
 protected boolean doclientloop = false;

 /**
  For use with setServerConnector(sc) or runSynchronously, and
  to set-up initial parameters using special methods before
  running.
 */
 public SyncBurstReceiver()
 {
 }

 /**
  For use with run(), or if used with runSynchronously(sc,*) variant, this
  constructor works as well.
  */
 public SyncBurstReceiver( ServerConnector scx )
 {
  setServerConnector( scx );
 }

 /**
  In this method, the initial request has to be send and the initial reply
  has to be received.
 */
 public abstract ServerReply initBurst() throws IOException;

 /**
  In this method, the information of one reply-block has to be handled.
 */
 public abstract void handleBurstPart( List reply );

 /**
  You may call this method from another thread to abort the burst executed
  by this receiver with the next reply. You cannot call stopHandleBurstPart
  after the last reply-packet has been received, because at this point in time,
  the receiver thread may not call anything on its own...
 */
 public void stopHandleBurstPart()
 {
  doclientloop = false;
 }

 /**
  You may call this method from another thread to abort the burst executed
  by this receiver with the next reply, and waits, until the doloop finished.
  <p>If the loop has not started yet, this method returns without stopping it.
  @see #stopHandleBurstPart
 */
 public void stopHandleBurstPartAndWait()
 {
  synchronized( doloopfinishwaiter )
  {
   // Rechecks every 100 ms, so a missed notify only delays the return. Interrupts are ignored and
   // the wait continues. doclientloop is cleared on each round because run sets it to true under
   // this lock when it starts.
   while( dolooprunning )
   {
    doclientloop = false;
    try
    {
     doloopfinishwaiter.wait( 100 );
    }
    catch( InterruptedException iex )
    {
    }
   }
  }
 }
 /**
  To use the simple constructor and run() method while having a session available
 */
 public void setServerConnector( ServerConnector scx )
 {
  sc = scx;
 }
 /**
  Override to act on successful finish.
 */
 public void finishedCorrectly()
 {
 }
 /**
  Override to act on interrupted transaction.
  <br>This case does not apply for a normal break because no more data were available.
 */
 public void finishedByInterrupt()
 {
 }
 /**
   Override to act on error transactions.
 */
 public void finishedWithError( ServerReply sr )
 {
 }
 /**
  Override to act on exception transactions.
 */
 public void finishedWithThrowable( Throwable t )
 {
 }

 /**
   Runs the burst: sends the initial request and handles reply-blocks
   until the server or the client stops the loop.
 */
 public final synchronized void run()
 {
  // This runs before the try, so a null connector fails here without calling any finished
  // callback.
  if( background )
   sc.setBackgroundSession( true );

  try
  {
   ServerReply sr;

   synchronized( doloopfinishwaiter )
   {
    dolooprunning = true;
    // Both flags are set together under the lock, so a waiter that sees the loop running can still
    // stop it.
    doclientloop = true;
   }

   sr = initBurst();



   doserverloop = true;
   // A stop during initBurst skips all handling and ends in finishedByInterrupt.
   if( doclientloop )
   do
   {
    // Types 20, 140 and 150 carry a List block, but only 140 fetches the next one via query(310).
    // Any other type ends in finishedWithError.
    if( (sr.getReplyType() == 20) ||
      (sr.getReplyType() == 140) ||
      (sr.getReplyType() == 150) )
    {
     doserverloop = (sr.getReplyType() == 140);

     if( doclientloop )
      handleBurstPart( (List)sr.getResult() );
     if( doserverloop && doclientloop ) 
      sr = sc.query( 310 );
    }
    else
    {
     finishedWithError( sr );
     synchronized( doloopfinishwaiter )
     {
      dolooprunning = false;
      doloopfinishwaiter.notify();
     }
     return;
    }
   }
   while( doserverloop && doclientloop );
   if( doclientloop )
    finishedCorrectly();
   else
    finishedByInterrupt();
   synchronized( doloopfinishwaiter )
   {
    dolooprunning = false;
    doloopfinishwaiter.notify();
   }
  }
  catch( Throwable t )
  {
   // Exceptions from initBurst, handleBurstPart, the query and finishedCorrectly all end up here.
   finishedWithThrowable( t );
   synchronized( doloopfinishwaiter )
   {
    dolooprunning = false;
    doloopfinishwaiter.notify();
   }
  }
  finally
  {
   // Resets the background session on every path, including the early return on error.
   if( background )
    sc.setBackgroundSession( false );
  }
 }
 /**
  Sets the given connector and runs the burst in non-background mode.
  @see #SyncBurstReceiver(ServerConnector)
  @see #setServerConnector(ServerConnector)
  @see #runSynchronously(ServerConnector,boolean,SyncBurstReceiver)
 */
 public static void runSynchronously( ServerConnector sc,
   SyncBurstReceiver sbr )
 {
  runSynchronously( sc, false, sbr );
 }
 /**
  Sets the given connector and background mode and runs the burst.
  @see #SyncBurstReceiver( ServerConnector )
  @see #setServerConnector(ServerConnector)

  @see #runSynchronously(ServerConnector,SyncBurstReceiver)
 */
 public static void runSynchronously( ServerConnector sc, boolean background,
   SyncBurstReceiver sbr )
 {
  sbr.setServerConnector( sc );
  sbr.background = background;
  // Runs on the calling thread. run is synchronized, so a second call on the same receiver waits.
  sbr.run();
 }
}
