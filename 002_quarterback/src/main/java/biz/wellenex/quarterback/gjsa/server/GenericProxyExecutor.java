package biz.wellenex.quarterback.gjsa.server;

/**
 * Another Executor superclass which offers the proxy functions (not yet implemented).
 */
public class GenericProxyExecutor extends CommandExecutor{

    /**
     * Create a new Generic Proxy Executor object using the ServerThreadBase given.
     */
    public GenericProxyExecutor(ServerThreadBase stb){
	// Adds no commands, so the inherited query refuses every request.
	super(stb);
    }
}
