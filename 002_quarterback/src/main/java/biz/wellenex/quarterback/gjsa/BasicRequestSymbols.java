package biz.wellenex.quarterback.gjsa;

/**
 * Holds the base Symbols.
 */
public class BasicRequestSymbols
    extends ChatSymbolHolder {

  /* *** Sessionzeugs *** */

  /**
   * General Quit statement
   */
  public final static int QUIT = 10;

  /**
   * General statement to leave a state
   */
  public final static int LEAVESTATE = 20;

  /**
   * Confirm statement
   */
  public final static int CONFIRM = 30;

  /**
   * Reject statement
   */
  public final static int REJECT = 40;

  /* *** Allgemeine Infos *** */

  /**
   * Query protocol version
   */
  public final static int GETPROTOCOLVERSION = 50;

  /**
   * Query jvm version
   */
  public final static int GETJVMVERSION = 53;

  /* *** Verbindungsinfos *** */

  /**
   * Select an object connectivity
   */
  public final static int OBJECTCONNECTIVE = 60;

  /**
   * Query reachability info
   */
  public final static int GETCONNECTIONINFO = 62;

  /**
   * Query allowed crypto ports
   */
  public final static int GETSSLPORT = 64;

  /**
   * Query cipher suites
   */
  public final static int GETSSLCIPHERS = 66;

  /* *** Mehr Sessionzeugs *** */

  /**
   * Question if a socket has really been bound
   */
  public final static int CONNECTIONBOUND = 70;

  /**
   * New Connectionless Request
   */
  public final static int NEWCONNECTIONLESS = 72;

  /**
   * New Openportted session
   */
  public final static int OPENSESSION = 80;

  /**
   * Get opened session ID
   */
  public final static int GETOPENEDSESSIONID = 82;

  /**
   * Close opened session
   */
  public final static int CLOSESESSION = 85;

  /* ***sonstiges *** */

  /**
   * Dummy for process control
   */
  public final static int NOP = 100;

  /**
   * System Time
   */
  public final static int CURRENTTIMEMILLIS = 110;

  /**
   * set Provider
   */
  public final static int SETPROVIDER = 120;

  /**
   * select Locale
   */
  public final static int SETLOCALE = 130;

  /* *** Bursting *** */

  /**
   * Enable Bursting
   */
  public final static int ENABLEBURST = 200;

  /**
   * Disable Bursting
   */
  public final static int DISABLEBURST = 210;

  /**
   * Set Burstmode
   */
  public final static int SETBURSTMODE = 220;

  /**
   * Get Burstmode
   */
  public final static int GETBURSTMODE = 230;

  /**
   * Set Sync-Burstsize
   */
  public final static int SETSYNCBURSTSIZE = 235;

  /**
   * Activate Bursting all
   */
  public final static int BURSTALL = 240;

  /**
   * Deactivate all Bursts
   */
  public final static int BURSTNONE = 250;

  /**
   * Activate the next Burst
   */
  public final static int BURSTNEXT = 260;

  /**
   * Set Burststate
   */
  public final static int SETBURSTSTATE = 270;

  /**
   * Get Burststate
   */
  public final static int GETBURSTSTATE = 280;

  /**
   * Issue a set of bursts
   */
  public final static int SETASYNCHRONOUSBURST = 290;

  /**
   * Get the currently executing burstnumber
   */
  public final static int GETASYNCHRONOUSBURST = 300;

  /**
   * Continue with the ongoing burst
   */
  public final static int CONTINUEBURST = 310;

  /* *** Zwischenknoten *** */

  /**
   * select a counter-connectivity
   */
  public final static int PROXYCONNECTION = 320;

  /**
   * select a counter-basis-level
   */
  public final static int PROXYBASELEVEL = 330;

  /* *** Serveradministration *** */

  /**
   * Select a AdminConnectivity
   */
  public final static int ADMINCONNECTIVE = 340;

  /**
   * Select a Logging-Connectivity
   */
  public final static int LOGGINGCONNECTIVE = 350;

  /**
   * Logger addition
   */
  public final static int ADDTOMESSAGELOGGER = 400;

  /**
   * Logger removal
   */
  public final static int REMOVEFROMMESSAGELOGGER = 410;

  /**
   * Connection Logger addition
   */
  public final static int ADDTOCONNECTIONLOGGER = 420;

  /**
   * Connection Logger removal
   */
  public final static int REMOVEFROMCONNECTIONLOGGER = 430;

  /**
   * Get the current connection vector
   */
  public final static int GETCONNECTIONVECTOR = 440;

  /**
   * Get the current ClassloaderBag
   */
  public final static int GETCLBAG = 450;

  /**
   * Get Info about a Thread
   */
  public final static int GETTHREADINFO = 460;

  /**
   * Get Threadcount
   */
  public final static int GETTHREADCOUNT = 470;

  /**
   * Kills an Connectionhandler identified by the pid named
   * Connection ID
   */
  public final static int KILLCONNECTION = 480;

  /* *** Properties *** */

  /**
   * Get Propertynames
   */
  public final static int GETPROPERTYNAMES = 500;

  /**
   * Get Properties
   */
  public final static int GETPROPERTIES = 510;

  /**
   * Get Property
   */
  public final static int GETPROPERTY = 520;

  /**
   * Set Property
   */
  public final static int SETPROPERTY = 530;

  /**
   * Save current Set of changable Values
   */
  public final static int SAVEPROPERTIES = 540;

  /* *** Exits *** */

  /**
   * Emergency Exit
   */
  public final static int EXIT0 = 550;

  /**
   * Emergency Exit
   */
  public final static int EXIT1 = 560;

  /**
   * Total Exit
   */
  public final static int EXIT = 570;

  /**
   * Reinit file Logging
   */
  public final static int REINITFILELOGGING = 580;

  /**
   * Kill TCP-Port-Threads
   */
  public final static int REINITSOCKETS = 590;

  /**
   * Create Symbol-Holder
   */
  public BasicRequestSymbols() {
  }

  /**
   * Convert the name of a Symbol to the corresponding numeric value
   * @param name the name of the Symbol
   * @return the numeric value or -1 if the Symbolname is unknown
   */
  public int symbolToNumeric(String name) {
    // Checks run in name order, not value order. Since equals matches exactly, "EXIT" never
    // catches "EXIT0" or "EXIT1". A null name throws NullPointerException.
    if (name.equals("ADDTOCONNECTIONLOGGER"))
      return 420;
    if (name.equals("ADDTOMESSAGELOGGER"))
      return 400;
    if (name.equals("ADMINCONNECTIVE"))
      return 340;
    if (name.equals("BURSTALL"))
      return 240;
    if (name.equals("BURSTNEXT"))
      return 260;
    if (name.equals("BURSTNONE"))
      return 250;
    if (name.equals("CLOSESESSION"))
      return 85;
    if (name.equals("CONFIRM"))
      return 30;
    if (name.equals("CONNECTIONBOUND"))
      return 70;
    if (name.equals("CONTINUEBURST"))
      return 310;
    if (name.equals("CURRENTTIMEMILLIS"))
      return 110;
    if (name.equals("DISABLEBURST"))
      return 210;
    if (name.equals("ENABLEBURST"))
      return 200;
    // EXIT, EXIT0 and EXIT1 are separate codes (570, 550, 560). A prefix or case-insensitive match
    // here would merge them.
    if (name.equals("EXIT"))
      return 570;
    if (name.equals("EXIT0"))
      return 550;
    if (name.equals("EXIT1"))
      return 560;
    if (name.equals("GETASYNCHRONOUSBURST"))
      return 300;
    if (name.equals("GETBURSTMODE"))
      return 230;
    if (name.equals("GETBURSTSTATE"))
      return 280;
    if (name.equals("GETCLBAG"))
      return 450;
    // GETCONNECTIONINFO, GETSSLPORT and GETSSLCIPHERS use 62, 64 and 66, between OBJECTCONNECTIVE
    // 60 and CONNECTIONBOUND 70. A new code in this group must avoid those values.
    if (name.equals("GETCONNECTIONINFO"))
      return 62;
    if (name.equals("GETCONNECTIONVECTOR"))
      return 440;
    // GETJVMVERSION is 53, placed just after GETPROTOCOLVERSION 50.
    if (name.equals("GETJVMVERSION"))
      return 53;
    // Session codes 80, 82 and 85 share one group. A new session code must take a free value
    // between them or after 85.
    if (name.equals("GETOPENEDSESSIONID"))
      return 82;
    if (name.equals("GETPROPERTIES"))
      return 510;
    if (name.equals("GETPROPERTY"))
      return 520;
    if (name.equals("GETPROPERTYNAMES"))
      return 500;
    if (name.equals("GETPROTOCOLVERSION"))
      return 50;
    if (name.equals("GETSSLCIPHERS"))
      return 66;
    if (name.equals("GETSSLPORT"))
      return 64;
    if (name.equals("GETTHREADCOUNT"))
      return 470;
    if (name.equals("GETTHREADINFO"))
      return 460;
    if (name.equals("KILLCONNECTION"))
      return 480;
    if (name.equals("LEAVESTATE"))
      return 20;
    if (name.equals("LOGGINGCONNECTIVE"))
      return 350;
    if (name.equals("NEWCONNECTIONLESS"))
      return 72;
    if (name.equals("NOP"))
      return 100;
    if (name.equals("OBJECTCONNECTIVE"))
      return 60;
    if (name.equals("OPENSESSION"))
      return 80;
    if (name.equals("PROXYBASELEVEL"))
      return 330;
    if (name.equals("PROXYCONNECTION"))
      return 320;
    if (name.equals("QUIT"))
      return 10;
    if (name.equals("REINITFILELOGGING"))
      return 580;
    if (name.equals("REINITSOCKETS"))
      return 590;
    if (name.equals("REJECT"))
      return 40;
    if (name.equals("REMOVEFROMCONNECTIONLOGGER"))
      return 430;
    if (name.equals("REMOVEFROMMESSAGELOGGER"))
      return 410;
    if (name.equals("SAVEPROPERTIES"))
      return 540;
    if (name.equals("SETASYNCHRONOUSBURST"))
      return 290;
    if (name.equals("SETBURSTMODE"))
      return 220;
    if (name.equals("SETBURSTSTATE"))
      return 270;
    if (name.equals("SETLOCALE"))
      return 130;
    if (name.equals("SETPROPERTY"))
      return 530;
    if (name.equals("SETPROVIDER"))
      return 120;
    // SETSYNCBURSTSIZE is 235, between GETBURSTMODE 230 and BURSTALL 240. The literal here and in
    // numericToSymbol must stay equal to the constant.
    if (name.equals("SETSYNCBURSTSIZE"))
      return 235;
    // Reached for any name not listed above, including the empty string. Callers must test for -1
    // before using the result as a code.
    return -1;
  }


  /**
   * Convert a numeric value to the corresponding name of a Symbol.
   * @param val the numeric value
   * @return the name of the Symbol or <CODE>null</CODE> if none is known
   */
  public String numericToSymbol(int val) {
    // Every value returned by symbolToNumeric has a case here, so name to number to name gives
    // back the same name. A new constant needs an entry in both methods.
    switch (val) {

    // Cases are in name order. A switch on int does not depend on case order, so new entries may
    // go anywhere, but a value may appear only once.
    case 420:
      return "ADDTOCONNECTIONLOGGER";

    case 400:
      return "ADDTOMESSAGELOGGER";

    case 340:
      return "ADMINCONNECTIVE";

    case 240:
      return "BURSTALL";

    case 260:
      return "BURSTNEXT";

    case 250:
      return "BURSTNONE";

    case 85:
      return "CLOSESESSION";

    case 30:
      return "CONFIRM";

    case 70:
      return "CONNECTIONBOUND";

    case 310:
      return "CONTINUEBURST";

    case 110:
      return "CURRENTTIMEMILLIS";

    case 210:
      return "DISABLEBURST";

    case 200:
      return "ENABLEBURST";

    case 570:
      return "EXIT";

    case 550:
      return "EXIT0";

    case 560:
      return "EXIT1";

    case 300:
      return "GETASYNCHRONOUSBURST";

    case 230:
      return "GETBURSTMODE";

    case 280:
      return "GETBURSTSTATE";

    case 450:
      return "GETCLBAG";

    case 62:
      return "GETCONNECTIONINFO";

    case 440:
      return "GETCONNECTIONVECTOR";

    case 53:
      return "GETJVMVERSION";

    case 82:
      return "GETOPENEDSESSIONID";

    case 510:
      return "GETPROPERTIES";

    case 520:
      return "GETPROPERTY";

    case 500:
      return "GETPROPERTYNAMES";

    case 50:
      return "GETPROTOCOLVERSION";

    case 66:
      return "GETSSLCIPHERS";

    case 64:
      return "GETSSLPORT";

    case 470:
      return "GETTHREADCOUNT";

    case 460:
      return "GETTHREADINFO";

    case 480:
      return "KILLCONNECTION";

    case 20:
      return "LEAVESTATE";

    case 350:
      return "LOGGINGCONNECTIVE";

    case 72:
      return "NEWCONNECTIONLESS";

    case 100:
      return "NOP";

    case 60:
      return "OBJECTCONNECTIVE";

    case 80:
      return "OPENSESSION";

    case 330:
      return "PROXYBASELEVEL";

    case 320:
      return "PROXYCONNECTION";

    case 10:
      return "QUIT";

    case 580:
      return "REINITFILELOGGING";

    case 590:
      return "REINITSOCKETS";

    case 40:
      return "REJECT";

    case 430:
      return "REMOVEFROMCONNECTIONLOGGER";

    case 410:
      return "REMOVEFROMMESSAGELOGGER";

    case 540:
      return "SAVEPROPERTIES";

    case 290:
      return "SETASYNCHRONOUSBURST";

    case 220:
      return "SETBURSTMODE";

    case 270:
      return "SETBURSTSTATE";

    case 130:
      return "SETLOCALE";

    case 530:
      return "SETPROPERTY";

    case 120:
      return "SETPROVIDER";

    case 235:
      return "SETSYNCBURSTSIZE";

    }
    // Values not listed, for example 0 or -1, give null. A caller that prints the result must be
    // ready for null.
    return null;
  }
  /**
   * Get the name of the set
   * @return String
   */
  public String getSymbolSetName() {
    // Numbers overlap between sets (10 is QUIT here but CLOSING among the replies). This name is
    // what tells a request code apart.
    return "BasicRequestSymbols";
  }

  /**
   * Get the version of the set
   * @return int[]
   */
  public int[] getSymbolSetVersion() {
    // A new array is built on each call, so callers may change it without affecting other callers.
    return new int[] { 1,0,6 };
  }


}
