package biz.wellenex.quarterback.gjsa;

import java.util.HashMap;
import java.util.Map;

/**
 * This class allows to register symbols (e.g. encryption options) at runtime.
 */
public class DynamicChatSymbolHolder extends ChatSymbolHolder {

    private String symbolsetname;

    /**
     * Both maps are inverses of each other. addSymbol is their only writer and keeps a one-to-one
     * pairing.
     */
    private Map byint, bystring;

    /**
     * This constructor has the set name as parameter.
     * 
     * @param ssnx
     *            is the name
     */
    public DynamicChatSymbolHolder(String ssnx) {
        super();
        symbolsetname = ssnx;
        byint = new HashMap();
        bystring = new HashMap();
    }

    /**
     * This method adds a symbol to the list managed by this object.
     * 
     * @param ival
     *            is the order number to use
     * @param sval
     *            is the symbol to use
     * @throws CommandException
     *             if the symbol or the order number is already used in this
     *             list.
     */
    public void addSymbol(int ival, String sval) {
        Integer iival = new Integer(ival);
        // Both maps are checked before either is written, so a rejected symbol leaves them
        // unchanged.
        if (byint.containsKey(iival) || bystring.containsKey(sval))
            throw new CommandException("error.alreadydefined");
        byint.put(iival, sval);
        bystring.put(sval, iival);
    }

    /**
     * This returns the order number matching a specified symbol. If no entry
     * matches then -1 is returned.
     * 
     * @param symbol
     *            is the symbol to look up
     * @return the order number or -1
     */
    public int symbolToNumeric(String symbol) {
        // An unknown symbol makes get return null, and the unboxing NullPointerException maps to
        // -1. An order number of -1 would thus be indistinguishable from "not found".
        try {
            return ((Integer) bystring.get(symbol)).intValue();
        } catch (NullPointerException npe) {
            return -1;
        }
    }

    /**
     * This method returns a symbol by a specified order number. For a
     * nonexisting order number null is returned.
     * 
     * @param numeric
     *            is the order number
     * @return null as error indication or the symbol matching the order number
     */
    public String numericToSymbol(int numeric) {
        // An unknown number gives null the same way, through the toString call on null.
        try {
            return byint.get(new Integer(numeric)).toString();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * This method reports the symbolSet name.
     * 
     * @return the name
     */
    public String getSymbolSetName() {
        return symbolsetname;
    }

    /**
     * This method returns the symbol set version as an int array. nr 0 is the
     * major version. nr 1 is the minor version. nr 2 is the patch number.
     * This version wil be 1.0.0
     * 
     * @return the version
     */
    public int[] getSymbolSetVersion() {
        // Yields {1, 0, 0}, i.e. version 1.0.0.
        int[] version = new int[3];
        version[0] = 1;
        return version;
    }

}
