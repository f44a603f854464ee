package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.BasicStateSymbols;
import biz.wellenex.quarterback.gjsa.ChatSymbolHolder;
import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.ConnectionEncoding;
import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.gjsa.Str2ObjParser;
import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.LogFileWriter;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.UpdateableLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/***
Base class for the server side of GJSA.
***/

public abstract class GJSAServer extends Thread {

    public Vulture vulture;

    private LoggerCenter loggercenter;
    public LogFileWriter logfilewriter;
    protected int port;
    protected java.net.ServerSocket serversocket;
    protected Map anyvalue;
    protected Logger mess;
    protected Logger adminmsg;
    protected UpdateableLogger clie;
    protected InitialExecutorAdder initialexecutoradder;
    protected ServerThreadInitiator sti;
    protected SocketListeningThread mainpl;
    protected SocketListeningThread utf8pl;
    protected SocketListeningThread objpl;
    protected SocketListeningThread sslpl;
    protected SocketListeningThread utf8sslpl;
    protected SocketListeningThread objsslpl;
    protected SocketListeningThread secondarypl;
    protected boolean sslavailable;
    protected boolean clsupport;
    protected List serverstatesymbols;

    protected Map serverthreadbases;

    protected Killer mykiller;

    public GJSAServer(int port, ServerThreadInitiator sti, InitialExecutorAdder ieadder) {
        this.port = port;
        initialexecutoradder = ieadder;
        this.sti = sti;
        clsupport = false;
        anyvalue = new HashMap();
        logfilewriter = new LogFileWriter();
        mess = new Logger();
        mess.addReceiver(logfilewriter);
        clie = new UpdateableLogger(new ClientUpdaterFactory(this));
        adminmsg = new Logger();
        loggercenter = new LoggerCenter(this);
        loggercenter.putLogger("MESS", mess);
        loggercenter.putLogger("CLIE", clie);
        loggercenter.putLogger("ADMINMSG", adminmsg);
        serverthreadbases = Collections.synchronizedMap(new HashMap());
        vulture = new Vulture(this);
        // Register the basic symbol holders used for parsing
        ServerReply.addChatSymbolHolder(new BasicReplySymbols());
        ServerRequest.addChatSymbolHolder(new BasicRequestSymbols());
        Obj2StrParser.addNoShowParameters(340, new int[]{0});
        Obj2StrParser.addNoShowParameters(350, new int[]{0});
        Obj2StrParser.addNoShowParameters(601, new int[]{0});
        serverstatesymbols = new LinkedList();
        serverstatesymbols.add(new BasicStateSymbols());
        // Default timeouts from the basic save values list
        putInteger("CONNECTIONBOUNDAUTHTIMEOUT", 900);
        putInteger("CONNECTIONBOUNDNONAUTHTIMEOUT", 480);
        putInteger("CONNECTIONLESSAUTHTIMEOUT", 1200);
        putInteger("CONNECTIONLESSNONAUTHTIMEOUT", 40);
    }

    public GJSAServer(int port, ServerThreadInitiator sti) {
        this(port, sti, null);
    }

    public GJSAServer(int port, InitialExecutorAdder ieadder) {
        this(port, null, ieadder);
    }

    public GJSAServer(int port) {
        this(port, null, null);
    }

    public GJSAServer() {
        this(-1, null, null);
    }

    /**
    * Returns the name of the server, ie "GJSAServer".
    **/
    public abstract String getServerName();

    /**
    * Returns the version number of the server, ie "1".
    **/
    public abstract int getVersion();

    /**
    * Returns the subversion number of the server, ie "0".
    **/
    public abstract int getSubVersion();

    /**
    * Returns the patchlevel.
    */
    public abstract int getPatchLevel();

    /**
    * Returns an addon to the server, ie "PREALPHA" ;-)
    **/
    public abstract String getAddon();

    /**
    * Returns a file name for save files.<br>
    **/
    protected abstract String getSaveFileName();

    /**
    * The compilation date, returned as an EDate; null by default.<br>
    */
    protected EDate getBuildDate() {
        return null;
    }

    /**
    * Returns the list of saved keys, each followed by its type string.<br>
    * Types containing "E" are saved under the key with "@E" appended.
    */

    public List getSaveNames() {

        List names = new ArrayList();
        names.add("PORT");
        names.add("I");
        names.add("SECONDARYPORT");
        names.add("I");
        names.add("MINADDPORT");
        names.add("I");
        names.add("MAXADDPORT");
        names.add("I");
        names.add("LOCALIP");
        names.add("S");
        names.add("STARTUTF8MODE");
        names.add("B");
        names.add("STARTOBJECTMODE");
        names.add("B");
        names.add("STARTSSL");
        names.add("B");
        names.add("STARTCONNECTIONLESSMODE");
        names.add("B");
        names.add("LOGFILENAME");
        names.add("S");
        names.add("FILELOGGING");
        names.add("B");
        names.add("CONSOLELOGGING");
        names.add("B");
        names.add("ENCRYPTIONRULES");
        names.add("H");
        names.add("ADMINPASSWORD");
        names.add("SHED");
        names.add("LOGGINGPASSWORD");
        names.add("SHED");
        names.add("CONNECTIONBOUNDAUTHTIMEOUT");
        names.add("I");
        names.add("CONNECTIONBOUNDNONAUTHTIMEOUT");
        names.add("I");
        names.add("CONNECTIONLESSAUTHTIMEOUT");
        names.add("I");
        names.add("CONNECTIONLESSNONAUTHTIMEOUT");
        names.add("I");
        names.add("ADDITIONALPROPERTIES");
        names.add("SH");
        names.add("CHANGEABLEIP");
        names.add("VH");
        return names;
    }

    /**
    * Returns the complete version string, ie<br>
    * "GJSAServer v1.0.5"
    */
    public String getCompleteVersionString() {
        String addon = getAddon();
        return getServerName() + " v" + getVersion() + "." + getSubVersion() + "." + getPatchLevel()
                + (addon != null && addon.length() > 0 ? "-" + addon : "");
    }

    /***
    *
    * Returns the state of connectionless mode.
    *
    ***/

    public boolean getConnectionlessSupported() {
        return clsupport;
    }

    /***
    * Attempts to convert state into a readable string, using all elements of serverstatesymbols<br>
    * If state is -1, "Unnamed" is returned. If no state is found in serverstatesymbols, an IllegalStateException is printed and "Unknown (state)" as state is returned.
    ***/
    public String getServerStateName(int state) {
        if (state == -1) return "Unnamed";
        Iterator it = serverstatesymbols.iterator();
        while (it.hasNext()) {
            ChatSymbolHolder csh = (ChatSymbolHolder) it.next();
            String retval = csh.numericToSymbol(state);
            if (retval != null) return retval;
        }
        new IllegalStateException("Unknown state " + state + " could not be converted").printStackTrace();
        return "Unknown (" + state + ")";
    }

    /***
    * Attempts to convert statename into an int, using all elements of serverstatesymbols<br>
    * If statename is not found, an IllegalStateException is printed and -1 is returned.
    ***/
    public int getServerStateSymbol(String statename) {
        Iterator it = serverstatesymbols.iterator();
        while (it.hasNext()) {
            ChatSymbolHolder csh = (ChatSymbolHolder) it.next();
            int retval = csh.symbolToNumeric(statename);
            if (retval > -1) return retval;
        }
        new IllegalStateException("Unknown statename " + statename + " could not be converted").printStackTrace();
        return -1;
    }

    /**
    * Returns whether connectionless mode is supported by the server.
    **/

    public boolean isCLSupported() {
        return clsupport;
    }

    /**
    * Adds a ServerThreadBase to the map of registered serverthreadbases.
    *
    * @see biz.wellenex.quarterback.gjsa.server.ServerThreadBase
    **/
    public void registerThreadBase(ServerThreadBase stb) {
        serverthreadbases.put(new Integer(stb.getConnectionNr()), stb);
    }

    /**
    * Releases a ServerThreadBase from the map of registered serverthreadbases.
    *
    * @see biz.wellenex.quarterback.gjsa.server.ServerThreadBase
    **/
    public void releaseThreadBase(ServerThreadBase stb) {
        serverthreadbases.remove(new Integer(stb.getConnectionNr()));
    }

    /***
    * Handles a connectionless envelope by forwarding it to the responsible server thread base.<br>
    * If the envelope cannot be assigned, its requests are removed and an error reply is set.
    *
    * @see biz.wellenex.quarterback.gjsa.ServerEnvelope
    ***/
    public ServerEnvelope handleCLEnvelope(ServerEnvelope se, boolean encrypted, int encodingmode) {
        ServerThreadBase stb = (ServerThreadBase) serverthreadbases.get(new Integer(se.getTarget()));
        try {
            if (stb == null) {
                throw new CommandException("error.threadbasenotfound|" + se.getTarget());
            }
            if (!stb.isConnectionless()) {
                throw new CommandException("error.illegalthreadbase|" + se.getTarget());
            }
            if (!stb.getClientInetAddr().equals(se.getSource())) {
                throw new CommandException("error.sourcechanged|" + se.getTarget() + "|" + stb.getClientInetAddr() + "|"
                        + se.getSource());
            }
            if (stb.getSequence() != se.getSequence()) {
                throw new CommandException("error.sequence|" + stb.getSequence() + "|" + se.getSequence() + "|"
                        + stb.getClientHostDescription());
            }
        }
        catch (CommandException ce) {
            se.removeRequests();
            mess.logObject("SRV - CLE - " + ce.getMessage()); // This is not really a warning
            se.setReply(new ServerReply(100, ce.getMessage()));
            return se;
        }
        try {
            stb.incSequenceAndDisableLocallyControlled();
            se = stb.reply(se, encrypted, encodingmode);
        }
        finally {
            if (stb.isClosing()) stb.close();
        }
        return se;
    }

    /**
    * Gets the Map of all registered Server Thread bases.
    *
    **/
    public Map getServerThreadBaseMap() {
        return serverthreadbases;
    }

    /**
    * Gives free access to all values, whichever they are.
    key is all uppercase and in general without white space.
    */
    public Object get(String key) {
        return anyvalue.get(key);
    }

    /**
    * Puts a value into the map.<br>
    * Keys have to be all uppercase and preferably white space-free.
    */
    public void put(String key, Object value) {
        anyvalue.put(key, value);
    }

    /**
    * Removes a value from the map.
    */
    public Object remove(String key) {
        return anyvalue.remove(key);
    }

    /*** Boolean. Returns the default if key is not present or its value is no Boolean.<br>
    *
    */

    public boolean getBoolean(String key, boolean deft) {
        Object boolo = anyvalue.get(key);
        if (boolo == null) return deft;
        if (boolo instanceof Boolean) {
            return ((Boolean) boolo).booleanValue();
        }
        else {
            return deft;
        }
    }

    /*** Boolean. Defaults to false.
    *
    */

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /** Puts a Boolean.
    *
    */
    public void putBoolean(String key, boolean bool) {
        put(key, new Boolean(bool));
    }

    /***
    String. Returns "" if key is unknown or present String is null.
    ***/

    public String getString(String key) {
        String thevalue = (String) anyvalue.get(key);
        return (thevalue == null ? "" : thevalue);
    }

    /***
    Puts a String
    ***/
    public void putString(String key, String value) {
        anyvalue.put(key, value);
    }

    /*** int. Returns the default as long as key is not present or present Integer is null.
    ***/
    public int getInteger(String key, int defaultvalue) {
        Integer thevalue = (Integer) anyvalue.get(key);
        return (thevalue == null ? defaultvalue : thevalue.intValue());
    }

    /*** int. Defaults to 0.
    ***/

    public int getInteger(String key) {
        return getInteger(key, 0);
    }

    /***
    Puts an int value into Map by use of an Integer object.
    ***/
    public void putInteger(String key, int value) {
        anyvalue.put(key, new Integer(value));
    }

    /***
    * Saves the server parameters listed in getSaveNames<br>
    * into a file which may be loaded later.
    *
    * @exception IOException if the file cannot be accessed or problems occur
    * @see #getSaveNames
    ***/

    public void saveToFile(String savefile) throws IOException {
        List saveprops = getSaveNames();
        Properties props = new Properties();
        int i = 0;
        while (i < saveprops.size()) {
            String currprop = (String) saveprops.get(i++);
            String propprops = (String) saveprops.get(i++);
            Object o = get(currprop);
            if (o != null) {
                String cpv = Obj2StrParser.parseObject(o);
                if (propprops != null && propprops.indexOf("E") > -1) {
                    props.put(currprop + "@E", Obj2StrParser.parseObject(cpv.getBytes()));
                }
                else {
                    props.put(currprop, cpv);
                }
            }
        }
        props.remove("NOENCRYPT");
        FileOutputStream fos = new FileOutputStream(savefile);
        props.store(fos, getCompleteVersionString());
        fos.close();
    }

    /**
    *
    * Saves to the preset SAVEFILE or throws an IOException
    * @see #saveToFile (String savefile)
    *
    **/

    public void saveToFile() throws IOException {
        saveToFile(getString("SAVEFILE"));
    }

    /**
    Loads From the preset SAVEFILE.<br>
    Prints rather unuseful errormessages, as file does not exist at the beginning.
    **/
    protected void loadFromFile() {
        try {
            FileInputStream fis = new FileInputStream(getString("SAVEFILE"));
            Properties props = new Properties();
            props.load(fis);
            fis.close();
            Enumeration keys = props.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String val = (String) props.get(key);
                Object o = Str2ObjParser.createObject(val);
                if (key.endsWith("@E")) {
                    key = key.substring(0, key.length() - 2);
                    o = Str2ObjParser.createObject(new String((byte[]) o));
                }
                put(key, o);
            }
        }
        catch (IOException ioe) {
            mess.logObject("WARNING: problems reading savefile data: " + ioe.toString());
        }
        if (getBoolean("NOENCRYPT")) {
            remove("ENCRYPTIONRULES");
        }
        // Set the files now, not after booting up ;-)
        logfilewriter.setConsoleOut(getBoolean("CONSOLELOGGING", true));
        logfilewriter.setFilename(getString("LOGFILENAME"));
        logfilewriter.setFileLogging(getBoolean("FILELOGGING", false));
        clsupport = getBoolean("STARTCONNECTIONLESSMODE", false);
        int port = getInteger("PORT");
        if (port != 0) setPort(port);
    }

    // ****************************************
    // Loggers
    // ****************************************

    /*** Returns the requested Logger.*/
    public Logger getLogger(String key) {
        return loggercenter.getLogger(key);
    }

    /*** Puts a Logger "into the system".
    */
    protected void putLogger(String key, Logger l) {
        loggercenter.putLogger(key, l);
    }

    /*** Removes a Logger
    */
    protected void removeLogger(String key) {
        loggercenter.removeLogger(key);
    }

    /*** Returns the local LoggerCenter of this server
    */
    public LoggerCenter getLoggerCenter() {
        return loggercenter;
    }

    /*** Just sets a new port which will be used for booting if the server is restarted
    */
    public void setPort(int newPort) {
        port = newPort;
    }

    /*** Returns the preconfigured port

    ***/

    public int getPort() {
        return port;
    }

    /***
    * Returns whether the SSL-Listener is running.
    *
    ***/

    public boolean sslListening() {
        return (sslpl != null && sslpl.isAlive());
    }

    /***
    * Returns whether the UTF8-Listener is running.
    *
    ***/

    public boolean utf8Listening() {
        return (utf8pl != null && utf8pl.isAlive());
    }

    /***
    * Returns whether the SSL-UTF8-Listener is running.
    *
    ***/

    public boolean sslUtf8Listening() {
        return (utf8sslpl != null && utf8sslpl.isAlive());
    }

    /***
    * Returns whether the Object-Listener is running.
    *
    ***/

    public boolean objListening() {
        return (objpl != null && objpl.isAlive());
    }

    /***
    * Returns whether the SSL-Object-Listener is running.
    *
    ***/

    public boolean sslObjListening() {
        return (objsslpl != null && objsslpl.isAlive());
    }

    /** Sets a new InitialExecutorAdder.
    */
    public void setInitialExecutorAdder(InitialExecutorAdder ieadder) {
        initialexecutoradder = ieadder;
    }

    /** Sets a new ServerThreadInitiator.
    */

    public void setServerThreadInitiator(ServerThreadInitiator sti) {
        this.sti = sti;
    }

    /** Gets the "local" BasicAdminExecutor. To be overridden.
    */
    public CommandExecutor getAdminExecutor(ServerThreadBase stb) {
        return new BasicAdminExecutor(stb);
    }

    /***
    * Returns a list (no static typing!) with additional Logging Executors to be added<br>
    * to newly bound ServerThreadBases. Returns null by default.
    *
    ***/
    public List getAdditionalLoggingExecutors(ServerThreadBase stb) {
        return null;
    }

    private String makeLogString(String s) {
        return (s == null || s.length() <= 0 ? "[not given]" : s);
    }

    /***
    * Shows the recently loaded arguments. To be overridden by clients.
    *
    ***/
    protected void showLoadedArguments() {
        StringBuffer sb = new StringBuffer("*** ");
        sb.append(getCompleteVersionString());
        try {
            List s = (List) get("V_PROTOCOLVERSION");
            if (s != null && s.size() > 2) {
                sb.append(" (protocol " + s.get(0) + "." + s.get(1) + "." + s.get(2) + ")");
            }
        }
        catch (ClassCastException cce) {
        }
        sb.append(" booting. ***");
        StringBuffer sb2 = new StringBuffer();
        while (sb2.length() < sb.length()) {
            sb2.append("*");
        }
        mess.logObject(sb2.toString());
        mess.logObject(sb.toString());
        mess.logObject(sb2.toString());
        List saveNames = getSaveNames();
        int i = 0;
        int maxLength = 0;
        while (i < saveNames.size()) {
            int keyLength = ((String) saveNames.get(i++)).length();
            String type = (String) saveNames.get(i++);
            // Hidden entries are not measured.
            if (type.indexOf("H") < 0 && keyLength > maxLength) maxLength = keyLength;
        }
        maxLength++;
        i = 0;
        while (i < saveNames.size()) {
            String key = (String) saveNames.get(i++);
            StringBuffer name = new StringBuffer(key);
            String type = (String) saveNames.get(i++);
            if (type.indexOf("H") >= 0) continue;
            name.append(":");
            while (name.length() < maxLength) {
                name.append(" ");
            }
            try {
                if (type.indexOf("S") >= 0) {
                    name.append(makeLogString(getString(key)));
                }
                else {
                    if (type.indexOf("I") >= 0) {
                        name.append(getInteger(key));
                    }
                    else {
                        if (type.indexOf("B") >= 0) {
                            name.append(getBoolean(key) ? "Yes" : "No");
                        }
                        else {
                            name.append(Obj2StrParser.parseObject(get(key)));
                        }
                    }
                }
            }
            catch (NullPointerException npe) {
                name.append("[null]");
            }
            mess.logObject(name.toString());
        }
    }

    /*** Shows the help screen.
    */
    protected void showHelp() {
        System.out.println("Generic help text.");
    }

    /***
    * Evaluates an argument.<br>
    * Methods overriding this routine should ALWAYS call the superclass routine first, but catch the following line rather:<br>
    * <pre>
    * throw new IllegalStateException ();
    * </pre>
    * so as to let the superclass decide whether to show the help text. An overridden argument parser should look like this:<br>
    * <pre>
    * protected int evalArgument (int i, String[] args) throws Exception
    * {
    *      try
    *      {
    *               i=super.evalArgument (i, args);
    *      }catch (IllegalStateException e)
    *      {
    *           mydummyargument=args[i];
    *      }
    *      return i;
    * }
    * </pre>
    *
    ***/

    protected int evalArgument(int i, String[] args) throws Exception {
        if (args[i].equals("--help") || args[i].equals("-h") || args[i].equals("-?")) {
            throw new java.lang.IllegalStateException();
        }
        if (args[i].equals("--propertyfile") || args[i].equals("-pf")) { // Is only preinterpreted but not eliminated
            i++;
        }
        else if (args[i].equals("--noencryptionrules") || args[i].equals("-ner")) {
            putBoolean("NOENCRYPT", true);
        }
        else if (args[i].equals("--adminpassword") || args[i].equals("-ap")) {
            put("OVERRIDEADMINPASSWORD", args[++i]);
        }
        else if (args[i].equals("--port") || args[i].equals("-p")) {
            setPort(Integer.parseInt(args[++i]));
        }
        else {
            throw new java.lang.IllegalStateException();
        }
        return ++i;
    }

    /***
    * Evaluates the command line arguments; shows the help text and exits on any exception.
    ***/
    protected final void loadArguments(String[] args) {
        int i = 0;
        try {
            while (i < args.length) {
                i = evalArgument(i, args);
            }
            if (getBoolean("NOENCRYPT")) {
                remove("ENCRYPTIONRULES");
            }
        }
        catch (Exception e) {// Including IllegalStateException
            showHelp();
            System.exit(0);
        }
    }

    /***
    * Loads the propertyfilename first thing.<br>
    *
    ***/
    protected final void loadPropertyFileName(String[] args) {
        String savefile = System.getProperty("savefile");
        if (savefile == null) {
            savefile = System.getProperty("user.home") + File.separator + getSaveFileName();
        }
        putString("SAVEFILE", savefile);
        for (int i = -1; ++i < args.length - 1;) { // Leave the last element alone
            if (args[i].equals("--propertyfile") || args[i].equals("-pf")) {
                putString("SAVEFILE", args[i + 1]); // Is only preinterpreted but not eliminated
                break;
            }
        }
    }

    /***
    * Runs the boot sequence: loadPropertyFileName, loadFromFile, loadArguments and showLoadedArguments,<br>
    * then sets the system properties given in ADDITIONALPROPERTIES.
    *
    ***/
    protected void runBootSequence(String[] args) {
        loadPropertyFileName(args);
        loadFromFile(); // Name from arguments: keyword "propertyfile"
        loadArguments(args); // Arguments may override the PORT option
        showLoadedArguments();
        String addprops = getString("ADDITIONALPROPERTIES");
        if (addprops != null && addprops.length() > 0) {
            StringTokenizer tokens = new StringTokenizer(addprops, "|");
            while (tokens.hasMoreTokens()) {
                String addprop = tokens.nextToken();
                StringTokenizer ptr = new StringTokenizer(addprop, "=");
                if (ptr.countTokens() != 2) continue;
                mess.logObject("SRV - loading system property " + addprop);
                System.setProperty(ptr.nextToken(), ptr.nextToken());
            }
        }
    }

    // Tries the ports from minport to maxport; returns null if none could be bound
    private java.net.ServerSocket getServerSocket(ServerSocketFactory ssf, int minport, int maxport,
            java.net.InetAddress localaddress) throws java.io.IOException {
        java.net.ServerSocket retval = null;
        while (retval == null && minport <= maxport) {
            try {
                retval = ssf.createServerSocket(minport, 0, localaddress);
                return retval;
            }
            catch (java.net.BindException be) {
                minport++;
            }
        }
        return null;
    }

    /** Starts the additional services as specified in the save values list.<br>
    */
    protected void startAdditionalServices(java.net.InetAddress localaddress) {
        int minaddport = getInteger("MINADDPORT");
        int maxaddport = getInteger("MAXADDPORT");
        if (minaddport == 0) {
            mess.logObject("WARNING: MINADDPORT " + (maxaddport == 0 ? "and MAXADDPORT are" : "is")
                    + " not set. No additional listeners are started!");
            return;
        }
        else if (maxaddport == 0) {
            mess.logObject("WARNING: MAXADDPORT is not set. No additional listeners are started!");
            return;
        }
        try {
            if (getBoolean("STARTSSL")) {
                SSLServerSocketFactory sslssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
                String[] ciphers = sslssf.getDefaultCipherSuites();
                List ciphersList = new ArrayList();
                for (int i = 0; i < ciphers.length; i++) { // Only authenticated cipher suites
                    String cipher = ciphers[i];
                    if (cipher.indexOf("_anon_") == -1) ciphersList.add(cipher);
                }
                ciphers = new String[ciphersList.size()];
                for (int i = 0; i < ciphers.length; i++) {
                    ciphers[i] = ciphersList.get(i).toString();
                }
                put("SSLCIPHERS", ciphersList);
                try {
                    SSLServerSocket ss = (SSLServerSocket) getServerSocket(sslssf, minaddport, maxaddport,
                            localaddress);
                    if (ss == null) {
                        mess.logObject("WARNING: SSL-String-Listener could not be bound to any port between "
                                + minaddport + " and " + maxaddport);
                        sslpl = null;
                    }
                    else {
                        int sslport = ss.getLocalPort();
                        put("SSLPORT", new Integer(sslport));
                        ss.setEnabledCipherSuites((String[]) ciphers);
                        sslpl = new SocketListeningThread(this, ss, 20, true);
                        sslpl.start();
                        minaddport = sslport + 1;
                    }
                }
                catch (java.io.IOException ioe) {
                    mess.logObject("While starting SSL-String-Listener: " + ioe);
                    sslpl = null;
                }
                // SSL-UTF8mode
                if (getBoolean("STARTUTF8MODE")) {
                    try {
                        SSLServerSocket ss = (SSLServerSocket) getServerSocket(sslssf, minaddport, maxaddport,
                                localaddress);
                        if (ss == null) {
                            mess.logObject("WARNING: SSL-UTF8-Listener could not be bound to any port between "
                                    + minaddport + " and " + maxaddport);
                            utf8sslpl = null;
                        }
                        else {
                            int utf8sslport = ss.getLocalPort();
                            put("SSLUTF8MODEPORT", new Integer(utf8sslport));
                            ss.setEnabledCipherSuites((String[]) ciphers);
                            utf8sslpl = new SocketListeningThread(this, ss, 30, true);
                            utf8sslpl.start();
                            minaddport = utf8sslport + 1;
                        }
                    }
                    catch (java.io.IOException ioe) {
                        mess.logObject("While starting SSL-UTF8-Listener: " + ioe);
                        utf8sslpl = null;
                    }
                }
                // SSL-Objectmode
                if (getBoolean("STARTOBJECTMODE")) {
                    try {
                        SSLServerSocket ss = (SSLServerSocket) getServerSocket(sslssf, minaddport, maxaddport,
                                localaddress);
                        if (ss == null) {
                            mess.logObject("WARNING: SSL-Object-Listener could not be bound to any port between "
                                    + minaddport + " and " + maxaddport);
                            objsslpl = null;
                        }
                        else {
                            int objsslport = ss.getLocalPort();
                            put("SSLOBJECTMODEPORT", new Integer(objsslport));
                            ss.setEnabledCipherSuites((String[]) ciphers);
                            objsslpl = new SocketListeningThread(this, ss, 10, true);
                            objsslpl.start();
                            minaddport = objsslport + 1;
                        }
                    }
                    catch (java.io.IOException ioe) {
                        mess.logObject("While starting SSL-Object-Listener: " + ioe);
                        objsslpl = null;
                    }
                }
            }
            // Nonsecure
            ServerSocketFactory nssf = ServerSocketFactory.getDefault();
            
            // utf8pl
            if (getBoolean("STARTUTF8MODE")) {
                try {
                    ServerSocket ss = getServerSocket(nssf, minaddport, maxaddport, localaddress);
                    if (ss == null) {
                        mess.logObject("WARNING: UTF8-Listener could not be bound to any port between " + minaddport
                                + " and " + maxaddport);
                        utf8pl = null;
                    }
                    else {
                        int utf8port = ss.getLocalPort();
                        put("UTF8MODEPORT", new Integer(utf8port));
                        utf8pl = new SocketListeningThread(this, ss, 30, false);
                        utf8pl.start();
                        minaddport = utf8port + 1;
                    }
                }
                catch (java.io.IOException ioe) {
                    mess.logObject("While starting UTF8-Listener: " + ioe);
                    utf8pl = null;
                }
            }
            
            // objpl
            if (getBoolean("STARTOBJECTMODE")) {
                try {
                    ServerSocket ss = getServerSocket(nssf, minaddport, maxaddport, localaddress);
                    if (ss == null) {
                        mess.logObject("WARNING: Object-Listener could not be bound to any port between "
                                + minaddport + " and " + maxaddport);
                        objpl = null;
                    }
                    else {
                        int objport = ss.getLocalPort();
                        put("OBJECTMODEPORT", new Integer(objport));
                        objpl = new SocketListeningThread(this, ss, 10, false);
                        objpl.start();
                        minaddport = objport + 1;
                    }
                }
                catch (java.io.IOException ioe) {
                    mess.logObject("While starting Object-Listener: " + ioe);
                    objpl = null;
                }
            }
            
            // Secondary port
            int secondaryport = getInteger("SECONDARYPORT");
            if (secondaryport > 0) {
                try {
                    ServerSocket secondarysocket = new ServerSocket(secondaryport, 0, localaddress);
                    secondarypl = new SocketListeningThread(this, secondarysocket, 20,
                            false);
                    secondarypl.start();
                }
                catch (java.net.BindException be) {
                    mess.logObject("WARNING: Secondary port " + secondaryport
                            + " is already in use or could not be bound due to any reason.");
                }
                catch (java.io.IOException ioe) {
                    mess.logObject(
                            "WARNING: While trying to bind secondary port " + secondaryport + ": " + ioe.toString());
                }
            }
        }
        catch (Exception eeee) {
            mess.logObject("ERR - Broader problem while booting up additional services: " + eeee);
            eeee.printStackTrace();
            mess.logObject("SRV - Continuing anyway. CHECK THIS OUT!!!");
        }
        Thread.yield();
    }

    /** Starts servers initially.
    *
    * @see #restartServices
    */
    protected void startServices(int exitcode) {
        String localip = getString("LOCALIP");
        java.net.InetAddress localaddress = null;
        if (localip != null && localip.length() > 0) {
            try {
                localaddress = java.net.InetAddress.getByName(localip);
                mess.logObject("SRV - Binding server to IP address " + localaddress);
            }
            catch (java.net.UnknownHostException e) {
                mess.logObject("WARNING: LOCALIP " + localip
                        + " could not be evaluated. Binding listeners to all IP addresses.");
            }
        }
        else {
            mess.logObject("SRV - Binding server to all local IP addresses");
        }
        java.net.ServerSocket mainsocket = null;
        try {
            mainsocket = new java.net.ServerSocket(port, 0, localaddress);
        }
        catch (java.net.BindException be) {
            mess.logObject("FATAL SERVER ERROR: Main port " + port
                    + " is already in use or could not be bound due to any reason. Aborting");
            System.exit(exitcode);
        }
        catch (java.io.IOException ioe) {
            mess.logObject("FATAL SERVER ERROR: While trying to bind main port " + port + ": " + ioe.toString());
            System.exit(exitcode);
        }
        startAdditionalServices(localaddress);
        mainpl = new SocketListeningThread(this, mainsocket, 20, false);
        mainpl.setAdditionalString("*** NOW READY TO ACCEPT CONNECTIONS ***");
        mainpl.start();
    }

    /** Restarts servers, may be extended to restart additional services.
    *
    * @see #startServices
    */
    public void restartServices() {
        stopServices();
        synchronized (this) {
            try {
                wait(2000);
            }
            catch (InterruptedException ire) {
            }
        }
        startServices(1);
    }

    /** Stops servers. May be overridden.
    */

    protected void stopServices() {
        if (mainpl != null) {
            mainpl.stopMe();
            mainpl = null;
        }
        if (objpl != null) {
            objpl.stopMe();
            objpl = null;
        }
        if (sslpl != null) {
            sslpl.stopMe();
            sslpl = null;
        }
        if (objsslpl != null) {
            objsslpl.stopMe();
            objsslpl = null;
        }
    }

    /***
    * Checks the configuration and starts the server's listeners.
    *
    ***/

    @Override
    public void run() {
        if (initialexecutoradder == null) {
            mess.logObject("Fatal internal server error: No initialexecutoradder given. Aborting");
            System.exit(0);
        }
        if (port < 0) {
            mess.logObject("Fatal internal server error: No main port given. Aborting");
            System.exit(0);
        }
        if (sti == null) { // Create a default ServerThreadInitiator
            sti = new ServerThreadInitiator();
        }
        // Starts all available listeners
        startServices(0);
    }

    // *********************************************************************
    // Server termination
    // *********************************************************************

    /***
    * Shutdown exit procedure, with forceexit = exit immediately and don't do anything else.<br>
    *
    ***/

    public void exitRequest(boolean forceexit, int exitcode, String configlogger, int prekilltime, String message) {
        if (forceexit) System.exit(exitcode);
        mykiller = new Killer(this, exitcode, configlogger);
        if (prekilltime > 0) mykiller.setPrekillTime(prekilltime);
        if (message != null) mykiller.setKillMessage(message);
        mykiller.start();
    }

    /*** Simplification
    */
    public void exitRequest(boolean forceexit, int exitcode, String configlogger, int prekilltime) {
        exitRequest(forceexit, exitcode, configlogger, prekilltime, null);
    }

    /*** Simplification
    */
    public void exitRequest(boolean forceexit, int exitcode, String configlogger) {
        exitRequest(forceexit, exitcode, configlogger, 0);
    }

    /*** Simplification
    */
    public void exitRequest(boolean forceexit, int exitcode) {
        exitRequest(forceexit, exitcode, null, 0);
    }

    /***
    * Stops a running exit process, throwing a CommandException if none has been started.<br>
    *
    ***/
    public void stopExitProcess() {
        if (mykiller == null) {
            throw new biz.wellenex.quarterback.gjsa.CommandException("error.noexitrunning");
        }
        mykiller.stopGracefully();
    }

    protected static class SocketListeningThread extends Thread {
        private GJSAServer srv;
        private java.net.ServerSocket serversocket;
        private Logger mess;
        private boolean isenc; // (Is)(Server)(Encrypted)
        private int connencode;
        private String mydescription;
        private String ads;
        private boolean continueloop;

        public SocketListeningThread(GJSAServer server, java.net.ServerSocket socket, int connencode,
                boolean encrypted) {
            srv = server;
            mess = srv.getLogger("MESS");
            serversocket = socket;
            this.connencode = connencode;
            isenc = encrypted;
            mydescription = (encrypted ? "SSL-" : "") + (ConnectionEncoding.instance.numericToSymbol(connencode))
                    + "-Listener";
            ads = null;
            continueloop = true;
            setName(mydescription);
        }

        public void setAdditionalString(String additional) {
            ads = additional;
        }

        public void stopMe() {
            continueloop = false;
            try {
                serversocket.close();
            }
            catch (java.io.IOException ioe) {
                mess.logObject("LIS - " + mydescription + " while closing: " + ioe.toString());
            }
        }

        @Override
        public void run() {
            mess.logObject("LIS - " + mydescription + " at port " + serversocket.getLocalPort() + " active");
            if (ads != null) mess.logObject(ads);
            while (continueloop) {
                try {
                    SocketLayer sly;
                    sly = new SocketLayer(srv, serversocket.accept(), isenc, connencode);
                    sly.start();
                }
                catch (Throwable e) {
                    if (continueloop) {
                        mess.logObject("While " + mydescription + " listenes: " + e);
                        synchronized (this) {
                            try {
                                wait(5000);
                            }
                            catch (InterruptedException ie) {
                            }
                        }
                    }
                }
            }
            mess.logObject("Closing " + mydescription);
        }
    }
}
