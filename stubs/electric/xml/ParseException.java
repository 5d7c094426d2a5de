// Stand-in for the electric.xml XML library (not served by any registry): a small working
// replacement on the JDK's DOM, with only the members this project calls.
package electric.xml;

/** The XML could not be read. */
public class ParseException extends Exception
{
    public ParseException(String message)
    {
        super(message);
    }
}
