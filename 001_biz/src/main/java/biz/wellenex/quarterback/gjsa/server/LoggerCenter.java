/*
 * Keeps named loggers and tracks which command executors of each connection handler have
 * subscribed to which logger. A handler becomes a receiver of a logger once, when its first
 * executor registers for that name. It is removed when its last executor for that name
 * unregisters, or when the whole handler is unregistered. Per handler the state is a map from
 * logger name to the set of subscribed executors. The outer map is synchronized, while the inner
 * maps and sets and the logger map are plain HashMaps and HashSets.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.TransactionLogger;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.UpdateableLogger;
import biz.wellenex.quarterback.util.logic.ConstantExpr;
import biz.wellenex.quarterback.util.logic.LogicExpr;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LoggerCenter {

  private Map loggers;
  /**
   * Maps each connection handler to a map from logger name to its set of executors.
   */
  private Map threadbases;

  public LoggerCenter(GJSAServer myserverx) {
    threadbases = Collections.synchronizedMap(new HashMap());
    loggers = new HashMap();
  }

  public void putLogger(String name, Logger logger) {
    loggers.put(name, logger);
  }

  public Logger getLogger(String name) {
    return (Logger)loggers.get(name);
  }

  public void removeLogger(String name) {
    loggers.remove(name);
  }

  /**
   * Returns true only when this call made the handler a receiver of the logger; another executor
   * of the same handler for the same name is just added to the set, and false is returned. A
   * negative transaction number subscribes with the filter expression, while a non-negative one
   * requires a TransactionLogger. With updatereceiver the logger must be an UpdateableLogger,
   * which then brings the new receiver up to date.
   */
  protected boolean registerExecutor(String loggername, LogicExpr lex, 
                                            CommandExecutor exec,
                                            int transactionnumber,
                                            boolean updatereceiver) {
    boolean retval = false;
    ServerThreadBase stb = exec.getServerThreadBase();
    Map threadbasemap = (Map)threadbases.get(stb);
    Logger logger = null;
    // The logger is looked up before the handler's entry is created, so an unknown name throws
    // without adding an entry.
    if (threadbasemap == null) {
      logger = (Logger)loggers.get(loggername);
      if (logger == null) {
        throw new IllegalStateException("error.loggernotfound|" + loggername);
      }
      threadbasemap = new HashMap();
      threadbases.put(stb, threadbasemap);
    }
    Set execs = (Set)threadbasemap.get(loggername);
    if (execs == null) {
      if (logger == null) {
        logger = (Logger)loggers.get(loggername);
        if (logger == null) {
          throw new IllegalStateException("error.loggernotfound|" + loggername);
        }
      }
      if (transactionnumber < 0) {
        logger.addReceiver(stb, lex);
      } else {
        if (logger instanceof TransactionLogger) {
          ((TransactionLogger)logger).addReceiver(stb, transactionnumber);
        } else {
          throw new IllegalStateException("error.notransactionlogger");
        }
      }
      if (updatereceiver) {
        if (logger instanceof UpdateableLogger) {
          ((UpdateableLogger)logger).updateReceiver(stb);
        } else {
          // The receiver is removed again before throwing, so the handler is not left subscribed
          // without being recorded here.
          logger.removeReceiver(stb);
          throw new IllegalStateException("error.noupdateablelogger");
        }
      }
      retval = true;
      execs = new HashSet();
      threadbasemap.put(loggername, execs);
    }
    // Adding the same executor twice keeps one entry, since execs is a set.
    execs.add(exec);
    return retval;
  }

  public boolean registerExecutor(String loggername, CommandExecutor exec,
                                  boolean updatereceiver) {
    return registerExecutor(loggername, ConstantExpr.TRUE, exec, -1, updatereceiver);
  }

  public boolean registerExecutor(String loggername, LogicExpr lex,
                                  CommandExecutor exec) {
    return registerExecutor(loggername, lex, exec, -1, false);
  }

  public boolean registerExecutor(String loggername, CommandExecutor exec,
                                  int transactionnumber) {
    return registerExecutor(loggername, ConstantExpr.TRUE, exec, 
                            transactionnumber, false);
  }

  public boolean registerExecutor(String loggername, CommandExecutor exec) { 
    return registerExecutor(loggername, ConstantExpr.TRUE, exec, -1, false);
  }

  /**
   * Returns true when the handler is no longer, or never was, a receiver for this name, and false
   * while other executors of the same handler still hold the subscription. With two executors
   * registered for MESS, the first unregister returns false and the second removes the receiver
   * and returns true.
   */
  public boolean unregisterExecutor(String loggername,
                                    CommandExecutor exec) {
    ServerThreadBase stb = exec.getServerThreadBase();
    Map threadbasemap = (Map)threadbases.get(stb);
    if (threadbasemap == null) {
      return true;
    }
    Set execs = (Set)threadbasemap.get(loggername);
    if (execs == null) {
      return true;
    }
    execs.remove(exec);
    if (execs.isEmpty()) {
      Logger logger = (Logger)loggers.get(loggername);
      if (logger == null) {
        throw new IllegalStateException("error.loggernotfound|" + loggername);
      }
      logger.removeReceiver(stb);
      threadbasemap.remove(loggername);
      return true;
    }
    return false;
  }

  /**
   * Removes the handler from every logger it subscribed to, skipping names whose logger has since
   * been removed, then drops its whole entry.
   */
  public void unregisterServerThreadBase(ServerThreadBase stb) {
    Map threadbasemap = (Map)threadbases.get(stb);
    if (threadbasemap == null) {
      return;
    }
    Iterator it = threadbasemap.keySet().iterator();
    while (it.hasNext()) {
      String loggername = (String)it.next();
      Logger logger = (Logger)loggers.get(loggername);
      if (logger == null) {
        continue;
      }
      logger.removeReceiver(stb);
    }
    threadbases.remove(stb);
  }

}
