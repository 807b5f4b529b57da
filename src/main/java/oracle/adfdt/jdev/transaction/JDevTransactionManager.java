/*
 * Adapts a generic task interface to the XML model of one context by running each task inside a
 * transaction task bound to a fixed audit name, or under the model's read lock. Every
 * transactional path first pushes the stored transaction token onto the model's context, then runs
 * the caller's work. Fetch variants pass their result out through a small holder object, because
 * the anonymous task can only write to final locals. The token is mutable state shared by all
 * later calls, while the model is fixed at construction.
 */
package oracle.adfdt.jdev.transaction;

import oracle.adfdt.transaction.ConditionalTask;
import oracle.adfdt.transaction.FetchingTask;
import oracle.adfdt.transaction.Task;
import oracle.adfdt.transaction.TransactionManager;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.task.FixedNameTransactionTask;
import oracle.bali.xml.share.TransactionToken;

/**
 * Implementation of the {@link TransactionManager} interface that runs
 * tasks against the {@link AbstractModel} of an {@link XmlContext}.
 * Check the TransactionManager interface for the details.
 * 
 * @see FetchingTask
 * @see oracle.adfdt.transaction.Task
 * @see TransactionManager
 */
public class JDevTransactionManager implements TransactionManager
{
  /**
   * Constructor that uses the model of the passed in XmlContext.
   * 
   * @see XmlContext 
   * @param context The XmlContext instance
   */
  public JDevTransactionManager(XmlContext context)
  {
    // The model is read once here, so every later task and lock acts on this same instance for the
    // life of the manager.
    _model = context.getModel();
  }
    
  /**
   * Specifies the {@link TransactionToken} that is set on the model's
   * context before each {@link oracle.adfdt.transaction.Task task} is
   * performed under a transaction. A null token leaves the context unchanged.
   */
  @Override
  public void setTransactionToken(TransactionToken token)
  {
    // The token is only stored here and is read at the start of each transactional task, so
    // changing it affects tasks started afterwards.
    _transactionToken = token;
  }

  @Override
  public void runTaskUnderTransaction(final String auditMessage, final Task task)
  {
    // The audit message becomes the transaction's fixed name, and the task is run against the
    // model held since construction.
    new FixedNameTransactionTask(auditMessage)
      {
        @Override
        protected void performTask(AbstractModel model)
                            throws XmlCommitException
        {
          // The token is applied inside performTask rather than before the transaction starts, so
          // it is set while the transaction is open.
          _setTokenIfNeeded();
          task.run();
          // Exceptions from runHandlingExceptions are funnelled into unchecked form, since
          // performTask may only throw XmlCommitException; runtime exceptions pass through
          // unwrapped.
          try
          {
            task.runHandlingExceptions();
          }
          catch (RuntimeException re)
          {
            throw re;
          }
          catch (Exception e)
          {
            throw new RuntimeException(e);
          }
        }

        @Override
        protected boolean handleThrownRuntimeException(AbstractModel model,
                                                         RuntimeException re,
                                                         String message)
        {
          // Treat the exception as handled.
          return true;
        }
      }.run(_model);
  }

  @Override
  public Object fetchUnderTransaction(final String auditMessage, 
                                      final FetchingTask fetchTask)
  {
    // The holder starts out holding null, and that null is returned whenever performTask does not
    // reach setObject.
    final ObjectHolder holder = new ObjectHolder();
    
    new FixedNameTransactionTask(auditMessage)
      {
        @Override
        protected void performTask(AbstractModel model)
                            throws XmlCommitException
        {
          _setTokenIfNeeded();
          // An exception from fetchTask.run() skips setObject, so the caller then gets null rather
          // than a partial value.
          holder.setObject(fetchTask.run());
        }

        @Override
        protected boolean handleThrownRuntimeException(AbstractModel model,
                                                       RuntimeException re,
                                                       String message)
        {
          // Treat the exception as handled.
          return true;
        }
      }.run(_model);
    
    return holder.getObject();
  }

  @Override
  public void runTaskUnderTransactionForCondition(final String auditMessage, 
                                                  final ConditionalTask conditionalTask,
                                                  final Task task)
  {
    // Same flow as runTaskUnderTransaction, except that requiresTask lets the condition decide
    // whether the task is required.
    new FixedNameTransactionTask(auditMessage)
      {
        @Override
        protected boolean requiresTask(AbstractModel model)
        {
          // The condition is asked through requiresTask, so its answer comes from the transaction
          // framework's check, not from a test made before the transaction.
          return conditionalTask.canRun();
        }

        @Override
        protected void performTask(AbstractModel model)
                            throws XmlCommitException
        {
          _setTokenIfNeeded();
          task.run();
          try
          {
            task.runHandlingExceptions();
          }
          catch (RuntimeException re)
          {
            throw re;
          }
          catch (Exception e)
          {
            throw new RuntimeException(e);
          }
        }

        @Override
        protected boolean handleThrownRuntimeException(AbstractModel model,
                                                         RuntimeException re,
                                                         String message)
        {
          // Treat the exception as handled.
          return true;
        }
      }.run(_model);
  }

  @Override
  public Object fetchUnderTransactionForCondition(final String auditMessage, 
                                                  final ConditionalTask conditionalTask,
                                                  final FetchingTask fetchTask)
  {
    final ObjectHolder holder = new ObjectHolder();
    
    new FixedNameTransactionTask(auditMessage)
      {
        @Override
        protected boolean requiresTask(AbstractModel model)
        {
          return conditionalTask.canRun();
        }

        @Override
        protected void performTask(AbstractModel model)
                            throws XmlCommitException
        {
          _setTokenIfNeeded();
          holder.setObject(fetchTask.run());
        }

        @Override
        protected boolean handleThrownRuntimeException(AbstractModel model,
                                                      RuntimeException re,
                                                      String message)
        {
          // Treat the exception as handled.
          return true;
        }
      }.run(_model);
    
    // The result is null if the condition was false or the fetch failed, so callers cannot tell
    // those cases from a fetch that returned null.
    return holder.getObject();
  }

  @Override
  public void runTaskUnderReadLock(Task task)
  {
    // No transaction token is set on this path; only the read lock is held while the task runs.
    _model.acquireReadLock();
    try
    {
      task.run();
      try
      {
        task.runHandlingExceptions();
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        // Wrap checked exceptions, keeping them as the cause.
        throw new RuntimeException(e);
      }
    }
    finally
    {
      // The release sits in finally, so the lock is freed even when the task throws or its checked
      // exception is wrapped.
      _model.releaseReadLock();
    }
  }
  
  @Override
  public Object fetchUnderReadLock(FetchingTask fetchingTask)
  {
    _model.acquireReadLock();
    try
    {
      // The value is returned from inside try, and finally still releases the read lock before the
      // caller receives it.
      return fetchingTask.run();
    }
    finally
    {
      _model.releaseReadLock();
    }
  }
  
  @Override
  public AbstractModel getModel()
  {
    return _model;
  }
  
  // Set the transaction token on the model's context, if one was specified.
  // Called at the start of every task performed under a transaction.
  private void _setTokenIfNeeded()
  {
    // A null token leaves whatever token the context already holds in place.
    if (_transactionToken != null)
    {
      _model.getContext().setTransactionToken(_transactionToken);
    }
  }
  
  private TransactionToken _transactionToken;
  
  private final AbstractModel _model;
  
  /**
   * Mutable box that lets the anonymous transaction tasks hand a fetched value back to the
   * enclosing method.
   */
  private static final class ObjectHolder
  {
    public void setObject(Object obj)
    {
      _obj = obj;
    }
    
    public Object getObject()
    {
      return _obj;
    }
    
    private Object _obj;
  }
}
