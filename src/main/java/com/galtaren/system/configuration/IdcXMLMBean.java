/*
 * Base for classes that read typed settings out of one named XML configuration document through
 * XPath queries. The document is either fetched lazily from the shared XMLConfigLoader, which
 * caches it and expands its references, or passed to the constructor. Each getAs method evaluates
 * its XPath against the document, uses the first matching element and falls back to the given
 * default when nothing matches. reset drops the document, the local properties and the loader's
 * entire cache, so the next read loads from disk again.
 */
package com.galtaren.system.configuration;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public abstract class IdcXMLMBean
{
    protected Log log = LogFactory.getLog(getClass());

    static String XML_CONFIG_DIR_PROP_PREFIX = "xmlConfig.namespace";

    String _xmlConfig;

    Hashtable _serverProperties = new Hashtable();

    ArrayList _configPaths;

    Document _document = null;

    Properties _localProperties;

    ClassLoader _classLoader = null;

    /**
     * Loads the document at once, trying the given class loader first when looking for the
     * resource.
     */
    public IdcXMLMBean(final ClassLoader classLoader, final String xmlConfig)
    {
        this._xmlConfig = xmlConfig;
        this._classLoader = classLoader;
        getDocument(classLoader);
    }

    public IdcXMLMBean(final Document configDoc)
    {
        this._document = configDoc;
    }

    public IdcXMLMBean()
    {
    }

    public synchronized Document getDocument(final ClassLoader classLoader)
    {
        _classLoader = classLoader;
        // Only the first call loads the document. Later calls return the held document even when a
        // different class loader is passed, though that loader is still recorded.
        if (_document == null)
        {
            _document = XMLConfigLoader.getInstance().getConfig(classLoader,
                    _xmlConfig);
        }

        return _document;
    }

    public synchronized Document getDocument()
    {
        // Passes null, which also clears the recorded class loader, so later reads search only the
        // loader's own class path and config directories.
        return getDocument(null);
    }

    public synchronized Document reloadDocument()
    {
        return reloadDocument(_classLoader);
    }

    public synchronized Document reloadDocument(final ClassLoader classLoader)
    {
        _classLoader = classLoader;
        // Bypasses the loader's cache for this name and replaces the held document with the fresh
        // copy.
        _document = XMLConfigLoader.getInstance().reloadConfig(classLoader,
                _xmlConfig);
        return _document;
    }

    public synchronized Properties getLocalProperties()
    {
        if (_localProperties == null)
        {
            _localProperties = XMLConfigLoader.getInstance()
                    .getLocalProperties();
        }

        return _localProperties;
    }

    public String getAsString(final String xPath, final String defaultValue)
    {
        Element el = _getElementFromXPath(xPath);

        if (el != null)
        {
            return el.getTextString();
        }
        return defaultValue;
    }

    public int getAsInt(final String xPath, final int defaultValue)
    {
        Element el = _getElementFromXPath(xPath);

        if (el != null)
        {
            return el.getInt();
        }
        return defaultValue;
    }

    public long getAsLong(final String xPath, final long defaultValue)
    {
        Element el = _getElementFromXPath(xPath);

        if (el != null)
        {
            return el.getLong();
        }
        return defaultValue;
    }

    public boolean getAsBoolean(final String xPath, final boolean defaultValue)
    {
        Element el = _getElementFromXPath(xPath);

        if (el != null)
        {
            return el.getBoolean();
        }
        return defaultValue;
    }

    private Element _getElementFromXPath(final String xPath)
    {
        XPath xpath = new XPath(xPath);
        // Loads the document again after reset.
        Elements elements = getDocument(_classLoader).getElements(xpath);
        // Only the first match is used, so an XPath matching several elements yields the first
        // one's value.
        Element el = null;
        if (elements.hasMoreElements())
        {
            el = elements.next();
        }
        return el;
    }

    public synchronized void reset()
    {
        if (_document != null)
        {
            _document = null;
        }

        if (_localProperties != null)
        {
            _localProperties = null;
        }

        //reset the XMLConfigLoader which is singleton
        XMLConfigLoader.getInstance().reset();
    }
}
