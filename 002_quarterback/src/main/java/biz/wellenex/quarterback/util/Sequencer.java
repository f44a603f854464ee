package biz.wellenex.quarterback.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

/**
 *Just a couple of static methods using a special table for database manipulations to create sequences and generate consecutive numbers. This special table is implemented so that it newly created numbers or sequences can be used later, and one can be sure to use separate numbers even with concurrent processes within a single transaction.

*/

public final class Sequencer
{
    public static final String TABLENAME="sequencertable";

    private Sequencer()
    {}

/**
* Random generator for the wait time between retries on the "sequencertable".
*/

    private static final Random rndgen=new Random();

/**
 * Doubles single quotes so the value can be used inside an SQL string literal.
 */
    private static String quote(String s)
    {
    return s==null ? null : s.replace("'","''");
    }

/**
* Creates a sequence with starting number 1 and step 1.
**/

    public static final void create(Statement stmt, String name) throws SQLException
     {
     // A new sequence starts at value 0, so the first getNext returns 1.
     if(DBAbstractor.trueOnZero(stmt,"select count(*) from "+TABLENAME+" where name='"+quote(name)+"'"))
       stmt.executeUpdate("insert into "+TABLENAME+" (name,value,accessors) values ('"+quote(name)+"',0,0)");
    }

/**
* Checks whether a sequence exists.
**/

    public static final boolean exists(Statement stmt, String name) throws SQLException
     {
     return (!DBAbstractor.trueOnZero(stmt,"select count(*) from "+TABLENAME+" where name='"+quote(name)+"'"));
    }

/**
* Drops a sequence.
**/

    public static final void drop(Statement stmt, String name) throws SQLException
     {
     if(!DBAbstractor.trueOnZero(stmt,"select count(*) from "+TABLENAME+" where name='"+quote(name)+"'"))
       stmt.executeUpdate("delete from "+TABLENAME+" where name='"+quote(name)+"'");
    }

/**
* Resets the accessor counts of all entries in the sequencetable. To be used by the SQLSystem at startup.
*@return the number of entries that were reset.
*/

 //@ requires stmt!=null @
    public static final int checkIntegrity(Statement stmt) throws SQLException
     {
     // A leftover nonzero accessors count would make lock retry forever for that name; this puts
     // all counts back to 0.
     return stmt.executeUpdate("update "+TABLENAME+" set accessors=0 where accessors<>0");
    }

/**
* Increments the number by one and returns it.
*@param stmt a statement to use. Has to be not null.
*@param name a key
*@throws SQLException  (see update and query documentation)
*@throws IllegalStateException in case of a failure to find the name within the sequencetable.
*/

 //@ requires stmt!=null @
 //@ requires name!=null @
    public static final int getNext(Statement stmt, String name) throws SQLException
    {
    // The increment and the read-back happen while holding the accessors lock, so concurrent
    // callers each read their own value. The finally block always releases the lock.
    lock(stmt, name);
    int retval=-1;
    try
    {
    int count=stmt.executeUpdate("update "+TABLENAME+" set value=value+1 where name='"+quote(name)+"'");
    if(count==1)
    {
        ResultSet rs=stmt.executeQuery("select value from "+TABLENAME+" where name='"+quote(name)+"'");
        if(rs.next())retval=rs.getInt(1);
    }
    }
    finally
    {
    unlock(stmt, name);
    }
    // -1 marks that no row was updated or read.
    if(retval==-1)throw new IllegalStateException("Sequencer: could not obtain value for "+name);
    else return retval;
    }

/**
* Returns the current number without updating it.
*@param stmt a statement to use. Has to be not null.
*@param name a key
*@throws SQLException  (see update and query documentation)
*@return the current current number or -1 if the key was not found.
*/

 //@ requires stmt!=null @
 //@ requires name!=null @

    public static final int getThis(Statement stmt, String name) throws SQLException
    {
    // Reads without taking the lock, so a concurrent getNext may change the value right after this
    // read.
    ResultSet rs=stmt.executeQuery("select value from "+TABLENAME+" where name='"+quote(name)+"'");
    return rs.next() ? rs.getInt(1) : -1;
    }

/**
* Stores the given value (even negative ones) in the table.
*@param stmt a statement to use. Has to be not null.
*@param name a key
*@throws SQLException  (see update and query documentation)
*/

    public static final void store(Statement stmt, String name, int value)
                                                    throws SQLException
{
lock(stmt, name);
try
{
stmt.executeUpdate("update "+TABLENAME+" set value="+value+" where name='"+quote(name)+"'");
}
finally
{
unlock(stmt, name);
}
}

/**
* Stores the given value in the table if it is greater than the current one.
*@param stmt a statement to use. Has to be not null.
*@param name a key
*@return true if the value was changed and false otherwise.
*@throws SQLException  (see update and query documentation)
*/

    public static final boolean storeIfGreater(Statement stmt, String name, int value)
                                                    throws SQLException
    {
    lock(stmt, name);
    try
    {
    ResultSet rs=stmt.executeQuery("select value from "+TABLENAME+" where name='"+quote(name)+"'");
    int oldvalue=rs.next() ? rs.getInt(1) : -1;
    boolean retval=false;
    // An equal value is not stored and returns false.
    if(oldvalue<value)
      {
        stmt.executeUpdate("update "+TABLENAME+" set value="+value+" where name='"+quote(name)+"'");
        retval=true;
       }
    return retval;
    }
    finally
    {
    unlock(stmt, name);
    }
    }

/**
* Locks down a number from the table. Waits and re-tries until it succeeds.
*/

    private static final void lock(Statement stmt, String name) throws SQLException
    {
    //@ non_null stmt,name
    boolean semreached=false;
    do
  {
    // Counts this caller in, then reads the count back. Only the caller that sees exactly 1 owns
    // the lock; the others undo their increment, sleep about 100..300 ms as in RowLock, and try
    // again.
    int count=stmt.executeUpdate("update "+TABLENAME+" set accessors=accessors+1 where name='"+quote(name)+"'");
    // An unknown name throws IllegalStateException here instead of looping.
    if(count!=1)throw new IllegalStateException("Sequencer: name "+name+" does not exist???");
    ResultSet rs=stmt.executeQuery("select accessors from "+TABLENAME+" where name='"+quote(name)+"'");
    if(rs.next())
      if(rs.getInt(1)!=1)
        {
        stmt.executeUpdate("update "+TABLENAME+" set accessors=accessors-1 where name='"+quote(name)+"'");
        try
          {
          int sleeptime=200+rndgen.nextInt()/21474836;
          Thread.sleep(sleeptime);
          }
        catch(InterruptedException ie)
          {
          }
        }
      else semreached=true;
    else throw new IllegalStateException("Sequencer: Problem with receiving ResultSet for "+name);
  }
 while(!semreached);
    }

/**
 * Unlocks a specific number.
*/

private static final void unlock(Statement stmt, String name) throws SQLException
    {
    stmt.executeUpdate("update "+TABLENAME+" set accessors=accessors-1 where name='"+quote(name)+"'");
    }
}
