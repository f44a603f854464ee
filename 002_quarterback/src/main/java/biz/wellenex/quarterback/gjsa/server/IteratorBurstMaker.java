package biz.wellenex.quarterback.gjsa.server;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

/**
 * This BurstMaker implements a Wrapper around an Iterator.
 */
public class IteratorBurstMaker extends BurstMaker{

    private Iterator it;
    private int currentstart;

    /**
     * Construct using the given Iterator.
     */
    public IteratorBurstMaker(Iterator itx){
	it=itx;
	currentstart=0;
    }

    /**
     * Returns the next item of the iterator; only linear continuation is allowed.
     */
    public Vector getReplyPart(int start, int num)
    throws SQLException{

	// The caller must pass the previous start plus the previous num. Start 0 with num 5 must be
	// followed by start 5.
	if(start!=currentstart)
	    throw new IllegalStateException("Only linear continuations allowed, "+
	    "start should be "+currentstart+" but is "+start);

	Vector retval=new Vector();
	// Exactly one item is returned regardless of num. An exhausted iterator throws
	// NoSuchElementException.
	retval.add(it.next());
	currentstart+=num;
	return retval;
    }

    /**
     * Returns true while the iterator has more items.
     */
    public boolean linearContinueable(){
	return it.hasNext();
    }
}
