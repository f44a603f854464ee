package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.util.EDate;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;

/**
 * An instance of this class associates all data of a connection together 
 * which is needed within the program.
 */
public class ConnectionVectorObject{
    /**
     * Default Constructor, only allocating the Timestamp. 
     */
    public ConnectionVectorObject(){
    }

    /**
     * Construct this object using the parameters in the {@link ServerThreadHandler}
     */
    public ConnectionVectorObject(ServerThreadHandler stb){
	this();
	// All values are copied from the handler at construction time.
	mythread=stb.getBaseThread();
	mysocket=stb.getSocket();
	connnum=stb.getConnNr();
	logremove=stb.getRemovementLogging();
	cn=stb.getClass().getName();
	sth=stb;
    }


    public Thread getThread(){
	return mythread;
    }

    public boolean isThreadAlive(){
	return mythread.isAlive();
    }

    public boolean getLogRemove(){
	return logremove;
    }

    public Map getData(){
	return sth.getData();
    }


    /**
     * After this call, isThreadAlive, getData, mayBeClosed and both description methods throw
     * NullPointerException.
     */
    public void dropMe(){
	mythread=null;
	mysocket=null;
	sth=null;
    }

    public boolean mayBeClosed(){
	return sth.mayBeClosed();
    }

    /**
     * this is null after the object has been dropped.
     */
    private ServerThreadHandler sth;

    /**
     * Set when the object is created. The ALIVE values are measured from here.
     */
    public long opentimestamp=System.currentTimeMillis();

    public int connnum;
    public String cn;

    public Thread mythread;
    public Socket mysocket;
    public boolean logremove;


    public Hashtable getDescription(){
	Hashtable h=new Hashtable();
	h.put("TYPE",cn);
	h.put("CONNNUM",new Integer(connnum));
	h.put("THREAD",mythread.toString());
	h.put("SOCKET",mysocket.toString());
	long alivetime=System.currentTimeMillis()-opentimestamp;
	// Whole seconds: 90500 ms gives 90.
	h.put("ALIVE",new EDate((int)(alivetime/1000)));
	return h;
    }

    public String getSmallDescription(){
	// getHostName may perform a reverse name lookup.
	return new StringBuffer().append("CVO ").append(connnum).append(" from ").
	    append(mysocket.getInetAddress().getHostName()).
	    append(" to port ").append(mysocket.getLocalPort()).
	    append(", alive ").append(new EDate((int)((System.currentTimeMillis()-opentimestamp)/1000))).
	    toString();
    }

    public String toString(){
	return "{CVO " + Obj2StrParser.parseObject(getDescription())+"}";
    }

}
