/*
 * Reads one Topic or Queue configuration element into public fields: its Broker and JMSName
 * strings, the destination type, and optional delivery mode, priority and time to live, which fall
 * back to JMS defaults.
 */
package com.galtaren.jmsx;

import electric.xml.Element;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

public class DestinationInfo
{
  public static final int TOPIC_DESTINATION=1;
  public static final int QUEUE_DESTINATION=2;

  /**
   * construct from Element
   * @param el Element
   */
  public DestinationInfo(Element el)
  {
    brokerId = el.getString("Broker");
    // An element named neither Topic nor Queue leaves destinationType 0 and both JMS names null.
    if(el.getName().equals("Topic"))
    {
      jmsTopicName = el.getString("JMSName");
      destinationType = TOPIC_DESTINATION;
    }
    else if(el.getName().equals("Queue"))
    {
      jmsQueueName = el.getString("JMSName");
      destinationType = QUEUE_DESTINATION;
    }
    //get the destination attributes
    try
    {
      // These are parsed in this order; if one throws NumberFormatException, earlier values stay
      // set and later ones keep their defaults, e.g. a bad priority keeps the parsed deliveryMode
      // but leaves priority 4 and timeToLive 0.
      deliveryMode = el.getInt("deliveryMode");
      priority = el.getInt("priority");
      timeToLive = el.getLong("timeToLive");
    }
    catch(NumberFormatException nfe)
    {
    }

  }
  /**
   * Field initializers run before the constructor body despite their position below it, so the
   * constructor's assignments override them.
   */
  public int destinationType = 0;
  public String brokerId;
  public String jmsTopicName;
  public String jmsQueueName;
  public long timeToLive = 0;
  public int priority = 4; // this is the default per the JMS specification
  public int deliveryMode = DeliveryMode.NON_PERSISTENT;

  /**
   * @return int
   */
  public int getDestinationType()
  {
    return destinationType;
  }

  /**
   * @return String
   */
  public String getBrokerId()
  {
    return brokerId;
  }

  /**
   * @return String
   */
  public String getJmsTopicName()
  {
    return jmsTopicName;
  }

  /**
   * @return String
   */
  public String getJmsQueueName()
  {
    return jmsQueueName;
  }
  public long getTimeToLive()
  {
    return timeToLive;
  }
  public int getPriority()
  {
    return priority;
  }
  public int getDeliveryMode() throws JMSException
  {
    return deliveryMode;
  }
}
