package biz.wellenex.quarterback.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is supposed to hold convenience methods that help writing
 * and reading stuff to and from DOM objects.
 */
public final class DOMHelp {

    /**
     * Reads the NodeList as it is at each call; removal through the iterator is not supported.
     */
    private static final class NodeListIterator implements Iterator {

	private NodeList nl;
	private int pos;

	public NodeListIterator(NodeList nl) {

	    this.nl = nl;
	    pos = 0;
	}

	public void remove() {
	    throw new UnsupportedOperationException();
	}

	public boolean hasNext() {
	    return pos < nl.getLength();
	}

	public Object next() {
	    return nl.item(pos++);
	}
    }

    private DOMHelp() {
    }

    /** Creates an Iterator instance that runs over the nodes of the given
     * list.
     */
    public static Iterator getNodeListIterator(NodeList nl) {
	return new NodeListIterator(nl);
    }

    /** Finds the first child of n with the given name. If not found, returns null.
     */
    public static Node findLeaf(Node n, String name) {
	// Searches only direct children and returns the first match in document order. getNodeName
	// includes any namespace prefix.
	Iterator it = getNodeListIterator(n.getChildNodes());
	Node retval;

	while (it.hasNext()) {

	    retval = (Node) it.next();

	    if (retval.getNodeName().equals(name)) {
		return retval;
	    }
	}

	return null;
    }

    public static Node findLeaf(Node n, String[] names) {

	// Walks the path one level per name. It returns null as soon as a step is missing, and returns
	// n itself for an empty array.
	for (int i = 0; i < names.length && n != null; i++) {

	    n = findLeaf(n, names[i]);
	}

	return n;
    }

    /** Tests if given nodename (without namespace!!) is matched by nodes
     * nodename.
     */
    public static boolean isNode(String nodename, Node node) {
	return nodename.equals(node.getNodeName());
    }

    /** Creates a single text element. You can use this method to write
     * a String value to an XML/DOM object.
     */
    public static Element createSingleTextElement(Document doc, String name, String value) {
	Element retval = doc.createElement(name);

	if (value != null) {
	    retval.appendChild(doc.createTextNode(value));
	}
	return retval;
    }

    /** Parses a date of the form YYYY-MM-DDTHH:MM:SS.
     */
    public static EDate createEDate(String nodevalue) {
	// Fractional seconds after '.' are never read. A missing part throws NoSuchElementException,
	// and a suffix glued to the seconds, such as "Z", throws NumberFormatException.
	StringTokenizer str = new StringTokenizer(nodevalue, "-T:.");
	int year = Integer.parseInt(str.nextToken());
	int month = Integer.parseInt(str.nextToken());
	int day = Integer.parseInt(str.nextToken());
	int hour = Integer.parseInt(str.nextToken());
	int minute = Integer.parseInt(str.nextToken());
	int second = Integer.parseInt(str.nextToken());

	return new EDate(year, month, day, hour, minute, second);
    }

    public static Element propertiesToXML(Document doc, String elementname, Properties p) {

	Element retval = doc.createElement(elementname);
// sort keys
	List keys = new ArrayList(p.keySet());
	// Sorting makes the element order independent of the hash order of the Properties.
	Collections.sort(keys);

	Element elem;
	String key;

	for (Iterator it = keys.iterator(); it.hasNext();) {
	    key = (String) it.next();
	    // A null value gives an element without text, which xmlToProperties reads back as "".
	    elem = createSingleTextElement(doc, "Value", p.getProperty(key));
	    elem.setAttribute("Key", key);
	    retval.appendChild(elem);
	}

	return retval;
    }

    public static Properties xmlToProperties(Element father, Properties p) {
	Iterator it = getNodeListIterator(father.getChildNodes());
	Node n;
	String key;
	Node firstchild;
	String firstnodevalue;

	while (it.hasNext()) {
	    n = (Node) it.next();

	    // Whitespace text and any other child that is not a Value element is skipped.
	    if (!"Value".equals(n.getNodeName())) {
		continue;
	    }

	    firstchild = n.getFirstChild();
	    // Only the first child is read, so text split across several nodes keeps only its first
	    // part.
	    firstnodevalue = (firstchild == null) ? "" : firstchild.getNodeValue();

	    key = ((Element) n).getAttribute("Key");
	    p.setProperty(key, firstnodevalue);
	}

	return p;
    }

    public static Properties xmlToProperties(Element father) {
	// Entries already in p are overwritten by equal keys from the XML.
	return xmlToProperties(father, new Properties());
    }
}
