// Stand-in for the electric.xml XML library (not served by any registry): a small working
// replacement on the JDK's DOM, with only the members this project calls.
package electric.xml;

import org.w3c.dom.Node;

/** An XML element. */
public class Element extends Parent
{
    Element(Node node)
    {
        super(node);
    }

    /** A new element, not yet in any tree. */
    public Element(String name)
    {
        super(Document.newDocument().createElement(name));
    }

    org.w3c.dom.Document ownerDocument()
    {
        return node.getOwnerDocument();
    }

    public String getName()
    {
        return node.getNodeName();
    }

    /** The attribute's value, or null when absent. */
    public String getAttribute(String name)
    {
        org.w3c.dom.Element e = (org.w3c.dom.Element) node;
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    public void setAttribute(String name, String value)
    {
        ((org.w3c.dom.Element) node).setAttribute(name, value);
    }

    public Parent getParent()
    {
        Node p = node.getParentNode();
        if (p == null) return null;
        return p.getNodeType() == Node.DOCUMENT_NODE ? new Document((org.w3c.dom.Document) p) : new Element(p);
    }

    /** The text directly inside this element (text and CDATA children), or null when it has none. */
    public String getString()
    {
        StringBuilder text = null;
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                if (text == null) text = new StringBuilder();
                text.append(n.getNodeValue());
            }
        }
        return text == null ? null : text.toString();
    }

    public String getTextString()
    {
        return getString();
    }

    /** The text of the named child element, or null when there is no such child. */
    public String getString(String name)
    {
        Element child = getElement(name);
        return child == null ? null : child.getString();
    }

    public boolean getBoolean()
    {
        return Boolean.valueOf(trimmed());
    }

    public boolean getBoolean(String name)
    {
        return getElement(name).getBoolean();
    }

    public int getInt()
    {
        return Integer.parseInt(trimmed());
    }

    public int getInt(String name)
    {
        return getElement(name).getInt();
    }

    public long getLong()
    {
        return Long.parseLong(trimmed());
    }

    public long getLong(String name)
    {
        return getElement(name).getLong();
    }

    private String trimmed()
    {
        String s = getString();
        return s == null ? null : s.trim();
    }

    /** Replaces the text of this element. */
    public void setText(String text)
    {
        replaceText(ownerDocument().createTextNode(text));
    }

    public void setText(CData data)
    {
        replaceText(ownerDocument().createCDATASection(data.text));
    }

    public void setString(String text)
    {
        setText(text);
    }

    public void setInt(int value)
    {
        setText(String.valueOf(value));
    }

    public void setLong(long value)
    {
        setText(String.valueOf(value));
    }

    public void setBoolean(boolean value)
    {
        setText(String.valueOf(value));
    }

    private void replaceText(Node text)
    {
        Node n = node.getFirstChild();
        while (n != null)
        {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) node.removeChild(n);
            n = next;
        }
        node.insertBefore(text, node.getFirstChild());
    }
}
