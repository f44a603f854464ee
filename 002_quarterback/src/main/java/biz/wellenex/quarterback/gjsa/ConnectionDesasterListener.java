package biz.wellenex.quarterback.gjsa;

/** Implementors of this interface would like to be notified of a fatal problem
 *  in a connection that can't be repaired automatically.
 *  @see #connectionDesaster
 */
public interface ConnectionDesasterListener {
    /** This is called when the connected ServerConnector detects a desaster
     *  it can't handle itself.
     */
    public void connectionDesaster();
}
