/*
 * Produces a reply in parts ("bursts"). Subclasses supply getReplyPart for a window of elements
 * and linearContinueable to say whether more remains. This base turns those two methods into
 * either one complete reply or iterators. The burst iterator requests consecutive windows, moving
 * its start on by the window size after each part, so subclasses see requests in rising order. The
 * element iterator wraps a burst iterator and flattens each returned List into single elements,
 * while the reference number and loggable flag are only stored for callers.
 */
package biz.wellenex.quarterback.gjsa.server;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public abstract class BurstMaker {

  /**
   * Stays -1 until setRefNr is called.
   */
  private int refnr = -1;
  protected boolean loggable;
  
  public void setRefNr(int rn) { refnr = rn; }

  public int getRefNr() { return refnr; }

  public void setLoggable(boolean lx) { loggable = lx; }
  
  public boolean isLoggable() { return loggable; }

  /**
   * Returns the elements starting at position start, at most num if the subclass honours num; the
   * iterators here call it with start 0, num, 2*num and so on.
   */
  public abstract List getReplyPart(int start, int num) throws SQLException;

  public abstract boolean linearContinueable();

  /**
   * Fetches a single part from position 0, so with the default of 200 a subclass that honours num
   * returns at most the first 200 elements, even if it holds 250.
   */
  public List getCompleteReply(int maxdatacount) throws SQLException {
    return getReplyPart(0, maxdatacount);
  }

  public List getCompleteReply() throws SQLException {
    return getCompleteReply(200);
  }

  public Iterator burstIterator(int elementcount) {
    return new BurstMakerIterator(elementcount);
  }

  public Iterator burstIterator() {
    return burstIterator(50);
  }

  public Iterator elementIterator(int elementcount) {
    return new ElementWiseIterator(new BurstMakerIterator(elementcount));
  }

  public Iterator elementIterator() {
    return elementIterator(50);
  }

  public Iterator iterator(boolean byelement, int elementcount) {
    return byelement ? elementIterator(elementcount) : burstIterator(elementcount);
  }

  public Iterator iterator(boolean byelement) {
    return iterator(byelement, 50);
  }

  private class BurstMakerIterator implements Iterator {

    private int start = 0;
    private int num;

    public BurstMakerIterator(int elementcount) {
      num = elementcount;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * The end of iteration is decided by the subclass's own state through linearContinueable, not
     * by counting parts.
     */
    public boolean hasNext() {
      boolean retval = linearContinueable();
      return retval;
    }

    /**
     * With elementcount 50, successive calls request (0,50), (50,50), (100,50). The SQLException
     * is wrapped in an IllegalStateException because Iterator.next cannot throw checked
     * exceptions.
     */
    public Object next() {
      try {
        Object retval = getReplyPart(start, num);
        start += num;
        return retval;
      } catch (SQLException sqe) {
        throw new IllegalStateException(sqe.toString());
      }
    }

  }

  private class ElementWiseIterator implements Iterator {

    private Iterator burstmakeriterator;
    private Iterator currentchunkiterator;

    public ElementWiseIterator(Iterator bmix) {
      burstmakeriterator = bmix;
      currentchunkiterator = null;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
      boolean retval = burstmakeriterator.hasNext() ||
                          currentchunkiterator != null &&
                              currentchunkiterator.hasNext();
      return retval;
    }

    public Object next() {
      // Loops so that empty parts are skipped, pulling a fresh List from the burst iterator until
      // one holds an element.
      while (currentchunkiterator == null || !currentchunkiterator.hasNext()) {
        currentchunkiterator = ((List)burstmakeriterator.next()).iterator();
      }
      return currentchunkiterator.next();
    }

  }

}
