/*
 * Wraps a QueueSession so that receivers made through it outlive a swap of the underlying session.
 * Public calls take the connection's Semaphore with acquireRead, forward to _delegate, and release
 * it in a finally block. createReceiver wraps the delegate's receiver in a ReliableQueueReceiver
 * and records it in the inherited subscriber set. When setDelegate is given a new session, it
 * rebuilds each recorded receiver on that session, and callers keep the same wrapper. Browsers,
 * senders, producers and consumers from createConsumer come back from the delegate unwrapped and
 * untracked, so setDelegate does not rebuild them.
 */
package com.galtaren.jmsx.reliable;

import com.galtaren.jmsx.Semaphore;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Iterator;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

public class ReliableQueueSession extends ReliableSession implements QueueSession
{
	/**
	 * Swapped by setDelegate and set to null by closeImpl, so the session must not be used after
	 * close.
	 */
	QueueSession _delegate = null;
	ReliableQueueConnection _reliableConn = null;
	boolean _transacted;
	int _acknowledgeMode;
	Semaphore _lock = null;
	
	public ReliableQueueSession(QueueSession delegate,ReliableQueueConnection conn,boolean transacted,int acknowledgeMode)
	{
		_delegate = delegate;
		_reliableConn = conn;
		_transacted = transacted;
		_acknowledgeMode = acknowledgeMode;
		// Takes the connection's own Semaphore rather than making one, so all sessions of one
		// connection go through a single lock.
		_lock = conn._lock;
	}
	
	/**
	 * Does not take _lock itself. Each stored receiver gets a new consumer on the new delegate
	 * before its old one is closed, and stays the wrapper that callers hold.
	 */
	synchronized void setDelegate(QueueSession delegate)
	{
		_delegate = delegate;
		//Recreate all receivers on the new delegate and close the old ones.
		for(Iterator itr = super._subscribers.keySet().iterator();itr.hasNext();)
		{
			if(log.isDebugEnabled()){log.debug("RQS.setDelegate : Removing existing receivers and resubscribing...");}
			// Keys are added only through addSubscriber with wrappers built by createReceiverImpl,
			// which is why the cast holds.
			ReliableQueueReceiver sub = (ReliableQueueReceiver)itr.next();
			try
			{
				// createReceiverImpl is used rather than createReceiver because it takes no lock
				// and adds nothing to _subscribers, which would change the map while this loop
				// walks it; replaceDelegate then moves the new consumer into sub, so the set keeps
				// the same keys.
				sub.replaceDelegate(createReceiverImpl(sub._queue,sub._msgSelector));
				if(log.isDebugEnabled()){log.debug("RQS.setDelegate : Resetting msgListener --> "+sub._msgListener+':'+sub._queue.getQueueName() + ":" + sub._msgSelector);}
			}
			catch(JMSException e)
			{
				// A receiver that fails to recreate is logged and skipped.
				log.error("RQS.setDelegate : Exception: ",e);
			}
		}
	}
	public QueueBrowser createBrowser(Queue queue) throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createBrowser(queue);
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createBrowser(queue,messageSelector);
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public Queue createQueue(String queueName) throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createQueue(queueName);
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public QueueReceiver createReceiver(Queue queue) throws JMSException
	{
		// A null selector makes the receiver take every message on the queue.
		return createReceiver(queue,null);
	}

	/**
	 * Only builds the wrapper; registering it is left to the caller, so setDelegate can reuse this
	 * without growing the subscriber set.
	 */
	ReliableQueueReceiver createReceiverImpl(Queue queue, String msgSelector) throws JMSException
	{
		QueueReceiver delegate = _delegate.createReceiver(queue,msgSelector);
		ReliableQueueReceiver r = new ReliableQueueReceiver(delegate,queue,msgSelector,this);
		if(log.isDebugEnabled())
		{
			log.debug("RQS.createReceiver : Creating receiver for queue: "+queue.getQueueName() + " selector: " + msgSelector);
			// Never thrown; it only captures the current call stack so the debug log shows where
			// each receiver was created.
			Exception e = new Exception("createReceiver stack trace");
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.debug(sw.getBuffer().toString());
		}
		return r;
	}
	
	public QueueReceiver createReceiver(Queue queue, String msgSelector) throws JMSException
	{
		try
		{
			_lock.acquireRead();
			ReliableQueueReceiver r = createReceiverImpl(queue,msgSelector);
			// Recording the receiver is what lets setDelegate rebuild it on a later session.
			super.addSubscriber(r);
			return r;
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public QueueSender createSender(Queue queue) throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createSender(queue);
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createTemporaryQueue();
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public void close() throws JMSException
	{
		try
		{
			_lock.acquireRead();
			// Subscriber consumers are closed before the delegate session, while that session is
			// still open.
			super.closeAllSubscribers();
			super.removeAllSubscribers();
			closeImpl();
		}
		finally
		{
			// In the finally block so the connection drops this session from its cache even when
			// closing the delegate throws.
			_reliableConn.removeFromSessionCache(this);
			_lock.releaseRead();
		}		
	}

	/**
	 * Synchronized like setDelegate, so a swap and a close of the delegate cannot interleave.
	 */
	synchronized void closeImpl() throws JMSException
	{
		// A repeat call finds _delegate already null and returns, so the underlying session is
		// closed at most once.
		if(_delegate == null) return;
		_delegate.close();
		_delegate = null;
	}
	
	public void commit() throws JMSException
	{
		try
		{
			_lock.acquireRead();
			_delegate.commit();
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public BytesMessage createBytesMessage() throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createBytesMessage();
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public MapMessage createMapMessage() throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createMapMessage();
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public Message createMessage() throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createMessage();
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public ObjectMessage createObjectMessage() throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createObjectMessage();
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public ObjectMessage createObjectMessage(Serializable object) throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createObjectMessage(object);
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public StreamMessage createStreamMessage() throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createStreamMessage();
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public TextMessage createTextMessage() throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createTextMessage();
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public TextMessage createTextMessage(String text) throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createTextMessage(text);
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public MessageListener getMessageListener() throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.getMessageListener();
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	/**
	 * Answers from the delegate, not from the _transacted value given to the constructor.
	 */
	public boolean getTransacted() throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.getTransacted();
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public void recover() throws JMSException
	{
		try
		{
			_lock.acquireRead();
			_delegate.recover();
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public void rollback() throws JMSException
	{
		try
		{
			_lock.acquireRead();
			_delegate.rollback();
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public void run()
	{
		try
		{
			_lock.acquireRead();
			_delegate.run();
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	/**
	 * Sets the listener on the current delegate only; setDelegate does not carry it over to a new
	 * session.
	 */
	public void setMessageListener(MessageListener listener) throws JMSException
	{
		try
		{
			_lock.acquireRead();
			_delegate.setMessageListener(listener);
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	/**
	 * Unlike createReceiver, the consumer is neither wrapped nor added to _subscribers.
	 */
	public MessageConsumer createConsumer(Destination destination) throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createConsumer(destination);
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createConsumer(destination,messageSelector);
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createConsumer(destination,messageSelector,noLocal);
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public MessageProducer createProducer(Destination destination) throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.createProducer(destination);
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public int getAcknowledgeMode() throws JMSException
	{
		try
		{
			_lock.acquireRead();
			return _delegate.getAcknowledgeMode();
		}
		finally
		{
			_lock.releaseRead();
		}		
	}

	public void unsubscribe(String name) throws JMSException
	{
		try
		{
			_lock.acquireRead();
			_delegate.unsubscribe(name);
		}
		finally
		{
			_lock.releaseRead();
		}		
	}
}
