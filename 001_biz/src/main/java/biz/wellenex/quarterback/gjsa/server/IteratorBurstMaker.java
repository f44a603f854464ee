/*
 * Adapts an Iterator to the burst interface, requiring parts to be requested in order from
 * position 0.
 */
package biz.wellenex.quarterback.gjsa.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IteratorBurstMaker extends BurstMaker {

  private Iterator it;
  /**
   * Advances by num on each part, matching how the burst iterator moves its start.
   */
  private int currentstart;

  public IteratorBurstMaker(Iterator itx) {
    it = itx;
    currentstart = 0;
  }

  public List getReplyPart(int start, int num) throws SQLException {
    if (start != currentstart) {
      throw new IllegalStateException("Only linear continuations allowed, " +
                                      "start should be " + currentstart +
                                      " but is " + start);
    }
    List retval = new ArrayList();
    // Each part holds one element taken from the iterator, whatever num is.
    retval.add(it.next());
    currentstart += num;
    return retval;
  }

  /**
   * Continues while the wrapped iterator has elements.
   */
  public boolean linearContinueable() {
    return it.hasNext();
  }

}
