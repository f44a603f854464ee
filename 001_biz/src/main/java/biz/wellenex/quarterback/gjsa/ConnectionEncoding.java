/*
 * Maps three connection-encoding symbols to fixed numeric codes and back under the set name
 * ConnectionEncoding, version 1.0.0.
 */
package biz.wellenex.quarterback.gjsa;

/**
  Symbols for "encoding" argument
 */
                                        
public final class ConnectionEncoding extends ChatSymbolHolder {
    /**
     * Shared instance.
     */
    public static final ConnectionEncoding instance = new ConnectionEncoding();
    
    public static final int JAVAOBJECT = 10;
    public static final int STRING_ISO_8859_15 = 20;
    public static final int STRING_UTF_8 = 30;
    
    
    /**
     * Matching is exact and case-sensitive. An unknown symbol returns -1, and a null symbol throws
     * NullPointerException.
     */
    public int symbolToNumeric(String symbol) {
        if (symbol.equals("JAVAOBJECT"))
            return JAVAOBJECT;
        if (symbol.equals("STRING_ISO_8859_15"))
            return STRING_ISO_8859_15;
        if (symbol.equals("STRING_UTF_8"))
            return STRING_UTF_8;
        return -1;
    }
    /**
     * Any code other than the three constants returns null.
     */
    public String numericToSymbol(int numeric) {
        switch(numeric) {
          case JAVAOBJECT: return "JAVAOBJECT";
          case STRING_ISO_8859_15: return "STRING_ISO_8859_15";
          case STRING_UTF_8: return "STRING_UTF_8";
        }
        return null;
    }
    
    public String getSymbolSetName() {
        return "ConnectionEncoding";
    }
    public int[] getSymbolSetVersion() {
        return new int[] {1, 0, 0};
    }
}// class ConnectionEncoding
