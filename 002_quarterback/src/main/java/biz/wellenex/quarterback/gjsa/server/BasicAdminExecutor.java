package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.EncryptionRulesSymbols;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.util.Logger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** <B>class for handling the generic administrative tasks of
 * the GJSA-server.</B>
 * If all method for reading
 * or manipulatong Strings (i.e. getCookedProperties, getCookedProperty and
 * setCookedProperty) are overridden in subclass, the query-method
 * of the subclass can care about the directly number-oriented server/client-
 * transaction-data.
 */
//  cookedproperties sind die Eigenschaften wie sie zum Benutzer gehen
public class BasicAdminExecutor extends CommandExecutor {

  /** use apropriate additional treatments concerning inserting or getting the
   * whole list of properties. After intercepting possible insertion the
   * method storageInsertion will be called after the attribute has been inserted
   */
  public class HandlingIndirections {
    /** converts a stored value into the form sent to the client
     */
    protected Object getToClient(String propname, Object value) {
      return value;
    }

    /**
     * By default the value passes unchanged; a null result makes setCookedProperty remove the
     * property.
     */
    protected Object putFromClient(String propname, Object value) {
      return value;
    }

    protected void storageInsertion(String propname,Object value) {}

    /** called after the properties have been saved, with the names
     * of the properties changed since the last save
     */
    protected void storageSaving(Vector propnames) {}
  }

  /** logger for messages of the administrative tasks, may be null
   */
  protected Logger mess=myserv.getLogger("MESS");
  protected ChangeListener mycl=null;

  /** r/w, list of indirections for getting and putting
   * data through the several get and put methods,
   * in order to have them changed over several administrative classes derived
   * from this one during run-time, elements of it are of class HandlingIndirections
   * above
   */
  private Vector indirlist;

  /** includes names of the changed properties from new setting
   * in setCookedProperty, used for callbacks over
   * HandlingIndirections in storageSaving to save them selectively
   * and reset in neccessary places.
   */
  private Vector changedprops;

  /**
   * This is shared by all instances and translates encryption rule symbols to numbers and back.
   */
  private static EncryptionRulesSymbols ers=new EncryptionRulesSymbols();

  /** r/w, list of properties and their constraints,
   * taken from the save names of the server
   */
  private Hashtable properties;

  /** Name of Logger to use for message-logging of this administrative tasks,
   * may be null
   */
  private String configloggername;

  public BasicAdminExecutor(ServerThreadBase thethreadbase) {
    this(thethreadbase,null);
  }

  public BasicAdminExecutor(ServerThreadBase thethreadbase,
                            String configloggernamex) {
    super(thethreadbase);
    configloggername=configloggernamex;
    properties=new Hashtable();
    // The save names are read as a flat list of pairs: property name, then its constraint string.
    Vector pv=myserv.getSaveNames();
    for (int i=0;i<pv.size();i+=2) {
      properties.put(pv.get(i),pv.get(i+1));
    }
    indirlist=new Vector();
    // This first indirection translates ENCRYPTIONRULES and applies logging settings to the log
    // writer immediately.
    addHandlingIndirections(new HandlingIndirections() {
          protected Object getToClient(String propname,Object value) {
            if ("ENCRYPTIONRULES".equals(propname)) {
	      return createReturnableEncryptionRules((Vector)value);
            }
	    else
	      return value;
          }

          protected Object putFromClient(String propname,Object value) {
            if ("ENCRYPTIONRULES".equals(propname)) { // translate between symbol and number as needed
              Vector v=(Vector) value;
              // Rules are a flat list of pairs: even positions must be Strings, odd positions a
              // symbol or an Integer. Symbols are uppercased, turned into their number and written
              // back into the same vector; a negative number is rejected.
              for (int i=0;i<v.size();i+=2) {if (!(v.get(i) instanceof String))
		  throw new CommandException("error.wrongdatatype");}
              for (int i=1;i<v.size();i+=2)
		if (v.get(i) instanceof String) {
		  Integer iv=new Integer(ers.symbolToNumeric(((String)v.get(i)).toUpperCase()));
		  if (iv==null||iv.intValue()<0) throw new CommandException("error.wrongdatatype");
		  v.setElementAt(iv,i);
		} else if (!(v.get(i) instanceof Integer))
		    throw new CommandException("error.wrongdatatype");
              return v;
             } else if ("CONSOLELOGGING".equals(propname))
		 myserv.logfilewriter.setConsoleOut(((Boolean) value).booleanValue());
		else if ("FILELOGGING".equals(propname))
		    myserv.logfilewriter.setFileLogging(((Boolean) value).booleanValue());
		else if ("LOGFILENAME".equals(propname))
		    myserv.logfilewriter.setFilename((String) value);
            return value;
          }
        });
    changedprops=new Vector();
  }

  /** add new functions for changing behaviour.<br>
   * After intercepting a storageInsertion operation via hi,
   * the HandlingIndirections hi will be called last.
   * The indirections are applied in the order they were added,
   * i.e. addHandlingIndrections(a); addHandlingIndirections(b);
   * will be called via b.(a.()).
   */
  protected void addHandlingIndirections(HandlingIndirections hi) {
    // Indirections run in the order added, so the built-in one from the constructor always runs
    // first.
    indirlist.add(hi);
  }

  protected Object getToClient(String propname, Object value) {
    for (Enumeration enu=indirlist.elements();enu.hasMoreElements();)
      value=((HandlingIndirections)enu.nextElement()).getToClient(propname,value);
    return value;
  }

  protected Object putFromClient(String propname, Object value) {
    for (Enumeration enu=indirlist.elements();enu.hasMoreElements();)
      value=((HandlingIndirections)enu.nextElement()).putFromClient(propname,value);
    return value;
  }

  protected void storageInsertion(String propname, Object value) {
    for (Enumeration enu=indirlist.elements();enu.hasMoreElements();)
      ((HandlingIndirections)enu.nextElement()).storageInsertion(propname,value);
  }

  protected void storageSaving(Vector propnames) {
    for (Enumeration enu=indirlist.elements();enu.hasMoreElements();)
      ((HandlingIndirections)enu.nextElement()).storageSaving(propnames);
  }

  /** translate encryptionrules numeric back to symbols for the admin clients,
   * used through getToClient
   */
  public static Vector createReturnableEncryptionRules(Vector x) {
    // The clone is shallow; only odd positions are replaced, so the stored vector keeps its
    // numbers.
    Vector v=(Vector) x.clone();
    for (int i=1;i<v.size();i+=2)
      v.setElementAt(ers.numericToSymbol((Integer)v.get(i)),i);
    return v;
  }
  
  /** Retrieve all the properties currently set and possibly interesting for the administrator
   * Used from query if 510 is sent.
   * The values are taken from myserv and converted via getCookedProperty.
   */
  public Hashtable getCookedProperties() {
    Hashtable retval=new Hashtable();
    for (Enumeration enu=properties.keys();enu.hasMoreElements();) {
      String key=(String)enu.nextElement();
      try {
	// Hashtable rejects a null value, so properties that are internal or unset are left out
	// through this exception.
	retval.put(key,getCookedProperty(key));
      } catch(NullPointerException npe) {}
    }
    return retval;
  }

  /** retrieve only single property of the which are currently set for the administrator
   * from myserv, converted via getToClient
   * @param key the name of the property which gets retrieved
   * @return null, if property is not set in myserv or is just data internal to the server
   */
  public Object getCookedProperty(String key) {
    Object retval=null;
    String constraints=(String) properties.get(key);
    Object o=myserv.get(key);
    // && binds tighter than ||: null is returned when the constraints contain "D" or when myserv
    // holds no value.
    if (constraints!=null&&constraints.indexOf("D")>=0||o==null)
      retval=null; // just data internal to server
    else
      retval=getToClient(key,o);
    return retval;
  }

  /** Modifies single properties of the which are currently set for the administrator
   * in myserv, after converting the value via putFromClient.
   * @param key the name of the property which gets changed
   * @param property the value which this property gets set to (may be null,
   * which removes the property); its type is checked against the constraints
   * of the property
   * @exception CommandException if the property is unknown or of the wrong type
   */
  public void setCookedProperty(String key, Object property) {
    if (properties.containsKey(key)) {
      // Translation comes before the type check, so constraints apply to the translated value,
      // e.g. rule symbols already turned into Integers.
      property=putFromClient(key,property);
      if (property==null) { // delete entry
	Object oldval=myserv.get(key);
	// Removing a property that is not set changes nothing and is not recorded as changed.
	if (oldval!=null) {
	  myserv.remove(key);
	  storageInsertion(key,null);
          if (!changedprops.contains(key))
	    changedprops.add(key);
        }
      } else {
	String constraints=(String) properties.get(key);
	// Constraint letters demand a type: "S" String, "I" Integer, "B" Boolean.
	if (constraints.indexOf("S")>=0&&!(property instanceof String)
	    ||constraints.indexOf("I")>=0&&!(property instanceof Integer)
	    ||constraints.indexOf("B")>=0&&!(property instanceof Boolean))
	  throw new CommandException("error.propertyclasscast");
	Object oldval=myserv.get(key);
	// An equal value is not stored again and not recorded as changed.
	if (!property.equals(oldval)) {
	  myserv.put(key,property);
	  storageInsertion(key,property);
          if (!changedprops.contains(key))
	    changedprops.add(key);
        }
      }
    } else
      throw new CommandException("error.propertyunknown");
  }

  public ServerReply query(ServerRequest sq) {
    switch (sq.command) {
      case 500: // get property names and their constraints
	 return mythreadbase.initBurstableReply(new VectorBurstMaker(myserv.getSaveNames()));
      case 510: // get all administrative properties in one go
         return new ServerReply(20,getCookedProperties());
      case 520: // get one only property
         return new ServerReply(20,
	      getCookedProperty((String)sq.getParam(0)));
      case 530: // set one only property
	 if (sq.getParamCount()==2) {
	   // Only here is the name uppercased; 520 looks the key up as sent.
	   setCookedProperty(((String)sq.getParam(0)).toUpperCase(),
				sq.getParam(1));
	   return new ServerReply(20);
	 } else
           return new ServerReply(70,"error.notenoughparameters");
      case 540: // save changed properties
	try {
	  // Saving runs when something changed or FORCESAVE is set, and FORCESAVE is removed after one
	  // save. If saveToFile throws, changedprops is kept so the next 540 saves again.
	  if (changedprops.size()>0||myserv.getBoolean("FORCESAVE",false)) {
	    myserv.saveToFile();
	    // storageSaving receives the same vector that is cleared right after; a
	    // HandlingIndirections that keeps it must copy it.
	    storageSaving(changedprops);
	    changedprops.clear();
	    myserv.remove("FORCESAVE");
	    return new ServerReply(20);
	  } else
	    return new ServerReply(20,"info.nothingstored");
	} catch (IOException ioe) {
	  throw new CommandException("error.saving["+ioe.toString()+"]");
	}
      case 550: // End current server
	myserv.exitRequest(false,0,configloggername);
	return new ServerReply(20);
      case 560: // End current server after serving open connections
	myserv.exitRequest(false,1,configloggername);
	return new ServerReply(20);
      case 570: // queued/ asked end of current server
	  // The parameter must be an Integer; anything else throws ClassCastException.
	  myserv.exitRequest(false,((Integer)sq.getParam(0)).intValue(),configloggername);
	return new ServerReply(20);
      case 580: { // Reopen Log-File
	  try {
	    myserv.logfilewriter.openOutputFile();
	  } catch (IOException ioe) {
	    mess.logObject("While reinitializing log file: "+ioe);
	    return new ServerReply(70, ioe.toString());
	  }
	  return new ServerReply(20);
	}
      case 590: { // restart services
	  myserv.restartServices();
	  return new ServerReply(20);
	}
      default:
	// null marks a command not handled by this executor.
	return null;
    }
  }

  /** reporting to external system (i.e. server-loop)
   * in order to eventually have messages over the administration to handle
   */
  public void addChangeListener(ChangeListener cl) {
    // Only one listener is kept; a new one replaces the previous.
    mycl=cl;
  }
} // end of class BasicAdminExecutor
