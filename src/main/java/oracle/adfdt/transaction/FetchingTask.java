package oracle.adfdt.transaction;

/**
 * Work for a {@link TransactionManager} that returns a value.
 */
public interface FetchingTask
{
  /** Does the work and returns its value. */
  Object run();
}
