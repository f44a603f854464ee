package biz.wellenex.quarterback.gjsa;

/** This is an interface that allows to observe connection state.
 */
public interface ConnectionStatePresentor {
    /** This is called when the connection on the level of the ServerConnector
     * is about to be busy with transfers.
     */
    public void connectionBusy();
    
    /** This is called when the connection on the level of the ServerConnector
     * is idle (no transfer running), but still physically existing. It may than
     * time out or be reused after a while.
     */
    public void connectionIdle();
    
    /** This is called when the connection on the level of the ServerConnector
     * is broken and no transfer can pass. This can also happen without prior
     * synchronization with the idle or busy states.
     */
    public void connectionBroken();
}
