package biz.wellenex.quarterback.gjsa.server;

import java.sql.SQLException;
import java.util.Vector;

/**
 * This class is used to reply long or parts of lists of data. It can be 
 * marked loggable, and it can be derived so that bursting just part of data 
 * and then getting the rest at once is possible too. <br>
 * <b>NOTE:</b> When using this Module, setting a reference Nr and the loggable 
 * flag
 * is mandatory!
 */
public abstract class BurstMaker{
    /**
     * The Method which provides the data by giving the current start indice and a maximum number of data needed.
     *
     * The data is returned by this Method by a  a vector.
     * @param start The first indice wanted. At the first call, this is normalfall 0.
     * @param num The number of dataobjects to provide, normalfall a maximum.
     * @return A vector containing no more than <i>num</i> data, beginning with <i>start</i>.
     */
    abstract public Vector getReplyPart(int start, int num) throws SQLException;


    /**
     * -1 until setRefNr is called.
     */
    private int refnr=-1;
    /**
     * This may be set to a positive value, so that a protocolized reply is 
     * associated to the execution on the
     * server side.
     */
    public void setRefNr(int rn){
	// Any value is stored, including negative ones.
	this.refnr=rn;
    }

    /**
     * This returns the associated reference nr. The default is -1.
     */
    public int getRefNr(){return refnr;}

    /**
     * TRUE if the data returned by this object may be included into the 
     * logfile.
     */
    protected boolean loggable;

    /**
     * This method may be used to set the loggable state of the object.
     */
    public void setLoggable(boolean lx){
	// The default is false until set here. Subclasses may override isLoggable and ignore this
	// flag.
	loggable=lx;
    }

    /**
     * This method returns TRUE if the data returned by this object 
     * (<b>maybe only partially</b>) may be included into the logfile (when 
     * logging is done, anyway)
     */
    public boolean isLoggable(){
	return loggable;
    }

    /**
     * This method may be called by the executors for determine if 
     * getReplyPart() may be called with (start+=num).
     */
    public abstract boolean linearContinueable();

    /**
     * Returns the reply beginning at index 0 with no more than 
     * <i>maxdatacount</i> objects.
     */
    public Vector getCompleteReply(int maxdatacount) throws SQLException{
	// Always starts at 0. Makers that only allow linear continuation reject this once they have
	// moved past the first part.
	return getReplyPart(0,maxdatacount);
    }

    /**
     * This is equivalent to getCompleteReply(200);
     */
    public Vector getCompleteReply() throws SQLException{
	// The cap is 200 objects.
	return getCompleteReply(200);
    }
}
