// Stand-in for the host IDE's exception for a transaction that fails to commit.
package oracle.bali.xml.model;

public class XmlCommitException extends Exception
{
}
