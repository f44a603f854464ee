package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.QuickIntArray;

import java.util.Vector;

public abstract class ChatSymbolHolder {

    public abstract int symbolToNumeric(String symbol);

    public abstract String numericToSymbol(int numeric);

    public abstract String getSymbolSetName();

    /** returns a reference to the version intlist. */
    public abstract int[] getSymbolSetVersion();

    /**
     * Equality depends only on the runtime class. Two instances of the same subclass are always
     * equal, whatever their state.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        Class myclass = this.getClass();
        Class otherclass = o.getClass();
        if (myclass == otherclass) {
            return true;
        } else {
            return false;
        }
    }

    /** Not supported here; subclasses may override. */
    public int[] getAllSymbols() {
        throw new UnsupportedOperationException();
    }

    /** same as getAllSymbols but returns a QuickIntArray */
    public QuickIntArray getAllSymbolsQIA() {
        return new QuickIntArray(getAllSymbols());
    }

    /** same as getSymbolSetVersion but returns a Vector of Integers */
    public Vector getSymbolSetVersionV() {
        // The values are copied into a new Vector, so later changes to the array do not affect it.
        int[] ii = getSymbolSetVersion();
        Vector v = new Vector();
        for (int i = 0; i < ii.length; i++) {
            v.add(new Integer(ii[i]));
        }
        return v;
    }

    
}
