/*
 * Tests JDevTransactionManager against a fresh XmlContext per test instance. A probe helper starts
 * a transaction on another thread and waits for it; that transaction needs the model's write lock,
 * so the probe reveals whether this thread still holds a lock. Two helpers build tasks: one
 * records the open transaction's name from both Task methods, and one throws from
 * runHandlingExceptions.
 */
package oracle.adfdt.jdev.transaction;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import oracle.adfdt.transaction.Task;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.share.TransactionToken;

import org.junit.Test;

public class JDevTransactionManagerTest
{
  @Test
  public void runTaskUnderTransactionRunsBothMethodsInTheNamedTransactionAndHandlesThrows()
  {
    List<String> seen = new ArrayList<>();
    _manager.runTaskUnderTransaction("edit", _recording(seen));
    // Both methods ran in order, each seeing the transaction named "edit" still open.
    assertEquals(Arrays.asList("run edit", "handling edit"), seen);

    _manager.runTaskUnderTransaction("edit", _throwing(new IllegalStateException()));
    _manager.runTaskUnderTransaction("edit", _throwing(new IOException()));
    // After a runtime and a checked exception were both swallowed, no transaction is open, and the
    // write lock is free, so the probe completes.
    assertNull(_transactionName());
    assertTrue(_transactionElsewhereCompletes(5000));
  }

  @Test
  public void fetchUnderTransactionReturnsTheValueOrNullWhenTheTaskThrows()
  {
    // The string "in load" proves the task ran while the transaction named "load" was open.
    assertEquals("in load", _manager.fetchUnderTransaction("load", () -> "in " + _transactionName()));
    assertNull(_manager.fetchUnderTransaction("load", () -> { throw new IllegalStateException(); }));
    assertTrue(_transactionElsewhereCompletes(5000));
  }

  @Test
  public void runTaskUnderTransactionForConditionRunsOnlyWhenTheConditionHolds()
  {
    List<String> seen = new ArrayList<>();
    // A false condition runs neither Task method.
    _manager.runTaskUnderTransactionForCondition("maybe", () -> false, _recording(seen));
    assertTrue(seen.isEmpty());
    _manager.runTaskUnderTransactionForCondition("maybe", () -> true, _recording(seen));
    assertEquals(Arrays.asList("run maybe", "handling maybe"), seen);
    // A checked exception from a conditional task must not escape this call.
    _manager.runTaskUnderTransactionForCondition("maybe", () -> true, _throwing(new IOException()));
  }

  @Test
  public void fetchUnderTransactionForConditionFetchesOnlyWhenTheConditionHolds()
  {
    assertNull(_manager.fetchUnderTransactionForCondition("pick", () -> false, () -> { throw new AssertionError(); }));
    assertEquals("in pick", _manager.fetchUnderTransactionForCondition("pick", () -> true, () -> "in " + _transactionName()));
    assertNull(_manager.fetchUnderTransactionForCondition("pick", () -> true, () -> { throw new IllegalStateException(); }));
  }

  @Test
  public void runTaskUnderReadLockHoldsTheLockAndReleasesItWhateverTheTaskThrows()
  {
    List<Boolean> writerDone = new ArrayList<>();
    // A probe started from either method times out after 200 ms, which shows the read lock is held
    // across both calls.
    _manager.runTaskUnderReadLock(new Task()
      {
        @Override
        public void run()
        {
          writerDone.add(_transactionElsewhereCompletes(200));
        }

        @Override
        public void runHandlingExceptions()
        {
          writerDone.add(_transactionElsewhereCompletes(200));
        }
      });
    assertEquals(Arrays.asList(false, false), writerDone);

    IllegalStateException runtime = new IllegalStateException();
    // A runtime exception comes out as the same instance, while a checked one arrives wrapped with
    // itself as the cause.
    assertSame(runtime, assertThrows(IllegalStateException.class, () -> _manager.runTaskUnderReadLock(_throwing(runtime))));
    IOException checked = new IOException();
    assertSame(checked, assertThrows(RuntimeException.class, () -> _manager.runTaskUnderReadLock(_throwing(checked))).getCause());
    assertTrue(_transactionElsewhereCompletes(5000));
  }

  @Test
  public void fetchUnderReadLockComputesTheValueUnderTheLockAndReleasesIt()
  {
    // The result is a boxed false, because the probe's writer is blocked while the value is
    // computed.
    assertEquals(false, _manager.fetchUnderReadLock(() -> _transactionElsewhereCompletes(200)));
    assertTrue(_transactionElsewhereCompletes(5000));
  }

  @Test
  public void tokenIsPutOnTheContextAtTheStartOfEachLaterTransaction()
  {
    TransactionToken first = new TransactionToken();
    TransactionToken second = new TransactionToken();
    List<TransactionToken> seen = new ArrayList<>();
    Task task = new Task()
      {
        @Override
        public void run()
        {
          seen.add(_context.getTransactionToken());
        }
      };
    _manager.setTransactionToken(first);
    // The task records the context's token, expected to be first.
    _manager.runTaskUnderTransaction("a", task);
    // Clearing the token between calls makes the next transaction put it back, rather than finding
    // it left over.
    _context.setTransactionToken(null);
    assertSame(first, _manager.fetchUnderTransaction("a", _context::getTransactionToken));

    _manager.setTransactionToken(second);
    _manager.runTaskUnderTransactionForCondition("b", () -> true, task);
    _context.setTransactionToken(null);
    assertSame(second, _manager.fetchUnderTransactionForCondition("b", () -> true, _context::getTransactionToken));
    assertEquals(Arrays.asList(first, second), seen);

    // A null manager token leaves the token already on the context, first, untouched.
    _manager.setTransactionToken(null);
    _context.setTransactionToken(first);
    assertSame(first, _manager.fetchUnderTransaction("c", _context::getTransactionToken));
  }

  private String _transactionName()
  {
    return _manager.getModel().getTransactionName();
  }

  // True when a transaction on another thread, which needs the write lock, completes within the wait.
  private boolean _transactionElsewhereCompletes(long millis)
  {
    // This uses fetchUnderTransaction so the probe needs the write lock, and it blocks while this
    // thread holds the read or write lock.
    FutureTask<Object> other = new FutureTask<>(() -> _manager.fetchUnderTransaction("other", () -> "done"));
    Thread thread = new Thread(other);
    // It runs as a daemon thread, so a probe still blocked after its wait cannot keep the JVM
    // alive; it runs its transaction once the lock frees.
    thread.setDaemon(true);
    thread.start();
    try
    {
      return "done".equals(other.get(millis, TimeUnit.MILLISECONDS));
    }
    catch (Exception e)
    {
      // Timeout, interruption or an exception from the probe all count as not completed.
      return false;
    }
  }

  private Task _recording(List<String> seen)
  {
    return new Task()
      {
        @Override
        public void run()
        {
          seen.add("run " + _transactionName());
        }

        @Override
        public void runHandlingExceptions()
        {
          seen.add("handling " + _transactionName());
        }
      };
  }

  private static Task _throwing(Exception e)
  {
    return new Task()
      {
        @Override
        public void runHandlingExceptions() throws Exception
        {
          // It throws from runHandlingExceptions because only that method may throw checked
          // exceptions; run stays a no-op.
          throw e;
        }
      };
  }

  private final XmlContext _context = new XmlContext();
  /**
   * The manager is built on _context so the tests can read and reset the token it puts there.
   */
  private final JDevTransactionManager _manager = new JDevTransactionManager(_context);
}
