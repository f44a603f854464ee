/*
 * Forms one level of a session's state stack, linked to its ancestor and successor and holding a
 * state number, its name and properties. The name is published as STATE data on the thread base on
 * creation, and the ancestor's name is restored on drop. A request goes first to this entry's own
 * executors, then to the allcommexecs lists of this entry and each ancestor up to the root; the
 * first non-null reply wins. Properties are looked up the same way, nearest entry first.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerStackEntry {
    public int state; 
    public String statename; 
    private Map properties;
    /**
     * Executors asked only when this entry itself is queried; ancestors' lists of this kind are
     * never consulted.
     */
    private List commexecs = null;
    /**
     * Executors asked for this entry and, through queryAllCommExecs, for every descendant entry.
     */
    private List allcommexecs=null;
    private ServerStackEntry ancestor;
    private ServerStackEntry succeeder;
    private ServerThreadSession sts;

    public ServerStackEntry(ServerStackEntry theancestor, int thestate, 
                            ServerThreadSession stsx)
        {
            ancestor = theancestor;
            // Makes this the ancestor's successor, replacing any successor it had.
            if (ancestor != null)
                ancestor.succeeder = this;
            succeeder = null;
            state = thestate;
            sts = stsx;
            statename = sts.getGJSAServer()
                .getServerStateName(state);
            sts.getServerThreadBase().putData("STATE", statename);
            properties = new HashMap();
        }

    public ServerStackEntry(ServerStackEntry theancestor, int thestate, 
                            ServerThreadSession stsx, List thecommexecs) {
        this(theancestor, thestate, stsx);
        commexecs=thecommexecs;
    }
    
    public ServerStackEntry(ServerStackEntry theancestor, int thestate, 
                            ServerThreadSession stsx, List thecommexecs,
                            List thecommexecs2) {
        this(theancestor, thestate, stsx, thecommexecs);
        allcommexecs=thecommexecs2;
    }

    public ServerStackEntry(ServerStackEntry theancestor, int thestate, 
                            ServerThreadSession stsx, CommandExecutor commexec) {
        this(theancestor, thestate, stsx);
        commexecs=Arrays.asList(new Object[]{commexec});
    }

    public ServerStackEntry(ServerStackEntry theancestor, int thestate, 
                            ServerThreadSession stsx, 
                            CommandExecutor commexec1, 
                            CommandExecutor commexec2) {
        this(theancestor, thestate, stsx);
        commexecs=Arrays.asList(new Object[]{commexec1,commexec2});
    }

    public void setCommandExecutors(List thecommexecs){
        commexecs=thecommexecs;
    }

    public void setAllCommandExecutors(List thecommexecs){
        allcommexecs=thecommexecs;
    }

    /**
     * Example: root allcommexecs [A], child [B]; for a command neither handles, the child asks B,
     * then the root asks A, and null is returned.
     */
    protected ServerReply queryAllCommExecs(ServerRequest sq) 
        throws SQLException 
    {
        ServerReply sr = null;
        if (allcommexecs!=null) {
            Iterator it = allcommexecs.iterator();
            while (sr == null && it.hasNext()) {
                sr = ((CommandExecutor)it.next()).query(sq);
            }
        }
        return (sr == null && ancestor != null)
            ? ancestor.queryAllCommExecs(sq)
            : sr;
    }

    /**
     * allcommexecsonly true skips commexecs and goes straight to the inherited lists.
     */
    public ServerReply query(ServerRequest sq, 
                             boolean allcommexecsonly) 
        throws SQLException 
    {
        ServerReply sr = null;
        if (commexecs != null && !allcommexecsonly) {
            Iterator it = commexecs.iterator();
            while (sr == null && it.hasNext()) 
                sr = ((CommandExecutor)it.next()).query(sq);
        }
        return sr==null?queryAllCommExecs(sq):sr;
    }

    public ServerReply query(ServerRequest sq) 
        throws SQLException 
    {
        return query(sq, false);
    }

    /**
     * An executor present in both lists gets leavingActions twice.
     */
    public void leavingActions(){
        if (commexecs != null) {
            Iterator it = commexecs.iterator();
            while (it.hasNext()) 
                ((CommandExecutor)it.next()).leavingActions();
        }
        if (allcommexecs!=null) {
            Iterator it = allcommexecs.iterator();
            while (it.hasNext()) 
                ((CommandExecutor)it.next()).leavingActions();
        }
    }

    public Object putProperty(Object key, Object prop){
        return properties.put(key, prop);
    }

    /**
     * A key mapped to null here counts as absent and falls through to the ancestor.
     */
    public Object getProperty(Object key){
        Object retval = properties.get(key);
        if (retval==null) {
            if (ancestor==null) {
                return null;
            }
            retval = ancestor.getProperty(key);
        }
        return retval;
    }

    /**
     * Removes only the nearest mapping; an ancestor's value for the same key stays and becomes
     * visible to getProperty.
     */
    public Object removeProperty(Object key){
        Object retval = null;
        ServerStackEntry sse = this;
        while (sse != null) {
            retval = sse.properties.remove(key);
            if(retval != null)
                return retval;
            sse = sse.ancestor;
        }
        return null;
    }

    /**
     * Pops this entry: detaches it from the ancestor, runs every executor's leavingActions and
     * returns the ancestor, or null for the root, in which case STATE keeps this entry's name.
     */
    public ServerStackEntry dropMe() {
        if (ancestor!=null) {
            ancestor.succeeder = null;
        }
        leavingActions();
        if (ancestor!=null) {
            sts.getServerThreadBase().
                putData("STATE", ancestor.statename);
        }
        return ancestor;
    }

    public String toString(){
        return "SSE: "+state+" - "
            +properties+" - "+commexecs
            +" - "+allcommexecs;
    }

}
