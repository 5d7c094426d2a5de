// Stand-in for the electric.xml XML library (not served by any registry): a small working
// replacement on the JDK's DOM, with only the members this project calls.
package electric.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** A node that holds child elements: an Element or a Document. */
public abstract class Parent extends Child
{
    Parent(Node node)
    {
        super(node);
    }

    abstract org.w3c.dom.Document ownerDocument();

    /** Adds a new child element with the given name and returns it. */
    public Element addElement(String name)
    {
        Node child = ownerDocument().createElement(name);
        node.appendChild(child);
        return new Element(child);
    }

    /** Adds the element as the last child, moving it out of its old parent or document. */
    public Element addElement(Element element)
    {
        org.w3c.dom.Document doc = ownerDocument();
        if (element.node.getOwnerDocument() != doc)
        {
            Node adopted = doc.adoptNode(element.node);
            element.node = adopted != null ? adopted : doc.importNode(element.node, true);
        }
        node.appendChild(element.node);
        return element;
    }

    public void removeChild(Element element)
    {
        node.removeChild(element.node);
    }

    /** The first child element with the given name, or null. */
    public Element getElement(String name)
    {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
            {
                return new Element(n);
            }
        }
        return null;
    }

    /** The first element the path selects from this node, or null. */
    public Element getElement(XPath xpath)
    {
        NodeList list = xpath.select(node);
        return list == null || list.getLength() == 0 ? null : new Element(list.item(0));
    }

    /** The child elements, in order; the walk follows changes made while it runs. */
    public Elements getElements()
    {
        return new Elements(node);
    }

    public Elements getElements(XPath xpath)
    {
        List<Node> nodes = new ArrayList<Node>();
        NodeList list = xpath.select(node);
        for (int i = 0; list != null && i < list.getLength(); i++)
        {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) nodes.add(list.item(i));
        }
        return new Elements(nodes);
    }

    /** The child elements, in order. */
    public Children getChildren()
    {
        return new Children(getElements());
    }
}
