package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.RB;

import java.util.ResourceBundle;

/** This is an object that manages ChatSymbolset information compatible
 * to existing ChatSymbolSets.
 */
public abstract class IntChatSymbolHolder extends ChatSymbolHolder {
    /** The resource bundle used to translate the symbols.
     */
    protected ResourceBundle rb=RB.getBundle(this);
    
    /**
     * x is used directly as the key into the bundle.
     */
    public String symbolToI18N(String x) {
        return RB.getString(rb,x);
    }
    
    public String numericToI18N(int x) {
        return symbolToI18N(numericToSymbol(x));
    }
    
    /** a convenience method */
    public String symbolToI18N(String xx,String modifier) {
        // ("always", "short") looks up "always.short". A null or empty modifier looks up the
        // symbol alone.
        return symbolToI18N(xx+((modifier==null || modifier.length()<=0)?"":"."+modifier));
    }
    
    public String numericToI18N(int xx,String modifier) {
        return symbolToI18N(numericToSymbol(xx)+((modifier==null || modifier.length()<=0)?"":"."+modifier));
    }
    
    /* This method obtains access to the resource bundle.
     */
    public ResourceBundle getBundle() {
        return rb;
    }
}
