package biz.wellenex.quarterback.gjsa.server;

/**
 * Interface for listening to a change made by a {@link CommandExecutor}.
 */
public interface ChangeListener{
  /**
   * changer is the executor that made the change.
   */
  public void changedSomething(CommandExecutor changer);
}
