package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.EncryptionRulesSymbols;
import biz.wellenex.quarterback.gjsa.InformableSender;
import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.Null;
import biz.wellenex.quarterback.util.ThreadInterface;
import biz.wellenex.quarterback.util.TransactionLoggingReceiver;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Handles the communication with one client for the main part of the connection.
 * To configure the server ServerThreadHandler objects for the GJSAServer in a configuration file
 * the classes ServerThreadInitiator (resembling connections to clients) and ServerThreadHandler
 * (resembling threads for those client connections) should be used.
 */
public class ServerThreadBase implements TransactionLoggingReceiver {

     protected static int connnr = 0; // connection counter
     protected int myconnnr; // connection number
     protected static EncryptionRulesSymbols ers = new EncryptionRulesSymbols();
     /** GJSA server belonging to this thread */
     public GJSAServer myserv;

     /** Name of client host */
     protected String clienthostname;
     /** IP-address of host. */
     protected String clienthostip;
     /** Client's InetAddress. */
     protected InetAddress clientInetAddr;

     private ServerThreadSession initialsession;

     /** LogfileHandler for messages etc. */
     protected Logger mess;
     /** LogfileHandler for clie-data. */
     protected Logger clie;

     /** Encryption rule applying to this client. */
     public int encryptionrule = 1;
     /** Set true if the encryption rule requires encryption. */
     public boolean mustencrypt = false;
     /** Set true if the encryption rule forbids encryption. */
     public boolean mustnotencrypt = false;
     /** Whether the current encryption state is accepted. */
     protected boolean encryptionstatecorrect = true;

     /** Map for collecting data on current state of server thread */
     protected Map data;
     /** temporary Map for collecting changes to data */
     protected Map senddata;

     /** map for storing message data for commands and/or bursts */
     protected Map cmdlogdata;

     private int sessionidcounter = 0;

     private boolean isclosing;
     private boolean isclosed;

     private ThreadInterface writerinterface;
     private ThreadInterface readerinterface;

     private boolean connectionless;

     private String connectionid;

     private Map sessions;

     private ServerThreadSession currentsession;
     
     private boolean authenticated = false;
     
     private long unauthenticatedtimeout;
     private long authenticatedtimeout;
     private long lastinteraction;
     
     private int sequence;

     /** Constructor.
      * It generates the initial session with the state = 1, reads the
      * encryption rules (always using exclusively the first rule of an encryption
      * rule definition block applying to the client's IP or hostname), sends a 200
      * message, stores the client host name in this object and its log file.
      * @param serv the GJSA Server to which this object belongs
      */
     public ServerThreadBase(GJSAServer serv, InetAddress clientInetAddr, boolean connectionless, long unauthenticatedtimeout, long authenticatedtimeout) {
          // Pre-increment, so numbers start at 1 and getMaxConnectionNr returns the last number
          // handed out.
          this.myconnnr = ++connnr; // automatically a unique number
          this.myserv = serv; // store who is the boss
          this.connectionless = connectionless;
          this.unauthenticatedtimeout = unauthenticatedtimeout;
          this.authenticatedtimeout = authenticatedtimeout;

          mess = myserv.getLogger("MESS"); // set deducible logfile handler references
          clie = myserv.getLogger("CLIE");
          sessions = new HashMap();
          
          initNameAndIP(clientInetAddr);
          // Must run after initNameAndIP, because rule patterns are matched against the client's
          // host name and IP.
          initEncryptionFlags(myserv.get("ENCRYPTIONRULES")); // determine encryption rule to use
          // Must run before initSessions: registerSession calls putData, which does nothing while
          // data is null and needs senddata to exist.
          initDataMap();
          cmdlogdata = new HashMap();

          isclosing = false;
          writerinterface = null;
          readerinterface = null;
          // Prefix for every log line of this connection, e.g. connection 7 gives "7(CL) " when
          // connectionless and "7 " otherwise.
          connectionid = myconnnr + (connectionless ? "(CL) " : " ");
          
          initSessions();
          
          mess.logObject(connectionid + "O: " + getClientHostDescription()); // log connection opening

          lastinteraction = System.currentTimeMillis();
          
          sequence = 1;

          // Done last so the server only gets this object once it is fully initialised.
          serv.registerThreadBase(this);
     }

     private void initNameAndIP(InetAddress clientInetAddr) {
          // getHostName may trigger a reverse lookup and falls back to the textual IP.
          clienthostname = clientInetAddr.getHostName();
          byte[] rawip = clientInetAddr.getAddress();
          StringBuffer sb = new StringBuffer();

          this.clientInetAddr = clientInetAddr;
          for (int i = 0; i < rawip.length; i++)
               sb.append((rawip[i] & 0xFF) + (i < rawip.length-1 ? "." : ""));
          clienthostip = sb.toString();
     }
     
     public boolean clientMatchesPattern(String pattern) {
         // A pattern matches as a host name suffix or as an IP prefix, e.g. "example.org" or
         // "192.168.".
         return clienthostname.endsWith(pattern) || clienthostip.startsWith(pattern);
     }
     
     public InetAddress getClientInetAddr() {
         return clientInetAddr;
     }
     
     public String getClientHostName() {
         return clienthostname;
     }
     
     public String getClientHostIP() {
         return clienthostip;
     }
     
     public String getClientHostDescription() {
         boolean ipavail = clienthostip != null && clienthostip.length() > 0;
         return clienthostname != null && clienthostname.length() > 0 ?
             clienthostname + (ipavail ? (" (" + clienthostip + ")") : "") : (ipavail ? clienthostip : "");
     }

     /**
      * The rules Vector alternates a pattern String and an Integer rule. The first matching pair
      * wins, and an empty pattern matches every client. With no match or no Vector, the rule stays
      * 1.
      */
     private void initEncryptionFlags(Object rules0) {
         if (rules0 != null && rules0 instanceof Vector) {
        	 Vector rules = (Vector) rules0;
        	 for (int i = 0; i < rules.size(); i += 2) {
        		 String pattern = (String) rules.get(i);
        		 if (pattern.length() == 0 || clientMatchesPattern(pattern)) {
        			 encryptionrule = ((Integer) rules.get(i + 1)).intValue();
        			 break;
        		 }
        	 }
         }
         // Only rule 2 requires encryption and only rule 4 forbids it; every other rule accepts
         // both states.
         if (encryptionrule == 2) mustencrypt = true;
         if (encryptionrule == 4) mustnotencrypt = true;
         encryptionstatecorrect = true;
     }

     protected void initDataMap() {
          // Hashtable rejects null values, which is why putData removes keys instead of storing
          // null.
          data = new Hashtable();
          data.put("ID", new Integer(myconnnr));
          data.put("CONNLESS", new Boolean(connectionless));
          data.put("CLIENTHOST", clienthostname);
          data.put("CLIENTIP", clienthostip);
          data.put("INITTIME", new Long(System.currentTimeMillis()));
          data.put("IDLESTART", new Long(System.currentTimeMillis()));
          // No session is registered yet, so this is 0 here; registerSession updates it.
          data.put("SESSIONCOUNT", new Integer(sessions.size()));
          if (clie != null) clie.logObject(new ServerReply(200, data));
          // Created after the 200 log, so the initial values are not also queued as changes.
          senddata = new Hashtable();
     }

     private void initSessions() {
         initialsession = new ServerThreadSession(this);
         initialsession.startNewState(1);
         currentsession = initialsession;

         List thisstateexecs = myserv.initialexecutoradder.getThisStateExecutors(this);
         List allstateexecs = myserv.initialexecutoradder.getAllStateExecutors(this);
         if (allstateexecs == null) allstateexecs = new LinkedList();
         // BasicExecutor is always appended to the all-state executors, even when the adder
         // supplies none.
         allstateexecs.add(new BasicExecutor(this));
         initialsession.finishNewState(thisstateexecs, allstateexecs);

         // Registered under its session ID so reply can find it for envelopes addressed to it.
         registerSession(initialsession);
     }

     public int getUniqueSessionID() {
         // Post-increment, so the first ID returned is 0.
         return sessionidcounter++;
     }

     public boolean getRemovementLogging() {
         return true;
     }
     
     public GJSAServer getGJSAServer() {
    	 return myserv;
     }
     
     public void registerSession(ServerThreadSession sts) {
         sessions.put(new Integer(sts.getSessionID()), sts);
         putData("SESSIONCOUNT", new Integer(sessions.size()));
     }
     
     public void releaseSession(ServerThreadSession sts) {
         sessions.remove(new Integer(sts.getSessionID()));
         putData("SESSIONCOUNT", new Integer(sessions.size()));
     }

    public void setTimeouts(long newUnauthTimeout, long newAuthTimeout) {
        authenticatedtimeout = newAuthTimeout;
        unauthenticatedtimeout = newUnauthTimeout;
    }

    public void turnIntoAuthenticated() {
         authenticated = true;
    }

    public boolean isTimedOut(long currenttime) {
         // Timeouts are off only when both values sum to zero or less. If only the applicable one
         // is 0, any idle millisecond counts as timed out.
         if (authenticatedtimeout + unauthenticatedtimeout > 0
                 && currenttime - lastinteraction > (authenticated ? authenticatedtimeout : unauthenticatedtimeout))
             return true;
         return false;
     }
     
     public void updateInteractionTimestamp() {
          lastinteraction = System.currentTimeMillis();
     }
     
     public boolean isConnectionless() {
          return connectionless;
     }
     
     public int getSequence() {
          return sequence;
     }
     
     public void incSequence() {
          sequence++;
     }

    /**
     * see annotation of ServerThreadSession
     */
    public Object putProperty(Object key, Object value) {
        return currentsession.putProperty(key, value);
    }

    /**
     * see annotation of ServerThreadSession
     */
    public Object getProperty(Object key) {
        return currentsession.getProperty(key);
    }

    /**
     * see annotation of ServerThreadSession
     */
    public Object removeProperty(Object key) {
        return currentsession.removeProperty(key);
    }

    /**
     * see annotation of ServerThreadSession
     */
    public void setBurstAll(boolean enforce) {
        currentsession.setBurstAll(enforce);
    }

    /**
     * see annotation of ServerThreadSession
     */
    public boolean getBurstAll() {
        return currentsession.getBurstAll();
    }

    /**
     * see annotation of ServerThreadSession
     */
    public void setBurstNext(boolean burstnext) {
        currentsession.setBurstNext(burstnext);
    }

    /**
     * see annotation of ServerThreadSession
     */
    public boolean getBurstNext() {
        return currentsession.getBurstNext();
    }

    /**
     * see annotation of ServerThreadSession
     */
    public void setBurstSize(int size) {
        currentsession.setBurstSize(size);
    }

    /**
     * see annotation of ServerThreadSession
     */
    public int getBurstSize() {
        return currentsession.getBurstSize();
    }

    /**
     * see annotation of ServerThreadSession
     */
    public ServerReply continueSyncBurst() {
         return currentsession.continueSyncBurst();
    }
    
    /**
     * see annotation of ServerThreadSession
     */
    public ServerReply initBurstableReply(BurstMaker bm) {
         return currentsession.initBurstableReply(bm);
    }

     /**
      * see annotation of ServerThreadSession
      */
     public int openSession() {
          return currentsession.openSession();
     }

    /**
     * see annotation of ServerThreadSession
     */
    public int getLastChildSessionID() {
         return currentsession.getLastChildSessionID();
    }

    /**
     * see annotation of ServerThreadSession
     */
    public void closeSession() {
          currentsession.closeSession();
     }

     /**
      * see annotation of ServerThreadSession
      */
    public void newState(int newstate, List commexecs, List allcommexecs) {
        currentsession.newState(newstate, commexecs, allcommexecs);
     }
     
     /**
      * see annotation of ServerThreadSession
      */
    public void newState(int newstate, List commexecs) {
        currentsession.newState(newstate, commexecs);
     }

     /**
      * see annotation of ServerThreadSession
      */
    public void newState(int newstate, CommandExecutor commexec) {
        currentsession.newState(newstate, commexec);
     }

     /**
      * see annotation of ServerThreadSession
      */
    public void startNewState(int newstate) {
        currentsession.startNewState(newstate);
     }

     /**
      * see annotation of ServerThreadSession
      */
    public void retractNewState() {
        currentsession.retractNewState();
     }

     /**
      * see annotation of ServerThreadSession
      */
    public void finishNewState(List commexecs, List allcommexecs) {
        currentsession.finishNewState(commexecs, allcommexecs);
     }
     
     /**
      * see annotation of ServerThreadSession
      */
    public void finishNewState(List commexecs) {
        currentsession.finishNewState(commexecs);
     }

     /**
      * see annotation of ServerThreadSession
      */
    public void finishNewState(CommandExecutor commexec) {
        currentsession.finishNewState(commexec);
     }
    
    /**
     * see annotation of ServerThreadSession
     */
    public void leaveState() {
         currentsession.leaveState();
    }
    
     public boolean isClosing() {
          return isclosing;
     }

     public void startClosing() {
         System.out.println("STB " + getConnectionID() + ": starting closing");
          isclosing = true;
     }

     public boolean mayBeClosed() {
         Iterator it = sessions.values().iterator();
         ServerThreadSession currsess;
         while (it.hasNext()) {
             currsess = (ServerThreadSession) it.next();
             // Sessions with children are skipped, so only leaf sessions decide whether closing is
             // allowed.
             if (!currsess.hasChildren() && !currsess.mayBeClosed()) return false;
         }
         return true;
     }

     public void freeFloatingReply(int seq, ServerReply sr, InformableSender isx) throws IOException {
          // Without a writer the reply is silently dropped. This is always the case before
          // loopSynchronous and for connectionless use.
          if (writerinterface != null) {
               ServerEnvelope se = new ServerEnvelope(30, seq, sr);
               if (isx != null) se.setInformableSender(isx);
               writerinterface.produce(se);
          }
     }
     
     public void freeFloatingReply(int seq, ServerReply sr) throws IOException {
          freeFloatingReply(seq, sr, null);
     }

     public void logMessage(int sessionid, Object message) {
          mess.logObject(connectionid + (sessionid > 0 ? "[" + sessionid + "] " : "") + message.toString());
     }
     
     /** Passes an object logged by <em>mess</em> or <em>clie</em> on to the client as a free floating reply.
      * @throws IllegalStateException if there is no writer to the client
     **/
     public void handleLogObject(Logger src, Object o) {
    	 handleLogObject(src, -1, o);
     }
     
     public void handleLogObject(Logger src, int nr, Object o) {
    	 if (writerinterface != null) {
    		 try {
    			 // Messages from mess are wrapped in a 180 reply. Objects from any other logger
    			 // must already be ServerReply; otherwise the ClassCastException is only printed.
    			 if (src == mess) {
    				 freeFloatingReply(nr, new ServerReply(180, o));
    			 } else {
    				 freeFloatingReply(nr, (ServerReply) o);
    			 }
    		 } catch (ClassCastException e1) {
    			 System.out.println(e1);
    		 } catch (IOException e2) {
    			 System.out.println(toString() + ": " + e2);
    		 }
    	 } else throw new IllegalStateException();
     }

     public ServerEnvelope reply(ServerEnvelope se) {
    	  Integer envelopesession = new Integer(se.getSession());
    	  // 310 continues a burst. Such requests are not logged as new queries, and they do not
    	  // flush the pending burst log.
    	  boolean wascontinueburst = se.getFirstRequest().getCommand() == 310;
          if (!wascontinueburst) {
               // A new command on a session ends any burst still being logged there, so its
               // summary is written first.
               if (cmdlogdata.containsKey(envelopesession)) {
                   mess.logObject(connectionid + "R< " + ((BurstLogDataStorage) cmdlogdata.get(envelopesession)).toString());
                   cmdlogdata.remove(envelopesession);
               }
               mess.logObject(connectionid + "Q> " + Obj2StrParser.parseRequest(se));
          }
          // Switches the delegating property, burst and state methods to the session of the
          // envelope being processed.
          currentsession = (ServerThreadSession) sessions.get(envelopesession);
          if (currentsession == null) {
        	   se.removeRequests();
        	   // An unknown session ID gets a 100 error instead of being processed.
        	   se.addReply(new ServerReply(100, "error.sessionnotfound|" + se.getSession()));
          } else {
        	   se = currentsession.reply(se);
          }
          
          int thereply = se.getLastReply().getReplyType();
          
          // Burst chunks are counted and logged once: 140 keeps collecting, while 150 or any other
          // reply to a 310 writes the summary and drops it.
          if (wascontinueburst || thereply == 140 || thereply == 150) {
               if (cmdlogdata.containsKey(envelopesession)) {
                   ((BurstLogDataStorage) cmdlogdata.get(envelopesession)).registerNextReply(se);
               } else {
                   cmdlogdata.put(envelopesession, new BurstLogDataStorage(se));
               }
               if (thereply != 140) {
                    mess.logObject(connectionid + "R< " + ((BurstLogDataStorage) cmdlogdata.get(envelopesession)).toString());
                    cmdlogdata.remove(envelopesession);
               }
          } else {
               mess.logObject(connectionid + "R< " + Obj2StrParser.parseReply(se));
          }

          // Must come before informConnectionListeners so an IDLESTART change is sent with this
          // reply's batch.
          setCurrentIdleStart();
          informConnectionListeners();
          
          return se;
     }
     
    /** Handles commands sent from the client after checking whether the encryption state is accepted.
      * If the initial session is complex and the encryption state is wrong, the requests are dropped
      * and an error reply is set.
      * @param se a client command sent to this thread
      * @param encrypted whether the command came in encrypted
      * @return the envelope carrying the reply to the client command
      */
     public ServerEnvelope reply(ServerEnvelope se, boolean encrypted) {
          // Unencrypted traffic is accepted unless encryption is required; encrypted traffic is
          // accepted unless it is forbidden.
          encryptionstatecorrect = (!encrypted && !mustencrypt) || (encrypted && !mustnotencrypt);
          // Only a complex initial session rejects the request. Otherwise it is processed and only
          // the flag records the wrong state.
          if (initialsession.isComplex() && !encryptionstatecorrect) {
               se.removeRequests();
               se.setReply(new ServerReply(70, "error.encryptionstatewrong"));
               return se;
          }
          // Only accepted requests reset the timeout clock.
          lastinteraction = System.currentTimeMillis();
    	  return reply(se);
     }

     public void close() {
    	  // Closing the reader interface ends loopSynchronous, whose finally block calls doClose.
    	  if (connectionless) doClose(); else readerinterface.close();
     }
	
     private void doClose() {
          // Check-and-set under the lock lets the teardown run once even if doClose is reached
          // twice.
          synchronized (this) {
               if (isclosed) return;
               isclosed = true;
          }
          
          initialsession.quitAll();
          myserv.releaseThreadBase(this);
          myserv.getLoggerCenter().unregisterServerThreadBase(this);
          mess.logObject(connectionid + "C: " + getClientHostDescription());
          if (clie != null) {
               Map dataMap = new Hashtable();
               dataMap.put("ID", new Integer(myconnnr));
               // A 210 reply carrying only the ID tells clie listeners that this connection is
               // gone.
               clie.logObject(new ServerReply(210, dataMap));
          }
     }
     
     public String toString() {
    	 return "[STB " + getConnectionID() + " - " + getClientHostDescription() + "]";
     }

     private void setCurrentIdleStart() {
    	 // overwrite idle time start point only if more than 45 seconds have passed
    	 long idlestart = System.currentTimeMillis();
    	 long oldidlestart = ((Long) data.get("IDLESTART")).longValue();
          // E.g. with the stored start at 0 s, replies at 10 s and 40 s keep it; a reply at 50 s
          // replaces it.
          if (idlestart - oldidlestart > 45000L) putData("IDLESTART", new Long(idlestart));
     }

     /** Stores data on the current state of this thread in <em>data</em> and collects the changes
      * to be sent to the listeners of <em>clie</em>.
      * @param key key of the data entry
      * @param value data object to be stored for key; a Null or null value removes the entry. It is only
      * collected for <em>clie</em> if it differs from the value already stored for the same key.
      */
     public void putData(String key, Object value) {
          if (data == null) return;
          // Null markers and null are treated alike, so either removes the entry.
          if (value instanceof Null) value = null;
          // if the same data is already stored for <key>, return without any action
          Object oldvalue = data.get(key);
          // An unchanged value returns here and is not queued for clie listeners.
          if (oldvalue == null && value == null || oldvalue != null && oldvalue.equals(value)) {
              return;
          } else {
        	  if (value == null) {
        		  data.remove(key);
        	  } else {
        		  data.put(key, value);
        	  }
          }
          if (clie != null) {
               // Removals are queued as Null because Hashtable cannot hold null.
               senddata.put(key, value == null ? new Null() : value);
          }
     }
     
     /**
      * informs Clients currently listening to data produced here.
      * @see #reply(ServerEnvelope)
      */
     public void informConnectionListeners() {
          if (clie != null && !senddata.isEmpty()) {
               // Added to every batch so listeners can tell which connection changed.
               senddata.put("ID", data.get("ID"));
               // Copied because senddata is cleared right after.
               clie.logObject(new ServerReply(220, new Hashtable(senddata)));
          }
          // Cleared even without clie, so collected changes never accumulate.
          senddata.clear();          
     }
     
     public Map getData() {
    	 return data;
     }

     /** Returns info whether current encryption state is accepted or not
      * @see #encryptionstatecorrect
      */
     public boolean isEncryptionStateCorrect() {
          return encryptionstatecorrect;
     }
     
     public static int getMaxConnectionNr() {
    	 return connnr;
     }

     public int getConnectionNr() {
    	 return myconnnr;
     }
     
     public String getConnectionID() {
         return connectionid;
     }

     public void loopSynchronous(SocketLayer sly, ServerEnvelope firstquery) throws IOException {
              // Sends changes collected during construction, such as SESSIONCOUNT, before the
              // first reply.
              informConnectionListeners();
	      ServerReader sreader;
	      ServerWriter swriter;
	      
	      try {
              writerinterface = new ThreadInterface();
              readerinterface = new ThreadInterface();
              sreader = new ServerReader(sly, this, readerinterface);
              swriter = new ServerWriter(sly, this, writerinterface);
	      } catch (IOException e) {
                  mess.logObject(myconnnr + " E: while creating ServerReader or ServerWriter: " + e.toString());
		  throw e;
	      }
              sreader.start();
              swriter.start();
              
              try {
                    boolean encrypted = sly.isEncrypted();
                  
                    // Computed once from the socket layer, because the loop calls reply(se)
                    // without the encrypted flag.
                    encryptionstatecorrect = (!encrypted && !mustencrypt) || (encrypted && !mustnotencrypt);
                    
                    writerinterface.produce(reply(firstquery));
                    
                    while (!isclosing) {
                  	  // Blocks on the reader thread's queue; each reply is handed to the writer
                  	  // thread.
                  	  writerinterface.produce(reply((ServerEnvelope) readerinterface.consume()));
                    }
              } catch (IOException ioe) {
            	  // An IOException during closing is an expected end of the loop, not an error.
            	  if (!isclosing) throw ioe;
              } finally {
            	    // Both threads are stopped and both queues closed before doClose releases this
            	    // connection from the server.
            	    sreader.doStop();
                  swriter.doStop();
                  readerinterface.close();
                  writerinterface.close();
                  doClose();
              }
        }

      /**
       * Keeps the chunk count and the last envelope of a running burst, e.g. three chunks log as
       * "last of 3 burst chunks".
       */
      private static class BurstLogDataStorage {
          private int count;
          private ServerEnvelope lastenvelope;

          public BurstLogDataStorage(ServerEnvelope se) {
              count = 1;
              lastenvelope = se;
          }

          public void registerNextReply(ServerEnvelope se) {
              count++;
              lastenvelope = se;
          }

          public String toString() {
              return Obj2StrParser.parseReply(lastenvelope) + " (" + (count == 1 ? "single burst chunk" : "last of " + count + " burst chunks") + ")";
          }
      }
}
