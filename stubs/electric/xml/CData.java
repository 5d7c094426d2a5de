// Stand-in for the electric.xml XML library (not served by any registry): a small working
// replacement on the JDK's DOM, with only the members this project calls.
package electric.xml;

/** Text to be written as a CDATA section. */
public class CData
{
    final String text;

    public CData(String text)
    {
        this.text = text;
    }
}
