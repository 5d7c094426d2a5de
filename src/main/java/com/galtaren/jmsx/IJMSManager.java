package com.galtaren.jmsx;

import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.jms.TopicSession;
import javax.naming.NamingException;

/**
 * Destinations are addressed three ways: by logical JNDI destination name, by topic or queue name
 * plus broker id, or through a MessageDescriptor. Send settings follow JMS. deliveryMode is
 * DeliveryMode.PERSISTENT or NON_PERSISTENT, priority runs 0 to 9 with 4 as the default, and a
 * timeToLive of 0 means the message never expires.
 */
public interface IJMSManager
{
  /**
   * Codes 0 to 3 for the four JMS body types. Code that switches on them relies on these values
   * staying distinct.
   */
  public static final int TEXT_MESSAGE=0;
  public static final int OBJECT_MESSAGE=1;
  public static final int MAP_MESSAGE=2;
  public static final int BYTES_MESSAGE=3;

  public static final String ENCRYPT_MESSAGE = "__ENCRYPT__";

  /**
   * Resolves a logical JNDI destination name. A failed lookup surfaces as NamingException, not
   * JMSException.
   */
  public Destination getDestination(String jndiDestination)
    throws NamingException;

  /**
   * Returns the default JMS Broker id
   * @return the default broker id
   */
  public String getDefaultBrokerId();
  /**
   * Set the MessageListener for a destination
   * @param jndiDestinationName The JNDI name of the destination
   * @param listener the MessageListener
   * @param messageSelector an JMS message selector
   * @exception JMSException
   */
  public void setMessageListenerForDestination(String jndiDestinationName
                                                , MessageListener listener
                                                , String messageSelector, boolean noLocal)
    throws JMSException;

  /**
   * Set the MessageListener for a destination
   * @param jndiDestinationName The JNDI name of the destination
   * @param listener the MessageListener
   * @param messageSelector an JMS message selector
   * @exception JMSException
   */
  public void setMessageListenerForDestination(String jndiDestinationName
                                                , MessageListener listener
                                                , String messageSelector)
    throws JMSException;
  /**
   * Set the MessageListener for a topic  Note: A single broker can have multiple
   * topics.
   * @param brokerId The broker on which the topic is located
   * @param topic the topic to subscribe to
   * @param listener the MessageListener
   * @param messageSelector an JMS message selector
   * @exception JMSException
   */
  public void setMessageListenerForTopic(String brokerId, String topic,
                                          MessageListener listener,
                                          String messageSelector)
    throws JMSException;
  /**
   * With noLocal true, JMS does not deliver messages published on the subscriber's own connection.
   * The selector uses JMS message selector syntax, and a null selector means no filtering.
   */
  public void setMessageListenerForTopic(String brokerId, String topic,
                                          MessageListener listener,
                                          String messageSelector, boolean noLocal)
    throws JMSException;
  /**
   * This method is used to unsubscribe a listener from all its Destinations.
   * This is useful to when removing a listener.
   * @param listener MessageListener
   */
  public void unsubscribe(MessageListener listener);

  /**
  * Creates an empty TextMessage
  * @return - TextMessage - empty message that can be published
  */
  public TextMessage createTextMessage(String jndiDestination)
    throws JMSException;

  /**
  * Creates an empty TextMessage for a destination
  * @return - TextMessage - empty message that can be published
  */
  public TextMessage createTextMessageForDestination(String jndiDestination)
    throws JMSException;
  /**
  * Creates an empty TextMessage for a topic
  * @return - TextMessage - empty message that can be published
  */
  public TextMessage createTextMessageForTopic(String brokerId, String topic)
    throws JMSException;

  /**
  * Creates an empty TextMessage for a queue
  * @return - TextMessage - empty message that can be published
  */
  public TextMessage createTextMessageForQueue(String brokerId, String queue)
    throws JMSException;
  /**
  * Creates an empty ObjectMessage for a destination
  * @return - ObjectMessage - empty Object message that can be published
  */
  public ObjectMessage createObjectMessage(String jndiDestination)
    throws JMSException;
  /**
  * Creates an empty ObjectMessage for a topic
  * @return - ObjectMessage - empty Object message that can be published
  */
  public ObjectMessage createObjectMessageForTopic(String brokerId, String topic)
    throws JMSException;
  /**
  * Creates an empty ObjectMessage for a queue
  * @return - ObjectMessage - empty Object message that can be published
  */
  public ObjectMessage createObjectMessageForQueue(String brokerId, String queue)
    throws JMSException;

  /**
   * Creates an empty MapMessage for a destination
   *
   * @param jndiDestination String
   * @return MapMessage-&gt; empty MAP message that can be published
   * @exception JMSException
   */
  public MapMessage createMapMessage(String jndiDestination)
    throws JMSException;
  /**
  * Creates an empty MapMessage for a topic
  *
  * @param brokerId String
  * @param topic String
  * @return MapMessage-&gt; empty MAP message that can be published
  * @exception JMSException
  */
  public MapMessage createMapMessageForTopic(String brokerId, String topic)
    throws JMSException;
  /**
  * Creates an empty MapMessage for a queue
  *
  * @param brokerId String
  * @param queue String
  * @return MapMessage-&gt; empty MAP message that can be published
  * @exception JMSException
  */
  public MapMessage createMapMessageForQueue(String brokerId, String queue)
    throws JMSException;

  /**
   * This method is used to send a Message to a registered Destination
   * @param jndiDestination String
   * @param msg String
   * @throws JMSException
   */
  public void sendMessage(String jndiDestination, String msg)
    throws JMSException;

  /**
   * This method sends a Message to a queue
   * @param msg javax.jms.Message
   * @throws JMSException
   */
  public void sendMessageToQueue(String brokerId, String queue, Message msg)
    throws JMSException;

  /**
   * This method sends a Message to a registered Topic.
   * @param brokerId the broker
   * @param topic name of the topic this message is destined for
   * @param msg Message (crafted through createMapMessageForTopic)
   * @throws JMSException
   */
  public void sendMessageToTopic(String brokerId, String topic, Message msg)
    throws JMSException;
  /**
   * This method is used to send a Message to a registered Destination with
   * support for delivery mode, priority and Time To Live
   * <br>
   * <code>DeliveryMode.NON_PERSISTENT</code>
   * or
   * <code>DeliveryMode.PERSISTENT</code>
   * <br>
   * @param jndiDestination String the PROVIDER_URL followed by the Destination
   *                        Name
   * @param message message to forward
   * @param deliveryMode int message delivery mode
   * @param priority int message priority
   * @param timeToLive long TTL in milliseconds
   * @throws JMSException
   */
  public void sendMessageToDestination(String jndiDestination
                                     , Message message, int deliveryMode
                                     , int priority, long timeToLive)
    throws JMSException;

  /**
   * This method is used to send a Message to a registered Destination with
   * support for delivery mode, priority and Time To Live
   * <br>
   * <code>DeliveryMode.NON_PERSISTENT</code>
   * or
   * <code>DeliveryMode.PERSISTENT</code>
   * <br>
   * @param jndiDestination String the PROVIDER_URL followed by the Destination
   *                        Name
   * @param message message to forward
   * @param deliveryMode int message delivery mode
   * @param priority int message priority
   * @param timeToLive long TTL in milliseconds
   * @throws JMSException
   */
  public void sendMessage(String jndiDestination
                        , Message message, int deliveryMode
                        , int priority, long timeToLive)
    throws JMSException;

  /**
   * This method is used to send a Message to a registered Destination
   * @param jndiDestination String
   * @param msg Message
   * @throws JMSException
   */
  public void sendMessage(String jndiDestination, Message msg)
    throws JMSException;

  /**
   * <br>
   * get the topic separator of the default broker
   * @return String
   */
  public String getTopicSeparatorForDefaultBroker();

  /**
   * <br>
   * get the topic separator for a broker
   * @return String
   */
  public String getTopicSeparatorForBroker(String brokerId);

  /**
   * get the topic wildcard for a broker
   * @return String
   */
  public String getTopicWildcardForBroker(String brokerId);

  /**
   * <br>
   * get the topic wildcard of the default broker
   * @return String
   */
  public String getTopicWildcardForDefaultBroker();
  /**
   * Sends a Message to a sub topic
   * @param jndiDestination
   * @param subTopic
   * @param msg
   */
  public void sendMessageToSubTopic(String jndiDestination, String subTopic, Message msg)
   throws JMSException;

  /**
   * This method is used to retrieve a JNDIEntry given a
   * logical jndiDestination name
   * @param jndiDestination
   * @return - JNDIEntry - descriptor information about a logical jndiDestination
   */
  public JNDIEntry getDestinationInfo(String jndiDestination);

  /**
   * All addressing and send settings come from the descriptor. No checked exception is declared,
   * so send failures cannot reach the caller as a JMSException.
   */
  public void sendMessage(MessageDescriptor messageDescriptor);

   /*** String overloads ***/
  public void sendMessage(String jndiDestination, String msgText
                        , Map msgHeaders, int deliveryMode
                        , int priority, long timeToLive)
    throws JMSException;

  /**
   * This variant receives a Destination object and its broker id. msgHeaders is a raw Map,
   * separate from the text body.
   */
  public void sendMessage(String brokerId, Destination destination
                        , String msgText, Map msgHeaders, int deliveryMode
                        , int priority, long timeToLive)
    throws JMSException;
  /*** Object overloads ***/
  public void sendMessage(String jndiDestination, Object obj
                        , Map msgHeaders, int deliveryMode
                        , int priority, long timeToLive)
    throws JMSException;

  /**
   * The payload is typed Object rather than Serializable, so the compiler does not check that it
   * can travel in a JMS object message.
   */
  public void sendMessage(String brokerId, Destination destination
                        , Object obj, Map msgHeaders, int deliveryMode
                        , int priority, long timeToLive)
    throws JMSException;
  /*** Map overloads ***/
  public void sendMessage(String jndiDestination, Map map
                        , Map msgHeaders, int deliveryMode
                        , int priority, long timeToLive)
    throws JMSException;

  /**
   * Here map is the message body; msgHeaders is a separate Map, so the two must not be confused
   * when calling.
   */
  public void sendMessage(String brokerId, Destination destination
                        , Map map, Map msgHeaders, int deliveryMode
                        , int priority, long timeToLive)
    throws JMSException;
  /*** byte[] overloads ***/
  public void sendMessage(String jndiDestination, byte [] bytes
                        , Map msgHeaders, int deliveryMode
                        , int priority, long timeToLive)
    throws JMSException;

  /**
   * The byte array is the whole body; the same header and send settings apply as in the other
   * families.
   */
  public void sendMessage(String brokerId, Destination destination
                        , byte [] bytes, Map msgHeaders, int deliveryMode
                        , int priority, long timeToLive)
    throws JMSException;
  /*** Topic publish overloads ***/
  /*** String overloads ***/
  public void sendMessageToTopic(String brokerId, String topic
                               , String msgText
                               , Map msgHeaders, int deliveryMode
                               , int priority, long timeToLive)
    throws JMSException;

  /**
   * Topic and queue overloads address by name plus broker id instead of a JNDI name, and repeat
   * the same String, Object, Map and byte[] payload families.
   */
  public void sendMessageToTopic(String brokerId, String topic
                               , Object obj
                               , Map msgHeaders, int deliveryMode
                               , int priority, long timeToLive)
    throws JMSException;
  /*** Map overloads ***/
  public void sendMessageToTopic(String brokerId, String topic
                               , Map map
                               , Map msgHeaders, int deliveryMode
                               , int priority, long timeToLive)
    throws JMSException;
  /*** byte[] overloads ***/
  public void sendMessageToTopic(String brokerId, String topic
                               , byte [] bytes
                               , Map msgHeaders, int deliveryMode
                               , int priority, long timeToLive)
    throws JMSException;
  /*** Queue publish overloads ***/
  /*** String overloads ***/
  public void sendMessageToQueue(String brokerId, String queue
                               , String msgText
                               , Map msgHeaders, int deliveryMode
                               , int priority, long timeToLive)
    throws JMSException;

  /**
   * This is the queue counterpart of the topic Object overload, with the same parameter order and
   * settings.
   */
  public void sendMessageToQueue(String brokerId, String queue
                               , Object obj
                               , Map msgHeaders, int deliveryMode
                               , int priority, long timeToLive)
    throws JMSException;
  /*** Map overloads ***/
  public void sendMessageToQueue(String brokerId, String queue
                               , Map map
                               , Map msgHeaders, int deliveryMode
                               , int priority, long timeToLive)
    throws JMSException;
  /*** byte[] overloads ***/
  public void sendMessageToQueue(String brokerId, String queue
                               , byte [] bytes
                               , Map msgHeaders, int deliveryMode
                               , int priority, long timeToLive)
    throws JMSException;

  /**
   * Unlike the other send methods, this uses the caller's TopicSession, and headers is typed
   * Map<String, String> rather than a raw Map. A JMS session is for one thread at a time, so ts
   * must not be shared across threads during the call.
   */
  public void sendTextMessageToTopic(JNDIEntry jndiEntry
                                    , String msg
                                    , Map<String, String> headers
                                    , TopicSession ts)
    throws JMSException;


  /**
   * Each reset targets the connections of one broker id. The reason is the text of the exception
   * each connection is reset with.
   */
  public void resetConnections(String brokerId, String reason);

  public void resetQueueConnections(String brokerId, String reason);

  public void resetTopicConnections(String brokerId, String reason);

  /**
   * Reset the MessageListener for broker
   * @param brokerId information for the broker used in lookup
   * @return a Map of the ConnectionInfo objects we have just reset
   */
  public Map resetListenersForBroker(String brokerId);

}
