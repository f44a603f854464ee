package biz.wellenex.quarterback.gjsa;

/** This is an interface that allows to inform an object about the fact that a
 * ServerEnvelope has been sent.
 * @see biz.wellenex.quarterback.gjsa.ServerEnvelope
 */
public interface InformableSender {
    /**
     * This is called when se has been sent.
     * @param se is the object that was sent
     */
    public void envelopeSent(ServerEnvelope se);
}
