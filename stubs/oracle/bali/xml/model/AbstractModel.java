// Stand-in for the host IDE's XML model: a read/write lock, whose write lock a transaction holds,
// and the name of the transaction open on it.
package oracle.bali.xml.model;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AbstractModel
{
  public AbstractModel(XmlContext context)
  {
    _context = context;
  }

  public XmlContext getContext()
  {
    return _context;
  }

  public void acquireReadLock()
  {
    _lock.readLock().lock();
  }

  public void releaseReadLock()
  {
    _lock.readLock().unlock();
  }

  /** The name of the transaction open on this model, null when none is. */
  public String getTransactionName()
  {
    return _transactionName;
  }

  public void beginTransaction(String name)
  {
    _lock.writeLock().lock();
    _transactionName = name;
  }

  public void endTransaction()
  {
    _transactionName = null;
    _lock.writeLock().unlock();
  }

  private final XmlContext _context;
  private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
  private volatile String _transactionName;
}
