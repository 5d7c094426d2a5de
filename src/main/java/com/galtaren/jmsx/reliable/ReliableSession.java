/*
 * Base for ReliableQueueSession that keeps the set of subscriber wrappers a session closes on
 * close and rebuilds after its underlying session changes. Each method here that touches the set
 * synchronizes on this object. The factory methods return null; ReliableQueueSession overrides the
 * queue ones with versions that forward to its delegate.
 */
package com.galtaren.jmsx.reliable;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class ReliableSession
{
	/**
	 * Used as a set: keys are subscribers, values are always null. Guarded by this session, which
	 * the sessions' setDelegate also holds while it walks the set.
	 */
	protected HashMap _subscribers = new HashMap();
	/**
	 * Named after the runtime class, so a ReliableQueueSession logs under its own name.
	 */
	protected Log log = LogFactory.getLog(getClass());
	
	protected synchronized void addSubscriber(ReliableSubscriber s)
	{
		_subscribers.put(s,null);
	}

	protected synchronized void removeSubscriber(ReliableSubscriber s)
	{
		_subscribers.remove(s);
	}
	
	protected void addSubscribers(ArrayList list)
	{
		if(log.isDebugEnabled()){log.debug("ReliableSession.addSubscribers: Adding subscribers...");}
		// One block around the loop adds the whole list without another synchronized method
		// running in between; addSubscriber re-enters the same monitor.
		synchronized(this)
		{
			for(int i=0;i< list.size();i++)
			{
				ReliableSubscriber s = (ReliableSubscriber)list.get(i);
				addSubscriber(s);
				if(log.isDebugEnabled()){log.debug("ReliableSession.addSubscribers: "+s.toString());}
			}
		}
	}

	protected synchronized void removeAllSubscribers()
	{
		_subscribers.clear();
	}
	
	protected void closeAllSubscribers()
	{
		if(log.isDebugEnabled()){log.debug("ReliableSession.closeAllSubscribers: Closing all subscriberd...");}
		synchronized(this)
		{
			for(Iterator itr=_subscribers.keySet().iterator();itr.hasNext();)
			{
				ReliableSubscriber s = (ReliableSubscriber)itr.next();
				try
				{
					// closeImpl rather than close, because close calls removeSubscriber and would
					// change the map under this iterator; itr.remove drops the entry instead.
					s.closeImpl();
					itr.remove();
					if(log.isDebugEnabled()){log.debug("ReliableSession.closeAllSubscribers: "+s.toString());}
				}
				catch(JMSException e)
				{
					log.error("Exception: ",e);
				}
			}
			// Also drops subscribers whose closeImpl threw, so the set ends empty either way.
			_subscribers.clear();
		}
	}

	public QueueBrowser createBrowser(Queue queue) throws JMSException
	{
		return null;
	}

	public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
	{
		return null;
	}

	public Queue createQueue(String queueName) throws JMSException
	{
		return null;
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException
	{
		return null;
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
	{
		return null;
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException
	{
		return null;
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException
	{
		return null;
	}

	public Topic createTopic(String topicName) throws JMSException
	{
		return null;
	}
}
