/*
 * Stores every logged object as a numbered row in a database table named after the logger, then
 * hands it on through continueHandleLogObject. handleLogObject takes the next number from
 * Sequencer, acquires the row lock named by lockname, inserts the serialized object, passes it on
 * and releases the lock. A receiver added with a starting number is fed the stored rows after that
 * number on a background thread. The last catch-up pass runs under the same lock and registers the
 * receiver before unlocking, so entries logged meanwhile are not skipped between the replay and
 * live delivery.
 */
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

/**
 * Transaction Logging 
 *
 */

public class TransactionLogger extends Logger{
	/**
	 * Connection used to open the shared statement and the per-replay statements; null disables
	 * storage and replay.
	 */
	private Connection conn=null;
	/**
	 * Shared statement for sequencing, inserts and the row lock; it stays null when no connection
	 * is set or createStatement fails.
	 */
	private Statement htstmt=null;
	private String name=null;
	/**
	 * Name of the row lock that serializes inserts against the final replay pass, e.g. name "TX"
	 * gives "TL-e-X-TX".
	 */
	private String lockname=null;
	
	public TransactionLogger(Connection connx,String namex){
		conn=connx;
		try {
			// A failure here is swallowed and leaves htstmt null, so handleLogObject then skips
			// numbering and insertion.
			if (conn!=null) htstmt=conn.createStatement();
		} catch (SQLException sqe){
		}
		
		name=namex;
		lockname="TL-e-X-"+name;
	}

	public TransactionLogger(String namex){
		this(null,namex);
	}

	public TransactionLogger(){
		this(null,null);
	}

	/**
	 * Closes the previous shared statement before opening one on the new connection.
	 */
	public void setDBConnection(Connection connx){
		if (htstmt!=null){
			try {
				htstmt.close();
			} catch (SQLException sqe){}
		}
		conn=connx;

		try {
			if (conn!=null) htstmt=conn.createStatement();
		} catch (SQLException sqe){}
	}

	/**
	 * With a negative oldnum or no connection the receiver is registered directly and gets only
	 * entries logged from now on; otherwise registration waits until replay has caught up.
	 */
	public void addReceiver(final LoggingReceiver lr, final int oldnum){
		if (oldnum<0 || conn==null){
			super.addReceiver(lr);
		} else {

			// A receiver that is already registered is neither replayed to nor added twice.
			if (receivers.contains(lr)) return;
	
			// feed the already stored entries to the new receiver in the background
			Thread arthread=new Thread(new Runnable(){
	
				public void run(){
					handleNewReceiver(lr,oldnum);
					}
				});
			arthread.setName("TransactionLogger.receiverFeeder");
			arthread.setPriority(Thread.NORM_PRIORITY+2);
			arthread.start();
		}
	}

	/**
	 * The first pass runs without the lock so the bulk of old rows is sent without blocking
	 * logging. The second pass under the lock picks up rows inserted meanwhile. On any failure the
	 * receiver is still registered, but some stored rows may not have been replayed to it.
	 */
	protected void handleNewReceiver(LoggingReceiver lr,int oldnum) {
		try {
			Statement dbstmt=conn.createStatement();

			oldnum=sendNewToReceiver(dbstmt, lr, oldnum);
			
			RowLock.lock(htstmt,lockname);
			try {
				oldnum=sendNewToReceiver(dbstmt, lr, oldnum);
				
				super.addReceiver(lr);
				
			} finally {
				RowLock.unlock(htstmt,lockname);
			}			
			
		} catch (Throwable t){
			System.out.println("while upgrading new LoggingReceiver: "+t.toString());
			super.addReceiver(lr);
		}
	}

	/**
	 * Sends rows numbered above oldnum in order and returns the last number reached; e.g. oldnum 5
	 * and max(nr) 8 sends rows 6, 7 and 8 and returns 8. The maximum is queried again after every
	 * row, so rows inserted during the replay are included. Numbers with no row are skipped.
	 */
	protected int sendNewToReceiver(Statement dbstmt, LoggingReceiver lr,
			int oldnum) throws SQLException {
		int newmaxnr;
		ResultSet rs=dbstmt.executeQuery("select max(nr) from "+name);
		newmaxnr=(rs.next() ? rs.getInt(1) : -1);
		while(oldnum<newmaxnr){
			oldnum++;
			rs=dbstmt.executeQuery("select content from "+name+" where nr="+
					oldnum);
			if (rs.next()){
				Object o=Str2ObjParser.createObject(rs.getString(1));
				doSendToReceiver(o,lr,0,oldnum);
			}
			rs=dbstmt.executeQuery("select max(nr) from "+name);
			newmaxnr=(rs.next() ? rs.getInt(1) : -1);
		}
		return oldnum;
	}
	
	/**
	 * seqnr stays -1 when there is no shared statement or no name; then nothing is inserted, but
	 * the object is still passed on with seqnr -1.
	 */
	protected void handleLogObject(Object o,LoggingReceiver sender,long ts,boolean tosenderonly){
		try {
			int seqnr=-1;
			
			if (htstmt!=null && name!=null){
				seqnr=Sequencer.getNext(htstmt,name);
			}

			RowLock.lock(htstmt,lockname);
			if (seqnr>-1){				
				try {
					int counter=htstmt.executeUpdate("insert into "+name+
							" (nr,content) values"+
							" ("+
							seqnr+
							",'"+
							DBAbstractor.escBinary(Obj2StrParser.parseObject(o))+
							"')");
					// An unexpected row count is only printed; processing continues.
					if (counter!=1) System.out.println("insertcounter: "+counter);
				} catch (SQLException cqe){
					System.out.println("While handling transaction log object insertion: "+cqe.toString());
				}
			}
			// Runs while the lock is held, so live delivery cannot interleave with the locked
			// replay pass in handleNewReceiver.
			continueHandleLogObject(o,sender,ts,seqnr,tosenderonly);
		} catch (SQLException sqe){
			// database errors are ignored here, the lock is released in any case
		} finally {
			try {
				RowLock.unlock(htstmt,lockname);
			} catch (SQLException sqe){}
		}
	}
	
}
