package biz.wellenex.quarterback.gjsa;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
* Reads ServerEnvelopes from a connection in object mode. Only the classes
* that the string mode can carry as well are accepted: the envelopes
* themselves, the java.lang, java.util and java.net classes, this library's
* own classes and exceptions. Any other class is refused before it is loaded
* into an object.
*/
public class ServerEnvelopeInputStream extends ObjectInputStream{

	public ServerEnvelopeInputStream(InputStream in) throws IOException{
		super(in);
	}

	protected Class resolveClass(ObjectStreamClass desc)
	 throws IOException, ClassNotFoundException{
		// the class is found, but not initialized
		Class c=super.resolveClass(desc);
		Class e=c;
		while(e.isArray())
			e=e.getComponentType();
		String n=e.getName();
		String p=n.substring(0,Math.max(0,n.lastIndexOf('.')));
		if(e.isPrimitive() || p.equals("java.lang") || p.equals("java.util")
		 || p.equals("java.net") || n.startsWith("biz.wellenex.")
		 || Throwable.class.isAssignableFrom(e))
			return c;
		throw new InvalidClassException(n,"not accepted on a GJSA connection");
	}
}
