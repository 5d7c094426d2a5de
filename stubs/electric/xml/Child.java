// Stand-in for the electric.xml XML library (not served by any registry): a small working
// replacement on the JDK's DOM, with only the members this project calls.
package electric.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/** A node of a document, wrapping a DOM node. */
public class Child
{
    Node node;

    Child(Node node)
    {
        this.node = node;
    }

    public String getNodeName()
    {
        return node.getNodeName();
    }

    /** The XML text of this node. */
    public String toString()
    {
        try
        {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            if (node.getNodeType() != Node.DOCUMENT_NODE)
            {
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
