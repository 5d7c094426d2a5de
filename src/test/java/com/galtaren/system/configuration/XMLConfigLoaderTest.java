package com.galtaren.system.configuration;

import electric.xml.Document;
import electric.xml.XPath;

import java.io.File;

import junit.framework.TestCase;

public class XMLConfigLoaderTest extends TestCase
{
    static
    {
        // read once, at the loader's first lookup: a folder that does not exist is skipped
        System.setProperty("xmlConfig.namespace.1", "no/such/folder");
        try
        {
            System.setProperty("xmlConfig.namespace.2", new File(XMLConfigLoaderTest.class.getResource("ns").toURI()).getPath());
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void testLoadsByDottedNameAndResolvesReferences()
    {
        System.setProperty("sample.host", "127.0.0.1");
        Document doc = XMLConfigLoader.getInstance().getConfig("com.galtaren.system.configuration.Sample");
        assertEquals("tcp://127.0.0.1:61616", doc.getElement(new XPath("/Sample/url")).getString());
        // an unknown name is left as written
        assertEquals("${no.such.setting}", doc.getElement(new XPath("/Sample/missing")).getString());
        // the document is cached by name
        assertSame(doc, XMLConfigLoader.getInstance().getConfig("com.galtaren.system.configuration.Sample"));
        assertNull(XMLConfigLoader.getInstance().getConfig("no.such.Config"));
    }

    public void testFolderSnippetsAliasesAndBeanGetters()
    {
        System.setProperty("sample.env", "qa");
        IdcXMLMBean bean = new IdcXMLMBean(null, "cfg.Main") {};
        assertEquals(1, XMLConfigLoader.getInstance().getConfigDirs().size());
        assertEquals("db-qa", bean.getAsString("/IdcJMSMBean/Host", null));   // through the alias list
        assertEquals(3, bean.getAsInt("/IdcJMSMBean/Retries", -1));            // from the snippet
        assertTrue(bean.getAsBoolean("/IdcJMSMBean/Secure", false));
        assertEquals(7L, bean.getAsLong("/IdcJMSMBean/Nothing", 7L));
        // a snippet that is not found stays in place
        assertEquals("cfg.Missing", bean.getAsString("/IdcJMSMBean/__SNIPPET__", null));
        bean.reset();   // the next lookup reads the file again
        assertEquals("db-qa", bean.getAsString("/IdcJMSMBean/Host", null));
    }
}
