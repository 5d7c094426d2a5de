package com.galtaren.jmsx;

import com.galtaren.jmsx.hp.HiPerfJMSManager;
import com.galtaren.jmsx.jndi.JmsJndiInit;

/**
 * Entry point to send and receive JMS messages.
 * The singleton instance is provided by HiPerfJMSManager.
 */

public abstract class JMSManager implements IJMSManager {
   /**
    * Protected, so instances only come from subclasses; getInstance always hands out the
    * HiPerfJMSManager singleton.
    */
   protected JMSManager() {}
   
   /**
    * Returns a singleton instance of this class.
    */
   public static JMSManager getInstance() { return HiPerfJMSManager._getInstance(); }

   /**
    * Returns a singleton instance of this class.
    */
   public static JMSManager getInstance(boolean isTestCase) { return HiPerfJMSManager._getInstance(isTestCase); }

   /**
    * Initializes jndi and the manager in standalone mode.
    */
   public static void initStandalone() {
      // JNDI is switched to standalone before the manager is created in test mode, so the manager
      // reads its entries in that mode.
      JmsJndiInit.initStandalone();
      HiPerfJMSManager._getInstance(true);
   }
   
   public static void stopInstance() { HiPerfJMSManager._stopInstance(); }

   /**
    * Returns the underlying absolute JMS topic name (jmstopic) within the destination that has the subTopic.
    *
    * @param destinationName - the name of the destination.
    * @param subTopic - the topic.
    */
   public static String getJMSTopicName(String destinationName, String subTopic) {
      // Returns null when the destination name is unknown.
      JNDIEntry d = getInstance().getDestinationInfo(destinationName);
      
      if (d == null) return null;
      
      // A null or empty subTopic yields the bare jmsName. Otherwise a leading '/' is ensured so
      // that a separator always sits between jmsName and subTopic.
      if ((subTopic==null) || subTopic.equalsIgnoreCase("")) {
         subTopic = "";
      }
      else {
         if (!subTopic.startsWith("/")) subTopic = '/' + subTopic;
      }
      
      StringBuilder buff = new StringBuilder(d.getJmsName());
      
      for (int i=0; i < subTopic.length(); i++) {
         char ch = subTopic.charAt(i);
         switch (ch) {
            case '/': buff.append(d.getJmsBroker().getTopicSeparator());
            break;
            case '*': buff.append(d.getJmsBroker().getTopicWildcard());
            break;
            default: buff.append(ch);
            break;
         }
      }
      
      return buff.toString();
   }
}
