/*
 * JMS listener that subscribes once through JMSManager and passes each received message to every
 * registered Observer through java.util.Observable. init subscribes to a topic when both topic and
 * broker are configured, otherwise to a JNDI destination if one is given. Observers such as
 * BroadcastMessageHandler add and remove themselves, and are called synchronously on the thread
 * that delivers the message.
 */
package com.galtaren.jmsx.proxy;

import com.galtaren.jmsx.JMSManager;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import electric.xml.Element;

import java.util.Observable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

public class BroadcastListener  extends Observable implements MessageListener
{
    protected Log log = LogFactory.getLog(getClass());
    
    /**
     * Appears only in debug logs, so call setId before init for those logs to name this listener.
     */
    protected String _id = null;
    // 0 = initialized, 10 = subscribed
    protected int _status = MessageHandler.INITIALIZED;
    protected Element _config;
    
    public BroadcastListener()
    {
    }
  
	/**
	 * Initializes the configuration for this broadcast listener.
	 * @param config Config element from mp config file.
	 */
	public void init(Element config) throws JMSException
	{
		_config = config;
		String topic = config.getString("Topic");
		String brokerId = config.getString("Broker");
		String destination = config.getString("JNDIName");
		String messageSelector = config.getString("MessageSelector");
		
		// A topic without a broker falls through to the JNDIName branch; with neither, nothing is
		// subscribed and the status stays INITIALIZED.
		if(topic!=null && brokerId!=null)
			subscribeTopic(brokerId, topic, messageSelector);
		else if(destination!=null)
			subscribe(destination, messageSelector);
	}
	
	private void subscribe(String destination, String messageSelector) throws JMSException
	{
		if(log.isDebugEnabled())
			log.debug("BroadcastListener.subscribe: " + _id + "->" + destination + ", " + messageSelector);
	    
		JMSManager.getInstance().setMessageListenerForDestination(destination, this, messageSelector);
		_status = MessageHandler.SUBSCRIBED;
	}

	private void subscribeTopic(String brokerId, String topic, String messageSelector) throws JMSException
	{
		if(log.isDebugEnabled())
			log.debug("BroadcastListener.subscribeTopic: " + _id + "->" + brokerId + ", " + topic + ", " + messageSelector);
	    
		JMSManager.getInstance().setMessageListenerForTopic(brokerId, topic, this, messageSelector);
		_status = MessageHandler.SUBSCRIBED;
	}

	/**
	 * Broadcasts an incoming message to all the observers.
	 */
	public void onMessage(Message message)
	{
		// notifyObservers does nothing unless the changed flag is set, and it clears the flag
		// again, so this has to run for every message.
		super.setChanged();
		notifyObservers(message);
	}
	
	public void setId(String id)
	{
		_id = id;
	}
}
