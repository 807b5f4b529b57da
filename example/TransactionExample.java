/*
 * Runs each command-line word through a JDevTransactionManager built on one XmlContext, using the
 * word as the audit message. The manager's token is set once before the loop. For a word like "ab"
 * it prints the transaction name and token check, then "AB", then 2, then whether the conditional
 * fetch ran.
 */
import oracle.adfdt.jdev.transaction.JDevTransactionManager;
import oracle.adfdt.transaction.Task;
import oracle.adfdt.transaction.TransactionManager;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.share.TransactionToken;

/**
 * Plays the host's part: calls a manager on a new XmlContext once for each word, as the audit message.
 */
public class TransactionExample
{
  public static void main(String[] args)
  {
    XmlContext context = new XmlContext();
    TransactionManager manager = new JDevTransactionManager(context);
    TransactionToken token = new TransactionToken();
    manager.setTransactionToken(token);
    for (String word : args)
    {
      manager.runTaskUnderTransaction(word, new Task()
        {
          @Override
          public void run()
          {
            // The identity check shows whether the manager put its token on the context when the
            // transaction began.
            System.out.println(word + ": task ran in transaction '" + manager.getModel().getTransactionName()
                               + "', token set: " + (context.getTransactionToken() == token));
          }
        });
      System.out.println(word + ": fetched " + manager.fetchUnderTransaction(word, () -> word.toUpperCase()));
      System.out.println(word + ": length under read lock " + manager.fetchUnderReadLock(() -> word.length()));
      // The fetch task returns a boxed true, so the result is non-null exactly when the condition
      // held; an empty word gives null and prints false.
      boolean ran = manager.fetchUnderTransactionForCondition(word, () -> !word.isEmpty(), () -> true) != null;
      System.out.println(word + ": conditional task ran: " + ran);
    }
  }
}
