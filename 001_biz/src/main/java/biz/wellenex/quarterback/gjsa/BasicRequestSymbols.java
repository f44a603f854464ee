/*
 * Maps request symbol names to integer codes and back, in the same way as the reply set but in its
 * own number space. The same number can therefore mean different things here and there: 10 is QUIT
 * here and CLOSING in the reply set. The constants, the if-chain in symbolToNumeric and the switch
 * in numericToSymbol each carry the numbers separately and have to be kept equal by hand.
 * getSymbolSetName and getSymbolSetVersion label this set, and a shared instance serves lookups.
 */
package biz.wellenex.quarterback.gjsa;

/**
 * Basic request symbol set.<P>
 * <STRONG>These symbolic constants may change within one of the minor parts of its
 *version number and should not be used as aid for numeric transmission.</STRONG><br>
 * <STRONG>Application</STRONG> implementors may use different number blocks.
 * @see ChatServerProtocol
 */
public final class BasicRequestSymbols extends ChatSymbolHolder {

  /**
   * The lowest block runs from 10 to 40 in steps of ten, and no value is -1, the value
   * symbolToNumeric keeps for an unknown name.
   */
  public final static int QUIT = 10;
  public final static int LEAVESTATE = 20;
  public final static int CONFIRM = 30;
  public final static int REJECT = 40;
 
  /**
   * From 50 to 85 the codes are packed at spacings of 2 or 3 instead of 10, which leaves few free
   * slots. Between 50 and 60, for example, only 51, 52 and 54 to 59 are unused.
   */
  public final static int GETPROTOCOLVERSION = 50;
  public final static int GETJVMVERSION = 53;
  public final static int OBJECTCONNECTIVE = 60;
  public final static int GETCONNECTIONINFO = 62;
  public final static int GETSSLPORT = 64;
  public final static int GETSSLCIPHERS = 66;
  public final static int CONNECTIONBOUND = 70;
  public final static int NEWCONNECTIONLESS = 72;
  public final static int OPENSESSION = 80;
  public final static int GETOPENEDSESSIONID = 82;
  public final static int CLOSESESSION = 85;
 
  /**
   * From 100 to 140 the codes return to steps of ten, and nothing is assigned between 85 and 100.
   */
  public final static int NOP = 100;
  public final static int CURRENTTIMEMILLIS = 110;
  public final static int SETPROVIDER = 120;
  public final static int SETLOCALE = 130;
  public final static int SETCLIENTADDRESS = 140;
  /**
   * Every name from 200 to 310 contains BURST, and 235 is the only code in this run that is off
   * the ten-step grid.
   */
  public final static int ENABLEBURST = 200;
  public final static int DISABLEBURST = 210;
  public final static int SETBURSTMODE = 220;
  public final static int GETBURSTMODE = 230;
  public final static int SETSYNCBURSTSIZE = 235;
  public final static int BURSTALL = 240;
  public final static int BURSTNONE = 250;
  public final static int BURSTNEXT = 260;
  public final static int SETBURSTSTATE = 270;
  public final static int GETBURSTSTATE = 280;
  public final static int SETASYNCHRONOUSBURST = 290;
   public final static int GETASYNCHRONOUSBURST = 300;
  public final static int CONTINUEBURST = 310;
  
  /**
   * 320 and 330 follow straight after the block that ends at 310.
   */
  public final static int PROXYCONNECTION = 320;
  public final static int PROXYBASELEVEL = 330;

  /**
   * In the block from 340 to 590, each ADDTO constant sits next to its REMOVEFROM partner: 400 and
   * 410, 420 and 430, 432 and 433. The pair at 432 and 433 and the value 482 break the ten-step
   * spacing.
   */
  public final static int ADMINCONNECTIVE = 340;
  public final static int LOGGINGCONNECTIVE = 350;
  public final static int ADDTOMESSAGELOGGER = 400;
  public final static int REMOVEFROMMESSAGELOGGER = 410;
  public final static int ADDTOCONNECTIONLOGGER = 420;
  public final static int REMOVEFROMCONNECTIONLOGGER = 430;
  public final static int ADDTOADMINMESSAGELOGGER = 432;
  public final static int REMOVEFROMADMINMESSAGELOGGER = 433;
  public final static int GETCONNECTIONVECTOR = 440;
  public final static int GETCLBAG = 450;
  public final static int GETTHREADINFO = 460;
  public final static int GETTHREADCOUNT = 470;
  public final static int KILLCONNECTION = 480;
  public final static int SENDADMINMESSAGE = 482;
  public final static int GETPROPERTYNAMES = 500;
  public final static int GETPROPERTIES = 510;
  public final static int GETPROPERTY = 520;
  public final static int SETPROPERTY = 530;
  public final static int SAVEPROPERTIES = 540;
  /**
   * 550 to 575 hold the four EXIT-named codes, and STOPEXIT at 575 is the only value between EXIT
   * and 580.
   */
  public final static int EXIT0 = 550;
  public final static int EXIT1 = 560;
  public final static int EXIT = 570;
  public final static int STOPEXIT = 575;
  public final static int REINITFILELOGGING = 580;
  public final static int REINITSOCKETS = 590;
  
  /**
   * This group starts at 601 rather than 600, so 600 is unassigned. 603 is the highest code in the
   * set, so numericToSymbol returns null for any larger number.
   */
  public final static int FILEPART = 601;
  public final static int FILECOMPLETE = 602;
  public final static int FILEABORT = 603;

  /**
   * The class has no fields of its own, so one shared object serves every lookup.
   */
  public static final BasicRequestSymbols instance = new BasicRequestSymbols();
    
  /**
   * Tests the name against 63 literals in order with case-sensitive equals; for example,
   * "GETSSLPORT" returns 64. Each name appears only once, so the order affects only how many
   * comparisons run, and an unknown name passes all 63 before -1 comes back. A null argument
   * throws NullPointerException at the first comparison.
   */
  public int symbolToNumeric(String s) {
    if(s.equals("ADDTOADMINMESSAGELOGGER")) return 432;
    if(s.equals("ADDTOCONNECTIONLOGGER")) return 420;
    if(s.equals("ADDTOMESSAGELOGGER")) return 400;
    if(s.equals("ADMINCONNECTIVE")) return 340;
    if(s.equals("BURSTALL")) return 240;
    if(s.equals("BURSTNEXT")) return 260;
    if(s.equals("BURSTNONE")) return 250;
    if(s.equals("CLOSESESSION")) return 85;
    if(s.equals("CONFIRM")) return 30;
    if(s.equals("CONNECTIONBOUND")) return 70;
    if(s.equals("CONTINUEBURST")) return 310;
    if(s.equals("CURRENTTIMEMILLIS")) return 110;
    if(s.equals("DISABLEBURST")) return 210;
    if(s.equals("ENABLEBURST")) return 200;
    if(s.equals("EXIT")) return 570;
    if(s.equals("EXIT0")) return 550;
    if(s.equals("EXIT1")) return 560;
    if(s.equals("FILEABORT")) return 603;
    if(s.equals("FILECOMPLETE")) return 602;
    if(s.equals("FILEPART")) return 601;
    if(s.equals("GETASYNCHRONOUSBURST")) return 300;
    if(s.equals("GETBURSTMODE")) return 230;
    if(s.equals("GETBURSTSTATE")) return 280;
    if(s.equals("GETCLBAG")) return 450;
    if(s.equals("GETCONNECTIONINFO")) return 62;
    if(s.equals("GETCONNECTIONVECTOR")) return 440;
    if(s.equals("GETJVMVERSION")) return 53;
    if(s.equals("GETOPENEDSESSIONID")) return 82;
    if(s.equals("GETPROPERTIES")) return 510;
    if(s.equals("GETPROPERTY")) return 520;
    if(s.equals("GETPROPERTYNAMES")) return 500;
    if(s.equals("GETPROTOCOLVERSION")) return 50;
    if(s.equals("GETSSLCIPHERS")) return 66;
    if(s.equals("GETSSLPORT")) return 64;
    if(s.equals("GETTHREADCOUNT")) return 470;
    if(s.equals("GETTHREADINFO")) return 460;
    if(s.equals("KILLCONNECTION")) return 480;
    if(s.equals("LEAVESTATE")) return 20;
    if(s.equals("LOGGINGCONNECTIVE")) return 350;
    if(s.equals("NEWCONNECTIONLESS")) return 72;
    if(s.equals("NOP")) return 100;
    if(s.equals("OBJECTCONNECTIVE")) return 60;
    if(s.equals("OPENSESSION")) return 80;
    if(s.equals("PROXYBASELEVEL")) return 330;
    if(s.equals("PROXYCONNECTION")) return 320;
    if(s.equals("QUIT")) return 10;
    if(s.equals("REINITFILELOGGING")) return 580;
    if(s.equals("REINITSOCKETS")) return 590;
    if(s.equals("REJECT")) return 40;
    if(s.equals("REMOVEFROMADMINMESSAGELOGGER")) return 433;
    if(s.equals("REMOVEFROMCONNECTIONLOGGER")) return 430;
    if(s.equals("REMOVEFROMMESSAGELOGGER")) return 410;
    if(s.equals("SAVEPROPERTIES")) return 540;
    if(s.equals("SENDADMINMESSAGE")) return 482;
    if(s.equals("SETASYNCHRONOUSBURST")) return 290;
    if(s.equals("SETBURSTMODE")) return 220;
    if(s.equals("SETBURSTSTATE")) return 270;
    if(s.equals("SETCLIENTADDRESS")) return 140;
    if(s.equals("SETLOCALE")) return 130;
    if(s.equals("SETPROPERTY")) return 530;
    if(s.equals("SETPROVIDER")) return 120;
    if(s.equals("SETSYNCBURSTSIZE")) return 235;
    if(s.equals("STOPEXIT")) return 575;
    return -1;
  }
  
  /**
   * Only an exact case matches: numericToSymbol(432) returns "ADDTOADMINMESSAGELOGGER", while 431
   * returns null. Callers must test for null here but for -1 from symbolToNumeric.
   */
  public String numericToSymbol(int i) {
    switch(i) {
      case  10: return "QUIT";
      case  20: return "LEAVESTATE";
      case  30: return "CONFIRM";
      case  40: return "REJECT";
      case  50: return "GETPROTOCOLVERSION";
      case  53: return "GETJVMVERSION";
      case  60: return "OBJECTCONNECTIVE";
      case  62: return "GETCONNECTIONINFO";
      case  64: return "GETSSLPORT";
      case  66: return "GETSSLCIPHERS";
      case  70: return "CONNECTIONBOUND";
      case  72: return "NEWCONNECTIONLESS";
      case  80: return "OPENSESSION";
      case  82: return "GETOPENEDSESSIONID";
      case  85: return "CLOSESESSION";
      case 100: return "NOP";
      case 110: return "CURRENTTIMEMILLIS";
      case 120: return "SETPROVIDER";
      case 130: return "SETLOCALE";
      case 140: return "SETCLIENTADDRESS";
      case 200: return "ENABLEBURST";
      case 210: return "DISABLEBURST";
      case 220: return "SETBURSTMODE";
      case 230: return "GETBURSTMODE";
      case 235: return "SETSYNCBURSTSIZE";
      case 240: return "BURSTALL";
      case 250: return "BURSTNONE";
      case 260: return "BURSTNEXT";
      case 270: return "SETBURSTSTATE";
      case 280: return "GETBURSTSTATE";
      case 290: return "SETASYNCHRONOUSBURST";
      case 300: return "GETASYNCHRONOUSBURST";
      case 310: return "CONTINUEBURST";
      case 320: return "PROXYCONNECTION";
      case 330: return "PROXYBASELEVEL";
      case 340: return "ADMINCONNECTIVE";
      case 350: return "LOGGINGCONNECTIVE";
      case 400: return "ADDTOMESSAGELOGGER";
      case 410: return "REMOVEFROMMESSAGELOGGER";
      case 420: return "ADDTOCONNECTIONLOGGER";
      case 430: return "REMOVEFROMCONNECTIONLOGGER";
      case 432: return "ADDTOADMINMESSAGELOGGER";
      case 433: return "REMOVEFROMADMINMESSAGELOGGER";
      case 440: return "GETCONNECTIONVECTOR";
      case 450: return "GETCLBAG";
      case 460: return "GETTHREADINFO";
      case 470: return "GETTHREADCOUNT";
      case 480: return "KILLCONNECTION";
      case 482: return "SENDADMINMESSAGE";
      case 500: return "GETPROPERTYNAMES";
      case 510: return "GETPROPERTIES";
      case 520: return "GETPROPERTY";
      case 530: return "SETPROPERTY";
      case 540: return "SAVEPROPERTIES";
      case 550: return "EXIT0";
      case 560: return "EXIT1";
      case 570: return "EXIT";
      case 575: return "STOPEXIT";
      case 580: return "REINITFILELOGGING";
      case 590: return "REINITSOCKETS";
      case 601: return "FILEPART";
      case 602: return "FILECOMPLETE";
      case 603: return "FILEABORT";
   }
    return null;
  }
  public String getSymbolSetName() {return "BasicRequestSymbols";}
  /**
   * Builds a new array on each call. The last element is 7 here, compared with 1 in the reply set
   * and 0 in the state set.
   */
  public int[] getSymbolSetVersion() {return new int[] {1,0,7};}

}
