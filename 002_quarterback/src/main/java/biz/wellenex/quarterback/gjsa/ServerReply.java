package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * A ServerReply represents a reply which the server might send. That reply is
 * typed (meaning it has a integer "type") and has its parameter hold in the
 * "result" <tt>Object</tt>.
 * <p>
 * The connection class must use the static method addChatSymbolHolder(...) to
 * set the right symbol set before the first operations are done.
 */
public final class ServerReply implements Serializable {

	private static Logger mess = null;

	public static void setLogger(Logger m) {
		mess = m;
	}

	/**
	 * Registered symbol sets are searched in insertion order, and the first one that knows a code
	 * or name wins. Registration order therefore decides which protocol view applies.
	 */
	static java.util.Vector cshv = new java.util.Vector();

	public static void addChatSymbolHolder(biz.wellenex.quarterback.gjsa.ChatSymbolHolder cshx) {
		String name = cshx.getSymbolSetName();
		// A holder that is already in the list, by equals, is only logged and not added again.
		if (!cshv.contains(cshx)) {
			int[] v = cshx.getSymbolSetVersion();
			StringBuffer sb = new StringBuffer();
			// The version is joined with dots, so {2, 1, 0} is logged as "v2.1.0"; an empty array
			// logs just "v".
			for (int i = 0; i < v.length; i++) {
				sb.append(v[i]);
				if (i < v.length - 1) {
					sb.append(".");
				}
			}
			if (mess != null) {
				mess.logObject("ServerReply: inserting " + name + " v" + sb.toString());
			}
			cshv.add(cshx);
		} else {
			if (mess != null) {
				mess.logObject("ServerReply: not inserting " + name);
			}
		}
	}

	static ResourceBundle rb = null;

	/**
	 * Set alternate resource bundle.
	 *
	 * @param rbx The resourcebundle.
	 */
	public static void setResourceBundle(ResourceBundle rbx) {
		rb = rbx;
	}

	public int type = 0;
	public Object result = null;
	public boolean showparam = true;


	public ServerReply(int t) {
		type = t;
	}

	public ServerReply(int t, Object o) {
		this(t);
		result = o;
	}

	public ServerReply(int t, Object o, boolean sp) {
		this(t);
		result = o;
		showparam = sp;
	}

	/**
	 * Ask for the type (in numeric form).
	 */
	public int getReplyType() {
		return type;
	}

	/**
	 * Ask for the result (Object form)
	 *
	 * @return May return null!
	 */
	public Object getResult() {
		return result;
	}

	/**
	 * Ask for the human readable result.
	 */
	public Object getMessageResult() {
		try {
			if (result instanceof Vector) {
				Vector vres = (Vector) result;
				if (vres.size() > 0 && vres.get(0) instanceof String) {
					String v0 = (String) vres.get(0);
					if (rb == null) {
						// The bundle is loaded lazily and held statically, so one bundle serves
						// every reply unless setResourceBundle replaced it first.
						rb = RB.getBundle(this);
					}
					// The first vector element is the bundle key, and the whole vector is passed
					// to MF.format as arguments.
					return MF.format(rb.getString(v0), vres, true);
				}
			} else if (result instanceof String) {
				String s = (String) result;
				if (rb == null) {
					rb = RB.getBundle(this);
				}
				return rb.getString(s);
			}
		} catch (MissingResourceException | NullPointerException e) {
		}
		// A missing key or a null met during lookup falls through here, so the caller gets the
		// untranslated result instead of an exception.
		return result;
	}

	/**
	 * Ask for the human readable reply type.
	 */
	public String replyTypeName() {
		Enumeration enu = cshv.elements();
		ChatSymbolHolder csh;
		String retval = null;
		while (retval == null && enu.hasMoreElements()) {
			csh = (ChatSymbolHolder) (enu.nextElement());
			retval = csh.numericToSymbol(type);
		}
		// An unregistered type, or no registered sets at all, yields e.g. "unknown (42)" for type
		// 42.
		if (retval == null) {
			retval = new StringBuffer().append("unknown (").append(type).append(")").toString();
		}
		return retval;
	}

	/**
	 * Return the numeric code of the named reply (so it will be the right view
	 * on the version!)
	 */
	public static int getReplyNum(String n) {
		String name = n.toUpperCase();
		Enumeration enu = cshv.elements();
		ChatSymbolHolder csh;
		int retval = -1;
		while (retval == -1 && enu.hasMoreElements()) {
			csh = (ChatSymbolHolder) (enu.nextElement());
			retval = csh.symbolToNumeric(name);
		}
		return retval;
	}

	public String toString() {
		String retval = "[ServerReply {" + replyTypeName() + "}";
		if (result != null) {
			retval += " " + result.toString();
		}
		retval += "]";
		return retval;
	}//toString
}//class ServerReply
