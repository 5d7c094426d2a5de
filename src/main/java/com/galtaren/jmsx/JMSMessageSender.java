/*
 * Binds one destination name and forwards message creation and sending to the JMSManager
 * singleton, which is looked up again on every call rather than held in a field. Text, map and
 * object messages are created by the manager for this destination, and sends go either to the
 * destination itself or to a subtopic inside it.
 */
package com.galtaren.jmsx;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * Creates and sends messages for a single destination through the JMSManager.
 */
public class JMSMessageSender {
   protected Log log = LogFactory.getLog(this.getClass());

   String _destination;
   public static JMSMessageSender newInstance(String destination) { return new JMSMessageSender(destination); }
   /**
    * The destination is stored exactly as given, with no check, so an unknown or null name only
    * shows up when the manager is asked to create or send.
    */
   public JMSMessageSender(String destination) { this._destination=destination; }

   public ObjectMessage createObjectMessage() throws JMSException { return JMSManager.getInstance().createObjectMessage(_destination); }
   public MapMessage createMapMessage() throws JMSException { return JMSManager.getInstance().createMapMessage(_destination); }
   public StreamMessage createStreamMessage() throws JMSException { throw new RuntimeException("not yet implemented."); }
   public TextMessage createTextMessage() throws JMSException { return JMSManager.getInstance().createTextMessage(_destination); }
   public BytesMessage createBytesMessage() throws JMSException { throw new RuntimeException("not yet implemented"); }

   public void sendMessage(Message message) throws JMSException {
      JMSManager.getInstance().sendMessage(_destination, message);
   }

   /**
    * Passes the subtopic with the destination to the manager's sendMessageToSubTopic instead of
    * resolving a topic name here.
    */
   public void sendMessage(String subTopic, Message message) throws JMSException {
      JMSManager.getInstance().sendMessageToSubTopic(_destination, subTopic, message);
   }
}
