/*
 * Reads proxy settings from an XML configuration document by XPath under /MessageProxyManager: the
 * handler and broadcast listener lists, the authenticator element, timeliness thresholds, a
 * default message count, a deploy flag and a compaction level. The document comes from the
 * superclass, either loaded through a class loader and this class's name or handed over directly.
 * Each scalar getter parses its element on first call and caches it in a field whose sentinel (-1
 * or null) means not yet read; a missing or unparsable element yields a fixed default that is
 * cached the same way.
 */
package com.galtaren.jmsx.proxy;

import com.galtaren.system.configuration.IdcXMLMBean;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

/**
 * MBean for MessageProxyManager, read from the &lt;MessageProxyManager&gt; configuration element.
 */

public class MessageProxyManagerMBean extends IdcXMLMBean
{

    /**
     * Attribute name holding each handler's or listener's id.
     */
    public static final String ID_TAG = "id";

    /**
     * The *_PATH values are absolute XPath expressions into the configuration document; the *_TAG
     * values are element or attribute names inside those entries.
     */
    public static final String ROOT_PATH = "/MessageProxyManager",

            MESSAGE_HANDLER_LIST_PATH = ROOT_PATH+"/MessageHandlerList",
            AUTHENTICATOR_PATH = ROOT_PATH+"/Authenticator",
            MESSAGE_HANDLER_PATH = MESSAGE_HANDLER_LIST_PATH+"/MessageHandler",
            BROADCAST_LISTENER_LIST_PATH = ROOT_PATH+"/BroadcastListenerList",
            BROADCAST_LISTENER_PATH = BROADCAST_LISTENER_LIST_PATH+"/BroadcastListener",

            CLASSNAME_TAG = "className",
            TOPIC_TAG = "Topic",
            QUEUE_TAG = "Queue",
            CONFIG_TAG = "config",
            DESTINATION_TAG = "JNDIName",

            BROKER_TAG = "Broker",
            MESSAGE_SELECTOR_TAG = "MessageSelector",
            BROADCAST_TOPIC_TAG = "BroadcastTopic",
            // BroadcastListenerId child of <BroadcastListener>.
            BROADCAST_LISTENER_ID_TAG = "BroadcastListenerId",
            // Timeliness: child of MessageProxyManager
            TIMELINESS_WARNING_PATH = ROOT_PATH + "/Timeliness/Warning",
            TIMELINESS_FAILURE_PATH = ROOT_PATH + "/Timeliness/Failure",
            WARNING = "Warning",
            FAILURE = "Failure",
            // Default message count.
            DEFAULT_COUNT_PATH = ROOT_PATH + "/DefaultCount",
            DEPLOY_JMSPROXY_SERVICE_PATH = "/MessageProxyManager/DeployJMSProxyService", // true/false if proxy is not required
            COMPACTION_LEVEL_PATH  ="/MessageProxyManager/CompactionLevel";


    /**
     * Left null by the Document constructor, so the manager then loads handler classes with
     * Class.forName only.
     */
    private ClassLoader _classLoader = null;

    /**
     * Create with class loader..
     */
    public MessageProxyManagerMBean(ClassLoader classLoader)
    {
        super(classLoader, MessageProxyManagerMBean.class.getName());
        _classLoader = classLoader;
    }

    /**
     * Create with ConfigDocument
     */

    public MessageProxyManagerMBean(Document configDoc)
    {
        super(configDoc);
    }

    public ClassLoader getClassLoader()
    {
        return _classLoader;
    }

    /**
     * Returns the child elements of MessageHandlerList, which the manager walks once during its
     * own setup.
     */
    public Elements getMessageHandlers()
    {
        Element el = super.getDocument().getElement(new XPath(MESSAGE_HANDLER_LIST_PATH));
        return el.getElements();
    } /* getMessageHandlers */


    /**
     * Same as getMessageHandlers but for BroadcastListenerList.
     */
    public Elements getBroadcastListeners()
    {
        Element el = super.getDocument().getElement(new XPath(BROADCAST_LISTENER_LIST_PATH));
        return el.getElements();
    } /* getBroadcastListeners */

    public Element getAuthenticator()
    {
        return super.getDocument().getElement(new XPath(AUTHENTICATOR_PATH));
    } /* getAuthenticator*/

//
// Timeliness
//

    long failureMs = -1;
    long warningMs = -1;

    /**
     * -1 marks not yet read; a missing element or a value that fails to parse leaves 0, which is
     * cached so later calls skip the lookup.
     */
    public long getTimelinessWarning()
    {
        if (warningMs != -1)
        {
            return warningMs;
        }
        Element el = super.getDocument().getElement(new XPath(TIMELINESS_WARNING_PATH));
        if (el != null)
        {
            try
            {
                warningMs = el.getLong();
            }
            catch (NumberFormatException e)
            {
                warningMs = 0;
                log.error("Timeliness Warning is not specified correctly in the configuration.", e);
            }
        }
        else
        {
            warningMs = 0;
        }
        return warningMs;
    } /* getTimelinessWarning */

    // Default message count, read once from the configuration.
    protected int defaultCount = -1;

    /**
     * The field is set to 0 before parsing, so a failed parse leaves 0 and the lookup and info log
     * happen only on the first call. A configured -1 is stored as read but looks unread, so it is
     * parsed again on each call.
     */
    public int getDefaultCount()
    {
        if (defaultCount == -1)
        {
            defaultCount = 0;
            Element el = super.getDocument().getElement(new XPath(DEFAULT_COUNT_PATH));
            if (el != null)
            {
                try
                {
                    defaultCount = el.getInt();
                }
                catch (NumberFormatException e)
                {
                    log.error("Default Count is not specified correctly in the configuration: " + e.getMessage(), e);
                }
            }
            if (log.isInfoEnabled())
            {
                log.info("MessageProxyManagerMBean.getDefaultCount: defaultCount set to: " + defaultCount);
            }
        }

        return defaultCount;
    } /* getDefaultCount */

    /**
     * Mirrors getTimelinessWarning: cached after the first call, 0 when the element is missing or
     * unparsable.
     */
    public long getTimelinessFailure()
    {
        if (failureMs != -1)
        {
            return failureMs;
        }
        Element el = super.getDocument().getElement(new XPath(TIMELINESS_FAILURE_PATH));
        if (el != null)
        {
            try
            {
                failureMs = el.getLong();
            }
            catch (NumberFormatException e)
            {
                failureMs = 0;
                log.error("Timeliness Failure is not specified correctly in the configuration.", e);
            }
        }
        else
        {
            failureMs = 0;
        }

        return failureMs;
    } /* getTimelinessFailure */
    
    /**
     * null means not yet read; when the element is missing or fails to parse the flag becomes
     * true.
     */
    Boolean deployJMSProxyService = null;
    public boolean isJMSProxyServiceDeployed() {
        
        if(deployJMSProxyService==null) {
            Element el = super.getDocument().getElement(new XPath(DEPLOY_JMSPROXY_SERVICE_PATH));
            if (el != null)
            {
                try
                {
                    deployJMSProxyService  = new Boolean(el.getBoolean());
                }
                catch (NumberFormatException e)
                {
                    log.error("Exception: " + e.getMessage() + " - Will set deployJMSProxyService=true", e);
                    deployJMSProxyService  = new Boolean(true);
                }
            }
            else
            {
                deployJMSProxyService  = new Boolean(true);
            }
        }
        
        if(log.isDebugEnabled()) {
            log.debug("MessageProxyManagerMBean.isJMSProxyServiceDeployed: "+deployJMSProxyService);
        }
        // Auto-unboxed to the primitive return type.
        return deployJMSProxyService;
    }
    
    int compactionLevel = -1;
    
    /**
     * -1 marks not yet read; a missing or unparsable element yields 1, which is cached.
     */
    public int getCompactionLevel() {
    
        if(compactionLevel==-1) {
            Element el = super.getDocument().getElement(new XPath(COMPACTION_LEVEL_PATH));
            if (el != null)
            {
                try
                {
                    compactionLevel  = el.getInt();
                }
                catch (NumberFormatException e)
                {
                    log.error("Exception: " + e.getMessage() + " - Will set compactionLevel=1", e);
                    compactionLevel  = 1;
                }
            }
            else
            {
                compactionLevel  =1;
            }
        }
        
        if(log.isDebugEnabled()) {
            log.debug("MessageProxyManagerMBean.getCompactionLevel: "+compactionLevel);
        }
        return compactionLevel;

    }
    
} // MessageProxyManagerMBean
