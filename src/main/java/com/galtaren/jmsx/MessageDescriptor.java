package com.galtaren.jmsx;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * Describes a JMS message together with its destination and delivery settings.
 */
public interface MessageDescriptor {
   public Message getJMSMessage();
   public String getJndiDestination();
   public String getBrokerId();

   public String getTopic();
   public String getQueue();
   public String getSubTopic();

   public void handleError(Exception e);

   public int getDeliveryMode();
   public int getPriority();
   // in milli-seconds
   public long getTimeToLive();

   /**
    * A resolved javax.jms Destination, alongside the name-based getters above.
    */
   public Destination getDestination();
}
