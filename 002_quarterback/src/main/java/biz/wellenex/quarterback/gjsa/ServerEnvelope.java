package biz.wellenex.quarterback.gjsa;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Vector;

/**
 *    Transports one or more quests or replies between the client and the server.
 *    The Vector elements are of type ServerRequest and ServerReply
 *    correspondingly but are handled as type Object inside this class.
 */

public class ServerEnvelope implements Serializable, Cloneable
{
  /** This type denotes that no reply was received. */
  public static final int UNINITIALIZED=0;
  /** This type denotes reply after synchronous request */
  public static final int SYNCHRONIZED=10;
  /** This type denotes a message not in reply to a request; transported to
   * all listeners or a limited set of listeners, not sequence-numbered */
  public static final int FREEFLOATING=30;

  /**
   *    <code>SYNCHRONIZED</code> for replies in reply to a synchronous request,
   *    <code>FREEFLOATING</code> for replies not in reply to a request.
   */
  public int type;
  /**
   *    It addesses the advanced client, prefixed to the quest.
   */
  public  int target;

  private int session;
  private int seq;
  private InetAddress source;
  /**
   * Transient, so after deserialization this is null and informSender does nothing.
   */
  private transient InformableSender is=null;
  private transient SessionConnector newsessionconnector=null;

  /**
   * The request and reply vectors are copied, but their elements and source are shared with the
   * original.
   */
  public Object clone() {
    try {
      ServerEnvelope se=(ServerEnvelope)super.clone();
      if (quests!=null) se.quests=(Vector)quests.clone();
      if (replies!=null) se.replies=(Vector)replies.clone();
      return se;
    } catch(CloneNotSupportedException cne) {
      // Not reachable, because the class implements Cloneable.
      throw new InternalError();
    }
  }
  public SessionConnector getNewSessionConnector() {
    return newsessionconnector;
  }
  public void setInformableSender(InformableSender is) {
    this.is=is;
  }
  /**
   * The sender is told at most once; clearing the field makes later calls do nothing.
   */
  public void informSender() {
    if (is!=null) {
      is.envelopeSent(this);
      is=null;
    }
  }

  private Vector quests=null,replies=null;
  /**
   *    Constructs an empty envelope in order to fill it with requests later.
   */
  public ServerEnvelope() {
    // A target and seq of -1 mean unset, and toString leaves them out. Session 0 is printed by
    // toString but skipped by Obj2StrParser.
    type=SYNCHRONIZED;
    target=-1;
    seq=-1;
    session=0;
    quests=null;
    replies=null;
  }
  /**
   *    Constructs an envelope holding the given quest.
   */
  public ServerEnvelope(ServerRequest quest) {
    this();
    quests=new Vector();
    quests.add((Object)quest);
  }
  /**
   *    Constructs an envelope holding the given quests.
   */
  public ServerEnvelope(ServerRequest[] questsx) {
    this();
    quests=new Vector(Arrays.asList((Object[])questsx));
  }
  /**
   *    Constructs an envelope with a quest for the given target.
   *    @param t The target.
   *    @param quest The quest to send.
   */
  public ServerEnvelope(int t,ServerRequest quest) {
    this(quest);
    target=t;
  }
  /**
   *    Constructs an envelope of the given type with a reply.
   *    @param tx The envelope type.
   *    @param sr The reply to send.
   */
  public ServerEnvelope(int tx,ServerReply sr) {
    this();
    type=tx;
    // Reply envelopes get target 0, which Obj2StrParser does not print.
    target=0;
    replies=new Vector();
    replies.add(sr);
  }
  /**
   *    Constructs an envelope from a reply and sequence number to a quest to
   *    be sent.
   */
  public ServerEnvelope(int tx,int sx,ServerReply sr) {
    this();
    type=tx;
    target=0;
    seq=sx;
    replies=new Vector();
    replies.add(sr);
  }
  /**
   * Stores the caller's vector itself, so later add or remove calls change the caller's vector
   * too.
   */
  public void setReplies(Vector repl) { replies=repl; }
  /**
   *    Appends a reply to the list of replies to be transported inside the
   *    envelope.
   */
  public void addReply(ServerReply repl) {
    if (replies==null) replies=new Vector();
    replies.add(repl);
  }
  /**
   * Drops the current vector and starts a new one, so a vector handed in through setReplies stays
   * as it was.
   */
  public void setReply(ServerReply repl) {
    replies=null;
    addReply(repl);
  }
  public void addFirstReply(ServerReply repl) {
    if (replies==null) replies=new Vector();
    replies.insertElementAt(repl,0);
  }

  /**
   *    Returns the vector of replies holded by the envelope which prevously
   *    have been appended to it.
   *    @see ServerEnvelope.addReply
   */
  public Vector getReplies() { return replies;}
  /**
   * Never returns null; with no replies it returns an empty array.
   */
  public ServerReply[] getReplyArray() {
    if (replies==null||replies.size()==0)
      return new ServerReply[0];
    ServerReply[] retval=new ServerReply[replies.size()];
    for(int i=0;i<replies.size();i++) {
      retval[i]=(ServerReply)replies.get(i);
    }
    return retval;
  }
  /**
   *    Returns the first reply holded by the envelope which prevously have
   *    been appended to it. A special functionality just for specialized use.
   */
  public ServerReply getFirstReply() {
    if (replies==null||replies.size()==0) return null;
    return (ServerReply)replies.get(0);
  }
  /**
   *    Returns the last reply holded by the envelope which prevously have
   *    been appended to it. A special functionality just for specialized use.
   */
  public ServerReply getLastReply() {
    if (replies==null||replies.size()==0) return null;
    return (ServerReply)replies.get(replies.size()-1);
  }
  /**
   * Tests whether this is the request in which the client informs the server
   * that the connection will be closed, i.e. whether any of the requests of a
   * synchronized envelope carries the server-end command (10).
   */
  public boolean isClosingRequest()
  { if (type==SYNCHRONIZED&&quests!=null)
    for(int i=quests.size()-1;i>=0;i--)
    { if (10==((ServerRequest)quests.get(i)).getCommand())
      { return true; } }
    return false; }
  /**
   * Tests whether any reply of a synchronized envelope has a connection
   * closing reply type (10 or 12).
   */
  public boolean isClosingReply() {
    // Free-floating envelopes never count as closing.
    if (type!=SYNCHRONIZED||replies==null)
      return false;
    ServerReply curr;
    for(int i=replies.size()-1;i>=0;i--) {
      curr=(ServerReply)replies.get(i);
      if (curr.getReplyType()==10 ||
	  curr.getReplyType()==12)
	return true;
    }
    return false;
  }

  /**
   * Stores the caller's vector itself, so later add or remove calls change the caller's vector
   * too.
   */
  public void setRequests(Vector q) { quests=q;}
  /**
   *    Appends a quest to the list of quests to be transported inside the
   *    envelope.
   */
  public void addRequest(ServerRequest req) {
    if (quests==null) quests=new Vector();
    quests.add((Object)req);
  }
  public void addRequest(int rn) {
    addRequest(new ServerRequest(rn));
  }
  public void addRequest(int rn,Object p1) {
    addRequest(new ServerRequest(rn,p1));
  }
  public void addRequest(int rn,Object p1,Object p2) {
    addRequest(new ServerRequest(rn,p1,p2));
  }
  public void addRequest(int rn,Object p1,Object p2,Object p3) {
    addRequest(new ServerRequest(rn,p1,p2,p3));
  }
  public void addRequest(int rn,Object p1,Object p2,Object p3,Object p4) {
    addRequest(new ServerRequest(rn,p1,p2,p3,p4));
  }
  public void addRequest(int rn,Object[] p) {
    addRequest(new ServerRequest(rn,p));
  }

  /**
   *    Returns the vector of quests prevously holded by the envelope.
   *    @see ServerEnvelope.addRequest
   */
  public Vector getRequests() { return quests;}
  /**
   *    Returns the first quest holded by the envelope which prevously have been
   *    appended to it. A special functionality just for specialized use.
   */
  public ServerRequest getFirstRequest() {
    if (quests==null||quests.size()==0) return null;
    return (ServerRequest)quests.get(0);
  }
  /**
   * Removes the request from the held vector, which may be one the caller passed in.
   */
  public ServerRequest removeFirstRequest() {
    if (quests==null||quests.size()==0) return null;
    ServerRequest retval=(ServerRequest)quests.get(0);
    quests.remove(0);
    return retval;
  }
  public void setTarget(int t) { target=t; }
  public int getTarget() { return target; }
  public void setSequence(int s) { seq=s; }
  public int getSequence() { return seq; }
  public void setSource(InetAddress src) { source=src; }
  public InetAddress getSource() { return source; }

  public void removeRequests() { quests=null; }
  public void removeReplies() { replies=null; }
  public String toString() {
    StringBuffer sb=new StringBuffer("<ServerEnvelope");
    if (target!=-1)
      sb.append(" - target: "+target);
    if (seq!=-1)
      sb.append(" - sequence: "+seq);
    // Session defaults to 0, so it is printed unless set to -1.
    if (session!=-1)
      sb.append(" - session: "+session);
    if (quests!=null)
      sb.append(" - requests: "+quests);
    if (replies!=null)
      sb.append(" - replies: "+replies);
    sb.append(">");
    return sb.toString();
  }
  public int getSession(){return session;}
  public void setSession(int session){this.session=session;}
}
