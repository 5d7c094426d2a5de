package com.galtaren.jmsx.reliable;

import com.galtaren.jmsx.ConnectionStateListener;
import com.galtaren.jmsx.Monitorable;
import com.galtaren.jmsx.Semaphore;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import electric.xml.Element;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * Description: A hot-swapable TopicConnection proxy which monitors the
 * delegate connection for exceptions and automatically attempts to reconnect
 * to the server upon failure.
 */
public class ReliableTopicConnection
    implements TopicConnection, ExceptionListener, Monitorable {
    /**
     * Pause between reconnect attempts. At 5000 ms the restorer thread tries at most 12 times a
     * minute while the server stays unreachable.
     */
    private static final int RETRY_INTERVAL_MS = 5000;
    /** Log object */
    protected Log log = LogFactory.getLog(getClass());

    /**
     * Delegate; may be replaced any time as its current delegate 
     * fails and we re-connect
     */
    private TopicConnection _delegate;

    /**
     * The connection factory that was used to obtain the delegate
     * We need this to re-connect if we loose our connection
     */
    ReliableTopicConnectionFactory _connFactory;

    /**
     * Lock which protects all access to _sessions and _delegate.
     *
     * _delegate can be accessed concurrently, but only while this
     * lock is held.  The lock can be acquired exclusively only while
     * we are attempting to re-establish a connection.  Therefore,
     * normal processing, acquires the lock with a read-lock,
     * and while re-establishing a connection, acquires
     * the lock with an exclusive lock.
     */
    Semaphore _lock = new Semaphore(toString());

    /**
     * Sessions created through this connection
     */
    private Vector _sessions = new Vector();

    /**
     *  Exception listener set by the client
     */ 
    ExceptionListener _exceptionListener = null;

    /**
     * Set when close() finishes, even if closing the delegate throws. After that, onException
     * returns at once, so no restorer thread is started.
     */
    boolean _isClosed = false;

    /**
     * Starts as toString() and is replaced by setName. It prefixes every log line from this
     * connection and its restorer thread.
     */
    String _name = this.toString();
    
    /**
     * Walks the sessions under the read lock, so it never overlaps a reconnect, which holds the
     * lock exclusively. Only sessions that implement Monitorable are reported.
     */
    public void monitor() {
    	log.info( _name + "ReliableTopicConnection.monitor: "+toString() );
    	log.info( _name + "ReliableTopicConnection.monitor: Delegate --> "+_delegate );
    	_lock.acquireRead();
    	try {
    		log.info( _name + "ReliableTopicConnection.monitor: # of open sessions: "+_sessions.size() );
    		Iterator it = _sessions.iterator();
    		while( it.hasNext() ) {
    			Object o = it.next();
    			if( o instanceof Monitorable ) {
    				((Monitorable) o).monitor();
    			}
    		}
    	} finally {
    		_lock.releaseRead();
    	}
    }

    /**
     * Monitor a tree of objects underneath this object.
     * This implementation does nothing.
     * @param rootElement element to be populated
     * @param levels levels to descend.
     */
	public void monitor( Element rootElement, int levels ) {
		
	}

    /**
     * Takes no lock, so while a reconnect runs the result may be null or a connection that is
     * about to be replaced.
     */
    public TopicConnection getDelegate() { return _delegate; }

    /** Construct a ReliableTopicConnection delegating to connection 
     * @param topicConn delegate topic connection
     * @param connFactory connection factory used to re-connect.
     */
    public ReliableTopicConnection(
        TopicConnection topicConn,
        ReliableTopicConnectionFactory connFactory){
        this._delegate = topicConn; 
        _connFactory = connFactory;
    
        // Registering this object is what routes delegate failures into onException. If
        // registration fails, the error is only logged and the connection is returned without
        // automatic recovery.
        try {
            _delegate.setExceptionListener(this);
        } catch (JMSException e) {
            log.error(_name +"Exception...",e);
        }
    }

    /**
     *  @return a ConnectionConsumer 
     */
    public ConnectionConsumer createConnectionConsumer(
        Topic topic,
        String messageSelector,
        ServerSessionPool serverSessionPool,
        int maxMessages)
        throws JMSException {
        // Every delegate call runs under the read lock, so it waits while the restorer thread
        // swaps _delegate instead of using a half-replaced connection.
        try {
            _lock.acquireRead();
            return _delegate.createConnectionConsumer(
                topic,
                messageSelector,
                serverSessionPool,
                maxMessages);
        } finally {
            _lock.releaseRead();
        }
    }

    /**
     *  @return a durable ConnectionConsumer.
     */
    public ConnectionConsumer createDurableConnectionConsumer(
        Topic topic,
        String subscriptionName,
        String messageSelector,
        ServerSessionPool serverSessionPool,
        int maxMessages)
        throws JMSException {
        try {
            _lock.acquireRead();
            return _delegate.createDurableConnectionConsumer(
                topic,
                subscriptionName,
                messageSelector,
                serverSessionPool,
                maxMessages);
        } finally {
            _lock.releaseRead();
        }
    }

    /**
     * Create a TopicSession
     *
     * @return a ReliableTopicSession.
     *
     * @throws JMSException If an internal error occurs
     */
    public TopicSession createTopicSession(
        boolean transacted,
        int acknowledgeMode)
        throws JMSException {
        // The raw session is created and its wrapper registered under the same read lock. The
        // restorer thread therefore either finds the wrapper in _sessions and rebuilds it, or runs
        // only after it is registered.
        try {
            _lock.acquireRead();
            TopicSession ts =
                createTopicSessionImpl(transacted, acknowledgeMode);
            ReliableTopicSession rts =
                new ReliableTopicSession(ts, this, transacted, acknowledgeMode);
            addToSessionCache(rts);
            return rts;
        } finally {
            _lock.releaseRead();
        }
    }

    /**
     * The caller must hold the lock. It uses whichever _delegate is current, which lets the
     * restorer thread rebuild sessions on the new connection.
     */
    TopicSession createTopicSessionImpl(boolean transaction, int acknowledgeMode)
        throws JMSException {
        return _delegate.createTopicSession(transaction, acknowledgeMode);
    }

    public void close() throws JMSException {

        // Closing is one-shot; later calls return without touching the lock.
        if (_isClosed) 
            return;
        try {
            // Retries the lock every 500 ms until it succeeds, ignoring interrupts, so close() can
            // wait out a reconnect in progress.
            _lock.acquireReadWriteRetrying();
            // close his children. Their own close() would wait for the read side of the lock
            // held here, so their subscribers and delegates are closed directly.
            ReliableTopicSession session = null;
            // Errors from child sessions are swallowed, so every session is attempted and the
            // delegate still gets closed.
            for (int i = 0; i < _sessions.size(); i++) {
                session = (ReliableTopicSession) _sessions.get(i);
                try {
                    session.closeAllSubscribers();
                    session.closeImpl();
                } catch (JMSException ignore) {				
                }
            }
            _sessions.clear();
            // The listener is cleared first so that failures raised while the delegate closes are
            // not delivered to onException.
            _delegate.setExceptionListener(null);
            _delegate.close();
        } finally {
            _isClosed = true;
            _lock.releaseReadWrite();
        }
    }

    public String getClientID() throws JMSException {
        try {
            _lock.acquireRead();
            return _delegate.getClientID();
        } finally {
            _lock.releaseRead();
        }
    }

    /**
     * Returns the client's listener. The delegate's listener is this object until close.
     */
    public ExceptionListener getExceptionListener() throws JMSException {
        try {
            _lock.acquireRead();
            return _exceptionListener;
        } finally {
            _lock.releaseRead();
        }
    }

    public ConnectionMetaData getMetaData() throws JMSException {
        try {
            _lock.acquireRead();
            return _delegate.getMetaData();
        } finally {
            _lock.releaseRead();
        }
    }

    public void setClientID(String clientID) throws JMSException {
        try {
            _lock.acquireRead();
            _delegate.setClientID(clientID);
        } finally {
            _lock.releaseRead();
        }
    }

    /**
     * The client listener is kept here rather than passed to the delegate, so it survives
     * reconnects. It is called only when it implements ConnectionStateListener.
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

    public void start() throws JMSException {
        try {
            _lock.acquireRead();
            _delegate.start();
        } finally {
            _lock.releaseRead();
        }
    }

    public void stop() throws JMSException {
    	try {
    		// Throws and catches an exception only to log the stack of whoever stopped the
    		// connection.
    		throw new Exception("TRACE");
    	} catch( Exception e ) {
    		log.error( _name +"ReliableTopicConnection: stop triggered at ",e );
		}
        try {
            _lock.acquireRead();
            _delegate.stop();
        } finally {
            _lock.releaseRead();
        }
    }

    /**
     * Runs on the provider's callback thread. The reconnect is handed to a new thread, so this
     * callback returns without waiting on the exclusive lock.
     */
    public void onException(JMSException e) {
        TopicConnection failed = _delegate;
        if (_isClosed) {
            log.warn(_name +"ReliableTopicConnection.onException: "+"Connectin CLOSED - Cannot Process onException!!!");
            return;
        }
        log.error(_name +"Lost a connection due to exception. "+e.getMessage()+" - Will try an re-connect immediately."+this);

        if (e.getLinkedException() != null)
        	log.error(_name +"Linked Exception is: "+e.getLinkedException().getMessage());

        // Only ConnectionStateListener clients hear about the loss; other listeners are never
        // called.
        if (_exceptionListener != null && _exceptionListener instanceof ConnectionStateListener)
            _exceptionListener.onException(e);
        
        // Each reported failure starts its own restorer thread, which restores only the connection
        // that was current when the failure was reported.
        TopicConnectionRestorerThread t =
            new TopicConnectionRestorerThread(this, e);
        t._failed = failed;
        t.start();
    }

    void addToSessionCache(Object session) {
        _sessions.add(session);
    }

    void removeFromSessionCache(Object session) {
        _sessions.remove(session);
    }

    // Restorer thread tries to re-connect every RETRY_INTERVAL_MS until it succeeds
    private class TopicConnectionRestorerThread extends Thread {
        ReliableTopicConnection _rtc;
        String _xMsg;
        TopicConnection _failed;

        /**
         * _xMsg is passed to acquireExclusive as the reason for taking the lock.
         */
        public TopicConnectionRestorerThread(ReliableTopicConnection rtc, Exception e) {
            _rtc = rtc;
            StringWriter sw = new StringWriter();
            StringBuffer b = sw.getBuffer();
            if (e.getMessage() != null) {
                _xMsg = e.getMessage();
            }
            _xMsg += "\n";
            _xMsg += b.toString();
        }

        /**
         * The exclusive lock blocks every read-locked call and close() for the whole retry loop,
         * which lasts as long as the server stays unreachable.
         */
        public void run() {
            // block current connection
            _lock.acquireExclusive(_xMsg);
            try {
                // Another report of the same loss already had it restored.
                if (_delegate != _failed)
                    return;
                try {
                    // First pass closes each session's delegate side and then the old connection.
                    // Errors are ignored because the old connection has already failed.
                    Iterator it = _sessions.iterator();
                    ReliableTopicSession session = null;
                    while (it.hasNext()) {
                        session = (ReliableTopicSession) it.next();
                        try {
                            session.closeImpl();
                        } catch (Exception ignore) {
                        }
                    }
                    _delegate.close();
                } catch (Exception e) {
                }
                // Null means "not connected" and keeps the retry loop running.
                _delegate = null;
                while (_delegate == null) {
                    try {
                        log.warn(_name +"TOPIConnectionRestorerThread: "+"Retrying server connection...");
                        _delegate =
                            _connFactory.createTopicConnectionImpl();
                        log.warn(_name +"TOPIConnectionRestorerThread: "+"Obtained server connection...SUCCESS");

                        // reset the existing _sessions with re-connection based
                        // delegate sessions
                        Iterator it = _sessions.iterator();
                        ReliableTopicSession session = null;
                        while (it.hasNext()) {
                            session = (ReliableTopicSession) it.next();
                            try {
                                session.closeImpl();
                            } catch (Exception ignore) {
                                log.error(_name +"TopicConnectionRestorerThread.run:", ignore);
                            }
                            try {
                                TopicSession ts =
                                    createTopicSessionImpl(
                                        session._transacted,
                                        session._acknowledgeMode);
                                session.setDelegate(ts);
                            } catch (JMSException e) {
                                log.error(_name +"TOPIConnectionRestorerThread:", e);
                            }
                        }

                    } catch (Exception e) {
                        log.warn(_name +"TOPIConnectionRestorerThread: "+"Couldnot obtain server connection... "
                                + "Will retrying after waking up."+e.getMessage());
                    }
                    // Sleeps here only when no connection was obtained.
                    if (_delegate == null) {
                        try {
                            Thread.sleep(RETRY_INTERVAL_MS);
                        } catch (InterruptedException ignore) {
                        }
                    } else {
                        // Start and listener registration come after the sessions are rebuilt. If
                        // either fails, the new connection is closed, _delegate is nulled and the
                        // whole cycle repeats after the pause, including the session rebuild.
                        try {
                            _delegate.start();
                            _delegate.setExceptionListener(_rtc);
                            // connectionRestored is sent only after the new connection has
                            // started.
                            if (_exceptionListener != null && _exceptionListener instanceof ConnectionStateListener) {
                                ((ConnectionStateListener)_exceptionListener).connectionRestored();
                            }
                        } catch (Exception e) {
                            // reset, try again..
                            try {
                                _delegate.close();
                            } catch (Exception ignore) {
                            }
                            _delegate = null;
                            log.error(_name +"Exception: "+ getName(), e);
                            try {
                                Thread.sleep(RETRY_INTERVAL_MS);
                            } catch (InterruptedException ignore) {
                            }
                        }
                    }
                }
            } finally {
                // Released in finally, so blocked callers resume even if the loop ends with an
                // unchecked exception.
                _lock.releaseExclusive();
            }
        }
    }

    public void setName(String name) {
    	// Example: name "md" and hash code 123 give "[TC-md:123]".
    	_name = "[TC-"+name+':'+hashCode()+']';
    }
    
    public String getName() {
    	return _name;
    }

	public ConnectionConsumer createConnectionConsumer(Destination destination, String selector, ServerSessionPool pool, int max) throws JMSException {
		try {
			_lock.acquireRead();
			return _delegate.createConnectionConsumer(destination, selector, pool, max);
		} finally {
			_lock.releaseRead();				
		}
	}

	/**
	 * Returns the same ReliableTopicSession as createTopicSession, so sessions made here are also
	 * rebuilt on reconnect.
	 */
	public Session createSession(boolean transacted, int ackMode) throws JMSException {
		return createTopicSession( transacted, ackMode);
	}
}
