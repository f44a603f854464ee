package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A ServerRequest is a (typed) command sent to the server. Its parameters are
 * coded in an <tt>Object[]</tt>.
 * <p>
 * The connection class must use the static method addChatSymbolHolder(...) to
 * set the right symbol set before the first operations are done.
 */
public final class ServerRequest implements Serializable {

	private static Logger mess = null;

	public static void setLogger(Logger m) {
		mess = m;
	}

	/**
	 * This list is separate from the one in ServerReply, so each class must be given its holders
	 * on its own.
	 */
	public static java.util.Vector cshv = new java.util.Vector();

	public static void addChatSymbolHolder(ChatSymbolHolder cshx) {
		String name = cshx.getSymbolSetName();
		// A holder that is already in the list, by equals, is only logged and not added again.
		if (!cshv.contains(cshx)) {
			int[] v = cshx.getSymbolSetVersion();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < v.length; i++) {
				sb.append(v[i]);
				if (i < v.length - 1) {
					sb.append(".");
				};
			};
			if (mess != null) {
				mess.logObject("ServerRequest: inserting " + name + " v" + sb.toString());
			};
			cshv.add(cshx);
		} else {
			if (mess != null) {
				mess.logObject("ServerRequest: not inserting " + name);
			};
		}
	} //addChatSymbolHolder

	public int command = 0;
	public Object[] param = null;

	/** Parameterless constructor. Use with <def>setCommand(...)</def> and <def>setParam(...)</def>. */
	public ServerRequest() {
	}
	
	public ServerRequest(int c) {
		command = c;
	}

	public ServerRequest(int c, Object[] x) {
		this(c);
		param = x;
	}

	public ServerRequest(int c, Object p1) {
		this(c);
		param = new Object[1];
		param[0] = p1;
	}

	public ServerRequest(int c, Object p1, Object p2) {
		this(c);
		param = new Object[2];
		param[0] = p1;
		param[1] = p2;
	}

	public ServerRequest(int c, Object p1, Object p2, Object p3) {
		this(c);
		param = new Object[3];
		param[0] = p1;
		param[1] = p2;
		param[2] = p3;
	}

	public ServerRequest(int c, Object p1, Object p2, Object p3, Object p4) {
		this(c);
		param = new Object[4];
		param[0] = p1;
		param[1] = p2;
		param[2] = p3;
		param[3] = p4;
	}

	/**
	 * Tell protocol version used, taken from the first registered symbol set
	 * that reports one.
	 * 
	 * @return A Vector containing Integers; empty if no version is known.
	 */
	public Vector getVersion() {
		// The version comes from the first holder returning a non-null array; later holders are
		// not consulted.
		int[] va = (int[]) null;
		Enumeration enu = cshv.elements();
		while (va == null && enu.hasMoreElements()) {
			va = ((ChatSymbolHolder) (enu.nextElement())).getSymbolSetVersion();
		} //while
		Vector v = new Vector();
		if (va != null) {
			for (int i = 0; i < va.length; i++) {
				// For {2, 1} the result is a Vector holding Integer 2 and Integer 1.
				v.add(new Integer(va[i]));
			}
			return v;
		} else {
			return v;
		}
	} //getVersion

	/**
	 * Ask for the human readable command name.
	 */
	public String getCommandName() {
		Enumeration enu = cshv.elements();
		ChatSymbolHolder csh;
		String retval = null;
		while (retval == null && enu.hasMoreElements()) {
			csh = (ChatSymbolHolder) (enu.nextElement());
			retval = csh.numericToSymbol(command);
		} //while
		if (retval == null) {
			retval = new StringBuffer().append("unknown (").append(command).append(")").toString();
		}
		return retval;
	}

	/**
	 * Return the numeric code of the named command (so it will be the right
	 * view on the version!)
	 */
	public static int getCommandNum(String n) {
		// Names are matched upper-cased. -1 is returned when no registered set knows the name or
		// none is registered.
		String name = n.toUpperCase();
		Enumeration enu = cshv.elements();
		ChatSymbolHolder csh;
		int retval = -1;
		while (retval == -1 && enu.hasMoreElements()) {
			csh = (ChatSymbolHolder) (enu.nextElement());
			retval = csh.symbolToNumeric(name);
		} //while
		return retval;
	}

	public String toString() {
		String retval = "[ServerRequest <" + getCommandName() + ">";
		if (param != null) {
			retval += " param: {";
			// Two params "a" and null give "[ServerRequest <NAME> param: {a,NULL}]".
			for (int i = 0; i < param.length; i++) {
				retval += (param[i] == null ? "NULL" : param[i].toString())
						+ (i < param.length - 1 ? "," : "}");
			}
		}
		retval += "]";
		return retval;
	}//toString
	
	public void setCommand(int cmd) {
		this.command = cmd;
	}
	
	/** Get the command.
	 */
	public int getCommand() {
		return command;
	}
	
	public void setParam (Object[] prms) {
		this.param = prms;
	}
		
	/**
	 * Set exactly one parameter
	 * @param i index (starts with 0)
	 * @param prms the parameter value
	 */
	public void setParam (int i, Object prms) {
		// Writes into the existing array, so param must be set and i must be in range. Otherwise
		// this throws NullPointerException or ArrayIndexOutOfBoundsException.
		this.param[i] = prms;
	}
		
	/** Reuse this request with a new command and parameters; only valid within a single request/reply cycle. */
	public ServerRequest setCmdAndParams (int cmd, Object[] params) {
		this.command = cmd;
		this.param = params;
		return this;
	}
	
	/**
	 * Return parameter in a safe call manner, ie. when querying a parameter that does not exist, return null (which is the same return, as when the parameter was set null instead of a value inside).
	 * @return parameter at position (starts with 0) or null.
	 */
	public Object getParam(int i/*starts with 0*/) {
		// Any index at or past the end gives null, but a negative i still reaches the array and
		// throws.
		if (param == null || param.length <= i) {
			return null;
		} else {
			return param[i];
		}
	}
	
	/**
	 * Return number of parameters.
	 */
	public int getParamCount() {
		// A null array counts as zero parameters.
		return ((param == null) ? 0 : param.length);
	}
}//class ServerRequest
