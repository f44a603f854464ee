package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.IOException;
import java.util.Vector;

/**
 * ServerConnector is the central class for GJSA. It's the one that has to get
 * constructed about first. It can get constructed only via the
 * <code>static</code> factory methods which determine the details of the
 * connection (for example, "legacy protocol" using strings).
 *
 * @see LegacyServerConnector
 */

public abstract class ServerConnector
  {
  /**
   * Every other overload ends up here, filling in defaults for the arguments it leaves out.
   */
  public static ServerConnector openLegacyServerConnector
    (String xhost,int xport,String xpname,Vector xpvp,
   boolean xforcestring,boolean xemptyafter,
   String xencstrat)
    throws IOException
  {
    return new LegacyServerConnector
      (xhost,xport,xpname,xpvp,xforcestring,xemptyafter,xencstrat);
  }

  public static ServerConnector openLegacyServerConnector
    (String host,int port,String pname,Vector pvp,
   boolean forcestring,boolean emptyafter)
    throws IOException
  {
    // The default encryption strategy string is "onwanted".
    return openLegacyServerConnector
      (host,port,pname,pvp,forcestring,emptyafter,"onwanted");
  }

  public static ServerConnector openLegacyServerConnector
    (String host,int port,String pname,Vector pvp,
   String encstrat)
    throws IOException
  {
    // forcestring and emptyafter default to false.
    return openLegacyServerConnector
      (host,port,pname,pvp,false,false,encstrat);
  }

  public static ServerConnector openLegacyServerConnector
    (String host,int port,String pname,Vector pvp)
    throws IOException
  {
    return openLegacyServerConnector
      (host,port,pname,pvp,false,false,"onwanted");
  }

  public static ServerConnector openLegacyServerConnector
    (String host,int port,String encstrat)
    throws IOException
  {
    // With no pname, an empty string and a null pvp are passed.
    return openLegacyServerConnector
      (host,port,"",null,false,false,encstrat);
  }

  public static ServerConnector openLegacyServerConnector
    (String host,int port)
    throws IOException
  {
    return openLegacyServerConnector
      (host,port,"",null,false,false,"onwanted");
  }

  public static ServerConnector openLegacyServerConnector
    (int port)
    throws IOException
  {
    // The host defaults to "localhost".
    return openLegacyServerConnector
      ("localhost",port,"",null,false,false,"onwanted");
  }

  /** Reports whether the connector has established encryption of the
   * connection.
      @return true is the connection is encrypted*/

  public abstract boolean isEncrypting();

  /** This method initiates the state where the connection will be held even if
   *    the user doesn't send commands, which means closing is prohibited. It
   *    also sets up a message accordingly. */

  public abstract void connectionOnHold(ServerEnvelope source)
                                                      throws IOException;

  public abstract void setMessageLogger(Logger unten);

  /** Disabales the normally-done error output to System.err. */

  public abstract void disableErrorMsgs();

  /**
   * Start the inner thread for the case it is not started automatically (for
   * example, the watchdog is off).
   */
  public abstract void startLineWakeupToggler();

  /**
   *    Stop the receiver of synced burst messages- afterwards, any further messages
   *    are handled as normal messages. Note that the function will have no effect
   *    unless a receiver for requests ist set. A receiver can be set with the
   *    function attachSyncBurstReceiver().
   *    @see attachSyncBurstReceiver()
   */

  public abstract void stopSyncBurstReceiver();

  /**
   *    Set a receiver object for the skipped requests if the connector operates in
   *    Sync Burst Mode (deactivated standard for Sync, activated standard for
   *    ServerSocket). The sequence number will not be affected in this way.
   *    Afterwards, the receiver takes up the chores immediately. If you
   *    once attach a receiver, starting and stopping the "Sync Burst Mode" is
   *    possible without losing any messages. To apply this method, the
   *    application must get the sync burst messages as skipped requests with
   *    the right sequence numbers.
   *    @param hnd Any object which implements the needed
   *      <code>SyncBurstReceiver</code> interface.
   *    @see stopSyncBurstReceiver()
   *    @see SyncBurstReceiver  */

  public abstract void attachSyncBurstReceiver(SyncBurstReceiver hnd);

  public abstract void close();

  public abstract void connDesaster();

  // ServerListeners

  public abstract void addConnectionStatePresentor(ConnectionStatePresentor r);

  /** Adds an interface for encryption state presentation.
   *    @param r is a class which implements the ConnectionEncryptionPresentor
   *      interface */
  public abstract void addConnectionEncryptionPresentor(ConnectionEncryptionPresentor r);

  /** Removes all ServerListeners. This can be done prior to a close(), in case
   *    the owner needs to get rid of all assigned listeners */
  public abstract void removeConnectionStatePresentor();

  public abstract boolean isObjectConnection();

  /**
   * Adds an object to the list of objects that will be informed about a
   * desaster in the connection.
   */
  public abstract void addConnectionDesasterListener(ConnectionDesasterListener r);

  /**
   * Removes an object from the list of objects that will be informed about a
   * desaster in the connection.
   */
  public abstract void removeConnectionDesasterListener(ConnectionDesasterListener r);

  /** Attaches an interface that enables presentation of the messages regarding
   *    sending and receiving free-floating messages via free-floating-message-
   *    logger
   *    @param uas a free floating message logger class */
  public abstract void setFreeFloatingInterface
    (biz.wellenex.quarterback.util.ThreadInterface uas);

  /** Sets the scheduler priority of the inner thread which reads the
   *    incoming messages and forwards them to the appropriate receivers.
   *    The priority is then changed at once for the running thread.
   *    The specified priority must lie between the constants
   *    <code>Thread.MIN_PRIORITY</code> and
   *    <code>Thread.MAX_PRIORITY</code> from the class java.lang.Thread.
   *    @see java.lang.Thread */
  public abstract void setReaderPriority(int prior);

  /** Set a flag so that the next "!" (error) reply will result in throwing a
   * (runtime) exception at the time of receiving the reply. Only the very
   * first "!" after setting the flag will have this effect. This should be
   * useful for tracking down the source of an error that is reported by the
   * appearance of a "!" reply. Note that mostly it is not possible
   * to associate the error with a particular request by this method, because
   * quite probably more requests were sent between the one causing the error
   * and (some imprecisely chosen point in time) the setting of this flag.
   * @see #getExceptionOnNextNotOK() */
  public abstract void setExceptionOnNextNotOK(boolean eonno);

  /** Get the flag that causes throwing an exception whenever a request
   * executation fails with "!".
   * { @see #setExceptionOnNextNotOK(boolean) } */
  public abstract boolean getExceptionOnNextNotOK();

  public abstract void keepLine() throws IOException;

  /**
   *    Throws the given ServerRequest to the attached server and waits for a
   *    reply which is returned if present.
   *    @param req The request to be sent
   *    @return The received reply
   *    @exception IOException Errors during sending or receiving*/
  public abstract ServerReply query(ServerRequest req)
    throws IOException;

  /**
   *    Throws the given ServerRequest to the attached server and waits for a
   *    reply which is returned if present. Doesn't generate any kind of
   *    serious exception. In case of an error, the exception text is packed
   *    to a ServerReply with ReplyType "!" (reply unknown).
   *    @param req The request to be sent
   *    @return The received reply or the exception string packed to a
   *      ServerReply of ReplyType "!" (reply unknown)*/
  public abstract ServerReply queryNE(ServerRequest req);

  /**
   *    Throws the given ServerEnvelope to the attached server and waits for the
   *    first reply or any other kind of reply which is returned if at all.
   *    @param msg The ServerEnvelope to be sent
   *    @return The received ServerEnvelope
   *    @exception IOException Errors during transferring*/
  public abstract ServerEnvelope query(ServerEnvelope msg)
    throws IOException;

  /**
   *    Throws the given ServerEnvelope to the attached server and waits for the
   *    first reply which is returned if at all same as query(), but doesn't
   *    generate any kind of serious exception.
   *    @param msg The ServerEnvelope to be sent
   *    @return The received reply or the exception string packed to a
   *      ServerEnvelope of ReplyType "!" (reply unknown)*/
  public abstract ServerEnvelope queryNE(ServerEnvelope msg);

  /**
   *    Issues a query request without parameters and expects a single result. A new
   *    ServerRequest is constructed and handed over to the main function query().
   *    @param cmd The command to be sent
   *    @return result for the command received, can be null
   *    @exception IOException Errors during sending*/
  public abstract ServerReply query(int cmd)
    throws IOException;

  /**
   *    Issues a query request with one parameter and expects a single result. A new
   *    ServerRequest is constructed and handed over to the main function query(). Returns
   *    the first (and probably only) reply in the reply vector.
   *    @param cmd The command to be sent
   *    @param p The parameter to be sent together with the command
   *    @return result for the command received, can be null
   *    @exception IOException Errors during sending*/
  public abstract ServerReply query(int cmd,Object p) throws IOException;

  /**
   *    Issues a query request with two parameters and expects a single result. A new
   *    ServerRequest is constructed and handed over to the main function query(). Returns
   *    the first (and probably only) reply in the reply vector.
   *    @param cmd The command to be sent
   *    @param p0 Parameter #0 sent together with the command
   *    @param p1 Parameter #1 sent together with the command
   *    @return result for the command received, can be null
   *    @exception IOException Errors during sending*/
  public abstract ServerReply query(int cmd,Object p0,Object p1)
    throws IOException;

  /**
   *    Issues a query request with three parameters and expects a single result. A new
   *    ServerRequest is constructed and handed over to the main function query(). Returns
   *    the first (and probably only) reply in the reply vector.
   *    @param cmd The command to be sent
   *    @param p0 Parameter #0 sent together with the command
   *    @param p1 Parameter #1 sent together with the command
   *    @param p2 Parameter #2 sent together with the command
   *    @return result for the command received, can be null
   *    @exception IOException Errors during sending*/
  public abstract ServerReply query(int cmd,Object p0,Object p1,Object p2)
    throws IOException;

  /**
   *    Issues a query request with four parameters and expects a single result. A new
   *    ServerRequest is constructed and handed over to the main function query(). Returns
   *    the first (and probably only) reply in the reply vector.
   *    @param cmd The command to be sent
   *    @param p0 Parameter #0 sent together with the command
   *    @param p1 Parameter #1 sent together with the command
   *    @param p2 Parameter #2 sent together with the command
   *    @param p3 Parameter #3 sent together with the command
   *    @return result for the command received, can be null
   *    @exception IOException Errors during sending*/
  public abstract ServerReply query(int cmd,Object p0,Object p1,Object p2,Object p3)
    throws IOException;
  
  /**
   *    Issues a query request with five parameters and expects a single result. A new
   *    ServerRequest is constructed and handed over to the main function query(). Returns
   *    the first (and probably only) reply in the reply vector.
   *    @param cmd The command to be sent
   *    @param p0 Parameter #0 sent together with the command
   *    @param p1 Parameter #1 sent together with the command
   *    @param p2 Parameter #2 sent together with the command
   *    @param p3 Parameter #3 sent together with the command
   *    @param p4 Parameter #4 sent together with the command
   *    @return result for the command received, can be null
   *    @exception IOException Errors during sending*/
  public abstract ServerReply query(int cmd,Object p0,Object p1,Object p2,Object p3,Object p4)
    throws IOException;

  /**
   *    Issues a query request with six parameters and expects a single result. A new
   *    ServerRequest is constructed and handed over to the main function query(). Returns
   *    the first (and probably only) reply in the reply vector.
   *    @param cmd The command to be sent
   *    @param p0 Parameter #0 sent together with the command
   *    @param p1 Parameter #1 sent together with the command
   *    @param p2 Parameter #2 sent together with the command
   *    @param p3 Parameter #3 sent together with the command
   *    @param p4 Parameter #4 sent together with the command
   *    @param p5 Parameter #5 sent together with the command
   *    @return result for the command received, can be null
   *    @exception IOException Errors during sending*/
  public abstract ServerReply query(int cmd,Object p0,Object p1,Object p2,Object p3,Object p4,Object p5)
    throws IOException;


  /**
   *    Issues a query request without parameters and expects a single result. A new
   *    ServerRequest is constructed and handed over to the main function query(). Returns
   *    the first (and probably only) reply in the reply vector. This is done same as for query
   *    cmd, but without throwing any serious exception.
   *    @param cmd The command to be sent
   *    @return result for the command received, can be null or result of exception*/
  public abstract ServerReply queryNE(int cmd);

  /**
   *    Issues a query request with one parameter and expects a single result. A new
   *    ServerRequest is constructed and handed over to the main function query(). Returns
   *    the first (and probably only) reply in the reply vector. This is done same as for query
   *    cmd, but without throwing any serious exception.
   *    @param cmd The command to be sent
   *    @param p The parameter to be sent together with the command
   *    @return result for the command received, can be null or result of exception*/
  public abstract ServerReply queryNE(int cmd,Object p);

  /**
   *    Issues a query request with two parameters and expects a single result. A new
   *    ServerRequest is constructed and handed over to the main function query(). Returns
   *    the first (and probably only) reply in the reply vector. This is done same as for query
   *    cmd, but without throwing any serious exception.
   *    @param cmd The command to be sent
   *    @param p0 Parameter #0 sent together with the command
   *    @param p1 Parameter #1 sent together with the command
   *    @return result for the command received, can be null or result of exception*/
  public abstract ServerReply queryNE(int cmd,Object p0,Object p1);

  /**
   *    Issues a query request with three parameters and expects a single result. A new
   *    ServerRequest is constructed and handed over to the main function query(). Returns
   *    the first (and probably only) reply in the reply vector. This is done same as for query
   *    cmd, but without throwing any serious exception.
   *    @param cmd The command to be sent
   *    @param p0 Parameter #0 sent together with the command
   *    @param p1 Parameter #1 sent together with the command
   *    @param p2 Parameter #2 sent together with the command
   *    @return result for the command received, can be null or result of exception*/
  public abstract ServerReply queryNE(int cmd,Object p0,Object p1,Object p2);

  /**
   *    Issues a query request with four parameters and expects a single result. A new
   *    ServerRequest is constructed and handed over to the main function query(). Returns
   *    the first (and probably only) reply in the reply vector. This is done same as for query
   *    cmd, but without throwing any serious exception.
   *    @param cmd The command to be sent
   *    @param p0 Parameter #0 sent together with the command
   *    @param p1 Parameter #1 sent together with the command
   *    @param p2 Parameter #2 sent together with the command
   *    @param p3 Parameter #3 sent together with the command
   *    @return result for the command received, can be null or result of exception*/
  public abstract ServerReply queryNE(int cmd,Object p0,Object p1,Object p2,Object p3);

  /**
   *    Issues a query request with five parameters and expects a single result. A new
   *    ServerRequest is constructed and handed over to the main function query(). Returns
   *    the first (and probably only) reply in the reply vector. This is done same as for query
   *    cmd, but without throwing any serious exception.
   *    @param cmd The command to be sent
   *    @param p0 Parameter #0 sent together with the command
   *    @param p1 Parameter #1 sent together with the command
   *    @param p2 Parameter #2 sent together with the command
   *    @param p3 Parameter #3 sent together with the command
   *    @param p4 Parameter #4 sent together with the command
   *    @return result for the command received, can be null or result of exception*/
  public abstract ServerReply queryNE(int cmd,Object p0,Object p1,Object p2,Object p3,Object p4);

  /**
   *    Issues a query request with six parameters and expects a single result. A new
   *    ServerRequest is constructed and handed over to the main function query(). Returns
   *    the first (and probably only) reply in the reply vector. This is done same as for query
   *    cmd, but without throwing any serious exception.
   *    @param cmd The command to be sent
   *    @param p0 Parameter #0 sent together with the command
   *    @param p1 Parameter #1 sent together with the command
   *    @param p2 Parameter #2 sent together with the command
   *    @param p3 Parameter #3 sent together with the command
   *    @param p4 Parameter #4 sent together with the command
   *    @param p5 Parameter #5 sent together with the command
   *    @return result for the command received, can be null or result of exception*/
  public abstract ServerReply queryNE(int cmd,Object p0,Object p1,Object p2,Object p3,Object p4,Object p5);

}
