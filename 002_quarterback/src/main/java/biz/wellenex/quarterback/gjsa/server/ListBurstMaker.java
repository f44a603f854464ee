package biz.wellenex.quarterback.gjsa.server;

import java.util.List;
import java.util.Vector;

/**
	 * A VectorBurstMaker takes components from a Vector,
	 * 
	 * and adds them into the response-vector.
	 */
public class ListBurstMaker extends BurstMaker {

    private List all;

    private int maxall;

    private boolean cntbl;

    /**
	 * Generator, in principle. You give the all-vector, which represents all
	 * elements available, the maximum number of elements to consider (all of
	 * them if not positive) and a flag if there should be a log for every reply.
	 */
    public ListBurstMaker(List all, int maxall, boolean loggable) {
        this.all = all;
        // A non-positive maxall means the whole list, and larger values are capped at its size: 50
        // on a 30-element list gives 30.
        if (maxall <= 0) this.maxall = this.all.size(); else this.maxall = Math.min(maxall, this.all.size());
        cntbl = true;
        this.loggable = loggable;
    }

    /**
	 * Calls this(Vector all,int maxall,true).
	 */
    public ListBurstMaker(List all, int maxall) {
        this(all, maxall, true);
    }

    public ListBurstMaker(List all, boolean loggable) {
        this(all, Integer.MAX_VALUE, loggable);
    }

    public ListBurstMaker(List all) {
        this(all, Integer.MAX_VALUE, true);
    }

    /**
	 * Implements the BurstMaker.getReplyPart by adding elements to a returned
	 * Vector. This behavior may be changed in clever subclasses.
	 */
    public List getReplyPart(int start, int num) {
        int nd = start + num;
        Vector retval = new Vector();
        // Stops at maxall, so a part past the end comes back short or empty.
        for (int i = start; i < nd && i < maxall; i++) retval.add(all.get(i));
        // Continuable only while elements remain after this part: start 0, num 10, maxall 25 gives
        // true, and num 25 gives false.
        cntbl = maxall > nd;
        return retval;
    }

    public boolean linearContinueable() {
        return cntbl;
    }
}
