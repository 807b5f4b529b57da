package oracle.adfdt.transaction;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.share.TransactionToken;

/**
 * Runs tasks against an XML model, inside named transactions or under the model's read lock.
 */
public interface TransactionManager
{
  /** Sets the token put on the model's context at the start of each later transaction; null leaves the context's token as it is. */
  void setTransactionToken(TransactionToken token);

  /** Runs the task's run() and then runHandlingExceptions() in a transaction named by the audit message; an exception from the task is treated as handled. */
  void runTaskUnderTransaction(String auditMessage, Task task);

  /** Returns what the task returns, computed in a transaction named by the audit message; null when the task threw. */
  Object fetchUnderTransaction(String auditMessage, FetchingTask fetchTask);

  /** Like runTaskUnderTransaction, but only when the condition can run; otherwise nothing happens. */
  void runTaskUnderTransactionForCondition(String auditMessage, ConditionalTask conditionalTask, Task task);

  /** Like fetchUnderTransaction, but only when the condition can run; otherwise returns null. */
  Object fetchUnderTransactionForCondition(String auditMessage, ConditionalTask conditionalTask, FetchingTask fetchTask);

  /** Runs the task under the model's read lock; a checked exception comes out wrapped in a RuntimeException. */
  void runTaskUnderReadLock(Task task);

  /** Returns what the task returns, computed under the model's read lock. */
  Object fetchUnderReadLock(FetchingTask fetchingTask);

  /** Returns the model that the tasks run against. */
  AbstractModel getModel();
}
