/*
 * Holds the addressing and sending settings for one JMS message behind the MessageDescriptor
 * getters. A descriptor is built either from a logical JNDI destination name plus broker, topic,
 * queue and sub-topic strings, or from a ready Destination object plus a broker id. Delivery mode,
 * priority and time to live start at non-persistent, 4 and 0, and only the constructors that take
 * them change them. No method here changes a field after construction, and handleError ignores the
 * exception it is given.
 */
package com.galtaren.jmsx;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.Message;

public class DefaultMessageDescriptor implements MessageDescriptor
{

  /**
   * @see com.galtaren.jmsx.MessageDescriptor#getDeliveryMode()
   */
  public int getDeliveryMode()
  {
    return deliveryMode;
  }

  /**
   * @see com.galtaren.jmsx.MessageDescriptor#getPriority()
   */
  public int getPriority()
  {
    return priority;
  }

  /**
   * @see com.galtaren.jmsx.MessageDescriptor#getTimeToLive()
   */
  public long getTimeToLive()
  {
    return timeToLive;
  }

  /**
   * The name-based constructors set the string destination fields and leave d null; the
   * Destination constructor sets d and leaves jndiDestination, topic, queue and subTopic null.
   */
  private String jndiDestination = null;
  private String brokerId = null;
  private String topic = null;
  private Destination d = null;
  private String queue = null;
  private String subTopic = null;
  private Message message = null;
  /**
   * These three are package-private, unlike the fields above, so classes in this package can read
   * or assign them directly. A timeToLive of 0 means, in JMS, that the message never expires.
   */
  int deliveryMode = DeliveryMode.NON_PERSISTENT;
  int priority = 4; // this is the default per the JMS specification
  long timeToLive = 0;

  /**
   * @see com.galtaren.jmsx.MessageDescriptor
   * @param jndiDestination
   * @param brokerId
   * @param topic
   * @param queue
   * @param subTopic
   * @param message
   */
  public DefaultMessageDescriptor(String jndiDestination, String brokerId, String topic, String queue, String subTopic, Message message)
  {
    this.jndiDestination = jndiDestination;
    this.brokerId = brokerId;
    this.topic = topic;
    this.queue = queue;
    this.subTopic = subTopic;
    this.message = message;
  }

  /**
   * @param d
   * @param brokerId
   * @param message
   * @param deliveryMode
   * @param priority
   * @param timeToLive
   */
  public DefaultMessageDescriptor(Destination d, String brokerId, Message message, int deliveryMode, int priority, long timeToLive)
  {
    this.d = d;
    this.brokerId = brokerId;
    this.message = message;
    this.deliveryMode = deliveryMode;
    this.priority = priority;
    this.timeToLive = timeToLive;
  }

  /**
   * @see com.galtaren.jmsx.MessageDescriptor
   * @param jndiDestination
   * @param brokerId
   * @param topic
   * @param queue
   * @param subTopic
   * @param message
   * @param deliveryMode
   * @param priority
   * @param timeToLive
   */
  public DefaultMessageDescriptor(String jndiDestination, String brokerId, String topic, String queue, String subTopic, Message message, int deliveryMode, int priority, long timeToLive)
  {
    // Chaining reuses the six-argument constructor and then overwrites the three defaults; the
    // field initializers have already run, so each passed value wins, e.g. priority 9 replaces 4.
    this(jndiDestination, brokerId, topic, queue, subTopic, message);
    this.deliveryMode = deliveryMode;
    this.priority = priority;
    this.timeToLive = timeToLive;
  }

  public String toString()
  {
    StringBuilder buff = new StringBuilder(64);
    buff.append("d="); buff.append(jndiDestination);
    buff.append(", b="); buff.append(brokerId);
    buff.append(", t="); buff.append(topic);
    buff.append(", st="); buff.append(subTopic);
    buff.append(", q="); buff.append(queue);
    buff.append(", dm="); buff.append(deliveryMode);
    buff.append(", p="); buff.append(priority);
    buff.append(", t2L="); buff.append(timeToLive);
    // super.hashCode() is the Object identity hash, which tells apart descriptors with identical
    // settings in log output; the label d shows the JNDI name, not the Destination object, and
    // neither d nor the message is printed.
    buff.append(", hash="); buff.append(super.hashCode());
    return buff.toString();
  }

  /**
   * @see com.galtaren.jmsx.MessageDescriptor#getJndiDestination()
   */
  public String getJndiDestination()
  {
    return jndiDestination;
  }

  /**
   * @see com.galtaren.jmsx.MessageDescriptor#getBrokerId()
   */
  public String getBrokerId()
  {
    return brokerId;
  }

  /**
   * @see com.galtaren.jmsx.MessageDescriptor#getTopic()
   */
  public String getTopic()
  {
    return topic;
  }

  /**
   * @see com.galtaren.jmsx.MessageDescriptor#getQueue()
   */
  public String getQueue()
  {
    return queue;
  }

  /**
   * @see com.galtaren.jmsx.MessageDescriptor#getSubTopic()
   */
  public String getSubTopic()
  {
    return subTopic;
  }

  /**
   *
   * @see com.galtaren.jmsx.MessageDescriptor#handleError(Exception)
   */
  public void handleError(Exception e)
  {
  }

  /**
   * @see com.galtaren.jmsx.MessageDescriptor#getJMSMessage()
   */
  public Message getJMSMessage()
  {
    return message;
  }

  /**
   * @see com.galtaren.jmsx.MessageDescriptor#getDestination()
   */
  public javax.jms.Destination getDestination()
  {
    // Returns the Destination given to the Destination constructor, or null when the descriptor
    // was built from names; then only getJndiDestination and the topic and queue strings describe
    // the target.
    if(d instanceof Destination && d != null)
    {
      return d;
    }
    else
    {
      return null;
    }
  }

}
