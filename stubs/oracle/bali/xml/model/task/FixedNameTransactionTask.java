// Stand-in for the host IDE's transaction task: runs performTask in a transaction of a fixed name.
package oracle.bali.xml.model.task;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;

public abstract class FixedNameTransactionTask
{
  public FixedNameTransactionTask(String name)
  {
    _name = name;
  }

  /** Runs performTask in a transaction on the model, when requiresTask allows it. */
  public void run(AbstractModel model)
  {
    if (!requiresTask(model))
    {
      return;
    }
    model.beginTransaction(_name);
    try
    {
      performTask(model);
    }
    catch (RuntimeException | XmlCommitException e)
    {
      RuntimeException re = e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
      if (!handleThrownRuntimeException(model, re, _name))
      {
        throw re;
      }
    }
    finally
    {
      model.endTransaction();
    }
  }

  protected boolean requiresTask(AbstractModel model)
  {
    return true;
  }

  protected abstract void performTask(AbstractModel model) throws XmlCommitException;

  /** Returns true when the exception is handled; otherwise run rethrows it. */
  protected boolean handleThrownRuntimeException(AbstractModel model, RuntimeException re, String message)
  {
    return false;
  }

  private final String _name;
}
