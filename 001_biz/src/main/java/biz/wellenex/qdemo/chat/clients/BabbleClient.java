/*
 * Connects to a chat server as one named chatter and sends numbered messages forever, pausing a
 * fixed number of milliseconds between them. The constructor registers the request and reply
 * symbol holders and loads the class parsers before it obtains the connector. babble then opens a
 * session, sends the name once under code 1000 and loops, sending each message under code 2000.
 */
package biz.wellenex.qdemo.chat.clients;

import biz.wellenex.qdemo.chat.util.GChatReplySymbols;
import biz.wellenex.qdemo.chat.util.GChatRequestSymbols;
import biz.wellenex.quarterback.gjsa.ClassParsers;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.gjsa.SessionConnector;
import biz.wellenex.quarterback.gjsa.SessionedServerConnector;

import java.io.IOException;

/**
 Sends a numbered message under the given chatname, waiting
 <frequency> milliseconds between two messages.
*/
public class BabbleClient
{
  private SessionedServerConnector ssc;
  private String chattername;
  private int frequency;

  /**
   Constructor.
  */
  public BabbleClient(String server,
                      int port,
                      String chatternamex,
                      int frequencyx)
  {
    chattername = chatternamex;
    frequency = frequencyx;

    ServerRequest.addChatSymbolHolder(new GChatRequestSymbols());
    ServerReply.addChatSymbolHolder(new GChatReplySymbols());
    ClassParsers.load();

    ssc = SessionedServerConnector.getSessionedServerConnector(server, port);
  }

  /**
   Babbling method, babbles starting with 0 and increasing
   the number with each message.
  */
  public void babble() throws IOException
  {
    SessionConnector sc = ssc.openConnection();

    sc.query(1000, chattername);

    int counter = 0;
    while (true)
    {
      // send message;
      sc.query(2000, "Babble, " + chattername + ", " + counter++);
      try
      {
        // wait needs this object's monitor. A frequency of 0 waits until notified, and an
        // interrupt is swallowed so babbling simply continues.
        synchronized (this)
        {
          this.wait(frequency);
        }
      }
      catch (InterruptedException ire)
      {
      }
    }
  }

  public static void main(String[] eater)
  {
    try
    {
      BabbleClient bc =
        new BabbleClient(eater[0], Integer.parseInt(eater[1]),
                         eater[2], Integer.parseInt(eater[3]));
      bc.babble();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      System.out.println(
        "Call: BabbleClient host port chattername frequency");
    }
  }
}
