package oracle.adfdt.transaction;

/**
 * Work for a {@link TransactionManager}, which calls run() and then runHandlingExceptions():
 * override the one that the work needs.
 */
public abstract class Task
{
  /** Does work that throws no checked exception; does nothing by default. */
  public void run()
  {
  }

  /** Does work that may throw a checked exception; does nothing by default. */
  public void runHandlingExceptions() throws Exception
  {
  }
}
