package biz.wellenex.quarterback.gjsa;

/**
 * Reply codes of the chat protocol. symbolToNumeric and numericToSymbol repeat each value as a
 * literal, so a changed constant must be changed in both methods too, or the two mappings stop
 * agreeing.
 */
public class BasicReplySymbols
    extends ChatSymbolHolder {

  /* *** Grund *** */

  /**
   * Message for a local shutdown of the session initiated by the server
   */
  public final static int CLOSING = 10;

  /**
   * Message for a counterpartial shutdown of the session initiated by the server
   */
  public final static int PROXYCLOSING = 12;

  /**
   * Message for everything OK
   */
  public final static int OK = 20;

  /**
   * Message for an acceptance
   */
  public final static int ACCEPTED = 30;

  /**
   * Message for a denial
   */
  public final static int DENIED = 40;

  /**
   * Message for a positive statement
   */
  public final static int YES = 50;

  /**
   * Message for a negative statement
   */
  public final static int NO = 60;

  /* *** Fehlermeldungen *** */

  /**
   * Message for a general Servererror
   */
  public final static int ERROR = 70;

  /**
   * Message for an internal Servererror, DB
   */
  public final static int DBERROR = 80;

  /**
   * Message for a serious internal Servererror
   */
  public final static int SERIOUSERROR = 90;

  /**
   * Message for an internal Servererror; Application
   */
  public final static int HANDLERERROR = 100;

  /**
   * Message for an internal Servererror; not implemented
   */
  public final static int NOTIMPLEMENTED = 110;

  /* *** weitere Meldungen *** */

  /**
   * Message for a refusal
   */
  public final static int REFUSED = 120;

  /* *** Bursting-Meldungen *** */

  /**
   * Message for an asynchronous burst that has been allowed
   */
  public final static int OKBURSTING = 130;

  /**
   * Message with a part of the data of an asynchronous burst
   */
  public final static int BURSTPART = 140;

  /**
   * Message for an asynchronous burst that has ended
   */
  public final static int BURSTEND = 150;

  /**
   * Message for an asynchronous burst that has been stopped by the server
   */
  public final static int BURSTSTOPPED = 160;

  /**
   * Message for an asynchronous burst that has caused an error at the server
   */
  public final static int BURSTERROR = 170;

  /* *** sonstige Serveradministration *** */

  /**
   * connection serverMessage
   */
  public final static int SERVERMESSAGE = 180;

  /**
   * TimeToKill Warning
   */
  public final static int TIMETOKILL = 190;

  /**
   * ConnectionInserted Message
   */
  public final static int CONNECTIONINSERT = 200;

  /**
   * ConnectionRemoved Message
   */
  public final static int CONNECTIONREMOVE = 210;

  /**
   * ConnectionData-Changed Message
   */
  public final static int CONNECTIONDATACHANGE = 220;

  /**
   * ConnectionDataUpdate-Message
   */
  public final static int CONNECTIONUPDATE = 230;

  public BasicReplySymbols() {
  }
  /**
   *
   * @param name String
   * @return int
   */
  @Override
  public int symbolToNumeric(String name) {
    // Matching is exact and case-sensitive, so the order of the checks does not matter. A null
    // name throws NullPointerException, and an unknown name gives -1.
    if (name.equals("ACCEPTED"))
      return 30;
    if (name.equals("BURSTEND"))
      return 150;
    if (name.equals("BURSTERROR"))
      return 170;
    if (name.equals("BURSTPART"))
      return 140;
    if (name.equals("BURSTSTOPPED"))
      return 160;
    if (name.equals("CLOSING"))
      return 10;
    if (name.equals("CONNECTIONDATACHANGE"))
      return 220;
    if (name.equals("CONNECTIONINSERT"))
      return 200;
    if (name.equals("CONNECTIONREMOVE"))
      return 210;
    if (name.equals("CONNECTIONUPDATE"))
      return 230;
    if (name.equals("DBERROR"))
      return 80;
    if (name.equals("DENIED"))
      return 40;
    if (name.equals("ERROR"))
      return 70;
    if (name.equals("HANDLERERROR"))
      return 100;
    if (name.equals("NO"))
      return 60;
    if (name.equals("NOTIMPLEMENTED"))
      return 110;
    if (name.equals("OK"))
      return 20;
    if (name.equals("OKBURSTING"))
      return 130;
    // PROXYCLOSING is 12, not a multiple of ten, so it must not be rounded when the table is
    // edited.
    if (name.equals("PROXYCLOSING"))
      return 12;
    if (name.equals("REFUSED"))
      return 120;
    if (name.equals("SERIOUSERROR"))
      return 90;
    if (name.equals("SERVERMESSAGE"))
      return 180;
    if (name.equals("TIMETOKILL"))
      return 190;
    if (name.equals("YES"))
      return 50;
    return -1;
  }

  /**
   *
   * @param val int
   * @return String
   */
  @Override
  public String numericToSymbol(int val) {
    // Reverses symbolToNumeric for every listed code; any other value, for example 11, falls
    // through to null.
    switch (val) {

    case 30:
      return "ACCEPTED";

    case 150:
      return "BURSTEND";

    case 170:
      return "BURSTERROR";

    case 140:
      return "BURSTPART";

    case 160:
      return "BURSTSTOPPED";

    case 10:
      return "CLOSING";

    case 220:
      return "CONNECTIONDATACHANGE";

    case 200:
      return "CONNECTIONINSERT";

    case 210:
      return "CONNECTIONREMOVE";

    case 230:
      return "CONNECTIONUPDATE";

    case 80:
      return "DBERROR";

    case 40:
      return "DENIED";

    case 70:
      return "ERROR";

    case 100:
      return "HANDLERERROR";

    case 60:
      return "NO";

    case 110:
      return "NOTIMPLEMENTED";

    case 20:
      return "OK";

    case 130:
      return "OKBURSTING";

    case 12:
      return "PROXYCLOSING";

    case 120:
      return "REFUSED";

    case 90:
      return "SERIOUSERROR";

    case 180:
      return "SERVERMESSAGE";

    case 190:
      return "TIMETOKILL";

    case 50:
      return "YES";

    }
    return null;
  }

  /**
   * Get the name of the set
   * @return String
   */
  public String getSymbolSetName() {
    // This name tells the reply set apart from the request and state sets, which reuse numbers
    // such as 10 for other meanings.
    return "BasicReplySymbols";
  }

  /**
   * Get the version of the set
   * @return int[]
   */
  public int[] getSymbolSetVersion() {
    // A new array is built on every call, so a caller changing it cannot alter later results.
    return new int[] { 0,5,3 };
  }

}
