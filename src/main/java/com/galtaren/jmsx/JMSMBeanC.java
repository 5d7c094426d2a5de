package com.galtaren.jmsx;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.system.configuration.IdcXMLMBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;

/**
 * This class needs to be extended by individual jms implementations.
 */
public abstract class JMSMBeanC extends IdcXMLMBean {
   /**
    * Static, so every subclass and instance shares one broker map keyed by broker name; the
    * credential getters below read it directly.
    */
   protected static HashMap<String, JMSBroker>       brokerCache = new HashMap<String, JMSBroker>();

   /* Mapping of destination and its jndi properties keyed on JNDI name. */
   protected static HashMap<String, JNDIEntry>       jndiEntryCache = new HashMap<String, JNDIEntry>();

   /*
    * Mapping of brokerid-jmsName (internal key)
    * containing JNDIEntry information.
    */
   protected static HashMap<String, JNDIEntry> jmsNameJndiEntryCache = new HashMap<String, JNDIEntry>();

   protected static Log log = LogFactory.getLog(JMSMBeanC.class);

   public JMSMBeanC(ClassLoader loader, String fileName) { super(loader, fileName); }
   public JMSMBeanC() { super(); }

   /**
    * Whether jndi entries and brokers are read in standalone mode.
    */
   protected static boolean standalone = false;

   /**
    * Switches to standalone mode (from test or from native client).
    */
   public static void initStandalone() { standalone = true; }
   
   // singleton
   protected static JMSMBeanC instance = null;
   /**
    * Loads the XML-configured instance on first use.
    */
   public static JMSMBeanC getInstance() { return instance != null ? instance : JMSXMLMBeanC._getInstance(); }
   
   // Initialization of JMSMBean. In effect Load the assigned brokers, destinations and jndi data.
   public abstract void init();

   /**
    * Refresh the entry data.
    */
   public abstract void refreshJNDIEntry(JNDIEntry entry);

   /**
    * Add a JNDIEntry.
    */
   public abstract void addJNDIEntry( JNDIEntry entry);

   public abstract void removeJNDIEntry(String jndiName);

   /**
    * Refresh the broker data.
    */
   public abstract void refreshBroker(JMSBroker broker);

   public abstract void addBroker(JMSBroker broker);

   public abstract void removeBroker(String brokerName);

   /**
    * Get broker whose name is brokerName.
    * Name of broker is unique.
    */
   public abstract JMSBroker getBroker(String brokerName);

   /**
    * Get a List of all non-default brokers.
    */
   public abstract Collection<JMSBroker> getBrokerList();

   /**
    * Get a List of all brokers.
    */
   public abstract Collection<JMSBroker> getAllBrokerList();

   /**
    * Get a list of all non-default destinations.
    */
   public abstract Collection<JNDIEntry> getDestinationList();

   /**
    * Get a list of all destinations.
    */
   public abstract Collection<JNDIEntry> getAllDestinationList();

   /**
    * Get the destination identified by jndiDestinationName.
    * @param jndiDestinationName
    * @return destination
    */
   public abstract JNDIEntry getDestination(String jndiDestinationName);

   /**
    * Returns the system properties.
    */
   public abstract Properties getSystemProperties();

   public abstract String getInitialContextFactory();
   public abstract String getProviderURL();

   /**
    * Returns the user name for the TopicConnectionFactory of the given broker.
    */
   
   public String getUserNameForTopicConnection(String brokerName) {
      // An unknown broker name gives null rather than an exception, and so do the three getters
      // below.
      JMSBroker b = brokerCache.get(brokerName);
      if (b != null) {
         return b.getTopicConnectionFactory_userName();
      }
      return null;
   }

   /**
    * Returns the user name for the QueueConnectionFactory of the given broker.
    * @param brokerName
    */
   public String getUserNameForQueueConnection(String brokerName) {
      JMSBroker b = brokerCache.get(brokerName);
      if (b != null) {
         return b.getQueueConnectionFactory_userName();
      }
      return null;
   }
   
   public String getPasswordForTopicConnection(String brokerName) {
      JMSBroker b = brokerCache.get(brokerName);
      if (b != null) {
         return b.getTopicConnectionFactory_password();
      }
      return null;
   }

   public String getPasswordForQueueConnection(String brokerName) {
      JMSBroker b = brokerCache.get(brokerName);
      if (b != null) {
         return b.getQueueConnectionFactory_password();
      }
      return null;
   }

   /**
    * Returns the destinations which need to be monitored.
    * @param jndiDestinationName
    * @return Collection of JNDIEntry
    */
   public abstract Collection<JNDIEntry> getMonitorEntries(String jndiDestinationName);
   public abstract Collection<JNDIEntry> getMonitorEntries();
   
   public abstract ArrayList<String> getSimilarBrokerList(String brokerName);
   
   public abstract long getMonitorInterval();
   public abstract JMSBroker getDefaultBroker();

   /**
    * Find JNDIEntry from the brokerid and jmsName.
    * @param brokerid
    * @param jmsName
    */
   public JNDIEntry getJmsNameJNDIEntry(String brokerid, String jmsName) {
      // The key is brokerid, then "$~~%", then jmsName: broker "b1" with jmsName "RATES" looks up
      // "b1$~~%RATES". Entries must be stored under exactly this form, and a null part becomes the
      // text "null".
      return jmsNameJndiEntryCache.get(new StringBuilder(50).append(brokerid).append("$~~%").append(jmsName).toString());
   }

   public abstract Collection<JMSBroker> getGlobalBrokers();
   
   public abstract JMSBroker getExternalBroker();
}
