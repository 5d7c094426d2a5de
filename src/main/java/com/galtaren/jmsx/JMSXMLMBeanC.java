/*
 * Loads JMS broker and destination settings from an XML configuration document and serves them
 * from in-memory caches. init() walks the Broker elements, turning each into a JMSBroker through
 * constructBroker, and then walks the Queue and Topic destination elements through
 * constructDestination. The results are kept in the inherited brokerCache, jndiEntryCache and
 * jmsNameJndiEntryCache, which the getters and getSimilarBrokerList read. Other settings, such as
 * the JNDI parameters, log level, monitor interval, system properties, virtual server types and
 * the update flag, are read from the document on each call rather than cached. A shared instance
 * is built eagerly by the static initializer through _getInstance, while getXMLMBeanInstance
 * builds separate instances.
 */
package com.galtaren.jmsx;

import com.galtaren.jmsx.xml.JMSXMLBrokerC;
import com.galtaren.jmsx.xml.JNDIXMLEntryC;

import electric.xml.Child;
import electric.xml.Children;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Every absolute XPath below starts at the IdcJMSMBean root; the relative ones (no leading slash)
 * are evaluated against a single Broker element inside constructBroker.
 */
public class JMSXMLMBeanC extends JMSMBeanC {
    public static final String XML_CONFIG = "com/galtaren/jmsx/JMSMBean";
    public static final String BROKER_PATH = "/IdcJMSMBean/BrokerList/Broker";
    public static final String BROKER_ID_PATH = "/IdcJMSMBean/BrokerList/Broker[@id='"; //we need to close the '] etc.
    public static final String DEFAULT_BROKER_PATH = "/IdcJMSMBean/BrokerList/DefaultBroker";
    public static final String CONNECTION_PATH = "/IdcJMSMBean/ConnectionList/Connection";
    /**
     * These id prefixes are completed by appending an id plus a closing quote and bracket, for
     * example CONNECTION_ID_PATH + "c1']" selects the Connection element whose id attribute is c1.
     */
    public static final String CONNECTION_ID_PATH = "/IdcJMSMBean/ConnectionList/Connection[@id='";
    public static final String DESTINATION_PATH = "/IdcJMSMBean/DestinationList/Destination";
    public static final String DESTINATION_LIST_PATH = "/IdcJMSMBean/DestinationList";
    public static final String VIRTUAL_SERVER_TYPE_PATH = "/IdcJMSMBean/VirtualServerType";

    public static final String DESTINATION_ID_PATH = "/IdcJMSMBean/DestinationList/Destination[@id='";
    public static final String TCF_PATH = "classNames/TopicConnectionFactory";
    public static final String QCF_PATH = "classNames/QueueConnectionFactory";
    public static final String TOPIC_TAG = "Topic";
    public static final String QUEUE_TAG = "Queue";
    public static final String ID_TAG = "id";
    public static final String JNDI_PATH = "/IdcJMSMBean/JNDI";
    public static final String ICF_TAG = "InitialContextFactory";
    public static final String PROVIDER_URL_TAG = "ProviderURL";
    public static final String JMS_NAME_TAG = "JMSName";
    public static final String QUEUE_DESTINATIONS_PATH = "/IdcJMSMBean/DestinationList/Queue";
    public static final String TOPIC_DESTINATIONS_PATH = "/IdcJMSMBean/DestinationList/Topic";

    /**
     * Relative paths under a Broker element; each connection-factory block is read only when its
     * className child exists.
     */
    public static final String TCF_CLASS_NAME_REL_PATH = "TopicConnectionFactory/className";
    public static final String TCF_BEAN_PROPS_REL_PATH = "TopicConnectionFactory/beanProperties";
    public static final String TCF_RELIABLE_PATH = "TopicConnectionFactory/reliable";
    public static final String QCF_RELIABLE_PATH = "QueueConnectionFactory/reliable";
    public static final String TCF_JNDI_NAME_REL_PATH = "TopicConnectionFactory/JNDIName";
    public static final String QCF_CLASS_NAME_REL_PATH = "QueueConnectionFactory/className";
    public static final String QCF_BEAN_PROPS_REL_PATH = "QueueConnectionFactory/beanProperties";
    public static final String QCF_JNDI_NAME_REL_PATH = "QueueConnectionFactory/JNDIName";

    public static final String BEAN_PROPERTIES_TAG = "beanProperties";
    public static final String JNDI_NAME_TAG = "JNDIName";
    public static final String MONITOR_NAME_TAG = "Monitor";
    public static final String DISCARDABLE_TAG = "discardable";

    public static final String BROKER_NAME_TAG = "Broker";

    public static final String TOPIC_CLASS_NAME_REL_PATH = "Topic/className";
    public static final String TOPIC_INIT_REL_PATH = "Topic/init";

    public static final String BROKER_TAG = "Broker";
    public static final String QUEUE_CLASS_NAME_REL_TAG = "Queue/className";
    public static final String QUEUE_INIT_REL_TAG = "Queue/init";
    public static final String ANY_DESTINATION_PATH = "/IdcJMSMBean/DestinationList/*/";
    public static final String LOG_LEVEL_PATH = "/IdcJMSMBean/LogLevel";
    public static final String MONITOR_INTERVAL_PATH = "/IdcJMSMBean/Monitor/interval";
    public static final String SYSTEM_PROPERTIES_PATH = "/IdcJMSMBean/SystemProperties";

    public static final String TCF_USERNAME_PATH = "TopicConnectionFactory/UserName";
    public static final String TCF_PASSWORD_PATH = "TopicConnectionFactory/Password";
    public static final String QCF_USERNAME_PATH = "QueueConnectionFactory/UserName";
    public static final String QCF_PASSWORD_PATH = "QueueConnectionFactory/Password";


    /**
     * Keys under which broker bean properties are stored; getSimilarBrokerList compares brokers by
     * BROKER_URL, HOST_NAME and PORT.
     */
    public static final String BROKER_ID_PROPERTY = "broker.id";
    public static final String QUEUE_MANAGER="queueManager";
    public static final String PORT="port";
    public static final String JMS_NAME="JMSName";
    public static final String HOST_NAME="hostName";
    public static final String BROKER_DOMAIN = "brokerDomain";
    public static final String BROKER_URL = "brokerURL";
    public static final String CHANNEL_REL_PATH = "QueueConnectionFactory/beanProperties/channel";
    public static final String BROKER_USER_NAME = "brokerAdminUserName";
    public static final String BROKER_USER_PASSWORD = "brokerAdminUserPassword";
    public static final String BROKER_VIEW = "brokerViewName";
    public static final String TIME_TO_LIVE = "timeToLive";
    public static final String PRIORITY = "priority";
    public static final String DELIVERY_MODE = "deliveryMode";

    public static final String TOPIC_SEPARATOR_TAG = "TopicSeparator";
    public static final String TOPIC_WILDCARD_TAG = "TopicWildcard";


    public static final String TCF_INIT_REL_TAG = "TopicConnectionFactory/init";
    public static final String QCF_INIT_REL_TAG = "QueueConnectionFactory/init";

	public static final String SCOPE = "Scope";
	
	public static final String UPDATE_EXISTING_JNDI_PATH = "/IdcJMSMBean/IsUpdateExisting";


    /**
     * Both constructors pass a null first argument and a configuration name to the base class;
     * getDocument() then yields the document every lookup in this class queries.
     */
    private  JMSXMLMBeanC () {
        super(null, XML_CONFIG);
    }
    private  JMSXMLMBeanC (String fileName) {
        super(null, fileName);
    }
    /**
     * Lazily creates the shared instance and runs init() once; synchronized so concurrent first
     * callers cannot build two instances.
     */
    public static synchronized JMSMBeanC _getInstance() {
        if (instance == null) {
            instance = new JMSXMLMBeanC();
            instance.init();
        }
        return instance;
    }

    /**
     * Unlike _getInstance, each call builds and initialises a fresh instance that is not stored in
     * the shared instance field.
     */
    public static synchronized JMSXMLMBeanC getXMLMBeanInstance() {
        JMSXMLMBeanC xmlMB = new JMSXMLMBeanC();
        xmlMB.init(); 
        return xmlMB;
    }

    /**
     * Any exception from construction or init() is discarded, so a caller receives null when the
     * named configuration cannot be loaded and must check for it.
     */
    public static synchronized JMSXMLMBeanC getXMLMBeanInstance(String fileName) {
        JMSXMLMBeanC xmlMB = null;
        try {
            xmlMB = new JMSXMLMBeanC(fileName);
            xmlMB.init();	
        } catch (Exception e){
            
        }
        return xmlMB; 
    }

    @Override
    public void refreshBroker(JMSBroker broker) {
    }

    @Override
    public void addBroker(JMSBroker broker) {
    }

    @Override
    public void removeBroker(String brokerID) { //broker List
    }

    @Override
    public void addJNDIEntry(JNDIEntry jndiEntry) { //destinationList
    }

    @Override
    public void removeJNDIEntry(String jndiEntryID) {
    }

    @Override
    public void refreshJNDIEntry(JNDIEntry jndiEntry) {
    }

    /**
     * Brokers must be loaded before destinations, because constructDestination attaches each entry
     * to brokerCache.get(brokerId); reversing the order would leave the entries with a null
     * broker.
     */
    @Override
    public void init() {
        Elements brokerEls =  super.getDocument().getElements(new XPath(BROKER_PATH));
        while (brokerEls.hasMoreElements()) {
            Element brokerEl = brokerEls.next();
            // A Broker without an id attribute has its broker stored under whatever getAttribute
            // returns for a missing attribute.
            String brokerId = brokerEl.getAttribute(ID_TAG);
            // Only the first Broker element for a given id is built here; later duplicates with
            // the same id are ignored.
            if (brokerCache.get(brokerId) == null) {
                JMSBroker jmsBroker = constructBroker(brokerEl);
                brokerCache.put(brokerId, jmsBroker);
            }
        }
        // Queues are processed before topics; since constructDestination keeps the first entry per
        // JNDI name, a queue and a topic sharing a JNDIName resolve to the queue.
        Elements queueDestinations =  super.getDocument().getElements(new XPath(QUEUE_DESTINATIONS_PATH));
        Elements topicDestinations = super.getDocument().getElements(new XPath(TOPIC_DESTINATIONS_PATH));
        while (queueDestinations.hasMoreElements()) {
            constructDestination(queueDestinations.next(), true);
        }
        while (topicDestinations.hasMoreElements()) {
            constructDestination(topicDestinations.next(), false);
        }
    }

    /**
     * Returns the raw Broker elements rather than the cached JMSBroker objects, so callers see the
     * document as it is now.
     */
    public Elements getBrokerListElements() {
        return super.getDocument().getElements(new XPath(BROKER_PATH));
    }


    @Override
    public String getProviderURL(){
        Element jndiElement = super.getDocument().getElement(new XPath(JNDI_PATH));
        return jndiElement.getString(PROVIDER_URL_TAG);
    }

    @Override
    public String getInitialContextFactory(){
        Element jndiElement = super.getDocument().getElement(new XPath(JNDI_PATH));
        return jndiElement.getString(ICF_TAG);
    }


    /**
     * Fills a JMSBroker from one Broker element and returns it, or returns null if any step
     * throws. The broker is put into brokerCache before its properties are read, so a failure part
     * way through leaves a partly filled broker in the cache.
     */
    private  JMSBroker  constructBroker(Element broker) {
        String brokerId = broker.getAttribute(ID_TAG);
        log.info("brokerId = "+brokerId);
        try {
            // Reusing a cached broker means calling this again for the same id overlays new values
            // onto the existing object instead of replacing it.
            JMSBroker jmsBroker = brokerCache.get(brokerId);
            if (jmsBroker == null) {
                jmsBroker = new JMSXMLBrokerC();
                jmsBroker.setShortName(brokerId);
                brokerCache.put(brokerId, jmsBroker);
            }
            // Each recognised child of beanProperties is copied under its own tag name, e.g.
            // <port>7222</port> sets bean property "port" to "7222"; absent children leave the
            // property unset, and unrecognised children are not copied.
            Element beanProperties = broker.getElement(BEAN_PROPERTIES_TAG);
            if (beanProperties != null) {
                Element loadBalancing = beanProperties.getElement("loadBalancing");
                Element persistentDelivery =  beanProperties.getElement("persistentDelivery");
                Element selectorAtBroker = beanProperties.getElement("selectorAtBroker");
                Element monitorInterval = beanProperties.getElement("monitorInterval");
                Element brokerURL = beanProperties.getElement(BROKER_URL);
                Element brokerDomain = beanProperties.getElement(BROKER_DOMAIN);
                Element brokerViewName = beanProperties.getElement(BROKER_VIEW);
                Element brokerAdminUserName = beanProperties.getElement(BROKER_USER_NAME);
                Element brokerAdminUserPassword = beanProperties.getElement(BROKER_USER_PASSWORD);
                Element queueManagerEl = beanProperties.getElement(QUEUE_MANAGER);
                Element brokerQueueManagerEl = beanProperties.getElement("brokerQueueManager");
                Element hostnameEl = beanProperties.getElement(HOST_NAME);
                Element portEl = beanProperties.getElement(PORT);
                if (portEl != null) {
                    jmsBroker.setBeanProperty(portEl.getName(), portEl.getString());
                }
                if (queueManagerEl != null) {
                    jmsBroker.setBeanProperty(queueManagerEl.getName(), queueManagerEl.getString());
                }
                if (brokerQueueManagerEl != null) {
                    jmsBroker.setBeanProperty(brokerQueueManagerEl.getName(), brokerQueueManagerEl.getString());
                }
                if (hostnameEl != null) {
                    jmsBroker.setBeanProperty(hostnameEl.getName(), hostnameEl.getString());
                }
                if (loadBalancing != null) {
                    jmsBroker.setBeanProperty(loadBalancing.getName(), loadBalancing.getString());
                }
                if (persistentDelivery != null) {
                    jmsBroker.setBeanProperty(persistentDelivery.getName(), persistentDelivery.getString());
                }
                if (selectorAtBroker != null) {
                    jmsBroker.setBeanProperty(selectorAtBroker.getName(), selectorAtBroker.getString());
                }
                if (monitorInterval != null) {
                    jmsBroker.setBeanProperty(monitorInterval.getName(), monitorInterval.getString());
                }

                if (brokerURL != null) {
                    jmsBroker.setBeanProperty(brokerURL.getName(), brokerURL.getString());
                }
                Element trustAllPackages = beanProperties.getElement("trustAllPackages");
                if (trustAllPackages != null) {
                    jmsBroker.setBeanProperty(trustAllPackages.getName(), trustAllPackages.getString());
                }
                if (brokerDomain != null) {
                    jmsBroker.setBeanProperty(brokerDomain.getName(), brokerDomain.getString());
                }
                if (brokerViewName != null) {
                    jmsBroker.setBeanProperty(brokerViewName.getName(), brokerViewName.getString());
                }

                if (brokerAdminUserName != null) {
                    jmsBroker.setBeanProperty(brokerAdminUserName.getName(), brokerAdminUserName.getString());
                }
                if (brokerAdminUserPassword != null) {
                    jmsBroker.setBeanProperty(brokerAdminUserPassword.getName(), brokerAdminUserPassword.getString());
                }

            }
            Element tElement = broker.getElement(new XPath(TCF_CLASS_NAME_REL_PATH));
            // The whole topic connection factory block is skipped when className is absent, so
            // reliable, init, JNDIName and credentials are then never read.
            if (tElement != null) { //TCF!=null
                String tcfClass =  tElement.getString();
                jmsBroker.setTopicConnectionFactory_className(tcfClass);
                Element tcfBeanProperties = broker.getElement(new XPath(TCF_BEAN_PROPS_REL_PATH));
                if (tcfBeanProperties != null) {
                    // Unlike the broker-level beanProperties, every child element here is copied,
                    // keyed by its tag name.
                    Elements tcfBeanPropertiesElements = tcfBeanProperties.getElements();
                    while (tcfBeanPropertiesElements.hasMoreElements()) {
                        Element tcfBeanPropElement = tcfBeanPropertiesElements.next();
                        jmsBroker.setTopicConnectionFactoryProperty(tcfBeanPropElement.getName(), tcfBeanPropElement.getString());
                    }
                }
                Element relEl = broker.getElement(new XPath(TCF_RELIABLE_PATH));
                // reliable is true only when the element exists and parses as true; a missing
                // element or any other value sets it to false.
                if (relEl != null && relEl.getBoolean()) {
                    jmsBroker.setTopicConnectionFactory_reliable(true);
                } else {
                    jmsBroker.setTopicConnectionFactory_reliable(false);
                }
                Element initEl = broker.getElement(new XPath(TCF_INIT_REL_TAG));
                if (initEl != null) {
                    Elements initEls = initEl.getElements();
                    while (initEls.hasMoreElements()) {
                        Element ele = initEls.next();
                        // Init properties are keyed as name~type, so <hostname
                        // type="String">h1</hostname> is stored under "hostname~String" with value
                        // "h1".
                        jmsBroker.setTopicConnectionFactory_initProperty(ele.getName()+"~"+ele.getAttribute("type"), ele.getString());
                    }
                }
                // JNDIName is mandatory once className is present: if it is missing, getElement
                // returns null, the resulting exception is caught below, and constructBroker
                // returns null.
                jmsBroker.setTopicConnectionFactory_jndiName(broker.getElement(new XPath(TCF_JNDI_NAME_REL_PATH)).getString());
                
                Element tpConnFactoryUserName = broker.getElement(new XPath(TCF_USERNAME_PATH));
                Element tpConnFactoryPassword = broker.getElement(new XPath(TCF_PASSWORD_PATH));
                
                if( null != tpConnFactoryUserName ){
                    jmsBroker.setTopicConnectionFactory_userName(tpConnFactoryUserName.getString());
                }
                if( null !=tpConnFactoryPassword ){
                    jmsBroker.setTopicConnectionFactory_password(tpConnFactoryPassword.getString());
                }
            }
            log.info(" Created broker topic factories");
            // Mirrors the topic factory block; the difference is that JNDIName is read last, so a
            // missing JNDIName here fails only after the credentials have been stored.
            Element qElement = broker.getElement(new XPath(QCF_CLASS_NAME_REL_PATH));
            if (qElement != null) {
                String qcfClass =  qElement.getString();
                jmsBroker.setQueueConnectionFactory_className(qcfClass);
                Element qcfBeanProperties = broker.getElement(new XPath(QCF_BEAN_PROPS_REL_PATH));
                if (qcfBeanProperties != null) {
                    Elements qcfBeanPropertiesElements = qcfBeanProperties.getElements();
                    while (qcfBeanPropertiesElements.hasMoreElements()) {
                        Element qcfBeanPropElement = qcfBeanPropertiesElements.next();
                        jmsBroker.setQueueConnectionFactoryProperty(qcfBeanPropElement.getName(), qcfBeanPropElement.getString());
                    }
                }
                Element relEl = broker.getElement(new XPath(QCF_RELIABLE_PATH));
                if (relEl != null && relEl.getBoolean()) {
                    jmsBroker.setQueueConnectionFactory_reliable(true);
                } else {
                    jmsBroker.setQueueConnectionFactory_reliable(false);
                }
                Element initEl = broker.getElement(new XPath(QCF_INIT_REL_TAG));
                if (initEl != null) {
                    Elements initEls = initEl.getElements();
                    while (initEls.hasMoreElements()) {
                        Element ele = initEls.next();
                        jmsBroker.setQueueConnectionFactory_initProperty(ele.getName()+"~"+ele.getAttribute("type"), ele.getString());
                    }
                }    
                Element qConnFactoryUserName = broker.getElement(new XPath(QCF_USERNAME_PATH));
                Element qConnFactoryPassword = broker.getElement(new XPath(QCF_PASSWORD_PATH));
                if( null != qConnFactoryUserName ){
                    jmsBroker.setQueueConnectionFactory_userName(qConnFactoryUserName.getString());
                }
                if( null != qConnFactoryPassword ){
                    jmsBroker.setQueueConnectionFactory_password(qConnFactoryPassword.getString());
                }
                jmsBroker.setQueueConnectionFactory_jndiName(broker.getElement(new XPath(QCF_JNDI_NAME_REL_PATH)).getString());
            }
            log.info(" Created broker queue factories");

            // Topic and Queue init properties are keyed by the plain tag name, without the ~type
            // suffix used for the connection factories.
            Element cnEl = broker.getElement(new XPath(TOPIC_CLASS_NAME_REL_PATH));
            if (cnEl != null) {
                jmsBroker.setTopic_className(cnEl.getString());
                Element initEl = broker.getElement(new XPath(TOPIC_INIT_REL_PATH));
                if (initEl != null) {
                    Elements initEls = initEl.getElements();
                    while (initEls.hasMoreElements()) {
                        Element ele = initEls.next();
                        jmsBroker.setTopicInitProperty(ele.getName(), ele.getString());
                    }
                }
            }


            Element qcnEl = broker.getElement(new XPath(QUEUE_CLASS_NAME_REL_TAG));
            if (qcnEl != null) {
                jmsBroker.setQueue_className(qcnEl.getString());
                Element initEl = broker.getElement(new XPath(QUEUE_INIT_REL_TAG));
                if (initEl != null) {
                    Elements initEls = initEl.getElements();
                    while (initEls.hasMoreElements()) {
                        Element ele = initEls.next();
                        jmsBroker.setQueueInitProperty(ele.getName(), ele.getString());
                    }
                }
            }
            
            // Wildcard, separator and prefix are direct children of the Broker element and are set
            // only when present.
            Element tpWildEl = broker.getElement(new XPath(TOPIC_WILDCARD_TAG));
            if( null != tpWildEl ){
                jmsBroker.setTopicWildcard(tpWildEl.getString());
            }
            Element tpSepEl = broker.getElement(new XPath(TOPIC_SEPARATOR_TAG));
            if( null != tpSepEl ){
                jmsBroker.setTopicSeparator(tpSepEl.getString());
            }
            Element tpPrefEl = broker.getElement(new XPath("TopicPrefix"));
            if( null != tpPrefEl ){
                jmsBroker.setTopicPrefix(tpPrefEl.getString());
            }
            return jmsBroker;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Builds or reuses the JNDIEntry for one destination element and registers it in both entry
     * caches. An existing entry for the same JNDI name is returned unchanged, even if it was built
     * with a different isQueueEntry value.
     */
    public JNDIEntry constructDestination(Element destination, boolean isQueueEntry) {
        JNDIEntry jndiEntry = null;
        try {
            // Broker and JMSName are required; if either is missing, the exception is caught
            // before jndiEntry is assigned, so the method returns null.
            String brokerId = destination.getElement(BROKER_NAME_TAG).getString();
            String jndiName =  destination.getString(JNDI_NAME_TAG);
            log.info("jndiName = "+jndiName);
            String jmsName = destination.getElement(JMS_NAME_TAG).getString();
            jndiEntry = jndiEntryCache.get(jndiName);
            // The broker id is not checked against brokerCache; an unknown id gives the entry a
            // null broker.
            JMSBroker jmsBroker = brokerCache.get(brokerId);
            if (jndiEntry == null) {
                jndiEntry = new JNDIXMLEntryC();
                jndiEntry.setJndiName(jndiName);
                jndiEntry.setQueueEntry(isQueueEntry);	
                jndiEntry.setJmsBroker(jmsBroker);		
                jndiEntry.setJmsName(jmsName);
                Element timeToLive = destination.getElement(TIME_TO_LIVE);
                if (timeToLive != null) {
                    // If timeToLive is present but not an int, the exception leaves a partly
                    // filled entry that is returned but never put into the caches, because the
                    // puts come last.
                    jndiEntry.setTimeToLive(timeToLive.getInt());
                } else {
                    // A missing timeToLive is stored as 0.
                    jndiEntry.setTimeToLive(0);
                }
                Element discardable = destination.getElement(DISCARDABLE_TAG);
                if (discardable != null && discardable.getBoolean()) {
                    jndiEntry.setDiscardable(true);
                } else {
                    jndiEntry.setDiscardable(false);
                }
                Element monitor = destination.getElement(MONITOR_NAME_TAG);
                if (monitor != null) {
                    jndiEntry.setMonitorEntry(monitor.getString());
                }
                Element beanProperties = destination.getElement(BEAN_PROPERTIES_TAG);
                if (beanProperties != null) {
                    Elements beanPropertiesElements = beanProperties.getElements();
                    while (beanPropertiesElements.hasMoreElements()) {
                        Element beanPropElement = beanPropertiesElements.next();
                        // Each beanProperties child becomes an entry property keyed by its tag
                        // name, e.g. <foo>bar</foo> adds foo=bar.
                        jndiEntry.addProperty(beanPropElement.getName(), beanPropElement.getString());
                    }
                }
                Element delMode = destination.getElement(DELIVERY_MODE);
                if(delMode != null){
                    jndiEntry.setDeliveryMode(delMode.getInt());
                } else{
                    // With no deliveryMode element, queues default to DeliveryMode.PERSISTENT (2)
                    // and topics to DISCARDABLE (104), a vendor mode beyond the standard JMS ones.
                    if(isQueueEntry){
                        jndiEntry.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
                    } else{
                        jndiEntry.setDeliveryMode(progress.message.jclient.DeliveryMode.DISCARDABLE);
                    }
                }

                Element priority = destination.getElement(PRIORITY);
                if( null != priority ){
                    jndiEntry.setPriority(priority.getInt());
                } else{
                    // javax.jms.Message.DEFAULT_PRIORITY is 4 in the JMS API.
                    jndiEntry.setPriority(javax.jms.Message.DEFAULT_PRIORITY);
                }
                // Both cache puts happen only after every field has been set, so a destination
                // that fails part way through never becomes visible through the getters.
                jndiEntryCache.put(jndiName, jndiEntry);

                // allows looking up a queue/topic by JMS name for the given broker
                jmsNameJndiEntryCache.put(brokerId + "$~~%" + jmsName, jndiEntry);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jndiEntry;
    } 

    
    @Override
    public Collection<JMSBroker> getBrokerList() {
        // Returns the same values as getAllBrokerList; both read brokerCache directly.
        return brokerCache.values();
    }

    /** return  Collection<JNDIEntry> */
    @Override
    public Collection<JNDIEntry> getAllDestinationList() {
        return jndiEntryCache.values();
    }
    
    @Override
    public Collection<JMSBroker> getAllBrokerList() {
        return brokerCache.values();
    }

    @Override
    public JMSBroker getDefaultBroker() {
        // The DefaultBroker text is used as a broker id, so the result is null both when the
        // element is absent and when no cached broker has that id.
        Element element = super.getDocument().getElement(new XPath(DEFAULT_BROKER_PATH));
        if (element == null) {
            return null;
        }
        return brokerCache.get(element.getString());
    }

    @Override
    public JMSBroker getBroker(String brokerName)  {
        return brokerCache.get(brokerName);
    }

    @Override
    public Collection<JNDIEntry> getDestinationList() {
        // Same collection source as getAllDestinationList; entries are keyed by JNDI name, which
        // getDestination expects.
        return jndiEntryCache.values();
    }

    @Override
    public JNDIEntry getDestination(String destinationName) {
        return jndiEntryCache.get(destinationName);
    }
    
    /**
     * Holds the naming context once it has been created; _getInitialContext fills it on first use
     * and returns it afterwards.
     */
    Context _jndiContext =null;
    
    /**
     * Creates the JNDI context once and returns the same object on later calls. If InitialContext
     * construction throws, _jndiContext stays null, so the next call tries again.
     */
    private synchronized Context _getInitialContext() throws NamingException {
        if (_jndiContext != null) {
            return _jndiContext;
        }
        String initialCtxFactory = null;
        String providerUrl = null;
        // In standalone mode the document's JNDI settings are ignored and an in-memory context
        // factory rooted at "root" is used instead.
        if (!standalone) {
            Element jndiElement = super.getDocument().getElement(new XPath(JNDI_PATH));
            initialCtxFactory = jndiElement.getString(ICF_TAG);
            providerUrl = jndiElement.getString(PROVIDER_URL_TAG);
        }else {
            initialCtxFactory = "com.galtaren.naming.MemoryContextFactory";

            providerUrl = "root";
        }
        Properties prop = new Properties();
        prop.put(Context.INITIAL_CONTEXT_FACTORY, initialCtxFactory);
        prop.put(Context.PROVIDER_URL, providerUrl);
        _jndiContext = new InitialContext(prop);
        return _jndiContext;
    }
    HashMap  _destElementCache = new HashMap();
    
    static {
    	// Runs when the class is loaded, so the shared instance and its caches exist before any
    	// static getter is first called.
    	instance = _getInstance();
	}
    
    /**
     * Defaults to "INFO" when no LogLevel element exists; otherwise the element text is returned
     * unchecked.
     */
    public String getLogLevel() {
    	Element element = super.getDocument().getElement(new XPath(LOG_LEVEL_PATH));
        if (element == null) {
            return "INFO";
        }
        return element.getString(); 
	}

	@Override
	public long getMonitorInterval() {
		Element element = super.getDocument().getElement(new XPath(MONITOR_INTERVAL_PATH));
        if (element == null) {
            return 0;
        }
        long l = 0;
		try {
			l = Long.parseLong(element.getString());
		} catch (NumberFormatException e) {
			
		} 
        return l; 
	}


	@Override
	public Properties getSystemProperties() {
		
		Properties map = new Properties();
		Element sysPropEl = super.getDocument().getElement(new XPath(SYSTEM_PROPERTIES_PATH));
		if (sysPropEl == null) {
			return map;
		} 
		Element el;
		sysPropEl.getChildren();
		
		Elements children = sysPropEl.getElements();
		while(children.hasMoreElements()) {
			Child child = (Child)children.next();
			el = (Element)child;
			String value = el.getString();
			String name = child.getNodeName();
			// Children whose name or text is null are skipped instead of being stored.
			if (name != null && value != null) {
				map.put(name, value);
			}
		} 
		return map;
	}
	
	@Override
	public Collection<JNDIEntry> getMonitorEntries(String monitorType) {
		// A new list is built on each call, so callers can modify the result without affecting
		// jndiEntryCache.
		Collection<JNDIEntry> monitorEntries = new ArrayList<JNDIEntry>();
        for (JNDIEntry jndiEntry : getDestinationList() ) {
            if (jndiEntry.isMonitorEntry() && monitorType.equals(jndiEntry.getMonitorEntry())) {
            	monitorEntries.add(jndiEntry);
            }
        }
		return monitorEntries;
	}

	@Override
	public Collection<JNDIEntry> getMonitorEntries() {
		Collection<JNDIEntry> monitorEntries = new ArrayList<JNDIEntry>();
        for (JNDIEntry jndiEntry : getDestinationList() ) {
            if (jndiEntry.isMonitorEntry()) {
            	monitorEntries.add(jndiEntry);
            }
        }
		return monitorEntries;
	}
	

	@Override
	public ArrayList<String> getSimilarBrokerList(String brokerId) {
		ArrayList<String> brokerList = new ArrayList<String>(); 
        String  sonicBrokerURLStr = null;
        String websphereBrokerHostName = null;
        String websphereBrokerPort = null;
        String swiftBrokerHostName = null;
        String swiftBrokerPort = null;
        JMSBroker baseBroker = brokerCache.get(brokerId);
        // The matching key is chosen by what the base broker defines: a broker URL first, then
        // hostName and port bean properties.
        sonicBrokerURLStr = baseBroker.getBeanProperty(BROKER_URL);
        if(sonicBrokerURLStr == null) {
        	websphereBrokerHostName = baseBroker.getBeanProperty(HOST_NAME);
        	websphereBrokerPort = baseBroker.getBeanProperty(PORT);
        }
        // This also runs when a broker URL was found, because the host variable stays null in that
        // case, so the third rule can still match candidates that fail the URL comparison.
        if(websphereBrokerHostName == null) {
        	// These lookups use the plain keys "hostname" and "port" on the topic factory init
        	// properties, falling back to the queue factory when the topic factory has no
        	// hostname.
        	swiftBrokerHostName = baseBroker.getTopicConnectionFactory_initProperty("hostname");
        	swiftBrokerPort = baseBroker.getTopicConnectionFactory_initProperty("port");
        	if(swiftBrokerHostName == null) {
        		swiftBrokerHostName = baseBroker.getQueueConnectionFactory_initProperty("hostname");
        		swiftBrokerPort = baseBroker.getQueueConnectionFactory_initProperty("port");
        	}
        }
        
        for (JMSBroker jmsBroker : brokerCache.values()) {
        	// The first two rules also require both connection factories of the candidate to be
        	// reliable; the third rule does not check reliability.
        	if(sonicBrokerURLStr != null  && 
        			( sonicBrokerURLStr.equals(jmsBroker.getBeanProperty(BROKER_URL)) ) &&
        			 jmsBroker.isTopicConnectionFactory_reliable() &&
        			 jmsBroker.isQueueConnectionFactory_reliable()) {
        		brokerList.add(jmsBroker.getShortName());
        	}else if (websphereBrokerHostName != null && websphereBrokerPort != null && 
        			websphereBrokerHostName.equals(jmsBroker.getBeanProperty(HOST_NAME)) &&
   			 		websphereBrokerPort.equals(jmsBroker.getBeanProperty(PORT)) &&
        			jmsBroker.isTopicConnectionFactory_reliable() &&
        			jmsBroker.isQueueConnectionFactory_reliable()) {
        			brokerList.add(jmsBroker.getShortName());
        	} else if (swiftBrokerHostName != null && swiftBrokerPort != null && 
        			  swiftBrokerHostName.equals(jmsBroker.getTopicConnectionFactory_initProperty("hostname")) &&
 					  swiftBrokerPort.equals(jmsBroker.getTopicConnectionFactory_initProperty("port"))) {
        			brokerList.add(jmsBroker.getShortName());
        	}
        }
        
		return brokerList;
	}

	/**
	 * The element text is split on commas without trimming, so "a, b" gives ["a", " b"]; a missing
	 * element gives null rather than an empty array.
	 */
	public String[] getVirtualServerType() {
        Element element = super.getDocument().getElement(new XPath(VIRTUAL_SERVER_TYPE_PATH));
        if (element == null) {
           return null; 
        } 
        
        String strList = element.getString();
        return strList.split(",");
    }

	@Override
	public Collection<JMSBroker> getGlobalBrokers() {
		// A new empty list is returned on each call.
		return new ArrayList<JMSBroker>();
	}

	@Override
	public JMSBroker getExternalBroker() {
		return null;
	}
	
	/**
	 * Returns false only when the trimmed text equals "false", ignoring case, e.g. " FALSE " gives
	 * false; a missing element, blank text or any other value such as "no" gives true.
	 */
	public boolean isUpdateExisting() {
	    Element element = super.getDocument().getElement(new XPath(UPDATE_EXISTING_JNDI_PATH)); 
	    if (element == null) {
           return true; 
        }
	    
	    String strList = element.getString();
		if((strList == null) || strList.trim().length() == 0) {
			return true;
		}else if("false".equalsIgnoreCase(strList.trim())){
			return false;
		}else{
			return true;
		}
	}
}
