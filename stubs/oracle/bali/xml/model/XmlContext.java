// Stand-in for the host IDE's XML context: holds one model and the transaction token set on it.
package oracle.bali.xml.model;

import oracle.bali.xml.share.TransactionToken;

public class XmlContext
{
  public AbstractModel getModel()
  {
    return _model;
  }

  public void setTransactionToken(TransactionToken token)
  {
    _token = token;
  }

  public TransactionToken getTransactionToken()
  {
    return _token;
  }

  private final AbstractModel _model = new AbstractModel(this);
  private TransactionToken _token;
}
