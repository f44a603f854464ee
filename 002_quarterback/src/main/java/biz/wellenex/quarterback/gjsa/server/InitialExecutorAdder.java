package biz.wellenex.quarterback.gjsa.server;

import java.util.Vector;

/**
 * This is the interface for an object supplied to the GJSAServer which 
 * supplies further {@link CommandExecutor}s which are added initially 
 * to a ServerThreadBase.
 */
public interface InitialExecutorAdder{

    /**
     * Returns all executors which are only to be added for the current 
     * state of the ServerThreadBase.
     */
    public Vector getThisStateExecutors(ServerThreadBase stb);

    /**
     * Returns all executors which are to be added for all states of the 
     * ServerThreadBase.
     */
    public Vector getAllStateExecutors(ServerThreadBase stb);
}
