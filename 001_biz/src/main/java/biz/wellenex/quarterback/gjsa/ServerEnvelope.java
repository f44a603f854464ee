/*
 * Packages a batch of ServerRequest objects and/or ServerReply objects with routing data: type,
 * target, sequence, session and source address. Constructors taking requests leave type
 * SYNCHRONIZED, target and sequence at -1 and session at 0, while reply constructors set the given
 * type and target 0. Both lists stay null until something is added, and every getter tolerates
 * that. An optional InformableSender registered on the envelope is called back at most once
 * through informSender. The closing checks apply only to SYNCHRONIZED envelopes.
 */
package biz.wellenex.quarterback.gjsa;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServerEnvelope implements Serializable, Cloneable
{
  public static final int UNINITIALIZED = 0;
  public static final int SYNCHRONIZED = 10;

  public static final int FREEFLOATING = 30;

  /**
   * The initializer value is always overwritten, because every constructor ends up calling the
   * no-arg one, which sets SYNCHRONIZED.
   */
  public int type = 0;
  public int target = -1;

  /**
   * A sequence of -1 marks "not set", and toString omits it.
   */
  private int seq = -1, session;
  private InetAddress source;

  /**
   * Both fields are transient, so after deserialization they are null and any sender must be
   * registered again.
   */
  private transient InformableSender is = null;
  private transient SessionConnector newsessionconnector = null;

  private List quests = null;
  private List replies = null;


  public ServerEnvelope()
  {
    type = SYNCHRONIZED;
    target = -1;
    seq = -1;
    session = 0;
    quests = null;
    replies = null;
  };


  public ServerEnvelope( ServerRequest quest)
  {
    this();
    quests = new ArrayList();
    quests.add( quest);
  };

  public ServerEnvelope( ServerRequest[] questsx)
  {
    this();
    // The asList view is copied into an ArrayList because that view is fixed-size, and a later
    // addRequest on it would throw.
    quests = new ArrayList( Arrays.asList( questsx));
  };


  public ServerEnvelope( ServerRequest quest, int session)
  {
    this();
    quests = new ArrayList();
    quests.add( quest);
    this.session = session;
  };

  public ServerEnvelope( ServerRequest[] questsx, int session)
  {
    this();
    quests = new ArrayList( Arrays.asList( questsx));
    this.session = session;
  };

  public ServerEnvelope( int t, ServerRequest quest)
  {
    // Session stays 0 here, because only the two session constructors set it.
    this( quest);
    target = t;
  };

  public ServerEnvelope( int tx, ServerReply sr)
  {
    this();
    type = tx;
    // Reply envelopes get target 0, whereas request envelopes keep -1 unless a target is given.
    target = 0;
    replies = new ArrayList();
    replies.add( sr);
  };

  public ServerEnvelope( int tx, int sx, ServerReply sr)
  {
    this();
    type = tx;
    target = 0;
    seq = sx;
    replies = new ArrayList();
    replies.add( sr);
  };


  public Object clone()
  {
    
    try
    {
       // super.clone copies every field, including the registered sender, so a clone can also
       // inform it.
       ServerEnvelope se = (ServerEnvelope)super.clone();
       if( this.quests != null)
       {
         // The lists are copied but their elements are not, so adding to or removing from the
         // clone leaves the original's lists unchanged while the request and reply objects are
         // shared.
         se.quests = new ArrayList( this.quests);
       }
       if( this.replies != null)
       {
         se.replies = new ArrayList( this.replies);
       };
       
       return se;
    }
    catch( CloneNotSupportedException e)
    {
      // This cannot be reached, because the class implements Cloneable.
      throw new InternalError();
    }
  }
    

  public SessionConnector getNewSessionConnector()
  { return newsessionconnector; };

  public void setInformableSender( InformableSender isx)
  {
    is = isx;
  };

  /**
   * Notifies the registered informable sender, if any, that this
   * envelope was sent, and clears the registration afterwards.
   *
   * @see #setInformableSender
   */
   
  public void informSender()
  {
    if( is != null)
    {
      is.envelopeSent( this);
      is = null;
    };
  };

  public void setReplies( List repl)
  { replies = repl; };

  /**
   * Add a {@link ServerReply} to the replies of this object.
   */
  public void addReply( ServerReply repl)
  {
    if( replies == null)
      replies = new ArrayList();
    replies.add( repl);
  };

  public void setReply( ServerReply repl)
  {
    // A new list is started rather than cleared, so a list handed in through setReplies is not
    // modified.
    replies = null;
    addReply( repl);
  };

  public void addFirstReply( ServerReply repl)
  {
    if( replies == null)
      replies = new ArrayList();
    replies.add( 0, repl);
  };


  public List getReplies()
  { return replies; };


  public ServerReply[] getReplyArray()
  {
    // The result is never null: an empty array stands for "no replies".
    if( replies == null || replies.size() == 0)
      return new ServerReply[0];
    ServerReply[] retval = new ServerReply[ replies.size()];
    for( int i = 0; i < replies.size(); i++)
      retval[i] = (ServerReply)replies.get( i);
    return retval;
  }


  public ServerReply getFirstReply()
  {
    if( replies == null || replies.size() == 0)
      return null;
    return (ServerReply)replies.get( 0);
  };

  public ServerReply getLastReply()
  {
    if( replies == null || replies.size() == 0)
      return null;
    return (ServerReply)replies.get( replies.size() - 1);
  };

  /** Indicate whether or not this envelope is ending a session.
   *
   * Requires SYNCHRONIZED; checks the requests for command 10.
   */
   
  public boolean isClosingRequest()
  {
    int i;
    
    // Envelopes of any other type, for example FREEFLOATING, never count as closing.
    if( this.type != SYNCHRONIZED || this.quests == null)
    {
      return false;
    };

    // The list is scanned from last to first. Any request with command 10 anywhere in it makes the
    // result true.
    i = this.quests.size() - 1;
    while( i >= 0)
    {
      if( 10 == ((ServerRequest)this.quests.get( i)).getCommand())
      {
        return true;
      }
      else
      {
        i--;
      };
    };
    return false;
  };
  
  /** Indicate whether or not this envelope is ending a session.
   *
   * Requires SYNCHRONIZED; checks the replies for reply type 10 or 12.
   */

  public boolean isClosingReply()
  {
    int  i;
    ServerReply curr;
    
    if( this.type != SYNCHRONIZED || this.replies == null)
    {
      return false;
    };
    
    i = this.replies.size() - 1;
    while( i >= 0)
    {
      curr = (ServerReply)this.replies.get( i);
      // As with requests, a match at any position counts. For example, with replies of types 20,
      // 12 and 30, the scan reaches 12 on its second step and returns true.
      if( (curr.getReplyType() == 10)
        || (curr.getReplyType() == 12)
        )
      {
        return true;
      }
      else
      {
        i--;
      };
    };
    return false;
  };
  
  /**
   * Set the requests to a new List.
   */
  public void setRequests( List q)
  { quests = q; };

  /**
   * Add a {@link ServerRequest} to the requests of this object.
   */
  public void addRequest( ServerRequest req)
  {
    if( quests == null)
      quests = new ArrayList();
    quests.add( req);
  };

  public void addRequest( int rn)
  { addRequest( new ServerRequest( rn));  };

  public void addRequest( int rn, Object p1)
  { addRequest( new ServerRequest( rn, p1));  };

  public void addRequest( int rn, Object p1, Object p2)
  { addRequest( new ServerRequest( rn, p1, p2));  };
  
  public void addRequest( int rn, Object p1, Object p2, Object p3)
  { addRequest( new ServerRequest( rn, p1, p2, p3));  };

  public void addRequest( int rn, Object p1, Object p2, Object p3, Object p4)
  { addRequest( new ServerRequest( rn, p1, p2, p3, p4));  };

  public void addRequest( int rn, Object[] p)
  { addRequest( new ServerRequest( rn, p));  };


  public List getRequests()
  { return quests; };


  public ServerRequest getFirstRequest()
  {
    if( quests == null || quests.size() == 0)
      return null;
    return (ServerRequest)quests.get( 0);
  };

  /**
   * Remove the first request from this object's requests.
   */
  public ServerRequest removeFirstRequest()
  {
    if( quests == null || quests.size() == 0)
      return null;
    ServerRequest retval = (ServerRequest)quests.get( 0);
    // This removes from the live list, so a list passed in through setRequests shrinks as well.
    quests.remove( 0);
    return retval;
  };



  public void setTarget( int t)
  { target = t; };


  public int getTarget()
  { return target; };


  public void setSequence( int s)
  { seq = s; };


  public int getSequence()
  { return seq; };


  public void setSource( InetAddress src)
  { source = src; };


  public InetAddress getSource()
  { return source; };


  /**
   * Remove any {@link ServerRequest requests} at this object.
   */
  public void removeRequests()
  { quests = null; };


  /**
   * Remove any {@link ServerReply replies} at this object.
   */
  public void removeReplies()
  { replies = null; };


  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append( "<ServerEnvelope");

    if( target != -1)
    {
      sb.append( " - target: " + target);
    };

    if( seq != -1)
    {
       sb.append( " - sequence: " + seq);
    };

    // Session defaults to 0, not -1, so it is printed unless it was set to -1 explicitly.
    if( session != -1)
    {
       sb.append( " - session: " + session);
    };

    if( quests != null)
    {
      sb.append( " - requests: " + quests);
    };

    if( replies != null)
    {
      sb.append( " - replies: " + replies);
    };

    sb.append( ">");


    return sb.toString();
  };


  /**
  * @param session the session id to set
  */
  public void setSession(int session) {
    this.session = session;
  }


  /**
  * @return The session id.
  */
  public int getSession() {
    return session;
  }

}
