/*
 * Loads XML configuration documents by dotted name, caches them and expands ${...} references in
 * their text. getConfig turns the name into a relative .xml path and reads it from a class loader
 * or from directories given by the numbered xmlConfig.namespace properties. It then splices in
 * __SNIPPET__ files, expands references in every leaf element and caches the changed document
 * under the name. References are looked up in a property set built once from system properties and
 * several resource bundles, then in the document itself and its alias list. One shared instance
 * from getInstance holds the cache, the property set and the search directories.
 */
package com.galtaren.system.configuration;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.Parent;
import electric.xml.ParseException;
import electric.xml.XPath;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.StringTokenizer;

public class XMLConfigLoader
{
    protected Log log = LogFactory.getLog(getClass());

    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static XMLConfigLoader _singleton = null;

    private final static String XML_SUFFIX = ".xml";

    /**
     * Joins name segments into relative paths and joins directories to file names.
     */
    private final static char SEPARATOR = File.separatorChar;

    public final static String USER_DOT_NAME = "user.name";

    public final static String DATABASE_DOT_USER_DOT_NAME = "Database.user.name";

    public final static String BUILTIN_HOSTNAME = "builtin.HostName";

    public final static String BUILTIN_HOSTNAME_LOCAL = "builtin.HostName.local";

    public final static String STATIC_HOSTNAME = "static.HostName";

    public final static String STATIC_HOSTNAME_LOCAL = "static.HostName.local";

    /**
     * XPath of the alias list; getAlias appends an alias name to it, and _resolve uses the result
     * as its last lookup.
     */
    public final static String ALIAS_LIST_PATH = "/IdcJMSMBean/__AliasList__";

    public final static String ALIAS_LIST_TAG = "__AliasList__";

    public final static String GLOBAL_IS = "GLOBAL.IS";

    public final static String LOCAL = "LOCAL";

    /**
     * Makes it a singleton class
     */
    public static synchronized XMLConfigLoader getInstance()
    {
        // Synchronized so that concurrent first calls still create only one instance.
        if (_singleton == null)
        {
            _singleton = new XMLConfigLoader();
        }

        return _singleton;
    }

    /**
     * Returns the live list, not a copy. It is filled by parseServerProperties, which getConfig
     * runs on a cache miss while no server properties exist yet.
     */
    public ArrayList getConfigDirs()
    {
        return _configDirs;
    }

    private XMLConfigLoader()
    {

    }

    /**
     * Maps a config name to its parsed, reference-expanded Document; reset swaps in a new empty
     * table rather than clearing this one.
     */
    private Hashtable _cache = new Hashtable();

    static String XML_CONFIG_DIR_PROP_PREFIX = "xmlConfig.namespace";

    String _xmlConfig;

    /**
     * Null until getLocalProperties first builds it; after that it is the JVM's system property
     * object with bundle values added.
     */
    Properties _serverProperties = null;

    /**
     * Absolute paths of existing directories, searched in list order when a config is not found
     * through a class loader.
     */
    ArrayList _configDirs = new ArrayList();

    /**
     * States of the resolveReferences scanner: NOOP copies text, DLR has just seen '$', and
     * PARSING is collecting a name inside braces.
     */
    private static final int NOOP = 0;

    private static final int DLR = 1;

    private static final int PARSING = 2;

    private static final String XML_CONFIG_LOADER_RESOURCE_BUNDLE = "XmlConfigLoader";

    //forces reload from hd
    public void unloadConfig(final String name)
    {
        // Other names, the config directories and the server properties are left as they are.
        _cache.remove(name);
    }

    public Document reloadConfig(final ClassLoader classLoader,
            final String name)
    {
        // getConfig then re-reads, re-parses and re-caches the name; if the file is gone or fails
        // to parse, null is returned and nothing stays cached for it.
        _cache.remove(name);
        return getConfig(classLoader, name);
    }

    public Document getConfig(final ClassLoader classLoader, final String name)
    {
        Document config = null;
        // Get the document from the cache
        synchronized (_cache)
        {
            // Only the cache lookup is locked; loading and parsing below run outside the lock.
            config = (Document) _cache.get(name);
            // Return document if it is in the cache
            if (config != null) return config;
        }
        // Server properties and search directories are read on a cache miss while no server
        // properties exist yet.
        if (_serverProperties == null)
        {
            parseServerProperties();
        }
        // Look for the config document on the disk.
        StringTokenizer tokenizer = new StringTokenizer(name, ".");
        // Builds the relative path from the dotted name: "app.db.pool" becomes app/db/pool.xml
        // when '/' is the separator, and StringTokenizer drops empty segments such as those from
        // "..".
        StringBuilder fileName = new StringBuilder(16);
        String token;

        while (tokenizer.hasMoreTokens())
        {
            token = tokenizer.nextToken();

            if (fileName.length() > 0)
            {
                fileName.append(SEPARATOR);
            }

            fileName.append(token);
        }

        fileName.append(XML_SUFFIX);

        String currNamespace = null;
        String file = null;
        try
        {
            // Lookup order is the caller's class loader, then this class's own loader, then each
            // config directory; the first source found is parsed.
            InputStream is = null;
            if (classLoader != null)
            {
                is = classLoader.getResourceAsStream(fileName.toString());
                if (is != null)
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("XMLConfigLoader: getConfig: "
                                + fileName.toString()
                                + " loaded using the passed classLoader: "
                                + classLoader.toString());
                    }
                }
            }

            if (is == null)
            {
                is = getClass().getClassLoader().getResourceAsStream(
                        fileName.toString());
                if (is != null)
                {
                    if (log.isDebugEnabled())
                    {
                        log
                                .debug("XMLConfigLoader: getConfig: "
                                        + fileName.toString()
                                        + " loaded using this.getClass().getClassLoader() : "
                                        + getClass().getClassLoader());
                    }
                }
            }

            if (is == null)
            {
                for (int i = 0; i < _configDirs.size(); i++)
                {
                    currNamespace = (String) _configDirs.get(i);
                    file = currNamespace + SEPARATOR + fileName;
                    File f = new File(file);
                    // The first directory holding the file wins, so the order of the namespace
                    // properties sets precedence.
                    if (f.exists() && f.isFile())
                    {
                        config = new Document(f);

                        if (log.isInfoEnabled())
                        {
                            log.debug("XMLConfigLoader: loaded xml config file "
                                    + fileName + " from directory "
                                    + currNamespace);
                        }
                        break;
                    }
                }
            }
            else
            {
                config = new Document(is);
            }
        }
        catch (ParseException e)
        {
            // A parse error is logged and leaves config null, so null is returned and nothing is
            // cached.
            log.error("XMLConfigLoader: exception while parsing file: " + file
                    + '\n' + e.getMessage());
        }

        // Not found or not parsed: nothing to resolve or cache.
        if (config == null) return null;

        // parse the config document
        parseConfig(config);

        // store the document in cache
        _cache.put(name, config);

        // The returned instance is the cached one, already changed in place by parseConfig, so
        // every caller asking for this name shares it.
        return config;
    }

    public Document getConfig(final String name)
    {
        // Without a caller class loader, the search starts at this class's own loader.
        return getConfig(null, name);
    }

    // when a configuration file is available locally, populate this processor
    // with that doc.
    public synchronized void setConfig(final String name, final Document config)
    {
        // The first document stored for a name wins: an existing entry is never replaced, and a
        // null config is ignored. Documents set here skip parseConfig, so their references stay
        // unexpanded.
        if (_cache.get(name) != null)
        {
            if (log.isInfoEnabled())
                log.info("XMLConfigLoader: setConfig: Configuration for: "
                        + name + " already exists. Cannot overwrite.");
            return;
        }

        if (config != null) _cache.put(name, config);
    }

    public Elements getAliasList(final Document document)
    {
        // Expects the alias list element to be present; returns its child elements, one per alias.
        XPath xpath = new XPath(ALIAS_LIST_PATH);
        Element element = document.getElement(xpath);
        return element.getElements();
    }

    public Element getAlias(final Document document, final String alias)
    {
        // For alias "db" the query is /IdcJMSMBean/__AliasList__/db.
        XPath xpath = new XPath(ALIAS_LIST_PATH + '/' + alias);
        return document.getElement(xpath);
    }

    private void parseConfig(final Document sourceConfig)
    {
        // Walks the top-level elements and everything below them, changing the document in place.
        Elements children = sourceConfig.getElements();
        parseChildren(sourceConfig, children);
    }

    private void parseChildren(final Document sourceConfig,
            final Elements children)
    {
        while (children.hasMoreElements())
        {
            Element child = children.next();

            // skip the alias list paragraph
            if (child.getName().equals(ALIAS_LIST_TAG))
            {
                continue;
            }

            // A __SNIPPET__ element holds the dotted name of another config file, whose content is
            // spliced into this element's parent.
            if (child.getName().equals("__SNIPPET__"))
            {
                String snippetName = child.getString();
                Parent parent = child.getParent();
                if (snippetName != null && snippetName.length() > 0)
                {
                    // Snippets are searched without a caller class loader, then in the config
                    // directories, and they are not cached.
                    Document doc = _loadFile(snippetName, null);

                    if (doc == null)
                    {
                        log
                                .warn("XMLConfigLoader.parseChildren: Snippet not found: "
                                        + snippetName);
                        // A missing snippet is only logged, and the __SNIPPET__ element stays in
                        // the document.
                        continue;
                    }

                    if (log.isDebugEnabled())
                    {
                        log.debug("XMLConfigLoader.parseChildren: Loaded snippet: "
                                + snippetName);
                    }

                    Element root = doc.getRoot();
                    // A snippet whose root is itself __SNIPPET__ contributes its children one by
                    // one; any other root is added as a single element.
                    if (root.getName().equals("__SNIPPET__"))
                    {
                        Elements elements = root.getElements();
                        while (elements.hasMoreElements())
                        {
                            Element element = elements.next();
                            parent.addElement(element);
                        }
                    }
                    else
                    {
                        parent.addElement(root);
                    }
                }

                // Also reached when the snippet name is empty, so an empty __SNIPPET__ element is
                // simply removed.
                parent.removeChild(child);
                continue;
            }

            // Only leaf elements have their text expanded; elements with children are walked
            // recursively.
            if (child.getElements().size() > 0)
            {

                parseChildren(sourceConfig, child.getElements());
            }
            else
            {
                String str = child.getString();
                if (str != null && str.length() > 0)
                {
                    // Each leaf starts with an empty property map, so lookups in _resolve begin,
                    // in effect, at the server properties.
                    String s = resolveReferences(sourceConfig, child, child
                            .getString(), new HashMap());
                    child.setString(s);
                }
            }
        }// end of while
    }

    /**
     * Builds the server properties, then turns the numbered namespace properties into the list of
     * search directories.
     */
    private synchronized void parseServerProperties()
    {
        // Get server properties defined
        getLocalProperties();

        ArrayList configPaths = new ArrayList();

        // Read the values of the directories defined by
        // XMLConfigLoader.XML_CONFIG_DIR_PROP_PREFIX properties
        int i = 1;
        // Reads xmlConfig.namespace.1, .2 and so on, stopping at the first missing number, so with
        // keys .1, .2 and .4 only the first two are used.
        for (;;)
        {
            String key = XML_CONFIG_DIR_PROP_PREFIX + '.' + i;
            String value = (String) _serverProperties.get(key);
            /* No key/value for this i */
            if (value == null) break;

            configPaths.add(value);
            i++;
        }

        // Validate if the _serverProperties contain valid directories
        for (i = 0; i < configPaths.size(); i++)
        {
            File dir = new File((String) configPaths.get(i));
            // Only existing directories are kept, stored as absolute paths; any other entry is
            // logged and skipped.
            if (dir.isDirectory() && dir.exists())
            {
                String dirName = dir.getAbsolutePath();
                log.info("XMLConfigLoader: adding directory: " + dirName
                        + " to XML config search path.");
                _configDirs.add(dirName);
            }
            else
            {
                log.error("XMLConfigLoader: " + dir
                        + " is not a valid directory name.");
            }
        }
    }

    public Properties getLocalProperties()
    {
        // Return if populated previously
        if (_serverProperties != null && _serverProperties.size() > 0)
            return _serverProperties;

        // initialize the properties hash
        _serverProperties = new Properties();

        // The early return above reuses only a non-empty set; otherwise the set is rebuilt from
        // scratch here.
        try
        {
            // System.getProperties returns the JVM's live property object, so every put below also
            // changes the system properties; user.name is copied to Database.user.name.
            _serverProperties = System.getProperties();
            String prop = (String) _serverProperties
                    .get(XMLConfigLoader.USER_DOT_NAME);
            if (prop != null)
            {
                _serverProperties.put(XMLConfigLoader.DATABASE_DOT_USER_DOT_NAME, prop);
            }
        }
        catch (Exception e)
        {
            // error wile reading the System Properties
        }

        // Load hostname.properties values.
        // static.HostName is the hostname.properties
        try
        {
            // The key naming the bundle is recorded before the lookup, so it is present even when
            // the bundle does not exist; a missing bundle only skips its values.
            _serverProperties.put(STATIC_HOSTNAME, "hostname");
            ResourceBundle rb = PropertyResourceBundle.getBundle("hostname");

            // Bundles are merged in a fixed order (hostname, hostname_local, XmlConfigLoader,
            // <host>, <host>_local), and a later bundle overwrites keys set by an earlier one or
            // by the system properties.
            for (Enumeration keys = rb.getKeys(); keys.hasMoreElements();)
            {
                String key = (String) keys.nextElement();
                _serverProperties.put(key, rb.getString(key));
            }
        }
        catch (Exception e)
        {
            // exception while reading the hostname.properties
            // files.
        }

        // Load hostname_local.properties values.
        // static.HostName.local is the hostname_local.properties
        try
        {
            _serverProperties.put(STATIC_HOSTNAME_LOCAL, "hostname_local");
            ResourceBundle rb = PropertyResourceBundle
                    .getBundle("hostname_local");

            for (Enumeration keys = rb.getKeys(); keys.hasMoreElements();)
            {
                String key = (String) keys.nextElement();
                _serverProperties.put(key, rb.getString(key));
            }
        }
        catch (Exception e)
        {
            // exception while reading the hostname_local.properties
            // files.
        }

        // Load XmlConfigLoader.properties values.
        try
        {
            ResourceBundle rb = PropertyResourceBundle
                    .getBundle(XML_CONFIG_LOADER_RESOURCE_BUNDLE);

            for (Enumeration keys = rb.getKeys(); keys.hasMoreElements();)
            {
                String key = (String) keys.nextElement();
                _serverProperties.put(key, rb.getString(key));
            }
        }
        catch (Exception e)
        {
            // exception while reading the XmlConfigLoader.properties
            // files.
        }

        // Load <host>.properties values.
        // builtin.HostName is the <host>.properties where "<host>" is determined
        // by the current machine name.
        try
        {
            String hostname = getLocalServerName();
            _serverProperties.put(BUILTIN_HOSTNAME, hostname);

            ResourceBundle rb = PropertyResourceBundle.getBundle(hostname);

            for (Enumeration keys = rb.getKeys(); keys.hasMoreElements();)
            {
                String key = (String) keys.nextElement();
                _serverProperties.put(key, rb.getString(key));
            }
        }
        catch (Exception e)
        {
            // exception while reading the <host>.properties
            // files.
        }

        // Load <host>_local.properties values.
        // builtin.HostName.local is the <host>_local.properties where
        // "<host>" is determined by the local machine name.
        try
        {
            String hostname = getLocalServerName();
            // The same short host name with _local appended, for example node7_local.
            _serverProperties.put(BUILTIN_HOSTNAME_LOCAL, hostname + "_local");

            ResourceBundle rb = PropertyResourceBundle.getBundle(hostname
                    + "_local");

            for (Enumeration keys = rb.getKeys(); keys.hasMoreElements();)
            {
                String key = (String) keys.nextElement();
                _serverProperties.put(key, rb.getString(key));
            }
        }
        catch (Exception e)
        {
            // exception while reading the <host>_local.properties
            // files.
        }

        // When no bundle loads, the set holds only the system properties plus the recorded
        // bundle-name keys.
        return _serverProperties;
    }

    private static String getLocalServerName()
    {
        // Falls back to localhost when the local host name cannot be resolved.
        String hostname = "localhost";
        try
        {
            // The appended suffix guarantees a dot after a successful lookup, so the cut below
            // keeps just the first label: node7.prod becomes node7.prod.xxx and then node7.
            hostname = InetAddress.getLocalHost().getHostName() + ".xxx";
        }
        catch (UnknownHostException e)
        {
        }
        int len = hostname.indexOf('.');
        if (len >= 0)
        {
            hostname = hostname.substring(0, len);
        }

        return hostname;
    }

    public String resolveReferences(final String source)
    {
        // With no document, every ${name} is looked up only in the server properties.
        return resolveReferences(null, null, source, null);
    }

    public String resolveReferences(final Document document,
            final Element element, final String source, final Map properties)
    {
        // Scans once, left to right, copying plain text and replacing each ${name}. Names may
        // nest, with outer partial names kept on a stack; for example, "a${x}b" with x=1 gives
        // "a1b".
        StringBuilder resolvedStr = new StringBuilder(16);
        StringBuilder reference = null;
        Stack stack = new Stack();
        int state = NOOP;
        char ch;
        for (int i = 0; i < source.length(); i++)
        {
            ch = source.charAt(i);

            switch (state)
            {
                // NOOP
                case NOOP:
                    // Begin processing if a '$' is found
                    if (ch == '$')
                    {
                        state = DLR;
                    }
                    else if (reference == null)
                    {
                        // if reference is not being built currently, build the
                        // resolvedStr
                        resolvedStr.append(ch);
                    }
                    else
                    {
                        reference.append(ch);
                    }
                    break;

                // DLR
                case DLR:
                    // A '{' after '$' opens a reference; any partial outer name is pushed so the
                    // inner one can be built separately.
                    if (ch == '{') // if arena started, pass to PARSING state
                    {
                        state = PARSING;

                        // if reference is being build. push it on to the stack
                        if (reference != null)
                        {
                            stack.push(reference);
                        }

                        // reset it to a new one
                        // possible improvement is to maintain a cache of
                        // StringBuilders
                        reference = new StringBuilder(8);

                    }
                    else
                    // else, the last read char was also important and so append
                    // it to reference if it is being built or to resolvedString
                    // builder
                    {
                        // Outside a reference, a '$' not followed by '{' is kept as text together
                        // with the next character, so "$5" stays "$5".
                        state = NOOP;
                        if (reference == null)
                        {
                            resolvedStr.append('$').append(ch);
                        }
                        else
                        {
                            reference.append('$');
                        }
                    }
                    break;
                // PARSING
                case PARSING:

                    if (ch == '}') // if closing reference, replace the reference
                    {
                        String str;
                        // html server doesn't pass a document
                        if (document == null)
                        {
                            // Without a document the name is looked up only in the server
                            // properties, and a missing name is logged.
                            str = (String) getLocalProperties().get(
                                    reference.toString());
                            if (str == null)
                            {
                                log.error("Internal variable " + reference
                                        + " is not defined in properties file.");
                            }
                        }
                        else
                        {
                            str = _resolve(document, reference.toString(),
                                    element, properties);
                        }

                        // if stack size is more than 1, append str to the
                        // immediate
                        // reference on stack
                        // continue processing
                        if (stack.size() > 0)
                        {
                            // Nested case: in "${a${b}}" with b=2, the inner value is appended to
                            // the outer partial name "a", and scanning continues inside the outer
                            // braces, which then resolve "a2".
                            reference = (StringBuilder) stack.pop();
                            reference.append(str);
                            state = PARSING;
                        }
                        else
                        {
                            // if stack size is not more than 1, append str to
                            // the
                            // resolvedString
                            // set curent reference to null
                            resolvedStr.append(str);
                            // The outermost reference is finished, so its value goes into the
                            // output and scanning returns to plain text.
                            reference = null;
                            state = NOOP;
                        }
                    }
                    else
                    {
                        // if '}' is not found.
                        // if current char is '$', pass to DLR state
                        // else append it to the reference.
                        if (ch == '$')
                        {
                            // A '$' inside braces may start a nested reference.
                            state = DLR;
                        }
                        else
                        {
                            reference.append(ch);
                        }
                    }
                    break;
            }
        }// end of for loop
        // An unclosed reference at the end is dropped, so "a${b" yields "a".
        return resolvedStr.toString();
    }

    private String _resolve(final Document document, final String reference,
            final Element element, final Map properties)
    {
        // Lookup order is the caller's map, the server properties, an XPath relative to the
        // current element, an XPath from the document root and then the alias list; the first hit
        // wins.
        XPath xpath = new XPath(reference);
        String prop;
        Element result;

        // first check in properties. if not found, check in hostname
        // properties
        // later check in local document and finally the global document
        prop = (String) properties.get(reference);
        if (prop != null)
        {
            return prop;
        }

        // Server properties are checked before the document, so a property overrides a value
        // defined in the XML.
        prop = (String) getLocalProperties().get(reference);
        if (prop != null)
        {
            return prop;
        }

        result = element.getElement(xpath);
        if (result != null)
        {
            // Found values are expanded recursively, with the found element as the new context for
            // relative paths.
            return resolveReferences(document, result, result.getString(),
                    properties);
        }

        result = document.getElement(xpath);
        if (result != null)
        {
            return resolveReferences(document, result, result.getString(),
                    properties);
        }

        result = getAlias(document, reference);
        if (result != null)
        {
            // An alias value is expanded with the original element as context, not the alias
            // element.
            return resolveReferences(document, element, result.getString(),
                    properties);
        }

        // An unresolved name is kept literally, so ${missing} stays ${missing}.
        return "${" + reference + '}';
    }

    // Drops all cached configuration documents so that they are read again
    // on the next request.
    public void reset()
    {
        synchronized (_cache)
        {
            // Documents already handed out are unaffected, and the server properties and config
            // directories are kept.
            _cache = new Hashtable();
        }
    }

    /**
     * Runs the same search as getConfig, but without the cache, snippet splicing or reference
     * expansion; returns null when the file is absent or fails to parse.
     */
    private Document _loadFile(final String name, final ClassLoader classLoader)
    {
        Document doc = null;

        // Look for the config document on the disk.
        StringTokenizer tokenizer = new StringTokenizer(name, ".");
        StringBuilder fileName = new StringBuilder(16);
        String token;

        while (tokenizer.hasMoreTokens())
        {
            token = tokenizer.nextToken();

            if (fileName.length() > 0)
            {
                fileName.append(SEPARATOR);
            }

            fileName.append(token);
        }

        fileName.append(XML_SUFFIX);

        String currNamespace = null;
        String file = null;
        try
        {
            InputStream is = null;
            if (classLoader != null)
            {
                is = classLoader.getResourceAsStream(fileName.toString());
                if (is != null)
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("XMLConfigLoader: _loadFile: "
                                + fileName.toString()
                                + " loaded using the passed classLoader: "
                                + classLoader.toString());
                    }
                }
            }

            if (is == null)
            {
                is = getClass().getClassLoader().getResourceAsStream(
                        fileName.toString());
                if (is != null)
                {
                    if (log.isDebugEnabled())
                    {
                        log
                                .debug("XMLConfigLoader: _loadFile: "
                                        + fileName.toString()
                                        + " loaded using this.getClass().getClassLoader() : "
                                        + getClass().getClassLoader());
                    }
                }
            }

            if (is == null)
            {
                for (int i = 0; i < _configDirs.size(); i++)
                {
                    currNamespace = (String) _configDirs.get(i);
                    file = currNamespace + SEPARATOR + fileName;
                    File f = new File(file);
                    if (f.exists() && f.isFile())
                    {
                        doc = new Document(f);

                        if (log.isInfoEnabled())
                        {
                            log.debug("XMLConfigLoader: loaded xml config file "
                                    + fileName + " from directory "
                                    + currNamespace);
                        }
                        return doc;
                    }
                }
            }
            else
            {
                doc = new Document(is);
            }
        }
        catch (ParseException e)
        {
            log.error("XMLConfigLoader: exception while parsing file: " + file
                    + '\n' + e.getMessage());
            doc = null;
        }

        return doc;
    }

    public String getPropertyValue(final String key)
    {
        // Reads the server properties directly; they are null until getLocalProperties, or a cache
        // miss in getConfig, has built them.
        return _serverProperties.getProperty(key);
    }
}
