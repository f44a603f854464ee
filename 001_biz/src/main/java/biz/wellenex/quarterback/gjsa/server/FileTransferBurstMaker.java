/*
 * Streams a file to a client in parts, where each element of a part is a byte array of at most 512
 * bytes read from the file. Parts must be requested strictly in order. When the stream reports
 * nothing more available, or on an IO error, it is closed and replaced by an empty stream, so
 * later calls see no remaining data.
 */
package biz.wellenex.quarterback.gjsa.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileTransferBurstMaker extends BurstMaker {

  public final int MAXCHUNKSIZE = 512;
  /**
   * Counts chunks read so far; it matches the burst iterator's start only while each part returned
   * num chunks.
   */
  private int currpos;
  private InputStream is;

  public FileTransferBurstMaker(String fname) throws IOException {
    is = new BufferedInputStream(new FileInputStream(fname));
    currpos = 0;
  }

  private void closeStream() {
    try {
      is.close();
    } catch (IOException e) {
    }
    is = new ByteArrayInputStream(new byte[0]);
  }

  private byte[] readChunk() throws IOException {
    // Chunk size is what available() reports, capped at 512; with 1300 bytes available the sizes
    // are 512, 512 and then 276.
    byte[] retval = new byte[Math.min(is.available(), MAXCHUNKSIZE)];
    is.read(retval);
    currpos++;
    return retval;
  }

  public boolean isLoggable() { return false; }

  public boolean linearContinueable() {
    try {
      return is.available() > 0;
    } catch (IOException e) {
      return false;
    }
  }

  public List getReplyPart(int start, int num) {
    try {
      // The order check is skipped once the stream is exhausted, so late calls just return an
      // empty list.
      if (start != currpos && is.available() > 0) {
        throw new IllegalStateException("File bursting must be in order! start is " + start +
                                        " but should be " + currpos);
      }
      List v = new ArrayList();
      while (num-- > 0 && is.available() > 0) {
        v.add(readChunk());
      }
      // Closing here turns linearContinueable false, which ends the burst iterator.
      if (is.available() <= 0) {
        closeStream();
      }
      return v;
    } catch (IOException e) {
      closeStream();
      throw new IllegalStateException("IO error: " + e.toString());
    }
  }

}
