package biz.wellenex.quarterback.gjsa;

/** This is the interface used by the
 *  DefaultFreeFloatingHandler to notify active parties for
 *  asynchronous messages.
 *  @see biz.wellenex.quarterback.gjsa.DefaultFreeFloatingHandler
 */
public interface FreeFloatingReceiver {
    /** This method is called if an AScCMD message (Asynchronous Server to Client
     *  Message) is found. An AScCMD message is a high level communications
     *  transfer object (ServerReply) that uses the FreeFloating Mechanism
     *  of the GJSA-layer messages.
     *  Once this method is called the receiver should either quickly do
     *  the necessary things or initiate a new thread that will do them.
     *  Objects referred to by the second parameter are only valid within
     *  this method call, so should be copied if necessary.
     *  @param message is the message type to deliver.
     *  @param data is the allocated data object of the
     *  deliverable type.
     *  @see biz.wellenex.quarterback.gjsa.ServerReply
     *  @see biz.wellenex.quarterback.gjsa.DefaultFreeFloatingHandler
     */
    public void handleFreeFloatingMessage(int message,Object data);
}
