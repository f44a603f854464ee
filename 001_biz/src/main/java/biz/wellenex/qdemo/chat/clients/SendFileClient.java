/*
 * Uploads one file to a chat server under a chatter name, in pieces of at most 4096 bytes.
 * sendFile opens a session and sends the name and then the file name. It keeps sending chunks
 * while the reply to the file name has type 20 and the stream still reports bytes. A final request
 * with code 602 follows, after which main closes the connector.
 */
package biz.wellenex.qdemo.chat.clients;

import biz.wellenex.qdemo.chat.util.GChatReplySymbols;
import biz.wellenex.qdemo.chat.util.GChatRequestSymbols;
import biz.wellenex.quarterback.gjsa.ClassParsers;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.gjsa.SessionConnector;
import biz.wellenex.quarterback.gjsa.SessionedServerConnector;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 Sends a file to the server, under the given chatname.
*/
public class SendFileClient
{
  private static final int TRANSMISSIONCHUNK=4096;
  
  private SessionedServerConnector ssc;
  private String chattername;
  private String filename;
  
  /**
   Constructor.
  */
  public SendFileClient(String server,int port,String chatternamex,String filenamex)
  {
    chattername=chatternamex;
    filename=filenamex;
    
    ServerRequest.addChatSymbolHolder(new GChatRequestSymbols());
    ServerReply.addChatSymbolHolder(new GChatReplySymbols());
    ClassParsers.load();
    
    ssc=SessionedServerConnector.getSessionedServerConnector(server,port);
  }
  
  /*
    Sends the file in chunks of at most TRANSMISSIONCHUNK bytes,
    printing the progress.
  */
  public void sendFile() throws IOException
  {
    // open input stream.
    InputStream filestream=new BufferedInputStream(new FileInputStream(filename));
    
    // This count is the total for the percentage; an empty file skips the loop, so the division
    // never sees zero.
    int filesize=filestream.available();
    int alreadysent=0;
    
    SessionConnector sc=ssc.openConnection();

    sc.query(1000,chattername);
    
    ServerReply sr=sc.query(2200,filename);
    
    boolean dostop=false;
    while ((sr.getReplyType()==20)&&(!dostop)&&(filestream.available()>0))
    {
    
    
      // read from stream
     
      byte[] senddata=new byte[Math.min(filestream.available(),TRANSMISSIONCHUNK)];
      filestream.read(senddata);
      alreadysent+=senddata.length;
      
      // The long multiplication keeps large files from overflowing int: 8192 of 10000 bytes gives
      // 819200/10000 = 81%.
      int sentpart=(int)(100L*alreadysent/filesize);
      
      // The carriage return rewrites the same console line each time, and the println after code
      // 602 ends it.
      System.out.print("\rLoaded: " + sentpart + "%");
    
      // send to server
    
      sc.query(601,senddata);
    }
    
    sc.query(602);
    System.out.println();
  }
  
  public void closeConnection()
  {
    ssc.closeConnection();
  }
  
  public static void main(String[] eater)
  {
    try
    {
      SendFileClient sfc=new SendFileClient(eater[0],Integer.parseInt(eater[1]),eater[2],eater[3]);
      sfc.sendFile();
      sfc.closeConnection();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      System.out.println("Call: SendFileClient host port chattername sendfilename");
    }
  }
}
