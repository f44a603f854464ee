package biz.wellenex.quarterback.gjsa;

import java.util.List;

/**
 * Classes that like to obtain data from bursts should inherit this class
 */

public abstract class BurstReceiver {
  /**
   * Return the received data
   * @param bnum burstnumber of the burst that returns these data
   * @param result a List with  (at least some) data
   */
  public abstract void handleResultPart(int bnum,List result);
  /**
   * End-of-burst-callback
   * @param bnum burstnumber of the burst that ends
   */
  public void burstEnd(int bnum) {
  }
  /**
   * Stoppedburst-callback
   * @param bnum burstnumber of the stopped burst
   * @param reason reason for stopping (may be <CODE>null</CODE>, an Exception or a String
   */
  public void burstStopped(int bnum, Object reason) {
  }
  /**
   * Error at burst-callback
   * @param bnum burstnumber of the stopped burst
   * @param reason reason for error (may be <CODE>null</CODE>, an Exception or a String
   */
  public void burstError(int bnum, Object reason) {
  }
}
