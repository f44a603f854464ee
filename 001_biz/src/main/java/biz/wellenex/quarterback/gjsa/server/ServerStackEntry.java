package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 Object of this class are used to put on the servers stack.

 Object of this class pair up a state and a reaction to events.
 The reaction to events is provided via CommandExecutors.

 See class GJSAServer for further details how this works together.
 It's important to know, that normaly the lowest entries in the stack
 has empty commFs or empty commFs.

 If a request is not processed by one of the CommandFunctions, the
 algorithm looks in the next lower entry.

 @see GJSAServer
 @see CommandExecutor
 */
public class ServerStackEntry {

   public int    state;
   public String statename;

   private Map properties;

   /** Points to a list of command executors that are allowed to
       produce an answer, when the server is in this state.
       The property may be null.
   */
   private List commexecs=null;

   /** Points to a list of command executors that are allowed to
       produce an answer, when the server is in this state and
       someone calls method queryAllCommExecs.
       The property may be null.
   */
   private List allcommexecs=null;

   /**
    * Next lower entry on the stack; null only for the bottom entry. Property lookup, removal and
    * the allcommexecs fallback all walk this chain.
    */
   private ServerStackEntry ancestor;

   private ServerThreadSession serverThreadSession;

   public ServerStackEntry(ServerStackEntry thePrev,
                           int              theState,
                           ServerThreadSession serverThreadSession) {

       ancestor=thePrev;
       state=theState;
       this.serverThreadSession = serverThreadSession;
       statename=
            this.serverThreadSession.getGJSAServer().getServerStateName(state);

       // Each new entry immediately publishes its state name as STATE; dropMe puts the ancestor's
       // name back.
       this.serverThreadSession.getServerThreadBase().putData("STATE", statename);

       properties=new HashMap();

   }

   public ServerStackEntry(ServerStackEntry thePrev,
                           int              theState,
                           ServerThreadSession serverThreadSession,
                           List             commExecs) {
      this(thePrev, theState, serverThreadSession);
      commexecs =commExecs;
   }

   public ServerStackEntry(ServerStackEntry thePrev,
                           int              theState,
                           ServerThreadSession serverThreadSession,
                           List             commExecs,
                           List             allCommExecs) {
      this(thePrev, theState, serverThreadSession, commExecs);

      allcommexecs=allCommExecs;
   }

   public ServerStackEntry(ServerStackEntry thePrev,
                           int              theState,
                           ServerThreadSession serverThreadSession,
                           CommandExecutor   theCommExec) {
      this(thePrev, theState, serverThreadSession);
      // Arrays.asList yields a fixed-size list, so adding to it later throws
      // UnsupportedOperationException.
      commexecs =Arrays.asList( new Object[]{theCommExec} );
   }

   public ServerStackEntry(ServerStackEntry thePrev,
                           int              theState,
                           ServerThreadSession serverThreadSession,
                           CommandExecutor   theCommExec1,
                           CommandExecutor   theCommExec2) {
      this(thePrev, theState, serverThreadSession);
      commexecs =Arrays.asList( new Object[]{theCommExec1,theCommExec2} );
   }

   /** @param theCommExecs is a list of command executors.
   */
   public void setCommandExecutors(List theCommExecs) {
      commexecs = theCommExecs;
   }

   /** @param theCommExecs is a list of command executors.
   */
   public void setAllCommandExecutors(List theCommExecs) {
      allcommexecs = theCommExecs;
   }

   /** Calls query() in every CommandExecutor in theCommExecs
       and returns a non-null answer.

       If the commandfunctions can't answer, it calls
       queryAllCommExecs of its ancestor.
    */
   protected ServerReply queryAllCommExecs(ServerRequest req)
      throws SQLException
   {

      ServerReply retval=null;

      if(allcommexecs!=null) {
         // The first non-null reply ends the loop, so list order decides which executor answers.
         for(Iterator it=allcommexecs.iterator(); retval==null && it.hasNext();) {
            retval=((CommandExecutor) it.next())
                    .query(req);
         }
      }
      // If not already handled, ask the ancestor.
      return (retval==null && ancestor!=null)
             ? ancestor.queryAllCommExecs(req)
             : retval;
   }

   /** Calls query() in every CommandExecutor in theCommExecs
       and returns a non-null answer.

       If the commandfunctions can't answer, it calls queryAllCommExecs.

    @param allcommexecsonly If true, only the content of allcommexecs
           is tried.
    */
   public ServerReply query(ServerRequest req, boolean allcommexecsonly)
      throws SQLException
   {

      ServerReply retval=null;

      // Only this entry's commexecs are tried here; the fallback below climbs through the
      // ancestors' allcommexecs, never their commexecs.
      if(commexecs!=null && allcommexecsonly==false) {

         for(Iterator it=commexecs.iterator(); retval==null && it.hasNext();) {
            retval=((CommandExecutor) it.next())
                    .query(req);
         }
      }
      // If not already handled, try the allcommexecs.
      return (retval==null)
             ?
             queryAllCommExecs(req)
             :
             retval;
   }

   public ServerReply query(ServerRequest req)
      throws SQLException
   {
      return query(req, false);
   }

   /** Tells all commandexecutors, that they should do their last actions come the
       end of the connection. Use this for suspending sessions etc.
    */
   public void leavingActions() {

      // Only this entry's executors are told, not the ancestors'. An executor in both lists is
      // called twice.
      if(commexecs!=null) {
         for(Iterator it=commexecs.iterator(); it.hasNext();) {
            ((CommandExecutor) it.next())
                    .leavingActions();
         }
      }

      if(allcommexecs!=null) {
         for(Iterator it=allcommexecs.iterator(); it.hasNext();) {
            ((CommandExecutor) it.next())
                    .leavingActions();
         }
      }
   }

   /** Adds a property to this stackentry. Putting null is the same as removing.

       @return The formerly written object, null if nothing was there before.
    */
   public Object putProperty(Object key, Object property) {
      // A null value stays in the map as a mapping, and getProperty then treats it as absent and
      // looks in the ancestors.
      return properties.put(key,property);
   }

   /**
      Search for the property in this stackentry and in this stackentries
      ancestors. If it cannot be found, this method returns null.
    */
   public Object getProperty(Object key) {

      Object retval=properties.get(key);

      // The nearest entry holding a non-null value wins, so a key set here hides the same key
      // further down.
      if(retval==null && ancestor!=null) {
         retval=ancestor.getProperty(key);
      }

      return retval;
   }

   /** Search for the property in this stackentry and in this stackentries
       ancestors. Removes it on the first successful finding
       and returns the former content.

       If no object was accessible from the startpoint of this object,
       null is returned.
    */
   public Object removeProperty(Object key) {

      Object retval=null;
      ServerStackEntry sse=this;

      // Only the nearest mapping is removed; a same-named property further down stays and becomes
      // visible to getProperty.
      do {
         retval=sse.properties.remove(key);
         sse=sse.ancestor;
      } while(retval==null && sse!=null);

      return retval;
   }

   public ServerStackEntry dropMe() {

      // Executors finish before STATE is reset. For the bottom entry STATE keeps this entry's name
      // and null is returned, so the caller's new top is the returned ancestor.
      leavingActions();

      if(ancestor!=null) {

         this.serverThreadSession.getServerThreadBase().putData("STATE", ancestor.statename);
      }
      return ancestor;
   }

   public String toString() {
      return "SSE: " + state + " - " + properties + " - " + commexecs
           + " - " + allcommexecs;
   }
}
