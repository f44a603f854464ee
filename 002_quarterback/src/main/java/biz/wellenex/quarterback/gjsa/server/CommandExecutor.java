package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.util.RB;

import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Base class/interface for defining command executors.<br>
 * It offers a query() method and can refuse a request itself if its {@link #query} returns null. 
 * Further there can be leavingActions to be performed.
 */
public class CommandExecutor{

    protected ResourceBundle rb;
    protected GJSAServer myserv;
    protected ServerThreadBase mythreadbase;


    /**
     * Construct this Executor using an instance of the ServerThreadBase parent which called it.
     */
    public CommandExecutor(ServerThreadBase stb){
	// The bundle is resolved once, from the LOCALE property at construction. A locale set later
	// does not change it.
	mythreadbase=stb;
	myserv=mythreadbase.getGJSAServer();
	Locale lo=(Locale)mythreadbase.getProperty("LOCALE");
	rb=RB.getBundle(this,lo);
    }

    public ServerThreadBase getServerThreadBase(){
	return mythreadbase;
    }

    /**
     * Perform the query and return a reply. OK or other status is determined by the ServerReply.
     * If null returned, then the query cannot be executed by this object.
     */
    public ServerReply query(ServerRequest req)throws SQLException{
	// The base refuses every request by returning null.
	return null;
    }

    /**
     * Does nothing; subclasses may override it for cleanup.
     */
    public void leavingActions(){
    }

    public String toString(){
	return "<"+getClass().toString()+">";
    }
}
