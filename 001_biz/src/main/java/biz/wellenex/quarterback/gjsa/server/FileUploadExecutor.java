/*
 * Receives an upload into a file over successive requests. Command 601 appends a byte array, 602
 * closes the file and runs the success action, and 603 ends the exchange. Each ending path calls
 * leaveState on the connection handler. leavingActions then closes the stream and, unless 602
 * completed, deletes the target file and runs the failure action. The file is opened, and
 * truncated if it already exists, when the executor is created.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUploadExecutor extends CommandExecutor {

  private File targetfile;
  private OutputStream targetstream;
  private boolean successful;
  private Runnable succrun;
  private Runnable failrun;

  public FileUploadExecutor(ServerThreadBase thethreadbase,
                            File targetx, Runnable succrunx, Runnable failrunx)
            throws IOException {
    super(thethreadbase);
    targetfile = targetx;
    targetstream = new BufferedOutputStream(new FileOutputStream(targetfile));
    successful = false;
    succrun = succrunx;
    failrun = failrunx;
  }

  /**
   * Any other command number yields null.
   */
  public ServerReply query(ServerRequest sq) {
    Object retval;
    switch (sq.command) {
      case 601 : {
        try {
          // The first parameter must be a byte array; a failed write leaves the state and reports
          // a CommandException.
          targetstream.write((byte[])sq.getParam(0));
        } catch (Exception exep) {
          mythreadbase.leaveState();
          throw new CommandException(exep.toString());
        }
        return new ServerReply(20);
      }
      case 602 : {
        retval = null;
        try {
          targetstream.close();
          if (succrun != null) {
            // A ReturnValueRunnable lets the success action hand back a value, which becomes the
            // reply payload; a plain Runnable gives a null payload.
            if (succrun instanceof ReturnValueRunnable) {
              retval = ((ReturnValueRunnable)succrun).runWithReturnValue();
            } else {
              succrun.run();
            }
          }
          // Set only after the close and the success action have both finished, so leavingActions
          // keeps the file.
          successful = true;
        } catch (IOException ioe) {
          successful = false;
          mythreadbase.leaveState();
          throw new CommandException(ioe.toString());
        }
        mythreadbase.leaveState();
        return new ServerReply(20, retval);
      }
      // Ends without setting successful, so a later leavingActions deletes the partial file and
      // runs the failure action.
      case 603 : {
        mythreadbase.leaveState();
        return new ServerReply(20);
      }
    }
    return null;
  }

  public void leavingActions() {
    try {
      // Close errors are ignored so that cleanup still reaches the delete and the failure action.
      targetstream.close();
    } catch (IOException ioe) {
    }
    if (!successful) {
      targetfile.delete();
      if (failrun != null) {
        failrun.run();
      }
    }
  }

  /**
   * A success action that also produces a value for the 602 reply.
   */
  public interface ReturnValueRunnable extends Runnable {

    public Object runWithReturnValue();

  }

}
