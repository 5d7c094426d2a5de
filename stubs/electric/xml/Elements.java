// Stand-in for the electric.xml XML library (not served by any registry): a small working
// replacement on the JDK's DOM, with only the members this project calls.
package electric.xml;

import java.util.List;

import org.w3c.dom.Node;

/**
 * A walk over elements: either a fixed list (an XPath's result) or the children of a node, read as
 * the walk goes, so that elements added meanwhile are reached and the current one may be removed.
 */
public class Elements
{
    private List<Node> list;
    private int index;
    private Node parent;
    private Node current;
    private Node before;

    Elements(List<Node> list)
    {
        this.list = list;
    }

    Elements(Node parent)
    {
        this.parent = parent;
    }

    private static Node elementFrom(Node n)
    {
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return n;
    }

    private Node following()
    {
        if (current == null) return elementFrom(parent.getFirstChild());
        if (current.getParentNode() == parent) return elementFrom(current.getNextSibling());
        // the current element was removed: go on from the one before it
        return elementFrom(before == null || before.getParentNode() != parent ? parent.getFirstChild() : before.getNextSibling());
    }

    public boolean hasMoreElements()
    {
        return list != null ? index < list.size() : following() != null;
    }

    public Element next()
    {
        if (list != null) return new Element(list.get(index++));
        Node n = following();
        if (n == null) throw new java.util.NoSuchElementException();
        before = n.getPreviousSibling();
        current = n;
        return new Element(n);
    }

    /** The number of elements in the walk. */
    public int size()
    {
        if (list != null) return list.size();
        int n = 0;
        for (Node c = elementFrom(parent.getFirstChild()); c != null; c = elementFrom(c.getNextSibling())) n++;
        return n;
    }
}
