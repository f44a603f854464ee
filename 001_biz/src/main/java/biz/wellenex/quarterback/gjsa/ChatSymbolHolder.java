package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.QuickIntArray;

import java.util.ArrayList;
import java.util.List;

/** this class constitutes an interface for holding chatsymbols. */
public abstract class ChatSymbolHolder {

    /** return number */
    public abstract int symbolToNumeric(String s);

    /** return symbol */
    public abstract String numericToSymbol(int i);

    /** return name of SymbolSet */
    public abstract String getSymbolSetName();

    /** return version of symbol set */
    public abstract int[] getSymbolSetVersion();

    /** version of symbolset as a List of Integers */
    public List getSymbolSetVersionV() {
        int ii[] = getSymbolSetVersion();
        List v = new ArrayList();
        // Keeps the array order, for example {1, 2} becomes [1, 2].
        for (int i = 0; i < ii.length; i++) v.add(new Integer(ii[i]));
        return v;
    }

    /** return number and take care on what form your symbol comes */
    public int anyToNumeric(Object x) {
        // Numbers are cut to int, so 3.9 gives 3. Any other object is looked up by its string
        // form, and null throws a NullPointerException.
        if (x instanceof Number) return ((Number)x).intValue();
        else return symbolToNumeric(x.toString());
    }

    /** compare to another object */
    public boolean equals(Object o) {
        if (o == null) return false;
        Class myclass = getClass();
        Class otherclass = o.getClass();
        // Any two holders of the same concrete class are equal whatever their state. A subclass
        // never equals its superclass.
        return myclass == otherclass;
    }

    /** return all symbols in this holder. 
        Symbols are to be returned in numeric order.
        @exception UnsupportedOperationException if that class cannot supply its symbols.
        */
    public int[] getAllSymbols() {
        // Holders that can list their symbols must override this. getAllSymbolsQIA passes the
        // exception on.
        throw new UnsupportedOperationException();
    }
    
    /** return all symbols in this holder and wrap in a QuickIntArray. 
            */
    public QuickIntArray getAllSymbolsQIA() {
        return new QuickIntArray(getAllSymbols());
    }
}
