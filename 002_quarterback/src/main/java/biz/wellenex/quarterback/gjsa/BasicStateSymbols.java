package biz.wellenex.quarterback.gjsa;

/**
 * Session states. The values 1 to 3 also occur in the other symbol sets, so a state number is only
 * meaningful together with this set.
 */
public class BasicStateSymbols
    extends ChatSymbolHolder {
  /**
   * initial state (note: no administration is initiated here)
   */
  public final static int INIT = 1;

  /**
   * Administrative state
   */
  public final static int SERVERADMIN = 2;

  /**
   * Active state for one Connectivity only
   */
  public final static int LOGGING = 3;

  public BasicStateSymbols() {
  }

  /**
   * Convert the name of a Symbol to the corresponding numeric value
   * @param name the name of the Symbol
   * @return the numeric value or -1 if the Symbolname is unknown
   */
  public int symbolToNumeric(String name) {
    // Exact, case-sensitive match. A null name throws NullPointerException and an unknown name
    // gives -1.
    if (name.equals("INIT"))
      return 1;
    if (name.equals("LOGGING"))
      return 3;
    if (name.equals("SERVERADMIN"))
      return 2;
    return -1;
  }

  /**
   * Convert a numeric value to the corresponding name of a Symbol.
   * @param val the numeric value
   * @return the name of the Symbol or <CODE>null</CODE> if none is known
   */
  public String numericToSymbol(int val) {
    // Values other than 1, 2 or 3 give null.
    switch (val) {

    case 1:
      return "INIT";

    case 3:
      return "LOGGING";

    case 2:
      return "SERVERADMIN";

    }
    return null;
  }


  /**
   * Get the name of the set
   * @return String
   */
  public String getSymbolSetName() {
    return "BasicStateSymbols";
  }

  /**
   * Get the version of the set
   * @return int[]
   */
  public int[] getSymbolSetVersion() {
    return new int[] { 1,0,0 };
  }

}
