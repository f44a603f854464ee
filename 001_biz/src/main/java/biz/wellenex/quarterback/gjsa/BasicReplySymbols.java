/*
 * Maps reply symbol names to fixed integer codes and back. The constants, the if-chain in
 * symbolToNumeric and the switch in numericToSymbol each hold the numbers separately, so all three
 * must be changed together. A shared instance serves lookups, and getSymbolSetName and
 * getSymbolSetVersion label the set.
 */
package biz.wellenex.quarterback.gjsa;

/**
 * Basic reply symbol set.<P>
 * <STRONG>These symbolic constants may change within one of the minor parts of its
 *version number and should not be used as aid for numeric transmission.</STRONG><br>
 * <STRONG>Application</STRONG> implementors may use different number blocks.
 * @see ChatServerProtocol
 */
public final class BasicReplySymbols extends ChatSymbolHolder {

  /**
   * Codes start at 10 and mostly step by 10, with 12 placed beside 10; none is zero or negative,
   * so none can be confused with the -1 that symbolToNumeric returns for an unknown name.
   */
  public final static int CLOSING = 10;
  public final static int PROXYCLOSING = 12;
  public final static int OK = 20;
  public final static int ACCEPTED = 30;
  public final static int DENIED = 40;
  public final static int YES = 50;
  public final static int NO = 60;
  public final static int ERROR = 70;
  public final static int DBERROR = 80;
  public final static int SERIOUSERROR = 90;

  public final static int HANDLERERROR = 100;
  public final static int NOTIMPLEMENTED = 110;
  public final static int REFUSED = 120;
 
  public final static int OKBURSTING = 130;
  public final static int BURSTPART = 140;
  public final static int BURSTEND = 150;
  public final static int BURSTSTOPPED = 160;
  public final static int BURSTERROR = 170;
  public final static int SERVERMESSAGE = 180;
  public final static int TIMETOKILL = 190;
  /**
   * 191 to 194 sit in the gap below 200 instead of on a multiple of ten, leaving 195 to 199 as the
   * only free values before 200.
   */
  public final static int ADMINMESSAGE = 191;
  public final static int WAITTOKILL = 192;
  public final static int KILLKILLED = 193;
  public final static int KILLSTARTED = 194;
  public final static int CONNECTIONINSERT = 200;
  public final static int CONNECTIONREMOVE = 210;
  public final static int CONNECTIONDATACHANGE = 220;
  public final static int CONNECTIONUPDATE = 230;

  /**
   * The class has no fields of its own, so every lookup can go through this one object.
   */
  public static final BasicReplySymbols instance = new BasicReplySymbols();
    
  /**
   * Compares the name against each literal in turn with case-sensitive equals, so "OK" gives 20
   * while "ok" gives -1. A null name throws NullPointerException at the first comparison.
   */
  public int symbolToNumeric(String s) {
    if(s.equals("ACCEPTED")) return 30;
    if(s.equals("ADMINMESSAGE")) return 191;
    if(s.equals("BURSTEND")) return 150;
    if(s.equals("BURSTERROR")) return 170;
    if(s.equals("BURSTPART")) return 140;
    if(s.equals("BURSTSTOPPED")) return 160;
    if(s.equals("CLOSING")) return 10;
    if(s.equals("CONNECTIONDATACHANGE")) return 220;
    if(s.equals("CONNECTIONINSERT")) return 200;
    if(s.equals("CONNECTIONREMOVE")) return 210;
    if(s.equals("CONNECTIONUPDATE")) return 230;
    if(s.equals("DBERROR")) return 80;
    if(s.equals("DENIED")) return 40;
    if(s.equals("ERROR")) return 70;
    if(s.equals("HANDLERERROR")) return 100;
    if(s.equals("KILLKILLED")) return 193;
    if(s.equals("KILLSTARTED")) return 194;
    if(s.equals("NO")) return 60;
    if(s.equals("NOTIMPLEMENTED")) return 110;
    if(s.equals("OK")) return 20;
    if(s.equals("OKBURSTING")) return 130;
    if(s.equals("PROXYCLOSING")) return 12;
    if(s.equals("REFUSED")) return 120;
    if(s.equals("SERIOUSERROR")) return 90;
    if(s.equals("SERVERMESSAGE")) return 180;
    if(s.equals("TIMETOKILL")) return 190;
    if(s.equals("WAITTOKILL")) return 192;
    if(s.equals("YES")) return 50;
    return -1;
  }
  
  /**
   * numericToSymbol(193) returns "KILLKILLED", while a code with no case, such as 15, leaves the
   * switch and gets null rather than -1.
   */
  public String numericToSymbol(int i) {
    switch(i) {
      case  10: return "CLOSING";
      case  12: return "PROXYCLOSING";
      case  20: return "OK";
      case  30: return "ACCEPTED";
      case  40: return "DENIED";
      case  50: return "YES";
      case  60: return "NO";
      case  70: return "ERROR";
      case  80: return "DBERROR";
      case  90: return "SERIOUSERROR";
      case 100: return "HANDLERERROR";
      case 110: return "NOTIMPLEMENTED";
      case 120: return "REFUSED";
      case 130: return "OKBURSTING";
      case 140: return "BURSTPART";
      case 150: return "BURSTEND";
      case 160: return "BURSTSTOPPED";
      case 170: return "BURSTERROR";
      case 180: return "SERVERMESSAGE";
      case 190: return "TIMETOKILL";
      case 191: return "ADMINMESSAGE";
      case 192: return "WAITTOKILL";
      case 193: return "KILLKILLED";
      case 194: return "KILLSTARTED";
      case 200: return "CONNECTIONINSERT";
      case 210: return "CONNECTIONREMOVE";
      case 220: return "CONNECTIONDATACHANGE";
      case 230: return "CONNECTIONUPDATE";
   }
    return null;
  }
  public String getSymbolSetName() {return "BasicReplySymbols";}
  /**
   * Builds a new array on each call, so a caller that changes it does not affect later callers.
   */
  public int[] getSymbolSetVersion() {return new int[] {1,0,1};}

}
