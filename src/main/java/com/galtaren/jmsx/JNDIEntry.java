/*
 * Describes one JNDI-named destination: its JMS name, the broker that owns it, whether it is a
 * queue or a topic, its monitoring flag, its delivery settings (time to live, priority, delivery
 * mode) and its string properties.
 */
package com.galtaren.jmsx;

import com.galtaren.util.PropertyMap;

public interface JNDIEntry {
   public String getScope();
   public void setScope(String scope);
   public void setJmsName(String jmsName);
   public String getJmsName();
   public void setJmsBroker(JMSBroker jmsBroker);
   public JMSBroker getJmsBroker();
   public boolean isQueueEntry();
   public void setQueueEntry(boolean queueEntry);
   /**
    * The monitor setting is held as a string, and isMonitorEntry gives a boolean view of that same
    * value.
    */
   public String getMonitorEntry();
   public boolean isMonitorEntry();
   public void setMonitorEntry(String monitorEntry);
   public long getTimeToLive();
   public void setTimeToLive(int timeToLive);
   public void setJndiName(String jndiName);
   public String getJndiName();
   public void setDiscardable(boolean discardable);
   public boolean isDiscardable();
   public String getProperty(String key);
   /**
    * Properties can be read and written as one string, per key, or through getPropMap.
    */
   public String getProperties();
   public void setProperties(String properties);
   public void addProperty(String key, String value);
   public void removeProperty(String key);
   public int getPriority();
   public int getDeliveryMode();
   public void setPriority(int priority);
   public void setDeliveryMode(int persistent);
   public PropertyMap getPropMap();
   public String getType();
}
