/*
 * Names three state codes, 1 to 3, and translates between name and number with case-sensitive
 * matching. An unknown name gives -1, an unknown number gives null, and a shared instance serves
 * lookups.
 */
package biz.wellenex.quarterback.gjsa;

public final class BasicStateSymbols extends ChatSymbolHolder {

  public final static int INIT = 1;
  public final static int SERVERADMIN = 2;
  public final static int LOGGING = 3;

  public static final BasicStateSymbols instance = new BasicStateSymbols();

  public int symbolToNumeric(String s) {
    if(s.equals("INIT")) return 1;
    if(s.equals("LOGGING")) return 3;
    if(s.equals("SERVERADMIN")) return 2;
    return -1;
  }

  public String numericToSymbol(int i) {
    switch(i) {
      case 1: return "INIT";
      case 2: return "SERVERADMIN";
      case 3: return "LOGGING";
    }
    return null;
  }
  public String getSymbolSetName() {return "BasicStateSymbols";}
  public int[] getSymbolSetVersion() {return new int[] {1,0,0};}
}
