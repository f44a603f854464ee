package biz.wellenex.quarterback.util;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/** This class writes data objects as text lines to the console and/or a
 * log file. Each line written to the file gets a timestamp, which is left
 * blank if it equals the previous one.<br>
 *
 * This class can take over standard streams and write them to the log file
 * or the console.
 */

public class LogFileWriter implements LoggingReceiver{
  /**
   * Captured at class load, so console output still reaches the real console after System.out is
   * redirected into the pipe, and does not loop back into this writer.
   */
  static PrintStream oldstdout = System.out;
  static PrintStream oldstderr = System.err;
  static LogFileWriter stdholder=null;
  static StandardStreamLogger ssl=null;
  static PrintStream newstd=null;

  boolean consoleout = true;
  boolean filelogging = false;
  String filename = "";
  PrintWriter fileout = null;
  String oldnowstring = null;

  public LogFileWriter(){}

  public void close(){
    if(this.fileout!=null){
      this.fileout.flush();
      this.fileout.close();
    }
    this.fileout=null;
    return;
  }

  protected void finalize() throws IOException{
    close();
  }

  /** Tells the LogFileWriter whether the logged text should be output to
    * the console (as well as the log file).
    */
  public void setConsoleOut(boolean co){
    this.consoleout=co;
  }

  /** Tells whether the logged text is output to
    * the console (as well as the log file).
    */
  public boolean getConsoleOut(){
    return(this.consoleout);
  }

  /** Tells the LogFileWriter whether the text objects given to this receiver 
   * should be logged to the log file.
   *
   * The log file is opened or closed only when the flag value changes.
   */
  public void setFileLogging(boolean fl){
    // An unchanged flag returns at once. After a new setFilename, the file is only switched by
    // calling openOutputFile.
    if(fl==this.filelogging) return;
    this.filelogging=fl;
    if(this.filelogging&&this.fileout==null){
      try{
        openOutputFile();
      }catch(IOException e){
        // Open and close errors are reported only when console output is on. Otherwise they are
        // dropped.
        if(this.consoleout) oldstdout.println("While attemping to open log file: "+e.toString());
      }
    }
    if(!this.filelogging&&this.fileout!=null){
      try{
        closeOutputFile();
      }catch(IOException e){
        if(this.consoleout) oldstdout.println("While attemping to close log file: "+e.toString());
      }
    }
  }

  /** Tells whether the text objects given to this receiver should be logged to 
   * the log file.
   */
  public boolean getFileLogging(){
    return(this.filelogging);
  }

  /** Change the logfile name that will be used with any future openOutputFile()
   * call.
   */
  public void setFilename(String fn){
    if(fn==null) 
      this.filename="";
    else
      this.filename=fn;    
  }

  /** Return the name of the log file that will be used with any 
   * openOutputFile() call.
   */
  public String getFilename(){
    return(this.filename);
  }

  /** Close the log file that is used to write output to. Does nothing if no 
   * log file connection is open.
   */
  public synchronized void closeOutputFile() throws IOException{
    if(this.fileout!=null){
      this.fileout.flush();
      this.fileout.close();
      this.fileout=null;
    }
  }

  /** Open the named log file for appending output. Filename has
   * to be set with setFilename before and file logging has to be enabled.
   */
  public synchronized void openOutputFile() throws IOException{
    // Does nothing without a non-empty filename and enabled file logging. A writer that is already
    // open is closed first, and the file is appended to, not truncated.
    if(this.filename!=null && this.filename.length()!=0 && this.filelogging){
      if(this.fileout!=null){
        this.fileout.flush();
        this.fileout.close();
      }
      this.fileout=new PrintWriter(new FileWriter(filename,true));
      // Reset so the first line in a newly opened file gets a full timestamp.
      this.oldnowstring=null;
    }
  }

  public synchronized void handleLogObject(Logger src,Object o){
    if(o==null) o="(null)";
    // Each line is handled on its own. StringTokenizer returns no empty tokens, so blank lines are
    // dropped.
    StringTokenizer tokenizer=new StringTokenizer(o.toString(),"\n");
    while(tokenizer.hasMoreTokens()){
      String line=tokenizer.nextToken();
      // Long lines are cut to 497 characters plus "...", 500 in total.
      if(line.length()>500) line=line.substring(0,497)+"...";
      if(this.consoleout) LogFileWriter.oldstdout.println(line);
      if(this.fileout!=null){
        String now=(new EDate()).getLogFormatDate();
        // A repeated timestamp is printed as blanks, so only the first line of each timestamp
        // shows it.
        if(now.equals(this.oldnowstring)){
          now="                   ";
        }else{
          this.oldnowstring=now;
        }
        this.fileout.println(now+" "+line);
        // Flushing after every line keeps the file current if the process ends abruptly.
        this.fileout.flush();
      }
    }
  }

  /**
   * Detect if we already have a LogFileWriter that has opened the standard
   * streams.
   * If not, create this LogFileWriter object, redirect System.out and
   * System.err to it and return it.
   */
  public static LogFileWriter openStandardStreamsLogFileWriter() throws IOException{
    // Later calls return the same writer, so the streams are redirected only once.
    if(stdholder!=null)
      return(stdholder);
    stdholder=new LogFileWriter();
    PipedOutputStream pos=new PipedOutputStream();
    newstd=new PrintStream(pos);
    // Everything printed to System.out and System.err goes through the pipe to the reader thread,
    // which passes each line to handleLogObject.
    ssl=new StandardStreamLogger(new BufferedReader(new InputStreamReader(new PipedInputStream(pos))),stdholder);
    ssl.start();
    System.setOut(newstd);
    System.setErr(newstd);
    return(stdholder);
  }

  /**
   * Restore original System.out and System.err, close the singleton 
   * LogFileWriter and related members
   */
  public static void closeStandardStreamsLogFileWriter(){
    if(stdholder!=null){
      // The streams are restored first, so later prints go to the console. Closing newstd last
      // ends the pipe, and the reader thread then sees null and returns.
      System.setOut(oldstdout);
      System.setErr(oldstderr);
      stdholder.close();
      stdholder=null;
      newstd.close();
    }
  }

  static class StandardStreamLogger extends Thread{
    BufferedReader theinput;
    LogFileWriter theoutput;

    public StandardStreamLogger(BufferedReader input,LogFileWriter output){
      super("StandardStreamLogger");
      this.theinput=input;
      this.theoutput=output;
    }

    public void run(){
      String theline;
      while(true){
        try{
          theline=this.theinput.readLine();
        }catch(IOException e){
          // the last writing thread has ended; wait for the next writer
          try{
            Thread.sleep(1000);
          }catch(InterruptedException ie){
            return;
          }
          continue;
        }
        // A null line means the pipe was closed, which ends the thread.
        if(theline==null) return;
        // The source is null because these lines do not come through a Logger.
        theoutput.handleLogObject(null,theline);
      }
    }
  }
}
