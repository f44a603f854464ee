package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.ThreadInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* If messages are sent by the server which are intended for a common
* message receiver and not for one's own app, those messages should be
* distributed internally.
*
* This is a builtin implementation of unboxing/distribution of free floating
* replies, so subclassing must be done to catch any other messages, in which
* case the handleFreeFloatingMessage method must be overridden, in any case it
* should be called, too.
*/
public class DefaultFreeFloatingHandler extends Thread{
	
	protected ThreadInterface ti=new ThreadInterface();
	/**
	 * Maps an Integer message type to its list of receivers. All access synchronizes on this map.
	 */
	protected Map receivers=new HashMap();
	
	/**
	* Get the interface through which free floating server envelopes are
	* handed to this handler.
	*/		
	public ThreadInterface getProducerInterface(){
		return ti;
	}
	
	/**
	* Attach to a ServerConnector.
	*/	
	public void attachToServerConnector(ServerConnector sc){
		sc.setFreeFloatingInterface(ti);
	}

	/**
	* @param message is one of the ServerReply types which are
	* understood as free floating messages
	*/		
	public void addFreeFloatingReceiver(int message, FreeFloatingReceiver ffr){
		Integer msg=new Integer(message);
		synchronized(receivers){
			List v=(List)receivers.get(msg);
			if(v==null){
				v=new ArrayList();
				v.add(ffr);
				receivers.put(msg,v);
			} else if(!v.contains(ffr)) v.add(ffr);
		}
	}
	
	public void addFreeFloatingReceiver(int[] messages, FreeFloatingReceiver ffr) {
		// Holding the lock across the loop registers all types as one step; the nested lock is
		// reentrant.
		synchronized(receivers){
			for(int i=0;i<messages.length;i++){
				addFreeFloatingReceiver(messages[i],ffr);
			}
		}
	}

	public void removeFreeFloatingReceiver(int message, FreeFloatingReceiver ffr){
		
		Integer msg=new Integer(message);
		synchronized(receivers){
			List v=(List)receivers.get(msg);
			if(v==null) return;
			v.remove(ffr);
			// Empty lists are dropped, so the map only holds types that have receivers.
			if(v.size()==0) receivers.remove(msg);
		}
	}
	
	public void removeFreeFloatingReceiver(int[] messages, FreeFloatingReceiver ffr) {
		synchronized(receivers){
			for(int i=0;i<messages.length;i++) removeFreeFloatingReceiver(messages[i], ffr);
		}
	}

	public void removeFreeFloatingReceiver(FreeFloatingReceiver ffr){
		synchronized(receivers){
			// Keys are collected first, because removing from the map while iterating its keySet
			// would throw ConcurrentModificationException.
			List delendamesse=new ArrayList();
			for(Iterator it=receivers.keySet().iterator();it.hasNext();){
				Integer msg=(Integer)it.next();
				List v=(List)receivers.get(msg);
				v.remove(ffr);
				if(v.size()==0) delendamesse.add(msg);
			}
			for(Iterator it=delendamesse.iterator();it.hasNext();) receivers.remove(it.next());
		}
	}
	
	protected void handleFreeFloatingMessage(int message, Object data){
		synchronized(receivers){
			List v=(List)receivers.get(new Integer(message));
			if(v==null) return;
			// Receivers are called newest first and under the lock. Counting down lets a receiver
			// remove itself during the call, while other threads block on add or remove until
			// delivery ends.
			for(int i=v.size()-1;i>=0;i--) ((FreeFloatingReceiver)v.get(i)).handleFreeFloatingMessage(message, data);
		}
	}

	public void run(){
		for(;;) {
			try {
				// A reply that throws skips the rest of its envelope. ClassCastException and
				// NullPointerException are dropped silently, and the loop never ends.
				ServerEnvelope se=(ServerEnvelope) ti.consume();
				for(Iterator it=se.getReplies().iterator();it.hasNext();){
					ServerReply sr=(ServerReply)it.next();
					handleFreeFloatingMessage(sr.getReplyType(), sr.getResult());
				}
			} catch(ClassCastException cce) {
				// we simply ignore this
			} catch(NullPointerException npe){
				// We simply ignore this
			} catch(Exception e){
				System.err.println("While handling free floating messages:");
				e.printStackTrace();
			}
		}
	}
}
