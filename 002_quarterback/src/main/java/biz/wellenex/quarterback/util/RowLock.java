package biz.wellenex.quarterback.util;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

/**
 * Just a couple of static methods using a special table for database manipulations to keep track of row access. This special table is implemented so that it can be manipulated via Statement (using the "lock" and "unlock" methods) and any number of concurrent processes within a transaction.
 **/

public final class RowLock
{
    public static final String TABLENAME="rowlocktable";

private RowLock()
{}
/**
 * Random generator for the wait time between retries on the "rowlocktable".
*/

    private static final Random rndgen=new Random();

/**
 * Removes all entries in the rowlocktable. To be used by the SQLSystem at startup.
 *@return the number of entries that were removed.
*/

 //@ requires stmt !=null @
    public static final int checkIntegrity(Statement stmt) throws SQLException
     {
     // Deletes every entry; any lock still held by a running process is lost.
     return stmt.executeUpdate("delete from "+TABLENAME);
    }

/**
 * Doubles single quotes so the value can be used inside an SQL string literal.
 */
    private static String quote(String s)
    {
    return s==null ? null : s.replace("'","''");
    }

/**
* Locks down a single row of a table. Waits and re-tries until it succeeds. It is possible to use the same statement/transaction for both, the locking and the locked work.
*@param stmt the statement to use. Has to be not NULL.
*@param table the table from which the row should be locked.
*@param rownr the rownumber to lock.
*/

   public static final void lock(Statement stmt, String table, int rownr) throws SQLException
    {
    //@ non_null stmt,table
    boolean semreached=false;
    do
  {
  try
    {
    // Relies on the table refusing a second identical (tablename,rownr) row. A successful insert
    // means this caller holds the lock until unlock deletes the row.
    stmt.executeUpdate("insert into "+TABLENAME+" (tablename,rownr) values ('"+quote(table)+"',"+rownr+")");
    semreached=true;
    }
  catch(SQLException sqle)
  {
  String state=sqle.getSQLState();
  // SQLState class "23" is an integrity constraint violation, meaning the row is already held, so
  // the call waits and retries. A null state is also retried; any other error is passed on.
  if(state!=null && !state.startsWith("23"))
    throw sqle;
  try
    {
    // nextInt() ranges over all ints, so the quotient is about -100..100 and the wait falls
    // between about 100 and 300 ms. The spread keeps competing callers from retrying in step.
    int sleeptime=200+rndgen.nextInt()/21474836;
    Thread.sleep(sleeptime);
    }
  catch(InterruptedException ie)
  {
  }
  }
  }
 while(!semreached);
    }

    /**
     * Unlocks a specific row.
     * @param rownr the rownumber to unlock.
     */
public static final void unlock(Statement stmt, String table, int rownr) throws SQLException
    {
    // Deletes the row whether or not this caller inserted it.
    stmt.executeUpdate("delete from "+TABLENAME+" where tablename='"+quote(table)+"' and rownr="+rownr);
    }

/**
* Locks down an entire table. Waits and re-tries until it succeeds.
*/

   public static final void lock(Statement stmt, String table) throws SQLException
    {
    // Uses rownr -1 for the whole-table entry, so table row numbers must not use -1.
    lock(stmt,table,-1);
    }

/**
* Unlocks an entire table.
*/
public static final void unlock(Statement stmt, String table) throws SQLException
    {
    unlock(stmt,table,-1);
    }
}
