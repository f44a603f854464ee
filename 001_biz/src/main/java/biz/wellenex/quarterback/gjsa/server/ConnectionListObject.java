/*
 * Holds a snapshot of one connection handler (its thread, socket, connection number, class name
 * and creation time) and builds descriptive maps and strings from them. Data and close checks are
 * forwarded to the handler itself. dropMe clears those references, so the forwarding and
 * describing methods must only be called before it.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.util.EDate;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class ConnectionListObject {

  public Thread mythread;
  public Socket mysocket;
  public boolean logremove;
  /**
   * Set when the object is created; it is the base for the alive time in the descriptions.
   */
  public long opentimestamp = System.currentTimeMillis();
  public int connnum;
  public String cn;
  private ServerThreadHandler sth;

  /**  Creates a new instance of ConnectionListObject */
  public ConnectionListObject() {
  }

  /**
   * Copies the handler's values at this moment; only getData and mayBeClosed ask the handler again
   * on each call.
   */
  public ConnectionListObject(ServerThreadHandler stb) {
    this();
    mythread = stb.getBaseThread();
    mysocket = stb.getSocket();
    connnum = stb.getConnNr();
    logremove = stb.getRemovementLogging();
    cn = stb.getClass().getName();
    sth = stb;
  }

  public Thread getThread() {
    return mythread;
  }

  public boolean isThreadAlive() {
    return mythread.isAlive();
  }

  public boolean getLogRemove() {
    return logremove;
  }

  public Map getData() {
    return sth.getData();
  }

  /**
   * Releases the thread, socket and handler references; getThread then returns null.
   */
  public void dropMe() {
    mythread = null;
    mysocket = null;
    sth = null;
  }

  public boolean mayBeClosed() {
    return sth.mayBeClosed();
  }

  public Map getDescription() {
    Map h = new HashMap();
    h.put("TYPE",cn);
    h.put("CONNNUM",new Integer(connnum));
    h.put("THREAD",mythread.toString());
    h.put("SOCKET",mysocket.toString());
    // Elapsed milliseconds become whole seconds for EDate, e.g. 125400 ms gives 125 s; the int
    // cast limits the range to about 68 years.
    long alivetime = System.currentTimeMillis() - opentimestamp;
    h.put("ALIVE",new EDate((int)(alivetime/1000l)));
    return h;
  }

  /**
   * Resolving the peer host name may involve a name lookup.
   */
  public String getSmallDescription() {
    return "CVO " + connnum + " from " +
           mysocket.getInetAddress().getHostName() +
           " to port " + mysocket.getLocalPort() +
           ", alive " + new EDate((int)((System.currentTimeMillis()-opentimestamp)/ 1000l));
  }

  public String toString() {
    return "{CVO " + Obj2StrParser.parseObject(getDescription()) + "}";
  }

}
