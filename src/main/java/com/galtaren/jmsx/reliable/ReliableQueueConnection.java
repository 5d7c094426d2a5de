package com.galtaren.jmsx.reliable;

import com.galtaren.jmsx.ConnectionStateListener;
import com.galtaren.jmsx.Semaphore;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * The Class ReliableQueueConnection.
 */
public class ReliableQueueConnection implements QueueConnection,
		ExceptionListener {

	/** The Constant RETRY_INTERVAL_MS. */
	private static final int RETRY_INTERVAL_MS = 5000;

	/** The log. */
	protected Log log = LogFactory.getLog(getClass());

	/** The _delegate. */
	private QueueConnection _delegate;

	/** The _conn factory. */
	ReliableQueueConnectionFactory _connFactory;

	/** The _lock. */
	Semaphore _lock = new Semaphore(toString());

	/** The _sessions. */
	Vector _sessions = new Vector();

	/** The _exception listener. */
	ExceptionListener _exceptionListener = null;

	/** The _is closed. */
	boolean _isClosed = false;

	/**
	 * Instantiates a new reliable queue connection.
	 * 
	 * @param queueConn
	 *            the queue conn
	 * @param connFactory
	 *            the conn factory
	 */
	public ReliableQueueConnection(QueueConnection queueConn,
			ReliableQueueConnectionFactory connFactory) {
		_delegate = queueConn;
		_connFactory = connFactory;

		try {
			// Registering itself as the delegate's listener is what routes connection loss into
			// onException and the restorer thread.
			_delegate.setExceptionListener(this);
		} catch (JMSException e) {
			log.error(_name + "Exception...", e);
		}
	}

	/**
	 * Gets the delegate.
	 * 
	 * @return the delegate
	 */
	public QueueConnection getDelegate() {
		return _delegate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.QueueConnection#createConnectionConsumer(javax.jms.Queue,
	 *      java.lang.String, javax.jms.ServerSessionPool, int)
	 */
	public ConnectionConsumer createConnectionConsumer(Queue queue,
			String msgSelector, ServerSessionPool serverSessionPool,
			int maxMessages) throws JMSException {

		try {
			// Normal calls take the read lock. close takes acquireReadWrite, and the restorer
			// holds acquireExclusive while it replaces _delegate.
			_lock.acquireRead();
			return _delegate.createConnectionConsumer(queue, msgSelector,
					serverSessionPool, maxMessages);

		} finally {
			_lock.releaseRead();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.QueueConnection#createQueueSession(boolean, int)
	 */
	public QueueSession createQueueSession(boolean transacted,
			int acknowledgeMode) throws JMSException {
		try {
			_lock.acquireRead();
			QueueSession qs = createQueueSessionImpl(transacted,
					acknowledgeMode);
			// The raw session is wrapped and cached so the restorer can later give it a new
			// delegate with the same transacted flag and acknowledge mode.
			ReliableQueueSession rqs = new ReliableQueueSession(qs, this,
					transacted, acknowledgeMode);

			addToSessionCache(rqs);
			return rqs;
		} finally {
			_lock.releaseRead();
		}
	}

	/**
	 * Creates the queue session impl.
	 * 
	 * @param transaction
	 *            the transaction
	 * @param acknowledgeMode
	 *            the acknowledge mode
	 * @return the queue session
	 * @throws JMSException
	 *             the JMS exception
	 */
	QueueSession createQueueSessionImpl(boolean transaction, int acknowledgeMode)
			throws JMSException {
		return _delegate.createQueueSession(transaction,
				acknowledgeMode);
	}

	/**
	 * Close.
	 * 
	 * @throws JMSException
	 *             the JMS exception
	 */
	public void close() throws JMSException {
		// Later calls return at once, because _isClosed is set in the finally block below even if
		// closing fails.
		if (_isClosed)
			return;

		try {
			// Retries the lock every 500 ms until it succeeds, so close() waits out a reconnect in
			// progress instead of throwing and releasing a lock it never held.
			_lock.acquireReadWriteRetrying();

			// Failures from one session are ignored so the remaining sessions and the connection
			// still get closed. A session's own close() would wait for the read side of the lock
			// held here, so its receivers and delegate are closed directly.
			for (int i = 0; i < _sessions.size(); i++) {
				ReliableQueueSession session = (ReliableQueueSession) _sessions.get(i);
				try {
					session.closeAllSubscribers();
					session.closeImpl();
				} catch (Exception e) {
				}
			}
			_sessions.clear();

			// The listener is detached before closing, so the delegate's close does not reach
			// onException.
			_delegate.setExceptionListener(null);
			_delegate.close();
		} finally {
			_isClosed = true;
			_lock.releaseReadWrite();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.Connection#getClientID()
	 */
	public String getClientID() throws JMSException {
		try {
			_lock.acquireRead();
			return _delegate.getClientID();
		} finally {
			_lock.releaseRead();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.Connection#getExceptionListener()
	 */
	public ExceptionListener getExceptionListener() throws JMSException {
		try {
			_lock.acquireRead();
			// This listener is held only by the wrapper. The delegate's listener always stays this
			// object.
			return _exceptionListener;
		} finally {
			_lock.releaseRead();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.Connection#getMetaData()
	 */
	public ConnectionMetaData getMetaData() throws JMSException {
		try {
			_lock.acquireRead();
			return _delegate.getMetaData();
		} finally {
			_lock.releaseRead();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.Connection#setClientID(java.lang.String)
	 */
	public void setClientID(String clientID) throws JMSException {
		try {
			_lock.acquireRead();
			_delegate.setClientID(clientID);
		} finally {
			_lock.releaseRead();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.Connection#setExceptionListener(javax.jms.ExceptionListener)
	 */
	public void setExceptionListener(ExceptionListener exceptionListener)
			throws JMSException {
		try {
			_lock.acquireRead();
			_exceptionListener = exceptionListener;
		} finally {
			_lock.releaseRead();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.Connection#start()
	 */
	public void start() throws JMSException {
		try {
			_lock.acquireRead();
			_delegate.start();
		} finally {
			_lock.releaseRead();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.Connection#stop()
	 */
	public void stop() throws JMSException {

		try {
			// The exception is thrown only to log a stack trace of the caller; the actual stop
			// runs inside the catch block.
			throw new Exception("TRACE");
		} catch (Exception e) {
			log.error(_name
					+ "ReliableTopicConnection: stop triggered at ", e);
			try {
				_lock.acquireRead();
				_delegate.stop();
			} finally {
				_lock.releaseRead();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.ExceptionListener#onException(javax.jms.JMSException)
	 */
	public void onException(JMSException e) {
		QueueConnection failed = _delegate;
		// After close, a reported exception is only logged and no restorer starts.
		if (_isClosed) {
			log.warn(_name + "ReliableQueueConnection.onException: "
					+ " Connection CLOSED - Cannot handle this Exception!!!");
			return;
		}

		log.error(_name + "Lost a connection due to exception. " + e.getMessage()
				+ " - Will try an re-connect immediately." + this);

		if (e.getLinkedException() != null)
			log.error(_name + "Linked Exception is: " + e.getLinkedException().getMessage());

		// Only a ConnectionStateListener is told of the loss. A plain ExceptionListener set
		// through setExceptionListener is never called.
		if (_exceptionListener != null
				&& _exceptionListener instanceof ConnectionStateListener) {
			_exceptionListener.onException(e);
		}

		// onException returns at once, and reconnection runs on its own thread. It restores only
		// the connection that was current when the failure was reported.
		ConnectionRestorerThread t = new ConnectionRestorerThread(this, e);
		t._failed = failed;
		t.start();
	}

	/**
	 * Adds the to session cache.
	 * 
	 * @param session
	 *            the session
	 */
	void addToSessionCache(Object session) {
		_sessions.add(session);
	}

	/**
	 * Removes the from session cache.
	 * 
	 * @param session
	 *            the session
	 */
	void removeFromSessionCache(Object session) {
		_sessions.remove(session);
	}

	/** The _restorer running. */
	private boolean _restorerRunning = false;

	/**
	 * The Class ConnectionRestorerThread.
	 */
	private class ConnectionRestorerThread extends Thread {

		/** The _rqc. */
		ReliableQueueConnection _rqc;

		/** The _x msg. */
		String _xMsg = null;

		/** The connection whose failure started this thread. */
		QueueConnection _failed;

		/**
		 * Instantiates a new connection restorer thread.
		 * 
		 * @param rqc
		 *            the connection to restore
		 * @param e
		 *            the exception that caused the connection loss
		 */
		public ConnectionRestorerThread(ReliableQueueConnection rqc, Exception e) {
			// _xMsg is the exception message, a newline and the writer's contents. With a null
			// message it starts with the text "null", since += on a null String appends that word.
			_rqc = rqc;
			StringWriter sw = new StringWriter();
			StringBuffer buffer = sw.getBuffer();

			if (e.getMessage() != null) {
				_xMsg = e.getMessage();
			}
			_xMsg += "\n";
			_xMsg += buffer.toString();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// acquire an exclusive lock..
			_lock.acquireExclusive(_xMsg);

			try {
				// Another report of the same loss already had it restored.
				if (_restorerRunning || _delegate != _failed)
					return;

				_restorerRunning = true;

				try {
					// terminate all sessions first.
					for (Iterator it = _sessions.iterator(); it.hasNext();) {
						ReliableQueueSession session = (ReliableQueueSession) it
								.next();

						try {
							session.closeImpl();
						} catch (Exception e) {
						}
					}
					_delegate.close();
				} catch (Exception e) {
					log.error(_name + "Exception: ", e);
				}
				// With _delegate cleared, the loop runs until a connection is both created and
				// started.
				_delegate = null;
				while (_delegate == null) {
					try {
						log.warn(_name
								+ "QueueConnectionRestorerThread: "
								+ "Retrying server connection...");
						// Each attempt gets a fresh client ID from the factory: prefix, current
						// millis and counter.
						_delegate = _connFactory.createQueueConnectionImpl();
						
						log.warn(_name
								+ "QueueConnectionRestorerThread: "
								+ "Obtained server connection...SUCCESS");

						// recreate the underlying sessions on the new connection.
						for (Iterator it = _sessions.iterator(); it
								.hasNext();) {
							ReliableQueueSession session = (ReliableQueueSession) it
									.next();
							try {
								session.closeImpl();
							} catch (Exception e) {
							}

							// If creating a session fails, it is logged and setDelegate is skipped
							// for that session, but the reconnect still proceeds.
							try {
								QueueSession qs = createQueueSessionImpl(
										session._transacted,
										session._acknowledgeMode);
								session.setDelegate(qs);
							} catch (JMSException e) {
								log.error(_name
										+ "QueueConnectionRestorerThread: "
										+ "Exception: ", e);
							}
						}

					} catch (Exception e) {
						log.warn(_name
								+ "QueueConnectionRestorerThread: "
								+ "Couldnot obtain server connection... Will retrying after waking up." + e.getMessage());
					}

					// After a failed attempt the loop waits RETRY_INTERVAL_MS (5000 ms, 5 s) and
					// ignores interrupts, so it only ends on success.
					if (_delegate == null) {
						try {
							Thread.sleep(RETRY_INTERVAL_MS);
						} catch (InterruptedException e) {
						}
						continue;
					}

					try {
						// If start throws, the new connection is closed, _delegate is cleared and
						// the loop retries after the pause.
						_delegate.start();
						
						try {
							// Reattaching this object as listener lets a later loss start another
							// restore.
							_delegate.setExceptionListener(_rqc);
						} catch (JMSException e) {
							log.error(_name + "Exception...", e);
						}
						
						
						if (_exceptionListener != null
								&& _exceptionListener instanceof ConnectionStateListener) {
							((ConnectionStateListener) _exceptionListener)
									.connectionRestored();
						}
					} catch (Exception e) {
						try {
							_delegate.close();
						} catch (Exception ignore) {
						}
						_delegate = null;
						log.error(_name + "Exception: ", e);
						try {
							Thread.sleep(RETRY_INTERVAL_MS);
						} catch (InterruptedException ie) {
						}
					}
				}
			} finally {
				// Runs even if the loop throws, so the flag is cleared and the exclusive lock
				// released.
				_restorerRunning = false;
				_lock.releaseExclusive();
			}
		}
	}

	/** The _name. */
	String _name = toString();

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            the new name
	 */
	public void setName(String name) {
		// Example: setName("orders") on an object whose hashCode is 42 gives "[QC-orders:42]".
		// Until then _name is toString(), and log messages prepend it as is.
		_name = "[QC-" + name + ':' + hashCode() + ']';
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return _name;
	}

    @Override
    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
                                                       ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        try {
            _lock.acquireRead();
            return _delegate.createConnectionConsumer(destination, messageSelector, sessionPool, maxMessages);

        } finally {
            _lock.releaseRead();
        }
    }

    @Override
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
            String subscriptionName, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages)
            throws JMSException {
        try {
            _lock.acquireRead();
            return _delegate.createDurableConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages);

        } finally {
            _lock.releaseRead();
        }
    }

    @Override
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        // Goes through createQueueSession so the session is wrapped and cached for reconnection as
        // well.
        return createQueueSession(transacted, acknowledgeMode);
    }
    
	
}
