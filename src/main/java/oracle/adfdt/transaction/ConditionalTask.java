package oracle.adfdt.transaction;

/**
 * The condition under which a {@link TransactionManager} runs a task.
 */
public interface ConditionalTask
{
  /** Tells whether the task should run. */
  boolean canRun();
}
