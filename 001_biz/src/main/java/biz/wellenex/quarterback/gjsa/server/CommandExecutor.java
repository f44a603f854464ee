/*
 * Base for request handlers bound to one connection handler; it keeps that handler, its server and
 * a resource bundle chosen from the handler's LOCALE property. Subclasses override query to answer
 * requests and leavingActions to release what they hold.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.util.RB;

import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;

public class CommandExecutor {

  protected ResourceBundle rb;
  protected GJSAServer myserv;
  protected ServerThreadBase mythreadbase;

  /**  Creates a new instance of CommandExecutor */
  public CommandExecutor(ServerThreadBase stb) {
    mythreadbase = stb;
    myserv = mythreadbase.getGJSAServer();
    // The LOCALE property is cast to Locale, so it must hold a Locale or null.
    Locale lo = (Locale)mythreadbase.getProperty("LOCALE");
    rb = RB.getBundle(this, lo);
  }

  public ServerThreadBase getServerThreadBase() { return mythreadbase; }

  /**
   * By default no request is answered; null is returned.
   */
  public ServerReply query(ServerRequest req) throws SQLException { return null; }

  public void leavingActions() {
  }

  public String toString() {
    return "<" + getClass().toString() + ">";
  }

}
