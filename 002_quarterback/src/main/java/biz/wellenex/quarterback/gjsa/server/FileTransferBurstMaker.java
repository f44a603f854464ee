package biz.wellenex.quarterback.gjsa.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This BurstMaker extension allows sending files via GJSA to Clients.
 */
public class FileTransferBurstMaker extends BurstMaker{

    /**
     * This determines the chunk size of transferred file parts. 
     */
    public final int MAXCHUNKSIZE=512;

    private int currpos;
    private InputStream is;

    /**
     * Opens the given file and prepares all other things so that it can be sent as 
     * GSJA compatible data to clients.
     */
    public FileTransferBurstMaker(String fname)
		throws IOException{

	is=new BufferedInputStream(new FileInputStream(fname));
	currpos=0;
    }

    private byte[] readChunk()
		throws IOException{

	// Each chunk holds at most 512 bytes. 1300 available bytes give chunks of 512, 512 and 276.
	byte[] retval=new byte[Math.min(is.available(),MAXCHUNKSIZE)];

	is.read(retval);
	// Counts chunks, not bytes, so start in getReplyPart is a chunk index.
	currpos++;
	// At the end, the file is closed and replaced by an empty stream, so later available() calls
	// return 0.
	if(is.available()==0){
		is.close();
		is=new ByteArrayInputStream(new byte[0]);
	}

	return retval;
    }

    /**
     * Returns always false.
     */
    public boolean isLoggable(){
	return false;
    }

    /**
     * Return if further reading from this stream is possible.
     */
    public boolean linearContinueable(){
	try{
		if(is.available()>0)
			return true;
		else
			return false;
	}catch(IOException e){
		return false;
	}
    }

    /**
     * Returns a burst containing <i>num</i> file Chunks beginning with <b>position</b> 
     * <b>start</b>.
     */
    public Vector getReplyPart(int start, int num){
	try{
		// Order is only checked while data remains. After the end, any start returns an empty
		// Vector.
		if(start!=currpos && is.available()>0)
			throw new IllegalStateException("File bursting must be in order! "+
										"start is "+start+" but should be "+currpos);

		Vector v=new Vector();
		while(num-->0 && is.available()>0)
			v.add(readChunk());

		return v;
	}catch(IOException e){
		// IOException is rethrown unchecked.
		throw new IllegalStateException("IO error: "+e.toString());
	}
    }
}
