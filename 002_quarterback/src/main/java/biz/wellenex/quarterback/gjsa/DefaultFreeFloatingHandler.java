package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.ThreadInterface;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** This is a default implementation of an Asynchronous Server to Client
 * Message Distributor (AScCMD). It is used to initialize a ServerConnector
 * in a way that the Asynchronous Server to Client Messages are sent to the
 * ThreadInterface referred to by a DefaultFreeFloatingHandler instance.
 * The DefaultFreeFloatingHandler distributes these messages to all registered
 * FreeFloatingReceivers when they have a fitting message type.<P>
 * call at ServerConnector: <CODE>serverConnector.setFreeFloatingInterface(
 * defaultFFH.getProducerInterface())</CODE>
 */
public class DefaultFreeFloatingHandler extends Thread {
    protected ThreadInterface ti=new ThreadInterface();
    /**
     * Maps Integer message types to Vectors of receivers. Empty Vectors are removed, so every
     * present key has at least one receiver. All access is synchronized on this table.
     */
    protected Hashtable receivers=new Hashtable();
    
    /** This returns the ThreadInterface that is fed asynchronously from the
     *  server and used by this class to distribute it to the
     *  registered FreeFloatingReceivers.
     *  @return the message consumer
     *  @see biz.wellenex.quarterback.util.ThreadInterface
     */
    public ThreadInterface getProducerInterface() {
        return ti;
    }
    
    /**This tells the sc serverConnector object to use ti as free floating
     * interface. Later GJSA communication with the Server will test ti for
     * transported FFMessages. This is needed to get sent asynchronous replies.
     * Such async replies are used to tell semi asynchronously the Client things
     * that are not directly relevant to a command.
     * @param sc the biz.wellenex.quarterback.gjsa.ServerConnector
     * object that shall have ti as FFInterface
     */
    public void attachToServerConnector(ServerConnector sc) {
        sc.setFreeFloatingInterface(ti);
    }
    
    /** This adds another receiver of FF Messages with the specified type.
     *  To avoid memory problems the receiver should call
     *  removeFreeFloatingReceiver(ffr) before ending its operation.
     *  @param message the FFMessage type to listen to
     *  @param ffr the FreeFloatingReceiver method handleFreeFloatingMessage
     *  is used to try to report such a message
     */
    public void addFreeFloatingReceiver(int message,FreeFloatingReceiver ffr) {
        Integer msg=new Integer(message);
        synchronized (receivers) {
            Vector v=(Vector)receivers.get(msg);
            if (v==null)
                receivers.put(msg,v=new Vector());
            else
                if (v.contains(ffr))
                    return;
            v.add(ffr);
        }
    }
    
    /** This adds another receiver of FF Messages with the specified types.
     *  To avoid memory problems the receiver should call
     *  removeFreeFloatingReceiver(ffr) before ending its operation.
     *  @param messages the FFMessage types to listen to
     *  @param ffr the FreeFloatingReceiver method handleFreeFloatingMessage
     *  is used to try to report such a message
     */
    public void addFreeFloatingReceiver(int[] messages,
            FreeFloatingReceiver ffr) {
        // Holding the lock across the loop lets dispatch see all of these registrations or none.
        // The nested synchronized calls are fine because Java monitors are reentrant.
        synchronized (receivers) {
            for (int i=0;i<messages.length;i++)
                addFreeFloatingReceiver(messages[i],ffr);
        }
    }
    
    /** This removes a receiver for FF Messages with the specified type.
     *  @param message the FFMessage type that isn't listened to anymore
     *  @param ffr the message with the type 'message' won't be
     *  handled by handleFreeFloatingMessage anymore
     */
    public void removeFreeFloatingReceiver(int message,
            FreeFloatingReceiver ffr) {
        Integer msg=new Integer(message);
        synchronized (receivers) {
            Vector v=(Vector)receivers.get(msg);
            if (v!=null) {
                v.removeElement(ffr);
                // Dropping the emptied Vector keeps the rule that every key has a receiver.
                if (v.size()==0)
                    receivers.remove(msg);
            }
        }
    }
    
    /** This removes receivers for FF Messages with any of the specified types.
     *  @param messages the FFMessage types that aren't listened to anymore
     *  @param ffr the message with the type 'message' won't be
     *  handled by handleFreeFloatingMessage anymore
     */
    public void removeFreeFloatingReceiver(int[] messages,
            FreeFloatingReceiver ffr) {
        synchronized (receivers) {
            for (int i=0;i<messages.length;i++)
                removeFreeFloatingReceiver(messages[i],ffr);
        }
    }
    
    /** This removes receivers from any FF Message types.
     * @param ffr All references to this receiver will be deleted.
     */
    public void removeFreeFloatingReceiver(FreeFloatingReceiver ffr) {
        synchronized (receivers) {
            Enumeration keys=receivers.keys();
            // Emptied keys are collected first and removed after the enumeration ends, so the
            // table is not changed while being enumerated.
            Vector delendamesse=new Vector();
            while (keys.hasMoreElements()) {
                Integer msg=(Integer)keys.nextElement();
                Vector v=(Vector)receivers.get(msg);
                v.removeElement(ffr);
                if (v.size()==0)
                    delendamesse.add(msg);
            }
            for (keys=delendamesse.elements();
            keys.hasMoreElements();
            ) {
                receivers.remove(keys.nextElement());
            }
        }
    }
    
    /* This is the method called for each known type of free floating
     *  message.
     *  @param message is the message type to deliver
     *  @param data is the allocated data object of the
     *  deliverable type
     */
    protected void handleFreeFloatingMessage(int message,Object data) {
        // Receivers are called while the lock is held. A slow receiver therefore delays
        // registration changes and further dispatch.
        synchronized (receivers) {
            Vector v=(Vector)receivers.get(new Integer(message));
            if (v != null) {
                Enumeration realreceivers=v.elements();
                while (realreceivers.hasMoreElements()) {
                    ((FreeFloatingReceiver)realreceivers.nextElement()).
                            handleFreeFloatingMessage(message,
                            data);
                }
            }
        }
    }
    
    /** This method retrieves the envelopes from ti and calls
     * handleFreeFloatingMessage for each deeply contained message.
     */
    public void run() {
        // This loop never returns. After any exception it continues with the next envelope.
        while (true) {
            try {
                ServerEnvelope se=(ServerEnvelope) ti.consume();
                
                // Replies are delivered in envelope order, each to the receivers of its own reply
                // type.
                for (Enumeration enu=se.getReplies().elements();
                enu.hasMoreElements();
                ) {
                    ServerReply sr=(ServerReply)enu.nextElement();
                    handleFreeFloatingMessage(sr.getReplyType(),
                            sr.getResult());
                }
            } catch (ClassCastException cce) {
            } catch (NullPointerException npe) {
            } catch  (Exception e) {
                System.err.println("While handling free floating messages:");
                e.printStackTrace();
            }
        }
    }
}
