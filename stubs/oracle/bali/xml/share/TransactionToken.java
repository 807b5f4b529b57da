// Stand-in for the host IDE's transaction token: a plain marker, told apart by identity.
package oracle.bali.xml.share;

public class TransactionToken
{
}
