/*
 * Handles the basic commands every connection can send: quitting, protocol and connection
 * information, sessions, provider and locale, burst control, and registering for admin messages.
 * It can also switch the connection into the admin or logging command state after a password
 * check. Replies carrying "deny." keys use 40, and error keys mostly use 70.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ChatSymbolHolder;
import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.EncryptionRulesSymbols;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public class BasicExecutor extends CommandExecutor{
	/**
	 * Scratch fields reused by several cases of query; they hold no state between requests that
	 * anything relies on.
	 */
	private int iparam;
	private String sparam;
	private List v;

	
	public BasicExecutor(ServerThreadBase thethreadbase){
		super(thethreadbase);
	}
	
	/**
	 * Looks up the registered symbol set by name and throws a CommandException naming it when none
	 * matches.
	 */
	private List getProtocolVersion(String commandsetname){
		Iterator it=ServerRequest.cshv.iterator();
		ChatSymbolHolder csh;
		while(it.hasNext()){
			csh=(ChatSymbolHolder)it.next();
			if (csh.getSymbolSetName().equals(commandsetname)){
				return csh.getSymbolSetVersionV();
			}
		}
		throw new CommandException("error.symbolsetnotfound|"+commandsetname);
	}
	
	/**
	 * Ports are reported only for listeners that are active, and PROTOCOLVERSION only for a
	 * non-empty set name. Without an SSL listener the encryption wish reported is always 4,
	 * whatever the connection's rule.
	 */
	private Map getConnectionInfo(String commandsetname){
		Map retval=new HashMap();
		if (commandsetname!=null && commandsetname.length() > 0)
			retval.put("PROTOCOLVERSION",getProtocolVersion(commandsetname));
		String jvmversion=System.getProperty("java.version");
		retval.put("JVMVERSION",jvmversion);
		retval.put("PORT",new Integer(myserv.getPort()));
		if (myserv.sslListening())
			retval.put("SSLPORT",myserv.get("SSLPORT"));
		if (myserv.utf8Listening())
			retval.put("UTF8MODEPORT",myserv.get("UTF8MODEPORT"));
		if (myserv.sslUtf8Listening())
			retval.put("SSLUTF8MODEPORT",myserv.get("SSLUTF8MODEPORT"));
		if (myserv.objListening())
			retval.put("OBJECTMODEPORT",myserv.get("OBJECTMODEPORT"));
		if (myserv.sslObjListening())
			retval.put("SSLOBJECTMODEPORT",myserv.get("SSLOBJECTMODEPORT"));
		List l=(List)myserv.get("SSLCIPHERS");
		if (l!=null && l.size()>0) retval.put("SSLCIPHERS",l);
		int encwish=mythreadbase.encryptionrule;
		if (!myserv.sslListening()){
			encwish=4;
		}
		retval.put("ENCRYPTIONWISH",
				EncryptionRulesSymbols.instance.numericToSymbol(encwish));
		retval.put("CLIENTIPADDRESS",
				mythreadbase.clienthostip);
		retval.put("CLIENTIPNAME",
				mythreadbase.clienthostname);
		return retval;
	}
	
	/**
	 * Truncates to 40 characters; e.g. a 50-character string keeps its first 40.
	 */
	private void setProvider(String providerstring){
		if (providerstring.length()>40) 
			providerstring=providerstring.substring(0,40);
		mythreadbase.putData("PROVIDER",
				providerstring);
	}

	/**
	 * A string is split on "_": "en_US" gives Locale("en","US") and a third token becomes the
	 * variant. An empty string throws from nextToken. A missing language, or a variant without a
	 * country, is rejected.
	 */
	private void setLocale(Object o){
		if (o instanceof String){
			StringTokenizer str=new StringTokenizer((String)o,"_");
			String lang=str.nextToken();
			String country=str.hasMoreTokens() ? str.nextToken() : "";
			o=( str.hasMoreTokens() ? 
					new Locale(lang,country,str.nextToken()) :
						new Locale(lang,country) );
		}
		Locale lo=(Locale)o;
		String var=lo.getVariant();
		String country=lo.getCountry();
		String language=lo.getLanguage();
		if (language==null || language.length()==0) 
			throw new CommandException("error.locale.nolangdefined");
		else if ((country==null || country.length()==0) && 
				var!=null && var.length()>0) 
			throw new CommandException("error.locale.varwithoutcountry");
		else { // everything okay
			mythreadbase.putProperty("LOCALE",lo);
			// The description keeps only the parts present; e.g. en_US with no variant gives
			// "en_US".
			mythreadbase.putProperty("LOCALEDESCIPTION",
					lo.getLanguage()+
					((country!=null && country.length()>0) ?
						("_"+
						lo.getCountry()+
						(var!=null && var.length()>0 ? "_"+var : ""))
					: ""));
		}
	}

	public ServerReply query(ServerRequest sq) {
		switch(sq.command){
			case 10: // M_QUIT
				mythreadbase.startClosing();
				return new ServerReply(10);
			case 20: // M_EMPTY
				mythreadbase.leaveState();
				return new ServerReply(20);
			case 50: // M_PROTOCOLVERSION
				// The parameter is the symbol set name; an unknown name throws from
				// getProtocolVersion.
				return new ServerReply(20,getProtocolVersion((String)sq.getParam(0)));
			case 53: // M_JVMVERSION
				return new ServerReply(20,System.getProperty("java.version"));
			case 60: // M_OBJECTPORT
				if (myserv.objListening())
					return new ServerReply(20,myserv.get("OBJECTMODEPORT"));
				else
					return new ServerReply(70,"error.objectmodenotavail");
			case 62: // M_GETCONNECTIONINFO
				return new ServerReply(20,getConnectionInfo((String)sq.getParam(0)));
			case 64: // M_SSLPORT
				if (!myserv.sslListening()) 
						return new ServerReply(40,"deny.notlistening");
				return new ServerReply(20,myserv.get("SSLPORT"));
			case 66: // M_SSLCIPHERSV
				v=(List)myserv.get("SSLCIPHERS");
				if (v==null){
					return new ServerReply(70,"error.nociphers");
				} else 
					return new ServerReply(20,v);
			case 70: // M_NOOP
				return new ServerReply(20);
			case 72: // M_GETNR
				return new ServerReply(20,new Integer(mythreadbase.getConnectionNr()));
			case 80: // M_OPENSESSION
				return new ServerReply(20,new Integer(mythreadbase.openSession())); 
			case 82: // M_GETLASTCHILDSESSIONID
				return new ServerReply(20,new Integer(mythreadbase.getLastChildSessionID())); 
			case 85: // M_CLOSESESSION
				mythreadbase.closeSession();
				return new ServerReply(20);
			case 100 : // M_ISLOGGEDIN
				return new ServerReply(20);
			case 110 : // M_SERVERTIME
				return new ServerReply(20,new Long(System.currentTimeMillis()));
			case 120: // M_SETPROVIDER
				setProvider((String)sq.getParam(0));
				return new ServerReply(20);
			case 130: // M_SETLOCALE
				setLocale(sq.getParam(0));
				return new ServerReply(20);
			case 140: // M_SETCLIENTHOSTIPADDRESS
				mythreadbase.setClientAddress((String)sq.getParam(0));
				return new ServerReply(20,mythreadbase.getReportedClientHostDescription());
            // M_SETBURSTSIZE and M_NORMALBURST both set the burst size from an Integer parameter.
            case 200: // M_SETBURSTSIZE
                iparam=((Integer)sq.getParam(0)).intValue();
                mythreadbase.setBurstSize(iparam);
                return new ServerReply(20);
            case 210: // M_SINGLEBURST
				return new ServerReply(20,"hasnoeffect");
            case 235: // M_NORMALBURST
                iparam=((Integer)sq.getParam(0)).intValue();
                mythreadbase.setBurstSize(iparam);
                return new ServerReply(20);
            case 240: // M_BURSTALL
                mythreadbase.setBurstAll(true);
                return new ServerReply(20);
            // Clears both burst-all and burst-next.
            case 250: // M_STOPCURRENTBURST
                mythreadbase.setBurstAll(false);
                mythreadbase.setBurstNext(false);
				return new ServerReply(20);
            case 260: // M_BURSTENABLE
                mythreadbase.setBurstNext(true);
                return new ServerReply(20);
            case 310: // M_SYNCBURST
				return mythreadbase.continueSyncBurst();
            case 340: // M_SELECTADMINCOMMANDS
				// A non-empty OVERRIDEADMINPASSWORD takes precedence over ADMINPASSWORD.
				sparam=myserv.getString("OVERRIDEADMINPASSWORD");
				if (((String)sq.getParam(0))
						.equals(sparam.length()>0 ? sparam : myserv.getString("ADMINPASSWORD"))){ 
					// Switches to state 2 with the server's admin executor before marking the
					// connection authenticated.
					mythreadbase.newState(2,
							myserv.getAdminExecutor(mythreadbase));
					mythreadbase.turnIntoAuthenticated();
					return new ServerReply(20);
				} else {
					return new ServerReply(40,"deny.passwordwrong");
				}
            case 350: // M_SELECTLOGGING
				{
					sparam=(String)sq.getParam(0);
					// Either the logging password or the admin password grants logging access.
					if (sparam.equals(myserv.getString("LOGGINGPASSWORD")) || 
							sparam.equals(myserv.getString("ADMINPASSWORD"))){ 
						// The state is opened first and completed with the server's additional
						// logging executors plus a LoggingExecutor, which is created in a new list
						// when the server supplies none.
						mythreadbase.startNewState(3);
						mythreadbase.turnIntoAuthenticated();
						List l=myserv.getAdditionalLoggingExecutors(mythreadbase);
						if (l==null) l=new LinkedList();
						l.add(new LoggingExecutor(mythreadbase));
						mythreadbase.finishNewState(l);
						return new ServerReply(20);
					} else {
						return new ServerReply(40,"deny.passwordwrong");
					}
				}
			case 432: // M_REGISTERADMINMESSAGES
				// Registering returns false when this executor is already registered, and
				// unregistering returns false otherwise; both cases still answer 20 with an info
				// key.
				return myserv.getLoggerCenter().registerExecutor("ADMINMSG",this) ?
					new ServerReply(20) : new ServerReply(20,"info.allreadyadded");
			case 433: // M_UNREGISTERADMINMESSAGES
				return myserv.getLoggerCenter().unregisterExecutor("ADMINMSG",this) ?
					new ServerReply(20) : new ServerReply(20,"info.stilladded");
			default:
				return null;
		}
	}

}
