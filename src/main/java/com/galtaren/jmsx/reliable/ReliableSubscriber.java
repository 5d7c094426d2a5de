/*
 * Wraps a MessageConsumer so that its consumer can be replaced after a reconnect while callers
 * keep the same object. It remembers the last listener set through it, which replaceDelegate
 * reapplies to the new consumer, and holds its session only weakly. close unregisters it from the
 * session and closes the consumer, and finalize does the same for wrappers never closed.
 */
package com.galtaren.jmsx.reliable;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.lang.ref.WeakReference;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

public class ReliableSubscriber implements MessageConsumer
{
	protected Log log = LogFactory.getLog(getClass());
	
	MessageConsumer _delegate;
	MessageListener _msgListener;
	/**
	 * Weak so a subscriber does not keep its session reachable; getSession returns null once the
	 * session is collected.
	 */
	WeakReference _session;
	boolean _isClosed=false;
	
	public ReliableSubscriber(ReliableSession session,MessageConsumer consumer)
	{
		_delegate = consumer;
		_session = new WeakReference(session);
	}

	protected ReliableSession getSession()
	{
		return (ReliableSession)_session.get();
	}
	
	//Re-applies the last set message listener to the delegate.
	protected void resetMessageListener() throws JMSException
	{
		setMessageListener(_msgListener);
	}

	/**
	 * Takes over the consumer of a subscriber made on a new session and closes its own, so the
	 * wrapper that callers hold stays the live one after a reconnect.
	 */
	void replaceDelegate(ReliableSubscriber fresh) throws JMSException
	{
		MessageConsumer old = _delegate;
		_delegate = fresh._delegate;
		// Cleared so that closing or finalizing the discarded wrapper finds no consumer and leaves
		// this one's new consumer open.
		fresh._delegate = null;
		resetMessageListener();
		if(old != null) old.close();
	}
	
	public void finalize()
	{
		if(log.isDebugEnabled()){log.debug(">>>>>ReliableSubscriber.finalize: "+toString());}
		{
			if(!_isClosed)
			{
				 try
				{
					 if(log.isDebugEnabled()){log.debug(">>>>ReliableSubscriber.finalize: CALLED!!!!!"+toString());}
					close();
				}
				catch (JMSException e)
				{
					log.error("Exception: ",e); 
				}
			}
		}
	}

	public void close() throws JMSException
	{
		try
		{
			// The null check covers a second close, after _session was set to null below.
			ReliableSession session = _session == null ? null : getSession();
			if(session !=null) session.removeSubscriber(this);
			_session=null;
			closeImpl();
		}
		finally
		{
			// Set in finally so that finalize skips a wrapper whose close threw.
			_isClosed=true;
		}
	}
	
	void closeImpl() throws JMSException
	{
		// A repeat call, or one on a wrapper whose consumer was taken by replaceDelegate, finds
		// null and does nothing.
		if(_delegate != null)
		{
			_delegate.close();
			_delegate = null;
		}
	}
	
	public MessageListener getMessageListener() throws JMSException
	{
		return _delegate.getMessageListener();
	}

	public String getMessageSelector() throws JMSException
	{
		return _delegate.getMessageSelector();
	}

	public Message receive() throws JMSException
	{
		return _delegate.receive();
	}

	public Message receive(long timeout) throws JMSException
	{
		return _delegate.receive(timeout);
	}

	public Message receiveNoWait() throws JMSException
	{
		return _delegate.receiveNoWait();
	}

	public void setMessageListener(MessageListener listener) throws JMSException
	{
		// Stored before forwarding, so resetMessageListener can reapply it after a reconnect.
		_msgListener = listener;
		_delegate.setMessageListener(listener);
	}
}
