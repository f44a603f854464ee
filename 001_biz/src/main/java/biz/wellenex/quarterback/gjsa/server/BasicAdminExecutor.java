/*
 * Runs the administrative commands of a connection: reading and changing server properties, saving
 * the configuration, stop and restart requests, log file reinitialization and admin broadcast
 * messages. Each saveable property name has a constraint string taken from the server's save
 * names. Values pass through a chain of HandlingIndirections, which converts them between client
 * and server form on reads and writes and is notified of stored and saved changes. Keys changed
 * since the last save are collected in changedprops, and M_SAVECONFIGURATION uses that list to
 * decide whether to write.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.EncryptionRulesSymbols;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BasicAdminExecutor extends CommandExecutor{
	/**
	 * Shared converter between symbolic and numeric encryption rule values.
	 */
	private static EncryptionRulesSymbols ers=new EncryptionRulesSymbols();
	protected Logger mess=myserv.getLogger("MESS");
	protected ChangeListener mycl=null;
	/**
	 * HandlingIndirections applied in insertion order; each one receives the value returned by the
	 * one before it.
	 */
	private List indirlist;
	/**
	 * Keys changed since the last successful save, each listed once.
	 */
	private List changedprops;
	/**
	 * Maps each saveable property name to its constraint letters. "D" hides a value from reads; on
	 * writes, "S", "I" and "B" require a String, Integer or Boolean value.
	 */
	private Map properties;
	private String configloggername;
	
	/**
	 * Identity hooks; subclasses override only the conversions or notifications they need.
	 */
	public class HandlingIndirections{
		protected Object getToClient(String propname,Object value){
			return value;
		}
		
		protected Object putFromClient(String propname,Object value){
			return value;
		}

		protected void storageInsertion(String propname,Object value){
		}

		protected void storageSaving(List propnames){
		}
	}

	public BasicAdminExecutor(ServerThreadBase thethreadbase){
		this(thethreadbase,null);
	}
	
	/**
	 * getSaveNames is read as a flat list alternating name and constraint, e.g. [A, "S", B, "ID"]
	 * gives A→"S" and B→"ID", so its length must be even.
	 */
	public BasicAdminExecutor(ServerThreadBase thethreadbase,String configloggernamex){
		super(thethreadbase);
		configloggername=configloggernamex;
		properties=new HashMap();
		List pv=myserv.getSaveNames();
		for(int i=0;i<pv.size();i+=2){
			properties.put(pv.get(i),pv.get(i+1));
		}
		indirlist=new ArrayList();
		// Built-in indirection: ENCRYPTIONRULES is a list of pairs whose odd positions hold rule
		// values. These are numeric on the server and symbolic toward the client. The logging
		// properties take effect on the log writer as soon as a value passes through here.
		addHandlingIndirections(new HandlingIndirections(){
			protected Object getToClient(String propname,Object value){
				if ("ENCRYPTIONRULES".equals(propname)){
					return createReturnableEncryptionRules((List)value);
				}
				return value;
			}
			
			protected Object putFromClient(String propname,Object value){
				if ("ENCRYPTIONRULES".equals(propname)){
					Integer iv;
					List v=(List)value;
					// Every even position must be a String.
					for(int i=0;i<v.size();i+=2){
						if (!(v.get(i) instanceof String))
							throw new CommandException("error.wrongdatatype");
					}
					for(int i=1;i<v.size();i+=2){
						if (v.get(i) instanceof String){
							// Symbols are matched in upper case; a negative result means the
							// symbol is unknown and is rejected.
							iv=new Integer(ers.symbolToNumeric(((String)v.get(i)).toUpperCase()));
							if (iv==null || iv.intValue()<0) 
								throw new CommandException("error.wrongdatatype");
							// Converts in place, so the list the client sent is modified.
							v.set(i,iv);
						} else if (!(v.get(i) instanceof Integer)) 
							throw new CommandException("error.wrongdatatype");
					}
					return v;
				} else if ("CONSOLELOGGING".equals(propname)){
					myserv.logfilewriter.setConsoleOut(((Boolean)value).booleanValue());
				} else if ("FILELOGGING".equals(propname)){
					myserv.logfilewriter.setFileLogging(((Boolean)value).booleanValue());
				} else if ("LOGFILENAME".equals(propname)){
					myserv.logfilewriter.setFilename((String)value);
				}
				return value;
			}
		});
		changedprops=new ArrayList();
	}
	
	protected void addHandlingIndirections(HandlingIndirections hi){
		indirlist.add(hi);
	}
	
	/**
	 * Chains every indirection over the value, feeding each result to the next.
	 */
	protected Object getToClient(String propname,Object value){
		Iterator it=indirlist.iterator();
		while(it.hasNext()){
			value=((HandlingIndirections)it.next()).getToClient(propname,value);
		}
		return value;
	}
	
	protected Object putFromClient(String propname,Object value){
		Iterator it=indirlist.iterator();
		while(it.hasNext()){
			value=((HandlingIndirections)it.next()).putFromClient(propname,value);
		}
		return value;
	}

	protected void storageInsertion(String propname,Object value){
		Iterator it=indirlist.iterator();
		while(it.hasNext()){
			((HandlingIndirections)it.next()).storageInsertion(propname, value);
		}
	}

	protected void storageSaving(List propnames){
		Iterator it=indirlist.iterator();
		while(it.hasNext()){
			((HandlingIndirections)it.next()).storageSaving(propnames);
		}
	}

	/**
	 * Works on a copy so the stored numeric list is unchanged; e.g. ["x", 2] becomes ["x", symbol
	 * for 2].
	 */
	public static List createReturnableEncryptionRules(List x){
		List v=new ArrayList(x);
		for(int i=1;i<v.size();i+=2) {
			v.set(i,ers.numericToSymbol(((Integer)v.get(i)).intValue()));
		}
		return v;
	}
	
	/**
	 * Keys whose value is hidden or unset come back as null and are left out of the result.
	 */
	public Map getCookedProperties(){
		Map retval=new HashMap();
		Iterator it=properties.keySet().iterator();
		String key;
		Object value;
		while(it.hasNext()){
			key=(String)it.next();
			value=getCookedProperty(key);
			if (value!=null) retval.put(key, value);
		}
		return retval;
	}
	
	/**
	 * Returns null both for properties marked "D" and for properties without a value.
	 */
	public Object getCookedProperty(String key){
		String constraints=((String)properties.get(key));
		Object o=myserv.get(key);
		if ((constraints!=null && constraints.indexOf("D")>=0) || o==null) return null;
		return getToClient(key, o);
	}

	/**
	 * A value that converts to null removes the property; it counts as a change only when a value
	 * was present. Other values must fit the constraint letters and are stored only when they
	 * differ from the current value by equals, so setting an identical value leaves changedprops
	 * untouched. Unknown keys are rejected.
	 */
	public void setCookedProperty(String key,Object property) {
		if (properties.containsKey(key)){
			property=putFromClient(key,property);
			if (property==null){
				Object oldval=myserv.get(key);
				if (oldval!=null){
					myserv.remove(key);
					storageInsertion(key, null);
					if (!changedprops.contains(key)) changedprops.add(key);
				}
			} else {
				String constraints=((String)properties.get(key));
				if ((constraints.indexOf("S")>=0 && !(property instanceof String)) 
					||
					(constraints.indexOf("I")>=0 && !(property instanceof Integer))
					||
					(constraints.indexOf("B")>=0 && !(property instanceof Boolean))){		
					throw new CommandException("error.propertyclasscast");
				}
				Object oldval=myserv.get(key);
				if (!property.equals(oldval)){
					myserv.put(key,property);
					storageInsertion(key, property);
					if (!changedprops.contains(key)) changedprops.add(key);
				}
			}
		} else {
			throw new CommandException("error.propertyunknown");
		}
	}

	/**
	 * Only the message type, as text, goes into a 191 reply on the ADMINMSG logger, which reaches
	 * executors registered through M_REGISTERADMINMESSAGES.
	 */
	private void sendAdminMessage(Object messagetype,Map params){
		Map m=new HashMap();
		m.put("MESSAGE",messagetype.toString());
		myserv.getLoggerCenter().getLogger("ADMINMSG").logObject(
				new ServerReply(191,m));		
	}

	/**
	 * Returns null for any command number not handled here.
	 */
	public ServerReply query(ServerRequest sq) {
		switch(sq.command){
			case 482: // M_ADMINMESSAGE
				sendAdminMessage(sq.getParam(0),(Map)sq.getParam(1));
				return new ServerReply(20);
			case 500: // M_LISTPROPERTYNAMES
				return mythreadbase.initBurstableReply(new ListBurstMaker(myserv.getSaveNames()));
			case 510: // M_LISTPROPERTIES
				return new ServerReply(20,getCookedProperties());
			case 520: // M_GETPROPERTY
				return new ServerReply(20,getCookedProperty((String)sq.getParam(0)));
			case 530: // M_SETPROPERTY
				if (sq.getParamCount()==2){
					// The key is upper-cased before lookup, so names are case-insensitive when
					// set, while M_GETPROPERTY uses the key as sent.
					setCookedProperty(((String)sq.getParam(0)).toUpperCase(),sq.getParam(1));
					return new ServerReply(20);
				} else
					return new ServerReply(70,"error.notenoughparameters");
			case 540: // M_SAVECONFIGURATION
				try {
					// Writes only when something changed or FORCESAVE is set. After the write the
					// indirections are told which keys were saved, then the list and the FORCESAVE
					// flag are cleared.
					if (changedprops.size()>0 ||
							myserv.getBoolean("FORCESAVE",false)){
						myserv.saveToFile();
						storageSaving(changedprops);
						changedprops.clear();
						myserv.remove("FORCESAVE");
						return new ServerReply(20);
					} else {
						return new ServerReply(20,"info.nothingstored");
					}
				} catch (IOException ioe){
					throw new CommandException("error.saving["+ioe.toString()+"]");
				}
			case 550: // M_STOPSERVICESWITHEXITVALUE
				// Optional parameters are an Integer, defaulting to 0, and a String, defaulting to
				// null; only the second argument distinguishes this from M_STOPSERVICESFORRESTART.
				myserv.exitRequest(false,0,configloggername,
						sq.getParamCount() > 0 ? 
								((Integer)sq.getParam(0)).intValue() : 0,
						sq.getParamCount() > 1 ? 
								(String)sq.getParam(1) : null);
				return new ServerReply(20);
			case 560: // M_STOPSERVICESFORRESTART
				myserv.exitRequest(false,1,configloggername,
						sq.getParamCount() > 0 ? 
								((Integer)sq.getParam(0)).intValue() : 0,
						sq.getParamCount() > 1 ? 
								(String)sq.getParam(1) : null);
				return new ServerReply(20);
			case 570: // M_STOPSERVICESWITHEXITTYPE
				// The first parameter is required here and supplies the second exit argument; the
				// remaining ones shift one position to the right.
				myserv.exitRequest(false,((Integer)sq.getParam(0)).intValue(),configloggername,
						sq.getParamCount() > 1 ? 
								((Integer)sq.getParam(1)).intValue() : 0,
						sq.getParamCount() > 2 ? 
								(String)sq.getParam(2) : null);
				return new ServerReply(20);
			case 575: // M_STOPEXITPROCESS
				myserv.stopExitProcess();
				return new ServerReply(20);
			case 580: // M_REINITLOGFILE
				try {
					// A failure is logged to the MESS logger and returned to the client as a 70
					// reply.
					myserv.logfilewriter.openOutputFile();
				} catch (IOException e) {
					mess.logObject("While reinitializing log file: "+e);
					return new ServerReply(70,e.toString());
				}
				return new ServerReply(20);
			case 590: // M_RESTARTSERVICES
				myserv.restartServices();
				return new ServerReply(20);
			default:
				return null;
		}
	}

	public void addChangeListener(ChangeListener cl){
		mycl=cl;
	}

}
