package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.DBAbstractor;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.LoggingReceiver;
import biz.wellenex.quarterback.util.RowLock;
import biz.wellenex.quarterback.util.Sequencer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** TransactionLogger is a subclass of Logger in order to send the logged 
 * transactions not only to the contained LoggingReceivers,
 * but also to a database-table. This is to be able to bring LoggingReceivers
 * "up to speed" on actual values without messing up objects on the LoggingReceivers
 */
public class TransactionLogger extends Logger {
  /** r/w, set over constructor or setDBConnection, initially null */
  private Connection conn;

  /** r/w, created over construction or setDBConnection from conn, 
   * binds to database-table holding transactions
   */
  private Statement htstmt;

  /** r/w, set over constructor, name of relation to store and retrieve the 
   * transactions
   */
  private String name;

  /** r/w, set over constructor to "TL-e-X-"+name to synchronize concurrent 
   * storing of the transactions with sending them to a LoggingReceiver 
   */
  private String lockname;

  /** Constructor with both database-connection and name of database-table.
   * @param connx connection to database
   * @param namex name of relation for storing the logged objects
   */
  public TransactionLogger(Connection connx, String namex) {
    // A failing createStatement is ignored and leaves htstmt null; handleLogObject then obtains no
    // sequence number and inserts no row.
    conn=connx; htstmt=null;
    try {
      if (conn!=null)
	htstmt=conn.createStatement();
    } catch(SQLException sqe) {}
    name=namex;
    lockname="TL-e-X-"+name;
  }

  /** Constructor with just the name of the database-table.
   * The database-connection is still needed to be set over setDBConnection
   * @param namex name of relation for storing the logged objects
   */
  public TransactionLogger(String namex) {
    this(null,namex);
  }

  /** Constructor without any hard settings,
   * The database-connection is needed to be set over setDBConnection
   * before the TransactionLogger can be used!
   */
  public TransactionLogger() {
    this(null,null);
  }

  /** sets the connection conn to change already logged transactions over to a 
   * LoggingReceiver, if it gets added to the TransactionLogger-instance 
   * over addReceiver
   */
  public void setDBConnection(Connection connx) {
    // The previous statement is closed before being replaced by one from the new connection.
    if (htstmt!=null)
      try {
	htstmt.close();
      } catch(SQLException sqe) {}
    conn=connx;
    try {
      if (conn!=null)
	htstmt=conn.createStatement();
    } catch(SQLException sqe) {}
  }

  /** sends all already stored objects to new receiver before adding it to 
   * the receivers. This is to have the LoggingReceiver bring all the right values
   * from the database-table for relevant objects. 
   * If databaseconnect is not set or oldnum is negative, stored values are not
   * fetched and the LoggingReceiver is just added.
   * Additionally register for new objects to send to that LoggingReceiver.
   * @see #setDBConnection(Connection)
   */
  public void addReceiver(LoggingReceiver lr,final int oldnum) {
    // A receiver already registered is neither fed again nor added twice. Replay runs on its own
    // thread so the caller is not blocked, and the receiver is added only after the replay.
    if (oldnum>=0&&conn!=null) {
      if (receivers.contains(lr))
	return;
      Thread arthread=
	new Thread(new Runnable() {
              public void run() {
		handleNewReceiver(lr, oldnum);
              }
            });
      arthread.setName("TransactionLogger.receiverFeeder");
      arthread.setPriority(Thread.NORM_PRIORITY+2);
      arthread.start();
    } else // plain add freshly, higher-level problem
      super.addReceiver(lr);
  }

  /** starts sending all stored values to new receiver and adds it afterwards
   */
  protected void handleNewReceiver(LoggingReceiver lr, int oldnum) {
    try {
      Statement dbstmt = conn.createStatement();
      // The first pass replays most rows without holding the lock. The second pass runs under the
      // same lock handleLogObject holds while inserting and forwarding, and registers the receiver
      // before unlocking, so no transaction falls between the final replay and the registration.
      oldnum=sendNewToReceiver(dbstmt,lr,oldnum);
      RowLock.lock(htstmt,lockname);
      try {
	oldnum=sendNewToReceiver(dbstmt,lr,oldnum);
	super.addReceiver(lr);
      } finally {
	RowLock.unlock(htstmt,lockname);
      }
    } catch(Throwable t) {
      System.out.println("while upgrading new LoggingReceiver: "+
                         t.toString());
      // On any failure the receiver is still added, possibly having seen only part of the stored
      // history.
      super.addReceiver(lr); // as last resort
    }
  }

  /** send all objects in table name with nr newer than oldnum to new receiver.
   * Database problems are thrown to the caller.
   * @return the nr of the last object sent
   */
  protected int sendNewToReceiver(Statement dbstmt, LoggingReceiver lr,
                                  int oldnum)
      throws SQLException {
    // On an empty table max(nr) is SQL NULL, which getInt reads as 0, so nothing is sent for
    // oldnum 0 or above.
    int newmaxnr=-1;
    ResultSet rs=dbstmt.executeQuery("select max(nr) from "+name);
    if (rs.next())
      newmaxnr=rs.getInt(1);
    // Rows are fetched one nr at a time; a missing nr is skipped because rs.next() is false. With
    // oldnum 4 and max 7, nr 5, 6 and 7 are sent.
    while (oldnum<newmaxnr) {
      oldnum++;
      rs=dbstmt.executeQuery("select content from "+name+" where nr="+oldnum);
      if (rs.next()) {
	Object o=Str2ObjParser.createObject(rs.getString(1));
	doSendToReceiver(o,lr,0,oldnum);
      }
      // check for new objects
      rs = dbstmt.executeQuery("select max(nr) from "+name);
      newmaxnr=-1;
      if (rs.next())
	newmaxnr=rs.getInt(1);
    }
    // This is the last nr tried, which the second pass in handleNewReceiver starts from.
    return oldnum;
  }

  /** method which inserts the sent object into table name with new nr before sending
   * to receivers and so overrides handling in class Logger.
   */
  protected void handleLogObject(Object o, LoggingReceiver sender, long ts,
                                 boolean tosenderonly) {
    try {
      int counter;
      int seqnr=-1;
      if (htstmt!=null&&name!=null)
	seqnr=Sequencer.getNext(htstmt, name);
      RowLock.lock(htstmt,lockname);
      // Without a sequence number no row is inserted, but the object is still forwarded with seqnr
      // -1.
      if (seqnr>-1)
	try {
	  // The content is the Obj2StrParser form of the object, escaped, which sendNewToReceiver
	  // turns back via Str2ObjParser.createObject.
	  counter=htstmt.executeUpdate("insert into "+name+
	                               " (nr,content) values"+						" ("+seqnr+",'"+
	                               DBAbstractor.escBinary(
					      Obj2StrParser.parseObject(o))+
					"')");
	  if (counter!=1)
	    System.out.println("insertcounter: "+counter);
	} catch(SQLException sqe) {
	  System.out.println("While handling transaction log object insertion: "+
                             sqe.toString());
        }
      // Forwarding stays inside the lock so a receiver being fed in handleNewReceiver cannot be
      // registered between the insert and the forwarding.
      continueHandleLogObject(o, sender, ts, seqnr, tosenderonly);
    } catch(SQLException sqe) {
      System.out.println("While handling transaction log object: "+
                         sqe.toString());
    } finally {
      try {
	// This runs even when lock or insert threw.
	RowLock.unlock(htstmt,lockname);
      } catch(SQLException sqe) {}
    }
  }

} // end of class TransactionLogger
