package biz.wellenex.quarterback.gjsa;

/**This is an interface that allows to observe connection encryption state.
 */
public interface ConnectionEncryptionPresentor {
    /**This is called when the connection on the level of the ServerConnector
     * ensures its encryption.
     */
    public void connectionEncrypted();
    
    /**This is called when the connection on the level of the ServerConnector
     * declares the encryption as broken.
     */
    public void connectionUnencrypted();
}
