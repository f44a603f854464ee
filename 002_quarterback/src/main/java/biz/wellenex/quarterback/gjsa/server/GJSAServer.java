package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.BasicStateSymbols;
import biz.wellenex.quarterback.gjsa.ChatSymbolHolder;
import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.gjsa.Str2ObjParser;
import biz.wellenex.quarterback.util.LogFileWriter;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.UpdateableLogger;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.security.Security;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * <p>
 *
 * An abstract class for GJSA servers of any kind.
 *
 * </p><p>
 *
 * Implementations supply the server name, version information and the save
 * file name. Running the thread starts the main listener and, depending on
 * the loaded properties, additional object and SSL listeners.
 *
 * </p>
 *
 */
public abstract class GJSAServer extends Thread {

    public Vulture vulture;

  private LoggerCenter loggercenter;
  public LogFileWriter logfilewriter;

  protected int port;

  protected ServerSocket serversocket;

  protected Hashtable anyvalue;
  protected Logger mess;
  protected UpdateableLogger clie;

  protected InitialExecutorAdder initialexecutoradder;


    protected ServerThreadInitiator sti;

    protected SocketListeningThread mainpl;
    protected SocketListeningThread objpl;    
    protected SocketListeningThread sslpl;
    protected SocketListeningThread objsslpl;

    protected boolean sslavailable;
    protected boolean clsupport;

    protected List serverstatesymbols;

    protected Map serverthreadbases/* <Integer,ServerThreadBase>*/;

    /**
     * Creates a new instance of this class with the main port, the server
     * thread initiator and the initial executor adder set, and sets up the
     * loggers, the symbol holders and the default timeouts.
     *
     * @param portx An int with the TCP port for the main plain string
     * listening.
     * @param stix An initiator object which generates the initial threads.
     * @param initialexecutoradderx A possible executor to get sockets directly.
     */

    public GJSAServer(int portx,ServerThreadInitiator stix,InitialExecutorAdder initialexecutoradderx) {
	port = portx;
    initialexecutoradder = initialexecutoradderx;
    sti = stix;
    clsupport = false;
	
    anyvalue = new Hashtable();

    // the initialisation always runs inside the catch block
    try {
        throw new IOException();
     } catch (IOException ioe) {

	    logfilewriter = new LogFileWriter();

        mess = new Logger();
        mess.addReceiver(logfilewriter);

	    clie = new UpdateableLogger(new ClientUpdaterFactory(this));
        loggercenter = new LoggerCenter(this);

        loggercenter.putLogger("MESS",mess);
        loggercenter.putLogger("CLIE",clie);

        serverthreadbases = Collections.synchronizedMap(new HashMap());
        vulture = new Vulture(this);

    ServerReply.addChatSymbolHolder(new BasicReplySymbols());
    ServerRequest.addChatSymbolHolder(new BasicRequestSymbols());
    
    Obj2StrParser.addNoShowParameters(340,new int[1]);
    Obj2StrParser.addNoShowParameters(350,new int[1]);
    
    
    serverstatesymbols = new LinkedList();

    serverstatesymbols.add(new BasicStateSymbols());
    
    putInteger("CONNECTIONBOUNDAUTHTIMEOUT", 900);
    putInteger("CONNECTIONBOUNDNONAUTHTIMEOUT", 480);
    putInteger("CONNECTIONLESSAUTHTIMEOUT", 1200);
    putInteger("CONNECTIONLESSNONAUTHTIMEOUT", 40);
      
     }
    }
    /**
     * Creates a new instance of this class with the port and the server
     * thread initiator set. The initial executor adder stays null.
     *
     * @param portx An int with the TCP port for the main plain string
     * listening.
     * @param stix An initiator object which generates the initial threads.
     */

    public GJSAServer(int portx,ServerThreadInitiator stix) {
        this(portx,stix,null);
    }

    /**
     * Creates a new instance of this class with the port and the
     * inital executor adder set. The server thread initiator stays null.
     *
     * @param portx An int with the TCP port for the main plain string
     * listening.
     * @param initialexecutoradderx A possible executor to get sockets directly.
     */

    public GJSAServer(int portx,InitialExecutorAdder initialexecutoradderx) {
        this(portx,null,initialexecutoradderx);
    }

    /**
     * Creates a new instance of this class with only the port set. The
     * server thread initiator and the initial executor adder stay null.
     *
     * @param portx An int with the TCP port for the main plain string
     * listening.
     */

    public GJSAServer(int portx) {
        this(portx,null,null);
    }

    /**
     * Creates a new instance of this class without a port (-1), server thread
     * initiator or initial executor adder.
     */

    public GJSAServer() {
        this(-1,null,null);
    }

    /**
     * Returns the short name of the current server. This name is shown to any
     * of the connected clients.
     *
     * @return A String with the name of the server.
     */

    public abstract String getServerName();

    /**
     * Returns the version number of the current implementation.
     *
     * @return An int denoting the current version number.
     */

    public abstract int getVersion();

    /**
     * Returns the subversion of the current implementation.
     *
     * @return An int denoting the current subversion number.
     */

    public abstract int getSubVersion();

    /**
     * Returns the current patch level of the current implementation.
     *
     * @return An int denoting the current patch level.
     */

    public abstract int getPatchLevel();

    /**
     * Returns the add-on textual information for the current implementation,
     * for example "beta" or "testing" or "final".
     *
     * @return A String with the add-on information.
     */

    public abstract String getAddon();

    /**
     * Returns the name for the save file the current implementation has. This
     * have to be the same filename all the time this specified implementation
     * works on, since otherwise unexpected behaviour can happen.
     *
     * @return A String containing the save file name for the current server.
     */
    protected abstract String getSaveFileName();

    /**
     * Returns a (currently
     * unsynchronized/non-concurrent; hence immutable due to convention) Vector
     * with all the variables which are to be saved to the
     * implementation-specific property file.
     *
     */

    public Vector getSaveNames() {

        Vector v = new Vector();

        v.add("PORT"); v.add("I");

        v.add("MINADDPORT"); v.add("I");
        v.add("MAXADDPORT"); v.add("I");

        v.add("STARTOBJECTMODE"); v.add("B");
        v.add("STARTSSL");v.add("B");

        v.add("STARTCONNECTIONLESSMODE");v.add("B");

        v.add("LOGFILENAME");v.add("S");
        v.add("FILELOGGING");v.add("B");
        v.add("CONSOLELOGGING");v.add("B");

        v.add("ENCRYPTIONRULES");v.add("H");
        v.add("ADMINPASSWORD"); v.add("SHED");
        v.add("LOGGINGPASSWORD"); v.add("SHED");

        v.add("CONNECTIONBOUNDAUTHTIMEOUT"); v.add("I");
        v.add("CONNECTIONBOUNDNONAUTHTIMEOUT"); v.add("I");
        v.add("CONNECTIONLESSAUTHTIMEOUT"); v.add("I");
        v.add("CONNECTIONLESSNONAUTHTIMEOUT"); v.add("I");
    
        v.add("ADDITIONALPROPERTIES");v.add("SH");

        return v;
    }


    /**
     * Returns the current version as a textual presentation (name, version.
     * subversion.patchlevel and addon information).
     * This method uses
     * getServerName(), getVersion(), getSubVersion(), getPatchLevel()
     * and getAddon().
     *
     * @return A String with the current server name and version information.
     */

    public String getCompleteVersionString() { 
	String addon = (getAddon());
	
	return getServerName()+" v"+getVersion()+"."+getSubVersion()+"."+getPatchLevel()+
                (addon != null && addon.length()>0 ? "-"+addon : "");
    }

    public boolean getConnectionlessSupported() {
	return clsupport;
    }
    
    public String getServerStateName(int state) {
        
          if (state == -1) return "Unnamed";
        Iterator it = serverstatesymbols.iterator();
        
        while (it.hasNext()) {
            ChatSymbolHolder csh = (ChatSymbolHolder) it.next();
            String retval = csh.numericToSymbol(state);
            if (retval != null) return retval;
        }
        
        new IllegalStateException("Unknown state "+state+" could not be converted").printStackTrace();
        return "Unknown ("+state+")";
        
    }
    
    
    public boolean isCLSupported() {
    	return clsupport;
    }

    public void registerThreadBase(ServerThreadBase stb) {
	
	serverthreadbases.put(new Integer(stb.getConnectionNr()),stb);
    }
    
    public void releaseThreadBase(ServerThreadBase stb) {
	serverthreadbases.remove(new Integer(stb.getConnectionNr()));
    }

    /**
     * Handles an Envelope for the connectionless things. It loads the
     * corresponding thread base from the internal Map. If it is missing,
     * not connectionless, the source has changed or the sequences do not
     * match, the envelope is returned with an error reply. Otherwise an
     * increased sequence number is written to the thread base
     * and the envelope is handed to the thread base. If the thread base
     * is closing afterwards, it is closed.
     *
     * @param se The ServerEnvelope to handle.
     * @param isenc Whether this envelope has been encrypted.
     *
     * @return A ServerEnvelope with the reply.
     */

    public ServerEnvelope handleCLEnvelope(ServerEnvelope se,boolean isenc) {

	ServerThreadBase stb = (ServerThreadBase) serverthreadbases.get(new Integer(se.getTarget()));

	try {
        if (stb == null)
            throw new CommandException("error.threadbasenotfound|"+se.getTarget());
        if (!stb.isConnectionless())
            throw new CommandException("error.illegalthreadbase|"+se.getTarget());
        if (!stb.getClientInetAddr().equals(se.getSource()))
                throw new CommandException("error.sourcechanged|"+se.getTarget());
        if (stb.getSequence() != se.getSequence())
            throw new CommandException("error.sequence|"+stb.getSequence()+"|"+se.getSequence()+"|"+stb.getClientHostDescription());
	} catch (CommandException ce) {
	    se.removeRequests();
	    se.setReply(new ServerReply(100,ce.getMessage()));
	    return se;
	}

	try {
	    stb.incSequence();

	    se = stb.reply(se,isenc);
	} finally {
	    if (stb.isClosing())
		stb.close();
	}
	return se;
    }

    public Map getServerThreadBaseMap() {
	return serverthreadbases;
    }

    /**
     * Returns the Object for a given key, if existing, or null otherwise.
     *
     * @param key The String with the key.
     *
     * @return An Object, if existent, or null otherwise.
     */

    public Object get(String key) {

        return anyvalue.get(key);
    }

    /**
     * Inserts an Object for key.
     *
     * @param key A String with the key of the Object.
     * @param value An Object to insert.
     */

    public void put(String key,Object value) {

        anyvalue.put(key,value);
    }

    /**
     * Deletes an Object for key.
     *
     * @param key A String denoting the object to delete.
     *
     * @return An Object, if existing, otherwise null.
     */

    public Object remove(String key) {

        return anyvalue.remove(key);
    }

    /**
     * Returns the value of a boolean object for a given key, if it exists, and
     * defaults to a given boolean value.
     *
     * @param key The String with the key.
     * @param deft A boolean with the default value.
     *
     * @return A boolean value, known of undefined.
     */

    public boolean getBoolean(String key,boolean deft) {

        Object boolo = anyvalue.get(key);

        if (boolo != null && boolo instanceof Boolean)
            return ((Boolean)boolo).booleanValue();
        else
            return deft;
    }

    /**
     * Returns the value of a boolean object for a given key, if it exists.
     *
     * @param key The String with the key.
     *
     * @return A boolean value, known of undefined.
     */

    public boolean getBoolean(String key) {

        return getBoolean(key,false);
    }

    /**
     * Inserts a boolean object for key.
     *
     * @param key A String with the key of the Object.
     * @param bool A boolean to insert.
     */

    public void putBoolean(String key,boolean bool) {

        put(key,new Boolean(bool));
    }

    /**
     * Returns a String value for a given key, if existent, or otherwise an
     * empty String.
     *
     * @param key The String denoting the value to return.
     *
     * @return The String denoting the value.
     */

    public String getString(String key) {

        String thevalue = (String) anyvalue.get(key);

        return thevalue == null ? "" : thevalue;
    }

    /**
     * Sets the value of a String object for a given key.
     *
     * @param key A String containing the key.
     * @param value A String containing the value for the key.
     */

    public void putString(String key,String value) {

        anyvalue.put(key,value);
    }

    /**
     * Returns an int value for a given key, if existent, or otherwise 0.
     *
     * @param key The String denoting the value to return.
     *
     * @return The int denoting the value.
     */

    public int getInteger(String key) {

        Integer thevalue = (Integer) anyvalue.get(key);

        return thevalue == null ? 0 : thevalue.intValue();
    }

    /**
     * Sets the value of an Integer object for a given key.
     *
     * @param key A String containing the key.
     * @param value An int to enter for the key.
     */

    public void putInteger(String key,int value) {

        anyvalue.put(key,new Integer(value));
    }

    /**
     * Saves the current server improvements (names returned by getSaveNames())
     * to the file given.
     *
     * @param savefile A String with the full absolute name of the save file to
     * use.
     *
     * @exception IOException if writing fails.
     */

    public void saveToFile(String savefile) throws IOException {

        Vector saveprops = getSaveNames();
        String currprop,propprops;
        Object o;
        String cpv;

        Properties props = new Properties();

        int i = 0;

        while (i<saveprops.size()) {

            o = get(currprop = (String)saveprops.get(i++));

            propprops = (String)saveprops.get(i++);

            if (o == null)
                continue;

            cpv =  Obj2StrParser.parseObject(o);

	    if (propprops != null && propprops.indexOf("E") > -1) {
		props.put(currprop+"@E",Obj2StrParser.parseObject(cpv.getBytes()));
	    } else {
                props.put(currprop,cpv);
	    }
        }		// while i

        props.remove("NOENCRYPT");		// remove the temporary value...

        FileOutputStream fos = new FileOutputStream(savefile);

        props.store(fos,getCompleteVersionString());

        fos.close();
    }

    /**
     * Same as saveToFile(String), but uses getString("SAVEFILE") to get the
     * String.
     *
     */
    public void saveToFile() throws IOException {
    	saveToFile(getString("SAVEFILE"));
    }

    /**
     * Loads initially saved values (improvements) from the given file.
     */

    protected void loadFromFile() {

        FileInputStream fis;

        try {
            fis = new FileInputStream(getString("SAVEFILE"));

            Properties props = new Properties();

            props.load(fis);

            fis.close();

            String key,val;
            Object o;

            Enumeration keys = props.keys();

            while(keys.hasMoreElements()) {
                key = (String)keys.nextElement();

                val = (String)props.get(key);

                o = Str2ObjParser.createObject(val);

		if (key.endsWith("@E")) {
		    key = key.substring(0,key.length()-2);
		    o = (Str2ObjParser.createObject(new String((byte [])o)));
		}
		
                put(key,o);    // re-insert it

            }
        } catch (IOException ioe) {
            mess.logObject("WARNING: problems reading savefile data: "+ioe.toString());
        }

        if (getBoolean("NOENCRYPT")) {
            remove("ENCRYPTIONRULES");
        }

        logfilewriter.setConsoleOut(getBoolean("CONSOLELOGGING",true));
                
        logfilewriter.setFilename(getString("LOGFILENAME"));

        logfilewriter.setFileLogging(getBoolean("FILELOGGING",false));

        clsupport = getBoolean("STARTCONNECTIONLESSMODE",false);

	int port = getInteger("PORT");
	
	if (port != 0)
	    setPort(port);
    }

    /**
     * Gets a Logger from the LoggerCenter.
     *
     * @param key The String with the logger.
     *
     * @return The Logger corresponding to the given key.
     */

    public Logger getLogger(String key) {

	return loggercenter.getLogger(key);
    }

    protected void putLogger(String key,Logger l) {

	loggercenter.putLogger(key,l);
    }

    protected void removeLogger(String key) {

	loggercenter.removeLogger(key);
    }
    
    public LoggerCenter getLoggerCenter() {

	return loggercenter;
    }

    /**
     * Sets the port for the main plain string listening thread.
     *
     * @param p An int denoting the new port number.
     */

    public void setPort(int p) {

	port = p;
    }

    /**
     * Returns the current port number of the server.
     *
     * @return An int with the server's port.
     */

    public int getPort() {

	return port;
    }

    /**
     * Returns whether the GJSA server currently listens for plain object
     * connections.
     *
     * @return A boolean with status information about the sevice.
     */

    public boolean objListening() {

        if (objpl != null && objpl.isAlive())
            return true;
        else
            return false;
    }

    /**
     * Returns whether the GJSA server currently listens for plain SSL encoded
     * string connections.
     *
     * @return A boolean with status information about the sevice.
     */

    public boolean sslListening() {

        if (sslpl != null && sslpl.isAlive())
            return true;
        else
            return false;
    }

    /**
     * Returns whether the GJSA server currently listens for SSL encoded
     * object connections.
     *
     * @return A boolean with status information about the sevice.
     */

    public boolean sslObjListening() {

        if (objsslpl != null && objsslpl.isAlive())
            return true;
        else
            return false;
    }

    /**
     * Sets the global initial executor adder for the build server.
     *
     * @param initialexecutoradderx The InitialExecutorAdder to set for all
     * new sockets.
     */

    public void setInitialExecutorAdder(InitialExecutorAdder initialexecutoradderx) {
        initialexecutoradder = initialexecutoradderx;
    }

    /**
     * Sets the global initial server thread initiator fot the build server.
     *
     * @param stix The server thread initiator to set.
     */

    public void setServerThreadInitiator(ServerThreadInitiator stix) {
        sti = stix;
    }

    /**
     * Returns the AdminExecutor of the
     * current implementation. This must not be null.
     *
     * @return The AdminExecutor of the
     * current implementation.
     */

    public CommandExecutor getAdminExecutor(ServerThreadBase stb) {
	return new BasicAdminExecutor(stb);
    }

    /**
     * Creates and returns any additional executors for logging. This may return
     * null if there is none.
     *
     * @return Any additional executors (also null of non existent).
     */
    public List getAdditionalLoggingExecutors(ServerThreadBase stb) {

	return null;
    }

    private String makeLogString(String str) {
	return str!= null && str.length()>0 ? str : "[not given]";
    }

    /**
     * Shows the loaded arguments from the command line/the property file
     * in the log. Hidden values and the override for the admin password
     * are not shown.
     *
     */

    protected void showLoadedArguments() {

    	StringBuffer sb = new StringBuffer("*** "+getCompleteVersionString());

    	try {
    	    Vector v = ((Vector)get("V_PROTOCOLVERSION"));
    	    if (v != null && v.size() > 2)
    		sb.append(" (protocol "+v.get(0)+"."+v.get(1)+"."+v.get(2)+")");
    	}catch (ClassCastException ce) {}

    	sb.append(" booting. ***");
    	
    	StringBuffer sb2 = new StringBuffer();

    	while (sb2.length() <  sb.length())
    	    sb2.append("*");

    	mess.logObject(sb2.toString());
    	mess.logObject(sb.toString());
    	mess.logObject(sb2.toString());

            Vector s = getSaveNames();

            int l2,i = 0;
            int l = 0;
            String key,x;

	    while (i<s.size()) {

		l2 = ((String) s.get(i++)).length();		// mark the maximum length!

        x = (String) s.get(i++);
	    if (x.indexOf("H") < 0 && l2 > l) {	// do not count hidden variables!
		l = l2;
	    }
	    }

	    l++;				// +1 for the delimiter
	    i = 0;
	    StringBuffer name;

	    while (i<s.size()) {
		key = (String) s.get(i++);

		name = new StringBuffer(key);

        x = (String) s.get(i++);

	    if (x.indexOf("H") < 0) {

                name.append(":");

            while(name.length()<l)
                name.append(" ");

            try {
                if (x.indexOf("S") >= 0)
                    name.append(makeLogString(getString(key)));
                else if (x.indexOf("I") >= 0)
                    name.append(getInteger(key));
                else if (x.indexOf("B") >= 0)
                    name.append(getBoolean(key) ? "Yes" : "No");
                else {
                    name.append(Obj2StrParser.parseObject(get(key)));
                }
            } catch (NullPointerException npe) {
                name.append("[null]");
            }
            mess.logObject(name.toString());
	}
	    }
    }

    /**
     * Shows a help text about the command line arguments. It is evoked if
     * the user enters the argument --help, -h or -? or if parsing the
     * arguments fails.
     *
     */

    protected void showHelp() {
	System.out.println("Generic help text.");
    }

    /**
     * Returns the count of increments where the new index denotes the next
     * valid argument.
     *
     * @param i The index in the lengthy one-dimensional array of arguments.
     * @param args The argument list to parse.
     *
     * @return The next valid i value.
     */
    protected int evalArgument(int i, String [] args) throws Exception {

           if (args[i].equals("--help") || args[i].equals("-h") || args[i].equals("-?")) {

                    throw new IllegalStateException();
                } else if (args[i].equals("--propertyfile") || args[i].equals("-pf")) {

        		i++;
        		i++;
        	    return i;
                } else if (args[i].equals("--noencryptionrules") || args[i].equals("-ner")) {

                    putBoolean("NOENCRYPT",true);
                i++;
                    return i;
            } else if (args[i].equals("--adminpassword") || args[i].equals("-ap")) {
            	i++;
            	put("OVERRIDEADMINPASSWORD",args[i]);
            	i++;
            return i;
            } else if (args[i].equals("--port") || args[i].equals("-p")) {
                i++;
                setPort(Integer.parseInt(args[i]));

                i++;
	        return i;
         }
      return i;
    }

    /**
     * Load the arguments besides possibly the --propertyfile argument.
     *
     * @param args The arguments to parse.
     *
     * @see #evalArgument(int,String[])
     */
    protected final void loadArguments(String [] args) {

    	try {

    		for (int i = 0 ; i < args.length;) {
             int next = evalArgument(i,args);
             if (next <= i)
                 throw new IllegalArgumentException(args[i]);
             i = next;
            }

        } catch (Exception t) {
            showHelp();
            System.exit(0);
      }
    }

    /**
     * Try to load property file name.
     *
     * @param args Arguments to parse.
     */
    protected final void loadPropertyFileName(String [] args) {

    	String savefile = System.getProperty("savefile");
        
        if (savefile == null)
        	savefile = System.getProperty("user.home")+File.separator+getSaveFileName();
        
        putString("SAVEFILE",savefile);
            
    	 for (int i = 0; i < args.length -1; i++) {
             if (args[i].equals("--propertyfile") || args[i].equals("-pf")) {
        		i++;
            	putString("SAVEFILE",args[i]);
        	    return;
                }
         }
    }

    /**
     * Runs the boot sequence. That is, it first loads the property file.
     * Then it overloads any parameters with given values from the command
     * line arguments. After that, it writes the initial internal values state
     * to the log file and sets the additional system properties.
     */

    protected void runBootSequence(String [] args) {
        
        loadPropertyFileName(args);

    	loadFromFile();

    	loadArguments(args);

    	showLoadedArguments();

    	String addprops = getString("ADDITIONALPROPERTIES");
    	
    	if (addprops != null && addprops.length()>0) {
    	    
    		StringTokenizer str = new StringTokenizer(addprops,"|");
    		
    		while(str.hasMoreTokens()) {
    		    
    		    String addprop = str.nextToken();
    		    StringTokenizer ptr = new StringTokenizer(addprop,"=");
    		    
    		    if (ptr.countTokens()==2) {
    		    mess.logObject("SRV - loading system property "+addprop);
    		    System.setProperty(ptr.nextToken(),ptr.nextToken());
    		    }
    		}
    	}
    }

    private ServerSocket getServerSocket(ServerSocketFactory ssf,int minport,int maxport) throws IOException {

        ServerSocket retval = null;

        while (retval == null && minport <= maxport) {
            try {
                retval = ssf.createServerSocket(minport);
                return retval;
            } catch (BindException be) {
		minport++;
            }
        }
	return null;
    }

    private boolean isSSLAvailable() {

        try {
            Security.addProvider(new Provider());

            return true;
        } catch (NoClassDefFoundError ncdfe) {
            System.out.println("GJSAServer: "+ncdfe);     // ssl is not supported
            return false;
        }
    }

    /**
     * Starts all the additional services of the GJSA server, which are reading
     * from the corresponding properties. If one of them cannot be started,
     * a message is written to the log file, but it is no fatal sequence.
     *
     */

    protected void startAdditionalServices() {

        int minaddport = getInteger("MINADDPORT");
	int maxaddport = getInteger("MAXADDPORT");

	if (minaddport == 0) {

	    mess.logObject("WARNING: MINADDPORT "+(maxaddport == 0 ? "and MAXADDPORT are" : "is")+
                    " not set. No additional listeners are started!");

	    return;
	} else if (maxaddport == 0) {

	    mess.logObject("WARNING: MAXADDPORT is not set. No additional listeners are started!");

	    return;
	}

	try {
	    sslavailable = isSSLAvailable();

	    if (sslavailable) {
		
		if (get("STARTSSL") == null) {
                
		    mess.logObject("WARNING: STARTSSL is not set. No SSL listeners are started (though it would be possible)");
		} else if (getBoolean("STARTSSL")) {
		    
		    SSLServerSocketFactory sslssf;

		    sslssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();

		    String [] ciphers = sslssf.getDefaultCipherSuites();

		    // collect the authenticated cipher suites, which are
		    // enabled on the SSL listeners.

		    List l = new Vector();

		    for(int i= 0 ; i<ciphers.length;i++) {
			String sx = ciphers[i];

			if (sx.indexOf("_anon_") == -1)
			    l.add(sx);
		    }       // leave out anonymous ciphers.

		    ciphers = new String [l.size()];

		    for(int i = 0;i<ciphers.length;i++)
			ciphers[i] = l.get(i).toString();

		   put("SSLCIPHERS",l);        // return the cipher suites to the hands of the user

		SSLServerSocket ss;

		    try {
			ss = (SSLServerSocket) getServerSocket(sslssf,minaddport,maxaddport);

			if (ss == null) {		// no successful bound!
			    mess.logObject("WARNING: SSL-String-Listener could not be bound to any port between "+minaddport+" and "+maxaddport);

			    sslpl = null;
			} else {

			int sslport = ss.getLocalPort();
			put("SSLPORT",new Integer(sslport));

			ss.setEnabledCipherSuites(ciphers);

			sslpl = new SocketListeningThread(this,ss,false,true);
			sslpl.start();

			    minaddport = sslport+1;
			}
		} catch (IOException ioe) {
		    mess.logObject("While starting SSL-String-Listener: "+ioe);
		    sslpl = null;
		}
            if (getBoolean("STARTOBJECTMODE")) {
            
                try {		    

			ss = (SSLServerSocket) getServerSocket(sslssf,minaddport,maxaddport);

			if (ss == null) {		// no successful bound!
			    mess.logObject("WARNING: SSL-Object-Listener could not be bound to any port between "+minaddport+" and "+maxaddport);

			    objsslpl = null;
			} else {

			int objsslport = ss.getLocalPort();
			put("SSLOBJECTMODEPORT",new Integer(objsslport));

			ss.setEnabledCipherSuites(ciphers);

			objsslpl = new SocketListeningThread(this,ss,true,true);
			objsslpl.start();

			    minaddport = objsslport+1;
                    
			}
		} catch (IOException ioe) {
		    mess.logObject("While starting SSL-Object-Listener: "+ioe);

		    objsslpl = null;
		}
            
		}
                    }
                }       // sslavailable
            if (getBoolean("STARTOBJECTMODE")) {
            
            ServerSocketFactory nssf = ServerSocketFactory.getDefault();
            
                try {
		    
			ServerSocket ss = (ServerSocket) getServerSocket(nssf,minaddport,maxaddport);

		if (ss == null) {		// no successful bound!
		    mess.logObject("WARNING: Object-Listener could not be bound to any port between "+minaddport+" and "+maxaddport);

		    objpl = null;
		} else {
		    int objport = ss.getLocalPort();

		    put("OBJECTMODEPORT",new Integer(objport));


		     objpl = new SocketListeningThread(this,ss,true,false);
		    objpl.start();

		    minaddport = objport+1;
		}
            } catch (IOException ioe) {
                mess.logObject("While starting Object-Listener: "+ioe);

                objpl = null;
            }
            }               // objectmode
            
        } catch (Exception eeee) {
            mess.logObject("ERR - Broader problem while booting up additional services: "+eeee);
	    eeee.printStackTrace();
            mess.logObject("SRV - Continuing anyway. CHECK THIS OUT!!!");
        }

        Thread.yield();
    }

    protected void startServices(int exitcode) {

	ServerSocket mainsocket = null;

        // first start the main listener on the main port.

	try {
	    mainsocket = new ServerSocket(port);
	} catch (BindException be) {
	    mess.logObject("FATAL SERVER ERROR: Main port "+port+" is already in use or could not be bound due to any reason. Aborting");

	    System.exit(exitcode);
	} catch (IOException ioe) {
	    mess.logObject("FATAL SERVER ERROR: While trying to bind main port "+port+": "+ioe.toString());

	    System.exit(exitcode);
	}

        startAdditionalServices();

	mainpl = new SocketListeningThread(this,mainsocket,false,false);
	mainpl.setAdditionalString("*** NOW READY TO ACCEPT CONNECTIONS ***");

	mainpl.start();
    }

    /**
     * Restarts all the the services (after a small interval).
     */

    public void restartServices() {

	stopServices();
	synchronized(this) {
		try {
        wait(2000);
	} catch (InterruptedException ie) {}
	
	}

	startServices(1);
    }

    protected void stopServices() {

	// order doesn't matter. terminate them. First stop them, then continue.

	if (mainpl!=null) {
	    mainpl.stopMe();
	    mainpl = null;
	}

	if (objpl!=null) {
	    objpl.stopMe();
	    objpl = null;
	}

	if (sslpl!=null) {
	    sslpl.stopMe();
	    sslpl = null;
	}

	if (objsslpl!=null) {
	    objsslpl.stopMe();
	    objsslpl = null;
	}

    }
    public void run() {

    if (initialexecutoradder == null) {
        mess.logObject("Fatal internal server error: No initialexecutoradder given. Aborting");
        System.exit(0);
      }
          
    if (port < 0) {
        mess.logObject("Fatal internal server error: No main port given. Aborting");
        System.exit(0);
    }

    if (sti == null) {	
    	sti = new ServerThreadInitiator();
    }
    
    startServices(0);
    }
    
    /**
     * Schedules an Exit Request to the server. Unless the exit is forced,
     * a Killer thread is started to shut the server down. This
     * method returns immediately unless the exit is forced.
     *
     * @param forceexit If set, the exit is forced immediately (without
     * retardation), which may result in loss of internal data.
     * @param exitcode The exit code of the process.
     * @param configlogger Passed on to the Killer; may be null.
     */

    public void exitRequest(boolean forceexit,int exitcode,String configlogger) {
        
	if (forceexit)		// skip all instances and directly exit.
	    System.exit(exitcode);
	
	Killer k = new Killer(this,exitcode,configlogger);
	k.start();	
    }
    
    /**
     * Schedules an Exit Request to the server. Unless the exit is forced,
     * a Killer thread is started to shut the server down. This
     * method returns immediately unless the exit is forced.
     *
     * @param forceexit If set, the exit is forced immediately (without
     * retardation), which may result in loss of internal data.
     * @param exitcode The exit code of the process.
     */
    
    public void exitRequest(boolean forceexit,int exitcode) {
	exitRequest(forceexit,exitcode,null);
    }

    protected static class SocketListeningThread extends Thread {

	private GJSAServer srv;
	private ServerSocket serversocket;
	private Logger mess;
	private boolean isobj;
	private boolean isenc;
	private String mydescription;
	private String ads;
	private boolean continueloop;

	public SocketListeningThread(GJSAServer srvx,ServerSocket ssx,boolean isobjx,boolean isencx) {
	    srv = srvx;

        mess = srv.getLogger("MESS");

	serversocket = ssx;
	isobj = isobjx;
	isenc = isencx;

	mydescription = (isencx ? "SSL-" : "")+(isobjx ? "Java-Object" : "Plain-String")+"-Listener";
	ads = null;

	continueloop = true;

	setName(mydescription);
	}

	public void setAdditionalString(String adsx) {
	    ads = adsx;
	}

	public void stopMe() {
	    continueloop = false;

		try {
		    serversocket.close();
		} catch (IOException ioe) {
		    mess.logObject("LIS - "+mydescription+" while closing: "+ioe.toString());
		}
	}

	public void run() {

	    mess.logObject("LIS - "+mydescription+" at port "+serversocket.getLocalPort()+" active");

	    if (ads != null)
	    mess.logObject(ads);

	    while (continueloop) {

		try {
		    (new SocketLayer(srv,serversocket.accept(),isenc,isobj)).start();
		} catch (Throwable t) {
                if (continueloop) {

                    mess.logObject("While "+mydescription+" listenes: "+t);

		    synchronized(this) {
			try {
	    wait(5000);
	} catch (InterruptedException ie) {}
	}
	}
	}
	}

	    // now, the server is stopped.

	    mess.logObject("Closing "+mydescription);
	}
    }
}
