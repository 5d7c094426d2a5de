package com.galtaren.system.configuration;

import electric.xml.Document;
import electric.xml.XPath;

import junit.framework.TestCase;

public class XMLConfigLoaderTest extends TestCase
{
    public void testLoadsByDottedNameAndResolvesReferences()
    {
        System.setProperty("sample.host", "127.0.0.1");
        Document doc = XMLConfigLoader.getInstance().getConfig("com.galtaren.system.configuration.Sample");
        assertEquals("tcp://127.0.0.1:61616", doc.getElement(new XPath("/Sample/url")).getString());
        // an unknown name is left as written
        assertEquals("${no.such.setting}", doc.getElement(new XPath("/Sample/missing")).getString());
        // the document is cached by name
        assertSame(doc, XMLConfigLoader.getInstance().getConfig("com.galtaren.system.configuration.Sample"));
    }
}
