/*
 * Writes logged objects line by line to the console and, while file logging is on and a file is
 * open, appends them to a file with a timestamp. The static methods redirect System.out and
 * System.err into a pipe; a reader thread passes every line read from it back through
 * handleLogObject, while the saved original streams keep console output going to the real console.
 */
package biz.wellenex.quarterback.util;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

/**
 * LoggingReceiver writing logged objects line by line to the console and,
 * optionally, to a log file.
 */
public class LogFileWriter implements LoggingReceiver {
    /**
     * Captured when the class loads, before any redirection, so console output goes to the real
     * stream instead of back into the pipe, which would feed every line back to the logger again.
     */
    static PrintStream oldstdout = System.out;
    static PrintStream oldstderr = System.err;
    static LogFileWriter stdholder = null;

    public void close() {
        if (fileout != null) {
            fileout.flush();
            fileout.close();
        }
        fileout = null;
    }

    @Override
    protected void finalize() throws IOException {
        close();
    }

    boolean consoleout;
    boolean filelogging;
    String filename;

    PrintWriter fileout;

    /**
     * Last timestamp written to the file; reset to null when a file is opened, so the first line
     * in each file carries a full timestamp.
     */
    String oldnowstring;
    {
        consoleout = true;
        filelogging = false;
        filename = "";
        fileout = null;
        oldnowstring = null;
    }

    public void setConsoleOut(boolean co) {
        consoleout = co;
    }

    public boolean getConsoleOut() {
        return consoleout;
    }

    public void setFileLogging(boolean fl) {
        // Setting the current value again does nothing, so the file is not reopened.
        if (fl == filelogging) {
            return;
        }
        filelogging = fl;
        // openOutputFile() does nothing while the file name is empty, so the name must be set
        // before file logging is switched on, or openOutputFile() called afterwards.
        if (filelogging && fileout == null) {
            try {
                openOutputFile();
            } catch (IOException e) {
                if (consoleout) {
                    oldstdout.println("While attemping to open log file: "
                            + e.toString());
                }
            }
        }
        if (!filelogging && fileout != null) {
            try {
                closeOutputFile();
            } catch (IOException e) {
                if (consoleout) {
                    oldstdout.println("While attemping to close log file: "
                            + e.toString());
                }
            }
        }
    }

    public boolean getFileLogging() {
        return filelogging;
    }

    public void setFilename(String fn) {
        if (fn == null) {
            filename = "";
        } else {
            filename = fn;
        }
    }

    public String getFilename() {
        return filename;
    }

    public synchronized void closeOutputFile() throws IOException {
        if (fileout != null) {
            fileout.flush();
            fileout.close();
            fileout = null;
        }
    }

    public synchronized void openOutputFile() throws IOException {
        if (filename == null || filename.length() == 0 || !filelogging) {
            return;
        }

        if (fileout != null) {
            fileout.flush();
            fileout.close();
        }

        // The true flag opens the file in append mode, so earlier log contents are kept.
        fileout = new PrintWriter(new FileWriter(filename, true));
        oldnowstring = null; // Start new in a new file with a time description.
    }

    @Override
    public synchronized void handleLogObject(Logger src, Object o) {
        // A null object is logged as "(null)"; a Throwable is logged as its full stack trace.
        if (o == null)
            o = "(null)";
        else if (o instanceof Throwable) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ((Throwable) o).printStackTrace(pw);
                pw.close();
                sw.close();
                o = sw.toString();
            } catch (IOException ioe) {/*
                                         * StringWriter as input throws no
                                         * exceptions.
                                         */
            }
        }
        // Stacktraces and such are written line by line.
        StringTokenizer str = new StringTokenizer(o.toString(), "\n");
        // StringTokenizer skips empty tokens, so blank lines are not written.
        while (str.hasMoreTokens()) {
            String stri = str.nextToken();
            // Lines longer than 500 characters are cut to 497 characters plus "...", exactly 500
            // in all.
            if (stri.length() > 500) {
                stri = stri.substring(0, 497) + "...";
            }
            if (consoleout) {
                oldstdout.println(stri);
            }
            if (fileout != null) {
                String now = new EDate().getLogFormatDate();
                // A line with the same timestamp as the one before gets spaces instead, so two
                // lines logged within the same time unit show the date only on the first.
                if (now.equals(oldnowstring)) {
                    now = "                   ";
                } else {
                    oldnowstring = now;
                }
                fileout.println(now + " " + stri);
                // Flushing after each line keeps the file current even if close() is never
                // reached.
                fileout.flush();
            }
        }
    }

    static StandardStreamLogger ssl = null;
    static PrintStream newstd = null;

    /**
     * Thread forwarding the lines read from the redirected standard streams to
     * a LogFileWriter.
     */
    static class StandardStreamLogger extends Thread {
        BufferedReader theinput;
        LogFileWriter theoutput;

        public StandardStreamLogger(BufferedReader ix, LogFileWriter ox) {
            super("StandardStreamLogger");
            theinput = ix;
            theoutput = ox;
        }

        @Override
        public void run() {
            String theline;
            while (true) {
                try {
                    // readLine() returns null once the writing end of the pipe is closed, which
                    // ends the thread through the return below.
                    theline = theinput.readLine();
                    while (theline != null) {
                        // The line is passed with a null source Logger.
                        theoutput.handleLogObject(null, theline);
                        theline = theinput.readLine();
                    }
                    return;
                } catch (IOException e) {
                    // The thread that last wrote to the pipe has ended; wait
                    // for the next writer.
                    try {
                        // After an IOException the read is retried every 100 ms; an interrupt ends
                        // the thread.
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }
    }

    public static LogFileWriter openStandardStreamsLogFileWriter()
            throws IOException {
        // Only one redirection is set up; later calls return the same writer until
        // closeStandardStreamsLogFileWriter().
        if (stdholder != null) {
            return stdholder;
        }
        stdholder = new LogFileWriter();
        PipedOutputStream pos = new PipedOutputStream();
        newstd = new PrintStream(pos);
        ssl = new StandardStreamLogger(new BufferedReader(
                new InputStreamReader(new PipedInputStream(pos))), stdholder);
        ssl.start();
        // Standard output and standard error share one pipe, so their lines arrive interleaved in
        // a single stream.
        System.setOut(newstd);
        System.setErr(newstd);
        return stdholder;
    }

    public static void closeStandardStreamsLogFileWriter() {
        if (stdholder != null) {
            // The original streams are restored before the pipe is closed, so later prints do not
            // go to a closed stream.
            System.setOut(oldstdout);
            System.setErr(oldstderr);
            stdholder.close();
            stdholder = null;
            newstd.close(); // Make sure that ssl.run() ends.
        }
    }
}
