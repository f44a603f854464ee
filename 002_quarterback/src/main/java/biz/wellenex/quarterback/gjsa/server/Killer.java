package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.util.Logger;

import java.util.Iterator;
import java.util.Map;

/**
 * This class does a controlled termination of the GJSAServer using {@link GJSAServer#getServerThreadBaseMap()}
 * and terminates the JVM when all connections may be closed or, at the latest,
 * after a maximum wait time.
 */
public class Killer
    extends Thread{

    /**
     * This is wich parameter the JVM is terminated with.
     */
    protected int exitcode;
    /**
     * The GJSA server object used on whose connections it is dependent.
     */
    protected GJSAServer server;

    /**
     * 30 000 ms.
     */
    private final static long maximumwait=30*1000;// abort with exit after maximum 30s

    /**
     * Log messages are sent to the logger called "MESS" created by the server.
     */
    protected Logger mess;

    /**
     * Configuration messages are optionally sent to a different logger.
     */
    protected Logger config;

    /**
     * Construct this killer object using <i>s</i> as server to check and 
     * <i>ec</i> as exit code.
     */
    public Killer(GJSAServer s, int ec){
	this(s,ec,null);
    }

    /**
     * Construct this killer object using <i>s</i> as server to check and 
     * <i>ec</i> as exit code.
     * The remaining wait time is reported to <i>configloggername</i> while 
     * waiting.
     */
    public Killer(GJSAServer s, int ec, String configloggername){
	super("Server Killer");
	server=s;
	exitcode=ec;
	// The MESS logger is always used. The config logger is only used when a name is given.
	mess=server.getLogger("MESS");
	if(configloggername!=null){
	    config=server.getLogger(configloggername);
	}
    }

    /**
     * Does the check and waits some time.
     */
    public void run(){
	// The deadline counts from the start of run, not from construction.
	long closetime=System.currentTimeMillis();
	closetime+=maximumwait;

	while(true){
	    ServerThreadBase blocker=null;
	    boolean maybeclosed=true;
	    Map m=server.getServerThreadBaseMap();
	    // Iterates while holding the map's lock, so code changing the map under the same lock
	    // waits.
	    synchronized(m){
		for(Iterator it=m.values().iterator();it.hasNext();){
		    ServerThreadBase stb=(ServerThreadBase)it.next();
		    // Only the first connection refusing to close is reported each round.
		    if(!stb.mayBeClosed()){
			maybeclosed=false;
			blocker=stb;
			break;
		    }
		}
	    }
	    if(blocker!=null){
		mess.logObject(new StringBuffer().append("K -- Not exiting due to handler ").
		    append(blocker.getConnectionID()).append(" (").
		    append(blocker.getClientHostDescription()).append(")").toString());
	    }

	    long thistime=System.currentTimeMillis();
	    // Exits once every connection may be closed, or unconditionally after the deadline.
	    if(maybeclosed || thistime>closetime){
		System.exit(exitcode);
	    }
	    if(config!=null){
		// report the remaining wait time in seconds
		config.logObject(new ServerReply(
		    190, 
		    new Integer((int)(closetime-thistime)/1000)));
	    }
	    try{
		// Polls every 2 s, so there are at most about 15 rounds. An interruption only shortens one
		// pause.
		Thread.sleep(2000);// give some time to finish
	    }catch(InterruptedException ie){}
	}
    }
}
