package com.galtaren.jmsx.reliable;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

/**
 * The Class ReliableQueueReceiver.
 */
public class ReliableQueueReceiver extends ReliableSubscriber implements
		QueueReceiver {

	/** The _queue. */
	Queue _queue;

	/** The _msg selector. */
	String _msgSelector;

	/**
	 * Instantiates a new reliable queue receiver.
	 * 
	 * @param delegate
	 *            the delegate
	 * @param queue
	 *            the queue
	 * @param msgSelector
	 *            the msg selector
	 * @param parent
	 *            the parent
	 */
	public ReliableQueueReceiver(MessageConsumer delegate, Queue queue,
			String msgSelector, ReliableQueueSession parent) {
		// The delegate is handed to ReliableSubscriber, which holds it as _delegate.
		super(parent, delegate);

		_queue = queue;
		_msgSelector = msgSelector;
	}

	 /* (non-Javadoc)
	 * @see javax.jms.QueueReceiver#getQueue()
	 */
	public Queue getQueue() throws JMSException {
		// The queue is taken from the current delegate, not from _queue. The cast requires the
		// delegate to be a QueueReceiver.
		return ((QueueReceiver) _delegate).getQueue();
	}

	
}
