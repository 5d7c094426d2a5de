package com.galtaren.jmsx.proxy;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import electric.xml.Element;

import java.util.Observable;
import java.util.Observer;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Gets messages as an Observer of a named BroadcastListener instead of registering with JMS
 * itself.
 */
public abstract class BroadcastMessageHandler implements MessageHandler, Observer
{
	protected Log log = LogFactory.getLog(getClass());

	// 20 = unsubscribed
	protected int _status = UNSUBSCRIBED;
	String _id = null;
	MessageProxy _proxy = null;
	
	String _broadcastListenerId;
	
	public void update(Observable observable, Object o)
	{
		// BroadcastListener always notifies with a javax.jms.Message.
		onMessage((Message)o);
	}
	
	/**
	 * Initializes the configuration for this message handler.
	 * @param config Config element from mp config file.
	 */
	public synchronized void init(Element config) throws Exception
	{
		_broadcastListenerId = config.getString("BroadcastListenerId");
		// Only logged; subscribe and unsubscribe will then look up a listener with a null id.
		if(_broadcastListenerId==null)
			log.error("BroadcastMessageHandler.init: BroadcastListenerId is null.");
	}
		
	public abstract void onMessage(Message message);
	
	public void subscribe()
	{
		BroadcastListener lsnr = MessageProxyManager.getInstance().getBroadcastListener(_broadcastListenerId);
		// Observable ignores an observer that is already registered, so calling subscribe
		// repeatedly adds it only once.
		lsnr.addObserver(this);
		_status = SUBSCRIBED;
	}
	
	public int getStatus()
	{
		return _status;
	}
	
	public synchronized void unsubscribe() throws JMSException
	{
		BroadcastListener lsnr = MessageProxyManager.getInstance().getBroadcastListener(_broadcastListenerId);
		lsnr.deleteObserver(this);
		_status = UNSUBSCRIBED;
	}
	
	public synchronized void suspend() throws JMSException
	{
		// Removes the observer, so messages sent while suspended are lost, not buffered; restart
		// adds it again.
		unsubscribe();
		_status = SUSPENDED;
	}
	
	public void restart() throws JMSException
	{
		subscribe();
	}

	/**
	 * Sets the parent proxy.
	 * @param proxy
	 */
	public void setMessageProxy(MessageProxy proxy)
	{
		_proxy = proxy;
	}
}
