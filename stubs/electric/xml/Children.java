// Stand-in for the electric.xml XML library (not served by any registry): a small working
// replacement on the JDK's DOM, with only the members this project calls.
package electric.xml;

/** A walk over the child elements of a node. */
public class Children
{
    private final Elements elements;

    Children(Elements elements)
    {
        this.elements = elements;
    }

    public boolean hasMoreElements()
    {
        return elements.hasMoreElements();
    }

    public Child next()
    {
        return elements.next();
    }
}
