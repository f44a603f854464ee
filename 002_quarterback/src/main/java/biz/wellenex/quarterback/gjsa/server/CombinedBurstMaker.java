package biz.wellenex.quarterback.gjsa.server;

import java.sql.SQLException;
import java.util.List;

/**
 * This class is useful for continuing a linear reply across several different 
 * burstmakers.
 */
public class CombinedBurstMaker extends BurstMaker{

    private BurstMaker[] burstmakers;

    /**
     * Construct using <i>bmx</i> which holds BurstMakers from beginning 
     * (index 0) to end (index length()-1). Only supports
     * linear continuation.
     */
    public CombinedBurstMaker(List bmx){
	// An empty list is rejected.
	if(bmx.size()<1)
	    throw new IllegalStateException("error.atleastoneburstmakerneeded");
	burstmakers=new BurstMaker[bmx.size()];
	for(int i=0;i<bmx.size();i++){
	    burstmakers[i]=(BurstMaker)bmx.get(i);
	}
    }

    /**
     * Construct using <i>bmx</i>.
     * Only supports
     * linear continuation.
     */
    public CombinedBurstMaker(BurstMaker[] bmx){
	if(bmx.length<1)
	    throw new IllegalStateException("error.atleastoneburstmakerneeded");
	// The caller's array is kept, not copied.
	burstmakers=bmx;
    }

    private int currentbm=0;
    private int currentinnerstart=0;
    private int nextouterstart=0;

    public List getReplyPart(int start, int num) throws SQLException{

	// Any start other than the expected one is served by the first maker alone, and the
	// continuation state is left untouched.
	if(start!=nextouterstart)
	    return burstmakers[0].getReplyPart(start,num);

	List retval=burstmakers[currentbm].getReplyPart(currentinnerstart,num);

	// Both positions advance by num, not by the number of items returned.
	currentinnerstart+=num;
	nextouterstart+=num;
	// A short part is filled from the following makers. With num 10, if maker 0 returns 4, maker 1
	// is asked for 6 and its inner start becomes 6.
	while(retval.size()<num && currentbm<burstmakers.length-1){
	    currentbm++;
	    currentinnerstart=0;
	    List r2=burstmakers[currentbm].getReplyPart(currentinnerstart,num-retval.size());
	    currentinnerstart+=num-retval.size();
	    for(int i=0;i<r2.size();i++){
		retval.add(r2.get(i));
	    }
	}

	return retval;
    }

    public boolean linearContinueable(){
	// True if the current maker or any later one can still continue.
	for(int i=currentbm;i<burstmakers.length;i++)
	    if(burstmakers[i].linearContinueable())
		return true;
	return false;
    }

}
