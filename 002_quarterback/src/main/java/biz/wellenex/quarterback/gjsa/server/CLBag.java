package biz.wellenex.quarterback.gjsa.server;

/**
 * Placeholder for a centralized collection of the lists used in the server. 
 * Currently it offers nothing and cannot be instantiated.
 */
public class CLBag{
    /**
     * The only constructor, and it is private, so no instance exists outside this class.
     */
    private CLBag(){}
}
