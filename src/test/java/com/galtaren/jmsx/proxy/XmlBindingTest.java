/*
 * Checks XmlBindingFactory's two outputs for one nested value: a map holding a number and a list
 * of a bean and a string. One output is text written to a PrintWriter, the other an electric.xml
 * element tree. A second test checks that the text form escapes quotes and ampersands, so that a
 * standard DOM parser reads the original values back.
 */
package com.galtaren.jmsx.proxy;

import com.galtaren.jmsx.proxy.test.Bean2;

import electric.xml.Document;
import electric.xml.Element;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;

import org.xml.sax.InputSource;

public class XmlBindingTest extends TestCase
{
    public void testBeanMapAndListToWriterAndElement()
    {
        ArrayList list = new ArrayList();
        list.add(new Bean2());
        list.add("text");
        HashMap map = new HashMap();
        map.put("num", Integer.valueOf(7));
        map.put("items", list);

        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        XmlBindingFactory.toXml(map, out, true);
        out.flush();
        String xml = text.toString();
        assertTrue(xml, xml.startsWith("<data type=\"Map\">"));
        // The spacing is matched exactly: this map entry has a space before "/>", and the bean
        // property asserted below has none.
        assertTrue(xml, xml.contains("<num val=\"7\" />"));
        assertTrue(xml, xml.contains("<items><data type=\"List\">"));
        // A bean is written as Bean data with its class name, and its properties become child
        // elements.
        assertTrue(xml, xml.contains("<n0><data type=\"Bean\" class=\"" + Bean2.class.getName() + "\">"));
        assertTrue(xml, xml.contains("<name val=\"bean2\"/>"));
        // In the writer form a string item of the list becomes Text data inside CDATA.
        assertTrue(xml, xml.contains("<n1><data type=\"Text\"><![CDATA[text]]></data></n1>"));

        Element root = new Document().setRoot("JMSMessage");
        XmlBindingFactory.toXml(map, root, true, true);
        Element data = root.getElement("data");
        assertEquals("Map", data.getAttribute("type"));
        assertEquals("7", data.getElement("num").getAttribute("val"));
        Element listData = data.getElement("items").getElement("data");
        assertEquals("List", listData.getAttribute("type"));
        Element bean = listData.getElement("n0").getElement("data");
        assertEquals("Bean", bean.getAttribute("type"));
        assertEquals("bean2", bean.getElement("name").getAttribute("val"));
        // In the element form the same string item becomes a val attribute on n1, not CDATA text.
        assertEquals("text", listData.getElement("n1").getAttribute("val"));
    }

    public static class Place
    {
        /**
         * The quotes in this property value must be escaped inside the val attribute, or the parse
         * below fails.
         */
        public String getName() { return "say \"hei\""; }
    }

    public void testStreamFormEscapesValues() throws Exception
    {
        HashMap map = new HashMap();
        // The ampersand must be escaped too, or the document is not well-formed XML.
        map.put("city", "Oslo & Akershus");
        map.put("place", new Place());
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        XmlBindingFactory.toXml(map, out, true);
        out.flush();
        org.w3c.dom.Element data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(text.toString()))).getDocumentElement();
        // The DOM parser unescapes attribute values, so getting the original strings back shows
        // the escaping was correct.
        assertEquals("Oslo & Akershus", ((org.w3c.dom.Element) data.getElementsByTagName("city").item(0)).getAttribute("val"));
        assertEquals("say \"hei\"", ((org.w3c.dom.Element) data.getElementsByTagName("name").item(0)).getAttribute("val"));
    }
}
