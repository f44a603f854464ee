package biz.wellenex.quarterback.gjsa;

/** This is an exception that is referred to in Commands in case they detect
 *  a problem regarding communication as seen from the Command.
 */
public class CommandException extends RuntimeException {
    /**
     * Unchecked, so it passes through Command methods without throws clauses.
     */
    public CommandException(String s) {
        super(s);
    }
    
    public CommandException() {}
}
