// Stand-in for the electric.xml XML library (not served by any registry): a small working
// replacement on the JDK's DOM, with only the members this project calls.
package electric.xml;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** An XPath 1.0 path, absolute or relative to the node it is applied to. */
public class XPath
{
    private static final ThreadLocal<javax.xml.xpath.XPath> XPATHS = new ThreadLocal<javax.xml.xpath.XPath>()
    {
        protected javax.xml.xpath.XPath initialValue()
        {
            return XPathFactory.newInstance().newXPath();
        }
    };

    private final String path;

    public XPath(String path)
    {
        this.path = path;
    }

    /** The nodes the path selects from the given node; null when the path is not a valid XPath. */
    NodeList select(Node from)
    {
        try
        {
            XPathExpression expression = XPATHS.get().compile(path);
            return (NodeList) expression.evaluate(from, XPathConstants.NODESET);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String toString()
    {
        return path;
    }
}
