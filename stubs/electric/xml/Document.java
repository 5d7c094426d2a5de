// Stand-in for the electric.xml XML library (not served by any registry): a small working
// replacement on the JDK's DOM, with only the members this project calls.
package electric.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/** An XML document. */
public class Document extends Parent
{
    public Document()
    {
        super(newDocument());
    }

    Document(org.w3c.dom.Document document)
    {
        super(document);
    }

    public Document(File file) throws ParseException
    {
        super(parse(file, null));
    }

    public Document(InputStream in) throws ParseException
    {
        super(parse(null, in));
    }

    org.w3c.dom.Document ownerDocument()
    {
        return (org.w3c.dom.Document) node;
    }

    static DocumentBuilder builder()
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    static org.w3c.dom.Document newDocument()
    {
        return builder().newDocument();
    }

    private static org.w3c.dom.Document parse(File file, InputStream in) throws ParseException
    {
        try
        {
            if (file != null) in = new FileInputStream(file);
            try
            {
                return builder().parse(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw new ParseException(e.toString());
        }
        catch (org.xml.sax.SAXException e)
        {
            throw new ParseException(e.getMessage());
        }
    }

    public Element getRoot()
    {
        org.w3c.dom.Element root = ownerDocument().getDocumentElement();
        return root == null ? null : new Element(root);
    }

    /** Makes a new root element with the given name, replacing any old one. */
    public Element setRoot(String name)
    {
        org.w3c.dom.Element old = ownerDocument().getDocumentElement();
        if (old != null) node.removeChild(old);
        return addElement(name);
    }
}
