/*
 * Handles the commands a connection may issue before it authenticates. query dispatches on the
 * numeric command code and answers each with a ServerReply. Most cases either read server settings
 * through myserv or change per-connection state through mythreadbase, such as bursting, sessions,
 * provider and locale. The two password commands move the thread into another state with new
 * executors and mark it authenticated. Codes it does not know yield null, which per
 * CommandExecutor means this executor cannot run the request.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ChatSymbolHolder;
import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.EncryptionRulesSymbols;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This executor implements all the basic commands of the {@link CommandExecutor} 
 * which are accepted
 * over unauthenticated connections.
 */
public class BasicExecutor extends CommandExecutor{

    /**
     * Shared by all instances and used only to turn the numeric encryption rule into its symbol.
     */
    private static EncryptionRulesSymbols ers=new EncryptionRulesSymbols();

    /**
     * Construct this object with given {@link ServerThreadBase}.
     */
    public BasicExecutor(ServerThreadBase thethreadbase){
	super(thethreadbase);
    }

    /**
     * Scratch values, each written and read within a single query case.
     */
    private int iparam;
    private boolean bparam;
    private String sparam;
    private Vector v;

    /**
     * Scans the symbol holders in ServerRequest.cshv in order and returns the version of the first
     * whose set name equals the argument exactly. If none matches, a CommandException carries the
     * key with the requested name appended after a bar.
     */
    private Vector getProtocolVersion(String commandsetname){
	for(Enumeration enu=ServerRequest.cshv.elements();enu.hasMoreElements();){
	    ChatSymbolHolder csh=(ChatSymbolHolder)enu.nextElement();
	    if(csh.getSymbolSetName().equals(commandsetname))
		return csh.getSymbolSetVersionV();
	}
	throw new CommandException("error.symbolsetnotfound|"+commandsetname);
    }

    /**
     * Builds the map returned by command 62. PROTOCOLVERSION is added only for a non-empty set
     * name, so a null or empty name skips the lookup and its possible exception. Port entries
     * appear only for listeners that are running, and SSLCIPHERS only when the list is non-empty,
     * copied into a Vector.
     */
    private Map getConnectionInfo(String commandsetname){
	Map retval=new Hashtable(20);

	if(commandsetname!=null&&commandsetname.length()>0)
	    retval.put("PROTOCOLVERSION",getProtocolVersion(commandsetname));

	String jvmversion=System.getProperty("java.version");
	retval.put("JVMVERSION",jvmversion);

	retval.put("PORT",new Integer(myserv.getPort()));

	if(myserv.objListening())
	    retval.put("OBJECTMODEPORT",myserv.get("OBJECTMODEPORT"));

	if(myserv.sslListening())
	    retval.put("SSLPORT",myserv.get("SSLPORT"));

	if(myserv.sslObjListening())
	    retval.put("SSLOBJECTMODEPORT",myserv.get("SSLOBJECTMODEPORT"));

	List l=(List)myserv.get("SSLCIPHERS");
	if(l!=null&&l.size()>0)
	    retval.put("SSLCIPHERS",new Vector(l));

	// Without an SSL listener the connection's own rule is ignored and the wish is reported as
	// rule 4.
	int encwish=mythreadbase.encryptionrule;
	if(!myserv.sslListening())
	    encwish=4;

	retval.put("ENCRYPTIONWISH",ers.numericToSymbol(encwish));

	return retval;
    }

    /**
     * Keeps at most 40 characters, so a 50-character string is stored as its first 40.
     */
    private void setProvider(String providerstring){
	if(providerstring.length()>40)
	    providerstring=providerstring.substring(0,40);
	mythreadbase.putData("PROVIDER",providerstring);
    }

    /**
     * Accepts a Locale or a string split on underscores: "de_CH_x" becomes language de, country CH
     * and variant x, while "en" gives a language only. An empty string makes nextToken throw
     * NoSuchElementException, and any other type fails the cast.
     */
    private void setLocale(Object o){

	if(o instanceof String){
	    StringTokenizer str=new StringTokenizer((String)o,"_");
	    String lang=str.nextToken();
	    String country=(str.hasMoreTokens())?str.nextToken():"";
	    o=(str.hasMoreTokens())?
		new Locale(lang,country,str.nextToken()):
		new Locale(lang,country);
	}

	Locale lo=(Locale)o;

	String var=lo.getVariant();
	String country=lo.getCountry();
	String language=lo.getLanguage();

	// A language is required and a variant requires a country; only a locale passing both checks
	// is stored.
	if((language==null)||(language.length()==0))
	    throw new CommandException("error.locale.nolangdefined");
	else if(((country==null)||(country.length()==0))&&(var!=null)&&(var.length()>0))
	    throw new CommandException("error.locale.varwithoutcountry");
	else{
	    mythreadbase.putProperty("LOCALE",lo);
	    // The description rebuilds the accepted parts, so "de_CH_x" yields "de_CH_x" and "en"
	    // yields "en". The variant is appended only when a country is present, which the check
	    // above already ensures.
	    mythreadbase.putProperty("LOCALEDESCIPTION",lo.getLanguage()+
		    ((country!=null&&country.length()>0)?
		     ("_"+lo.getCountry())+
		     ((var!=null&&var.length()>0)?("_"+var):"")
		    :""));
	}
    }

    /**
     * Each case sets retval and breaks. Parameters are cast to the type the command expects, so a
     * parameter of another type throws ClassCastException.
     */
    public ServerReply query(ServerRequest sq){
	ServerReply retval;

	switch(sq.command){

	    case 10:
		mythreadbase.startClosing();
		retval=new ServerReply(10);
		break;

	    case 20:
		mythreadbase.leaveState();
		retval=new ServerReply(20);
		break;

	    case 50:
		retval=new ServerReply(20,
			getProtocolVersion((String)sq.getParam(0)));
		break;

	    case 53:
		retval=new ServerReply(20,System.getProperty("java.version"));
		break;

	    case 60:
		if(myserv.objListening())
		    retval=new ServerReply(20,
			    myserv.get("OBJECTMODEPORT"));
		else
		    retval=new ServerReply(70,
			    "error.objectmodenotavail");
		break;

	    case 62:
		retval=new ServerReply(20,
				getConnectionInfo((String)sq.getParam(0)));
		break;

	    case 64:
		if(!myserv.sslListening())
		    retval=new ServerReply(40,"deny.notlistening");
		else
		    retval=new ServerReply(20,
			    myserv.get("SSLPORT"));
		break;

	    case 66:
		// The cipher entry from the server settings is cast to Vector. A missing entry gives an
		// error reply instead of an empty list.
		v=(Vector)myserv.get("SSLCIPHERS");
		if(v==null)
		    retval=new ServerReply(70, "error.nociphers");
		else retval=new ServerReply(20,v);
		break;

	    case 70:
		// well, we do drop nothing
		retval=new ServerReply(20);
		break;

	    case 72:
		retval=new ServerReply(20,
			new Integer(mythreadbase.getConnectionNr()));
		break;

	    case 80:
		retval=new ServerReply(20, new Integer(mythreadbase.openSession()));
		break;

	    case 82:
		retval=new ServerReply(20, new Integer(mythreadbase.getLastChildSessionID()));
		break;

	    case 85:
		mythreadbase.closeSession();
		retval=new ServerReply(20);
		break;

	    case 100:
		retval=new ServerReply(20);
		break;

	    case 110:
		retval=new ServerReply(20,
			new Long(System.currentTimeMillis()));
		break;

	    case 120:
		setProvider((String)sq.getParam(0));
		retval=new ServerReply(20);
		break;

	    case 130:
		setLocale(sq.getParam(0));
		retval=new ServerReply(20);
		break;

	    case 200:
		iparam=((Integer)sq.getParam(0)).intValue();
		mythreadbase.setBurstSize(iparam);
		retval=new ServerReply(20);
		break;

	    case 210:
		retval=new ServerReply(20,"hasnoeffect");
		break;

	    case 235:
		iparam=((Integer)sq.getParam(0)).intValue();
		mythreadbase.setBurstSize(iparam);
		retval=new ServerReply(20);
		break;

	    case 240:
		mythreadbase.setBurstAll(true);
		retval=new ServerReply(20);
		break;

	    case 250:
		mythreadbase.setBurstAll(false);
		mythreadbase.setBurstNext(false);
		retval=new ServerReply(20);
		break;

	    case 260:
		mythreadbase.setBurstNext(true);
		retval=new ServerReply(20);
		break;

	    case 310:
		retval=mythreadbase.continueSyncBurst();
		break;

	    // A non-empty OVERRIDEADMINPASSWORD replaces ADMINPASSWORD as the only accepted value. The
	    // state change to the admin executor happens before the thread is marked authenticated.
	    case 340:
		sparam=myserv.getString("OVERRIDEADMINPASSWORD");
		if(((String)sq.getParam(0)).equals((
			    (sparam.length()>0)?sparam : myserv.getString("ADMINPASSWORD"))
			)){
		    mythreadbase.newState(2,
			    myserv.getAdminExecutor(mythreadbase));
		    mythreadbase.turnIntoAuthenticated();
		    retval=new ServerReply(20);
		}else{
		    retval=new ServerReply(40,"deny.passwordwrong");
		}
		break;

	    // Either the logging or the admin password is accepted. startNewState and finishNewState
	    // bracket the switch, and LoggingExecutor is appended after any additional executors the
	    // server supplies, with a null list replaced by an empty one.
	    case 350:
		sparam=(String)sq.getParam(0);
		if(sparam.equals(myserv.getString("LOGGINGPASSWORD")) || 
			sparam.equals(myserv.getString("ADMINPASSWORD"))){
		    mythreadbase.startNewState(3);
		    mythreadbase.turnIntoAuthenticated();

		    List l=myserv.getAdditionalLoggingExecutors(mythreadbase);
		    if(l==null)
			l=new LinkedList();
		    l.add(new LoggingExecutor(mythreadbase));

		    mythreadbase.finishNewState(l);
		    retval=new ServerReply(20);
		}else{
		    retval=new ServerReply(40,"deny.passwordwrong");
		}
		break;

	    // Returning null signals that this executor cannot run the request.
	    default:
		retval=null;
	}
	return retval;
    }
}
