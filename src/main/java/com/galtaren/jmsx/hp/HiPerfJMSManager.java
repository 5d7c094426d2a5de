/*
 * Sends JMS messages and attaches message listeners for the brokers described by the JMSMBeanC
 * configuration, borrowing topic and queue sessions from per-broker pools and returning them after
 * each send. The shared instance comes from _getInstance, whose init builds the connection pools,
 * then the session pools on top of them, then the JNDI context, system properties, cached
 * connection factories and a warm-up pass, in that order. Destinations are resolved by JNDI name
 * through _destCache, by broker and provider name through _createTopic and _createQueue, or passed
 * in as Destination objects; a delivery mode, priority or time-to-live of -1 is filled from
 * configuration. A subscription keeps its session until _removeSubscriber returns it, and stop
 * waits for every borrowed session before closing the pools. When metrics are on, the send methods
 * other than sendTextMessageToTopic bump a per-name counter chosen by destination kind and
 * delivery mode.
 */
package com.galtaren.jmsx.hp;

import com.galtaren.crypto.Crypt;
import com.galtaren.crypto.CryptoFactory;
import com.galtaren.jmsx.JMSBroker;
import com.galtaren.jmsx.JMSConnectionPoolParametersC;
import com.galtaren.jmsx.JMSMBeanC;
import com.galtaren.jmsx.JMSManager;
import com.galtaren.jmsx.JNDIEntry;
import com.galtaren.jmsx.MessageDescriptor;
import com.galtaren.jmsx.Semaphore;
import com.galtaren.jmsx.reliable.ReliableQueueConnectionFactory;
import com.galtaren.jmsx.reliable.ReliableTopicConnectionFactory;
import com.galtaren.jmsx.reliable.ReliableTopicSession;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.util.StopWatchC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class HiPerfJMSManager extends JMSManager {

	// Logger
	protected Log log = LogFactory.getLog(getClass());

	/**
	 * Supplies all the configuration this class reads: broker list, destination entries, system
	 * properties, JNDI factory and provider URL, separators and wildcards. It is fetched once per
	 * instance, so every method consults the same JMSMBeanC object.
	 */
	JMSMBeanC _mbean = JMSMBeanC.getInstance();
	/**
	 * The four pools stay null until init builds them, and init is only called from _getInstance,
	 * so the pooled operations need an instance obtained that way.
	 */
	TopicConnectionPool _topicConnectionPool;
	TopicSessionPool _topicSessionPool;
	QueueSessionPool _queueSessionPool;
	QueueConnectionPool _queueConnectionPool;
	/**
	 * Keyed by provider topic name alone, with no broker in the key, and read by _createTopic.
	 */
	Map<String, javax.jms.Topic> _topicsCache;
	Map<String, javax.jms.Queue> _queuesCache;
	/**
	 * Keyed by JNDI name. _getDestination fills it on demand and removeDestination drops single
	 * names, so repeated sends reuse the cached Destination until it is removed.
	 */
	Map<String, javax.jms.Destination> _destCache;

	/**
	 * The outer key is the listener. The inner map is keyed by "brokerId@destination", so one
	 * listener can hold several subscriptions, one per broker and destination name. unsubscribe,
	 * stop and the reset methods remove a listener's whole inner map at once.
	 */
	private Map<MessageListener, Map<String, SubscriberObjects>> _subscribers;

	/**
	 * Both factory caches are keyed by broker short name and filled by
	 * initConnectionFactoriesForBroker. A broker whose factory lookup failed simply has no entry.
	 */
	Map<String, javax.jms.TopicConnectionFactory> _tcfCache;
	Map<String, javax.jms.QueueConnectionFactory> _qcfCache;

	/**
	 * Send counters, one AtomicLong per name, split by destination kind and delivery mode.
	 * Depending on the send method, the name is a JNDI name, a provider name, or brokerId + "$~~%"
	 * + provider name; for example, broker "B1" and topic "T" give "B1$~~%T". Only the topic side
	 * has a discardable bucket.
	 */
	Map<String, AtomicLong> _discardTopicMetrics;
	Map<String, AtomicLong> _persistentTopicMetrics;
	Map<String, AtomicLong> _nonPersistentTopicMetrics;
	Map<String, AtomicLong> _persistentQueueMetrics;
	Map<String, AtomicLong> _nonPersistentQueueMetrics;

	Map<String, AtomicLong> _otherTopicMetrics;
	Map<String, AtomicLong> _otherQueueMetrics;

	/**
	 * When true, _getInitialContext ignores the configured factory and provider URL and uses the
	 * in-memory context factory with provider "root".
	 */
	boolean standalone;
	/**
	 * Checked after each successful send; while it is false, no counter is touched. It changes
	 * only through setCollectionMetrics.
	 */
	boolean isCollectionMetricsEnabled;

	/**
	 * Created by _getInstance under LOCK and cleared by _stopInstance; all callers of _getInstance
	 * share this one object.
	 */
	private static HiPerfJMSManager _singleton = null;
	private final static Object LOCK = new Object();

	/** 
	 * Default.
	 */
	public HiPerfJMSManager() {
		_topicConnectionPool = null;
		_topicSessionPool = null;
		_queueSessionPool = null;
		_queueConnectionPool = null;
		_topicsCache = new ConcurrentHashMap<String, Topic>();
		_queuesCache = new ConcurrentHashMap<String, Queue>();
		_destCache = new ConcurrentHashMap<String, Destination>();
		_subscribers = new ConcurrentHashMap<MessageListener, Map<String, SubscriberObjects>>();
		_tcfCache = new ConcurrentHashMap<String, TopicConnectionFactory>();
		_qcfCache = new ConcurrentHashMap<String, QueueConnectionFactory>();
		standalone = false;
		isCollectionMetricsEnabled = false;

		// The capacities are only sizing hints: 100 for the per-mode maps and 10 for the "other"
		// maps. The "other" maps collect any mode that the switch in updateTopicMetrics or
		// updateQueueMetrics does not name.
		_discardTopicMetrics = new ConcurrentHashMap<String, AtomicLong>(100);
		_persistentTopicMetrics = new ConcurrentHashMap<String, AtomicLong>(100);
		_nonPersistentTopicMetrics = new ConcurrentHashMap<String, AtomicLong>(100);
		_persistentQueueMetrics = new ConcurrentHashMap<String, AtomicLong>(100);
		_nonPersistentQueueMetrics = new ConcurrentHashMap<String, AtomicLong>(100);
		_otherTopicMetrics = new ConcurrentHashMap<String, AtomicLong>(10);
		_otherQueueMetrics = new ConcurrentHashMap<String, AtomicLong>(10);
	}

	/** 
	 * @param standAlone true to use the in-memory JNDI context
	 */
	public HiPerfJMSManager(boolean standAlone) {
		this();
		// this() has already set standalone to false, so the flag is overwritten here. It must be
		// set before init, because init builds the JNDI context from it.
		standalone = standAlone;
	}

	/** 
	 * Singleton.
	 */
	public static HiPerfJMSManager _getInstance() {
		if (_singleton == null) {
			synchronized (LOCK) {
				// The second check runs inside the lock. Without it, two threads that both saw
				// null before locking would each build a manager and run init and its warmup
				// twice.
				if (_singleton == null) {
					HiPerfJMSManager hiPerfMgr = new HiPerfJMSManager();
					// init runs before the field is assigned. If init throws, for example with the
					// RuntimeException from warmup, _singleton stays null and a later call tries
					// again.
					hiPerfMgr.init();
					_singleton = hiPerfMgr;
				}
			}
		}
		return _singleton;
	}

	/**
	 * The flag applies only on the call that creates the instance. Once an instance exists, it is
	 * returned whatever standalone is passed.
	 */
	public static HiPerfJMSManager _getInstance(boolean standalone) {
		if (_singleton == null) {
			synchronized (LOCK) {
				if (_singleton == null) {
					HiPerfJMSManager hiPerfMgr = new HiPerfJMSManager(standalone);
					hiPerfMgr.init();
					_singleton = hiPerfMgr;
				}
			}
		}
		return _singleton;
	}

	/**
	 * After stop returns, _singleton is cleared, so the next _getInstance builds a fresh manager
	 * with new pools and caches. This method does not take LOCK.
	 */
	public static void _stopInstance() {
		if (_singleton != null) {
			_singleton.stop();
			_singleton = null;
		}
	}

	// Init This Class
	private void init() {
		// Each kind passes one maximum to both its connection pool and its session pool.
		int maxTopicPoolSize = JMSConnectionPoolParametersC.getInstance().getTopicConnectionPoolMaximum();
		int maxQueuePoolSize = JMSConnectionPoolParametersC.getInstance().getQueueConnectionPoolMaximum();

		_topicConnectionPool = new TopicConnectionPool(new PooledTopicConnectionFactory(this), maxTopicPoolSize);

		_queueConnectionPool = new QueueConnectionPool(new PooledQueueConnectionFactory(this), maxQueuePoolSize);

		// The session pools are built from factories wrapping the connection pools just created,
		// so the connection pools have to exist first.
		_topicSessionPool = new TopicSessionPool(new PooledTopicSessionFactory(_topicConnectionPool), maxTopicPoolSize);
		_queueSessionPool = new QueueSessionPool(new PooledQueueSessionFactory(_queueConnectionPool), maxQueuePoolSize);

		StringBuilder stringBuilder = new StringBuilder(100);
		stringBuilder.append("HiPerfJMSManager.init.INFO : Initialized TopicConnection Pool with Max Pool Size : ");
		stringBuilder.append(maxTopicPoolSize);
		stringBuilder.append(" , Max QueueConnection Pool Size : ");
		stringBuilder.append(maxQueuePoolSize);
		// Logged at warn level, so the pool sizes appear even where info output is filtered.
		log.warn(stringBuilder.toString());

		try {
			// Called only to create and cache the context in _jndiContext; the return value is not
			// needed here. A NamingException is logged, and init carries on with _jndiContext
			// still null.
			_getInitialContext();
		} catch (NamingException e) {
			log.fatal("Exception: ", e);
		}

		Properties properties = _mbean.getSystemProperties();

		if (log.isDebugEnabled()) {
			log.debug("HiPerfJMSManager.init: Setting properties --> " + properties.toString());
		}
		
		// Every configured property is copied into the JVM-wide system properties before the
		// factories are looked up and before warmup opens connections, so those steps run with the
		// properties in place. An existing system property with the same name is overwritten.
		for (Iterator it = properties.keySet().iterator(); it.hasNext(); ) {
			String name = (String) it.next();
			String value = (String) properties.get(name);
			System.setProperty(name, value);
		}

		// The factories go into _tcfCache and _qcfCache before warmup, which is the first step
		// that opens connections.
		_initConnectionFactories();

		// Runs last, after the pools, context and factories all exist. A failure there propagates
		// out of init as a RuntimeException.
		warmup();
	}

	/**
	 * For each configured broker, borrows poolSize topic sessions and poolSize topic connections
	 * and holds them all until the first loop ends, then returns them pair by pair. The queue side
	 * repeats this with its own size. With a topic pool size of 3, three sessions and three
	 * connections are out at once before any goes back. A pool size of 0 skips that phase.
	 */
	private void warmup() {
		Collection<com.galtaren.jmsx.JMSBroker> brokers = _mbean.getBrokerList();
		for (Iterator<com.galtaren.jmsx.JMSBroker> bit = brokers.iterator(); bit.hasNext();) {
			com.galtaren.jmsx.JMSBroker broker = bit.next();
			String brokerName = broker.getShortName();
			try {
				int tps = broker.getTopicConnectionFactory_poolSize();
				int qps = broker.getQueueConnectionFactory_poolSize();
				ArrayList connections = new ArrayList();
				ArrayList sessions = new ArrayList();
				if (log.isInfoEnabled()) {
					log.info("HiPerfJMSManager.warmup: Warming up: " + brokerName + " with " + tps
							+ " Topic connections and sessions.");
				}
				// A failure in the topic phase is logged and does not stop the queue phase for the
				// same broker.
				try {
					for (int i = 0; i < tps; i++) {
						javax.jms.TopicSession s = _topicSessionPool.borrowTopicSession(brokerName);
						sessions.add(s);
						javax.jms.TopicConnection c = _topicConnectionPool.borrowConnection(brokerName);
						connections.add(c);
					}
					for (int i = 0; i < tps; i++) {
						javax.jms.TopicConnection c = (javax.jms.TopicConnection) connections.get(i);
						javax.jms.TopicSession s = (javax.jms.TopicSession) sessions.get(i);
						_topicConnectionPool.returnConnection(brokerName, c);
						_topicSessionPool.returnTopicSession(brokerName, s);
					}
				} catch (javax.jms.JMSException e) {
					_logJMSException(e);
				} catch (Exception e) {
					log.error("Exception: ", e);
				}

				// The lists are reused by the queue phase, which reads indices 0 to qps-1, so the
				// topic entries must be gone first.
				connections.clear();
				sessions.clear();

				if (log.isInfoEnabled()) {
					log.info("HiPerfJMSManager.warmup: Warming up: " + brokerName + " with " + qps
							+ " Queue connections and sessions.");
				}
				try {
					for (int i = 0; i < qps; i++) {
						javax.jms.QueueSession s = _queueSessionPool.borrowQueueSession(brokerName);
						sessions.add(s);
						javax.jms.QueueConnection c = _queueConnectionPool.borrowConnection(brokerName);
						connections.add(c);
					}
					for (int i = 0; i < qps; i++) {
						javax.jms.QueueConnection c = (javax.jms.QueueConnection) connections.get(i);
						javax.jms.QueueSession s = (javax.jms.QueueSession) sessions.get(i);
						_queueConnectionPool.returnConnection(brokerName, c);
						_queueSessionPool.returnQueueSession(brokerName, s);
					}
				} catch (javax.jms.JMSException e) {
					_logJMSException(e);
				} catch (Exception e) {
					log.error("Exception: ", e);
				}

			} catch (Exception e) {
				log.error("JMSManager.init: ", e);

				// Only failures outside the two inner try blocks reach here, such as reading the
				// pool sizes. They abort warmup for every remaining broker and, through init, the
				// creation of the singleton. Only the message text is kept in the new exception.
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	/**
	 * Order matters. Subscriptions are removed first, which closes their consumers and returns
	 * their sessions. The method then waits until every borrowed topic and queue session has been
	 * returned, and only then closes the session pools before the connection pools that the
	 * sessions were created from.
	 */
	private void stop() {

		// If there are subscribers, close them
		if (log.isInfoEnabled()) {
			log.info("HiPerfJMSManager.stop: Closing all subscribers.");
		}

		// ConcurrentHashMap iterators tolerate the removals that _removeSubscriber makes while
		// this loop runs, so the listeners present at the start are each visited.
		for (MessageListener listener : _subscribers.keySet()) {
			_removeSubscriber(listener);
		}

		try {
			if (log.isInfoEnabled()) {
				log.info("HiPerfJMSManager.stop: Closing all sesions.");
				log.info("HiPerfJMSManager.stop: topics - active=" + _topicSessionPool.getNumActive() + " idle="
						+ _topicSessionPool.getNumIdle());
				log.info("HiPerfJMSManager.stop: queues - active=" + _queueSessionPool.getNumActive() + " idle="
						+ _queueSessionPool.getNumIdle());
			}
			// This polls every 100 ms with no timeout, and interrupts are swallowed. Shutdown
			// blocks until every session still borrowed by a sender has been handed back.
			while (_topicSessionPool.getNumActive() != 0 || _queueSessionPool.getNumActive() != 0) {
				log.info("HiPerfJMSManager.stop: topics - active=" + _topicSessionPool.getNumActive());
				log.info("HiPerfJMSManager.stop: queues - active=" + _queueSessionPool.getNumActive());
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}

			}
			log.info("HiPerfJMSManager.stop: topics - active=" + _topicSessionPool.getNumActive());
			log.info("HiPerfJMSManager.stop: queues - active=" + _queueSessionPool.getNumActive());
			_topicSessionPool.close();
			_queueSessionPool.close();

			if (log.isInfoEnabled()) {
				log.info("HiPerfJMSManager.stop: Closing all connections.");
				log.info("HiPerfJMSManager.stop: topics - active=" + _topicConnectionPool.getNumActive() + " idle="
						+ _topicConnectionPool.getNumIdle());
				log.info("HiPerfJMSManager.stop: queues - active=" + _queueConnectionPool.getNumActive() + " idle="
						+ _queueConnectionPool.getNumIdle());
			}
			_topicConnectionPool.close();
			_queueConnectionPool.close();

		} catch (javax.jms.JMSException e) {
			// Failures while closing the pools are only logged, so _stopInstance still clears the
			// singleton afterwards.
			_logJMSException(e);
		} catch (Exception e) {
			log.error("Exception: ", e);
		}
	}

	public TopicConnectionPool getTopicConnectionPool() {
		return _topicConnectionPool;
	}

	public TopicSessionPool getTopicSessionPool() {
		return _topicSessionPool;
	}

	public QueueSessionPool getQueueSessionPool() {
		return _queueSessionPool;
	}

	public QueueConnectionPool getQueueConnectionPool() {
		return _queueConnectionPool;
	}

	// ***** JMS METHODS BEGINS *****
	// Message types: 0 = text, 1 = object, 2 = map, 3 = bytes
	public TextMessage createTextMessage(String destination) throws JMSException {
		// Creating a message borrows a session only for the create call and returns it before the
		// caller fills or sends the message. The send then borrows a session again, which need not
		// be the same one.
		return createTextMessageForDestination(destination);
	}

	public TextMessage createTextMessageForDestination(String jndiDestination)
			throws JMSException {
		return (TextMessage) _createMessage(jndiDestination, TEXT_MESSAGE);
	}

	/**
	 * Only brokerId selects the session pool; the topic or queue name plays no part in creating
	 * the message. These variants return null instead of throwing when creation fails, because
	 * _createMessageForTopic and _createMessageForQueue swallow errors.
	 */
	public TextMessage createTextMessageForTopic(String brokerId, String topicName)
			throws JMSException {
		return (TextMessage) _createMessageForTopic(brokerId, TEXT_MESSAGE);
	}

	public TextMessage createTextMessageForQueue(String brokerId, String queueName)
			throws JMSException {
		return (TextMessage) _createMessageForQueue(brokerId, TEXT_MESSAGE);
	}

	public ObjectMessage createObjectMessage(String destinationJndiName)
			throws JMSException {
		return (ObjectMessage) _createMessage(destinationJndiName, OBJECT_MESSAGE);
	}

	public ObjectMessage createObjectMessageForTopic(String brokerId, String topicName)
			throws JMSException {
		return (ObjectMessage) _createMessageForTopic(brokerId, OBJECT_MESSAGE);
	}

	public ObjectMessage createObjectMessageForQueue(String brokerId, String queueName)
			throws JMSException {
		return (ObjectMessage) _createMessageForQueue(brokerId, OBJECT_MESSAGE);
	}

	public MapMessage createMapMessage(String jndiDestination) throws JMSException {
		return (MapMessage) _createMessage(jndiDestination, MAP_MESSAGE);
	}

	public MapMessage createMapMessageForTopic(String brokerId, String topicName)
			throws JMSException {
		return (MapMessage) _createMessageForTopic(brokerId, MAP_MESSAGE);
	}

	public MapMessage createMapMessageForQueue(String brokerId, String queueName)
			throws JMSException {
		return (MapMessage) _createMessageForQueue(brokerId, MAP_MESSAGE);
	}

	public BytesMessage createBytesMessage(String jndiDestination)
			throws JMSException {
		return (BytesMessage) _createMessage(jndiDestination, BYTES_MESSAGE);
	}

	public BytesMessage createBytesMessageForTopic(String brokerId, String topicName)
			throws JMSException {
		return (BytesMessage) _createMessageForTopic(brokerId, BYTES_MESSAGE);
	}

	public BytesMessage createBytesMessageForQueue(String brokerId, String queueName)
			throws JMSException {
		return (BytesMessage) _createMessageForQueue(brokerId, BYTES_MESSAGE);
	}

	/**
	 * Passing -1 for delivery mode, priority and time-to-live makes sendMessageToDestination take
	 * each value from the destination's JNDIEntry.
	 */
	public void sendMessage(String jndiDestination, Message message)
			throws JMSException {
		/*
		 * Note: this is NOT a standard JMS interface, added it here as a convenience.
		 */
		sendMessage(jndiDestination, message, -1, -1, -1);
	}

	/**
	 * Resets the broker's topic connections first, then its queue connections.
	 * resetTopicConnections and resetQueueConnections each do one half alone.
	 */
	public void resetConnections(String brokerId, String reason) {
		/*
		 *Note: this is NOT a standard JMS interface, added it here as a convenience.
		 */
		 _topicConnectionPool.resetAllConnections(brokerId, reason);
		_queueConnectionPool.resetAllConnections(brokerId, reason);
	}

	public void resetQueueConnections(String brokerId, String reason) {
		/*
		 *Note: this is NOT a standard JMS interface, added it here as a convenience.
		 */
		 
		_queueConnectionPool.resetAllConnections(brokerId, reason);
	}
	
	public void resetTopicConnections(String brokerId, String reason) {
		/*
		 *Note: this is NOT a standard JMS interface, added it here as a convenience.
		 */
		 
		_topicConnectionPool.resetAllConnections(brokerId, reason);
		
	}
	
	/**
	 * Sends a plain text body with the delivery mode, priority and time-to-live of the
	 * destination's JNDIEntry; there is no per-call override. _getDestinationElement throws
	 * JMSException for an unknown JNDI name before any session is borrowed.
	 */
	public void sendMessage(String jndiDestination, String message)
			throws JMSException {
		/*
		 * Note: this is NOT a standard JMS interface, added it here as a convenience.
		 */
		try {
			JNDIEntry destinationElement = _getDestinationElement(jndiDestination);
			String brokerId = destinationElement.getJmsBroker().getShortName();
			int deliveryMode = DeliveryMode.NON_PERSISTENT;
			int priority = Message.DEFAULT_PRIORITY;
			long timeToLive = 0; // Live default
			if (destinationElement != null) {
				deliveryMode = destinationElement.getDeliveryMode();
				priority = destinationElement.getPriority();
				timeToLive = destinationElement.getTimeToLive();
			}

			javax.jms.Destination d = _getDestination(jndiDestination);
			// A destination that is neither a Topic nor a Queue sends nothing, and the method
			// returns normally.
			if (d instanceof javax.jms.Topic) {
				TopicSession session = null;
				TopicPublisher publisher = null;
				try {
					session = _topicSessionPool.borrowTopicSession(brokerId);
					TextMessage txtMsg = session.createTextMessage();
					txtMsg.setText(message);
					publisher = session.createPublisher((Topic) d);
					_applyJMSProperties(null, txtMsg, log.isDebugEnabled());

					publisher.publish(txtMsg, deliveryMode, priority, timeToLive);
					if (isCollectionMetricsEnabled){
						updateTopicMetrics(jndiDestination,deliveryMode);
					}
					}  finally {
					// Runs whether or not publish succeeded: the publisher is closed and the
					// session goes back to the pool. The metric above counts only a publish that
					// returned.
					_closeMessageProducer(publisher);
					if (session != null) {
						_topicSessionPool.returnTopicSession(brokerId, session);
					}
				}
			} else if (d instanceof javax.jms.Queue) {
				QueueSession session = null;
				QueueSender sender = null;
				try {
					session = _queueSessionPool.borrowQueueSession(brokerId);
					TextMessage txtMsg = session.createTextMessage();
					txtMsg.setText(message);
					_applyJMSProperties(null, txtMsg, log.isDebugEnabled());
					sender = session.createSender((Queue) d);
					sender.send(txtMsg, deliveryMode, priority, timeToLive);
					if (isCollectionMetricsEnabled){
						updateQueueMetrics(jndiDestination,deliveryMode);
					}
					
				} finally {
					_closeMessageProducer(sender);
					if (session != null) {
						_queueSessionPool.returnQueueSession(brokerId, session);
					}
				}
			}
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			// Anything else, including the checked Exception declared by the pool borrow methods,
			// is wrapped in a JMSException. It carries the message, plus the stack trace when
			// debug is on.
			throw new JMSException(_stackTrace(e));
		}
	}

	/**
	 * Falls back to "*" both when the default broker is not configured and when it has no wildcard
	 * set.
	 */
	public String getTopicWildcardForDefaultBroker() {
		JMSBroker broker = _mbean.getBroker(this.getDefaultBrokerId());
		String topicWildcard = "*";
		if (broker != null) {
			topicWildcard = broker.getTopicWildcard();
			if (topicWildcard == null) {
				topicWildcard = "*";
			}
		}
		return topicWildcard;
	}

	/**
	 * Follows the same fallback rule as the wildcard, with "." as the default separator.
	 */
	public String getTopicSeparatorForDefaultBroker() {
		JMSBroker broker = _mbean.getBroker(this.getDefaultBrokerId());
		String topicSeparator = ".";
		if (broker != null) {
			topicSeparator = broker.getTopicSeparator();
			if (topicSeparator == null) {
				topicSeparator = ".";
			}
		}
		return topicSeparator;
	}

	/**
	 * Each of the three settings resolves on its own: -1 takes the JNDIEntry value, and anything
	 * else is used as given. With an entry of PERSISTENT, priority 4 and time-to-live 60000, a
	 * call with (-1, 7, -1) sends PERSISTENT, 7, 60000.
	 */
	public void sendMessageToDestination(String jndiDestination, Message message,
			int deliveryMode, int priority, long timeToLive) throws JMSException {
		try {
			JNDIEntry destinationElement = _getDestinationElement(jndiDestination);
			String brokerId = destinationElement.getJmsBroker().getShortName();
			javax.jms.Destination d = _getDestination(jndiDestination);
			boolean isDebug = log.isDebugEnabled();
			if (isDebug) {
				log.debug(new StringBuilder(200).append(
						"HiPerfJMSManager." + "sendMessageToDestination.DEBUG : "
								+ "Sending message to destination=").append(jndiDestination)
						.append(",message=").append(message).append(",brokerId=").append(
								brokerId).append(",destinationType=").append(d).append(
								",deliveryMode=").append(deliveryMode).append(",priority=")
						.append(priority).append(",timeToLive=").append(timeToLive).append(
								",JNDIEntry=").append(destinationElement).toString());
			}

			if (destinationElement != null) {
				deliveryMode = (deliveryMode == -1 ? destinationElement.getDeliveryMode()
						: deliveryMode);
				priority = (priority == -1 ? destinationElement.getPriority() : priority);
				timeToLive = (timeToLive == -1 ? destinationElement.getTimeToLive()
						: timeToLive);
			} else { // Default values if jndi is not given
				deliveryMode = (deliveryMode == -1 ? DeliveryMode.NON_PERSISTENT : deliveryMode);
				priority = (priority == -1 ? Message.DEFAULT_PRIORITY : priority);
				timeToLive = (timeToLive == -1 ? 0 : timeToLive);
			}

			// The topic and queue paths differ only in producer type. Both apply properties with a
			// null map, send, count the send under the JNDI name, then close the producer and
			// return the session in finally.
			if (d instanceof javax.jms.Topic) {
				TopicSession session = null;
				TopicPublisher publisher = null;
				try {
					Topic topic = (Topic) d;
					session = _topicSessionPool.borrowTopicSession(brokerId);
					publisher = session.createPublisher(topic);
					_applyJMSProperties(null, message, isDebug);
					publisher.publish(message, deliveryMode, priority, timeToLive);
					if (isCollectionMetricsEnabled){
						updateTopicMetrics(jndiDestination,deliveryMode);
					}
					
				}  finally {
					_closeMessageProducer(publisher);
					if (session != null) {
						_topicSessionPool.returnTopicSession(brokerId, session);
					}
				}
			} else if (d instanceof javax.jms.Queue) {
				QueueSession session = null;
				QueueSender publisher = null;
				try {
					Queue queue = (Queue) d;
					session = _queueSessionPool.borrowQueueSession(brokerId);
					publisher = session.createSender(queue);
					_applyJMSProperties(null, message, isDebug);
					publisher.send(message, deliveryMode, priority, timeToLive);
					if (isCollectionMetricsEnabled){
						updateQueueMetrics(jndiDestination,deliveryMode);
					}
				}  finally {
					_closeMessageProducer(publisher);
					if (session != null) {
						_queueSessionPool.returnQueueSession(brokerId, session);
					}
				}
			}
			if (isDebug) {
				log.debug(new StringBuilder(200).append(
						"HiPerfJMSManager." + "sendMessageToDestination.DEBUG : "
								+ "Sent message to destination=").append(jndiDestination)
						.append(",message=").append(message).append(",brokerId=").append(
								brokerId).append(",destinationType=").append(d).append(
								",deliveryMode=").append(deliveryMode).append(",priority=")
						.append(priority).append(",timeToLive=").append(timeToLive).append(
								",JNDIEntry=").append(destinationElement).toString());
			}
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		}
	}

	/**
	 * Works from a Destination object rather than a JNDI name; brokerId alone chooses which
	 * session pool supplies the session.
	 */
	public void sendMessageToDestination(String brokerId, Destination d,
			Message message, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		try {
			boolean isDebug = log.isDebugEnabled();
			if (isDebug) {
				log.debug(new StringBuilder(200).append(
						"HiPerfJMSManager." + "sendMessageToDestination.DEBUG : "
								+ "Sending message. destination=").append(d).append(
						",brokerId=").append(brokerId).append(",message=").append(message)
						.append(",deliveryMode=").append(deliveryMode).append(
								",priority=").append(priority).append(",timeToLive=")
						.append(timeToLive).toString());
			}

			if (d instanceof javax.jms.Topic) {
				String topicName = ((Topic) d).getTopicName();
				if (isDebug) {
					log
							.debug("HiPerfJMSManager.sendMessageToDestination: topic="
									+ topicName + " message=" + message + " deliveryMode="
									+ deliveryMode + " priority=" + priority
									+ " timeToLive=" + timeToLive);
				}

				JNDIEntry di = null;
				// A temporary topic skips the configuration lookup, so any -1 falls to
				// NON_PERSISTENT, default priority and time-to-live 0. Other topics look up an
				// entry by provider topic name through getDestinationInfo, the same lookup other
				// methods use with JNDI names.
				if (!(d instanceof javax.jms.TemporaryTopic)) {
					di = getDestinationInfo(topicName);
				} else {
					if (isDebug) {
						log
								.debug("HiPerfJMSManager.sendMessageToDestination: "
										+ topicName + " is an instanceof TemporaryTopic");
					}
				}
				if (di != null) {
					deliveryMode = (deliveryMode == -1 ? di.getDeliveryMode()
							: deliveryMode);
					priority = (priority == -1 ? di.getPriority() : priority);
					timeToLive = (timeToLive == -1 ? di.getTimeToLive() : timeToLive);
				} else { // Default values if jndi is not given
					deliveryMode = (deliveryMode == -1 ? DeliveryMode.NON_PERSISTENT
							: deliveryMode);
					priority = (priority == -1 ? Message.DEFAULT_PRIORITY : priority);
					timeToLive = (timeToLive == -1 ? 0 : timeToLive);
				}
				TopicSession session = null;
				TopicPublisher publisher = null;
				try {
					Topic topic = (Topic) d;
					session = _topicSessionPool.borrowTopicSession(brokerId);
					publisher = session.createPublisher(topic);
					_applyJMSProperties(null, message, isDebug);
					publisher.publish(message, deliveryMode, priority, timeToLive);
					if (isCollectionMetricsEnabled){
						// Counted under the provider topic name. The JNDI-name overload counts
						// under the JNDI name, and the broker/name methods under brokerId + "$~~%"
						// + name.
						updateTopicMetrics(topicName, deliveryMode);
					}
				}  finally {
					_closeMessageProducer(publisher);
					if (session != null) {
						_topicSessionPool.returnTopicSession(brokerId, session);
					}
				}
			} else if (d instanceof javax.jms.Queue) {
				String queueName = ((Queue) d).getQueueName();
				
				JNDIEntry di = null;				
				// Unlike the topic branch, the queue branch consults configuration only if at
				// least one value is -1. With all three given, no lookup happens.
				if (deliveryMode == -1 || priority == -1 || timeToLive == -1) {
					
					if (!(d instanceof javax.jms.TemporaryQueue)){
						di = getDestinationInfo(queueName);
					}
					else
					{						
						if (isDebug) {
							log.debug("HiPerfJMSManager.sendMessageToDestination: " + queueName + " is an instanceof TemporaryQueue");
						}
					}
					if (di != null) {
						deliveryMode = (deliveryMode == -1 ? di.getDeliveryMode()	: deliveryMode);
						priority = (priority == -1 ? di.getPriority() : priority);
						timeToLive = (timeToLive == -1 ? di.getTimeToLive() : timeToLive);
					} else { // Default values if jndi is not given
						deliveryMode = (deliveryMode == -1 ? DeliveryMode.NON_PERSISTENT : deliveryMode);
						priority = (priority == -1 ? Message.DEFAULT_PRIORITY : priority);
						timeToLive = (timeToLive == -1 ? 0 : timeToLive);
					}
				}
				
				if (isDebug) {
					log.debug(new StringBuilder().append("HiPerfJMSManager._sendMessage: queue=").append(queueName)
								.append(" message=").append(message)
								.append(" type=").append(" deliveryMode=")
								.append(deliveryMode).append(" priority=").append(priority)
								.append(" timeToLive=").append(timeToLive).toString());
				}
				QueueSession session = null;
				QueueSender publisher = null;
				try {
					Queue queue = (Queue) d;
					session = _queueSessionPool.borrowQueueSession(brokerId);
					publisher = session.createSender(queue);
					_applyJMSProperties(null, message, isDebug);
					publisher.send(message, deliveryMode, priority, timeToLive);
					if (isCollectionMetricsEnabled){
						updateQueueMetrics(queueName, deliveryMode);
					}
				}  finally {
					_closeMessageProducer(publisher);
					if (session != null) {
						_queueSessionPool.returnQueueSession(brokerId, session);
					}
				}
			}
			if (isDebug) {
				log.debug(new StringBuilder(200).append(
						"HiPerfJMSManager." + "sendMessageToDestination.DEBUG : "
								+ "Sent message. destination=").append(d).append(
						",brokerId=").append(brokerId).append(",message=").append(message)
						.append(",deliveryMode=").append(deliveryMode).append(
								",priority=").append(priority).append(",timeToLive=")
						.append(timeToLive).toString());
			}
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		}
	}

	/**
	 * Same as sendMessageToDestination, with the same -1 rule for each setting.
	 */
	public void sendMessage(String jndiDestination, Message message, int deliveryMode,
			int priority, long timeToLive) throws JMSException {
		sendMessageToDestination(jndiDestination, message, deliveryMode, priority, timeToLive);
	}

	/**
	 * Routing goes through JMSManager.getInstance(), not necessarily this object. Precedence is
	 * JNDI destination (with sub-topic if present), then Destination, then topic, then queue. If
	 * none is set, nothing is sent. JMS errors go to the descriptor's handleError instead of being thrown.
	 */
	public void sendMessage(MessageDescriptor descriptor) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("JMSManager.send(descriptor): Sending message to --> "
						+ descriptor.toString());
			}
			// A sub-topic is honoured only together with a JNDI name. On that route the
			// descriptor's delivery mode, priority and time-to-live are ignored and the entry's
			// values apply.
			if (descriptor.getJndiDestination() != null) {
				if (descriptor.getSubTopic() != null) {
					JMSManager.getInstance().sendMessageToSubTopic(
							descriptor.getJndiDestination(), descriptor.getSubTopic(),
							descriptor.getJMSMessage());
				} else {
					JMSManager.getInstance().sendMessage(descriptor
							.getJndiDestination(), descriptor.getJMSMessage(), descriptor
							.getDeliveryMode(), descriptor.getPriority(), descriptor
							.getTimeToLive());
				}
			} else if (descriptor.getDestination() != null) {
				((HiPerfJMSManager) JMSManager.getInstance()).sendMessageToDestination(descriptor
						.getBrokerId(), descriptor.getDestination(), descriptor.getJMSMessage(),
						descriptor.getDeliveryMode(), descriptor.getPriority(), descriptor
						.getTimeToLive());
			} else if (descriptor.getTopic() != null) {
				// The broker/name sends take their settings from the entry matched by broker and
				// name, so the descriptor's delivery mode, priority and time-to-live are not
				// passed along.
				JMSManager.getInstance().sendMessageToTopic(descriptor
						.getBrokerId(), descriptor.getTopic(), descriptor.getJMSMessage());
			} else if (descriptor.getQueue() != null) {
				JMSManager.getInstance().sendMessageToQueue(descriptor
						.getBrokerId(), descriptor.getQueue(), descriptor.getJMSMessage());
			}
		} catch (javax.jms.JMSException e) {
			// Only JMSException is caught here. A runtime exception reaches the caller, such as a
			// ClassCastException on the Destination branch if JMSManager.getInstance() is not a
			// HiPerfJMSManager. A failure inside handleError is logged, not rethrown.
			_logJMSException(e);
			try {
				descriptor.handleError(e);
			} catch (Exception e1) {
				log.error("JMSManager.sendMessage: " + e.getMessage(), e);
			}
		}	
	}

	/**
	 * Unlike the default-broker variants, there is no fallback. If _mbean.getBroker returns null
	 * for the id, this throws NullPointerException, and a separator configured as null is returned
	 * as null.
	 */
	public String getTopicSeparatorForBroker(String brokerId) {
		return _mbean.getBroker(brokerId).getTopicSeparator();
	}

	public String getTopicWildcardForBroker(String brokerId) {
		return _mbean.getBroker(brokerId).getTopicWildcard();
	}

	public void sendMessageToSubTopic(String jndiDestination, String subTopicName,
			Message message) throws JMSException {
		/*
		 * Note: this is NOT a standard JMS interface, added it here as a convenience.
		 */
		boolean isDebug = log.isDebugEnabled();
		if (isDebug) {
			log.debug("HiPerfJMSManager.sendMessageToSubTopic: " + jndiDestination + ':'
					+ subTopicName);
		}
		// A null or empty sub-topic sends to the base destination through the two-argument
		// sendMessage. That passes -1 for every setting and so ends with the same entry values.
		if (subTopicName == null || subTopicName.length() == 0) {
			sendMessage(jndiDestination, message);
			return;
		}
		JNDIEntry destinationElement = _mbean.getDestination(jndiDestination);
		if (destinationElement == null) {
			String msg = "XML Configuration for topic with JndiName: " + jndiDestination
					+ " not found.";
			log.error("HiPerfJMSManager.sendMessage: " + msg);
			throw new JMSException(msg);
		}
		int deliveryMode = destinationElement.getDeliveryMode();
		int priority = destinationElement.getPriority();
		long timeToLive = destinationElement.getTimeToLive();
		// Throws JMSException if the JNDI name resolves to a queue or to anything other than a
		// Topic. Only the topic's name is used from it.
		Topic topic = _getTopicDestination(jndiDestination);
		JMSBroker brokerElement = destinationElement.getJmsBroker();
		String brokerId = brokerElement.getShortName();

		String topicSeparator = brokerElement.getTopicSeparator();
		String topicWildcard = brokerElement.getTopicWildcard();
		// create sub topic, then send a message to that topic
		if (subTopicName != null && !subTopicName.equalsIgnoreCase("")) {
			// The leading '/' makes the loop below emit a separator before the first segment: "us"
			// becomes "/us" and then "ORDERS.us". A sub-topic that already starts with '/' is left
			// alone.
			if (!subTopicName.startsWith("/")) {
				subTopicName = '/' + subTopicName;
			}
		} else {
			subTopicName = "";
		}

		// Every other character is copied as it is, so a separator character already written into
		// the sub-topic passes through untranslated.
		StringBuilder buff = new StringBuilder(topic.getTopicName());
		for (int i = 0; i < subTopicName.length(); i++) {
			char ch = subTopicName.charAt(i);
			switch (ch) {
			case '/':
				buff.append(topicSeparator);
				break;
			case '*':
				buff.append(topicWildcard);
				break;
			default:
				buff.append(ch);
				break;
			}
		}
		TopicSession topicSession = null;
		TopicPublisher topicPublisher = null;
		try {
			topicSession = _topicSessionPool.borrowTopicSession(brokerId);

			// The composed name is resolved on the borrowed session through _createTopic, and the
			// publisher is built on that same session.
			topic = _createTopic(topicSession, buff.toString());
			topicPublisher = topicSession.createPublisher(topic);
			_applyJMSProperties(null, message, isDebug);

			topicPublisher.publish(message, deliveryMode, priority, timeToLive);		
			if (isCollectionMetricsEnabled){
				// Counted per composed name, brokerId + "$~~%" + the full topic name, so each
				// distinct sub-topic gets its own counter.
				updateTopicMetrics(new StringBuilder(50).append(destinationElement
					.getJmsBroker().getShortName()).append("$~~%").append(topic.getTopicName()).toString(),deliveryMode);
			}
			if (isDebug) {
				log.debug("HiPerfJMSManager.sendMessageToSubTopic: " + jndiDestination
						+ ':' + subTopicName + ':' + buff.toString() + ':'
						+ message.toString());
			}
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		} finally {
			_closeMessageProducer(topicPublisher);
			if (topicSession != null) {
				_topicSessionPool.returnTopicSession(brokerId, topicSession);
			}
		}

	}

	/**
	 * Returns null for an unknown name. Several callers pass provider names here, not only JNDI
	 * names.
	 */
	public JNDIEntry getDestinationInfo(String destination) {
		return _mbean.getDestination(destination);
	}

	/**
	 * Checks the cache first; on a miss, the JNDI lookup result is cached under the name. Two
	 * threads that miss at once both look up, and the later put replaces the earlier one. A
	 * NamingException is logged and becomes a JMSException.
	 */
	private javax.jms.Destination _getDestination(String jndiName)
			throws JMSException {
		javax.jms.Destination destination = _destCache
				.get(jndiName);
		if (destination != null) {
			return destination;
		}
		try {
			destination = (javax.jms.Destination) _jndiContext.lookup(jndiName);
			_destCache.put(jndiName, destination);
		} catch (NamingException e) {
			log.error("Exception: ", e);
			throw new JMSException("Naming exception when trying to retrieve destination: "
					+ jndiName + ". " + _stackTrace(e));
		}
		return destination;
	}

	/**
	 * The cache entry is dropped first, so even when unbind fails and is only logged, the next
	 * _getDestination looks the name up in JNDI again.
	 */
	public void removeDestination(String jndiName) {
		_destCache.remove(jndiName); 
		try	{
			_jndiContext.unbind(jndiName);	
		}catch(NamingException e) {
					log.error("Exception: ", e);
		}
	}
	
	/**
	 * Settings come from the entry found by broker and provider name; when none matches, they are
	 * NON_PERSISTENT, default priority and time-to-live 0. There are no per-call overrides, and
	 * the Topic is resolved on the borrowed session through _createTopic.
	 */
	public void sendMessageToTopic(String brokerId, String topicName, Message message)
			throws JMSException {
		boolean isDebug = log.isDebugEnabled();
		
		if (isDebug) {
			log.debug("HiPerfJMSManager.sendMessageToTopic: " + brokerId + ':'
					+ topicName + ':' + message);
		}
		JNDIEntry destinationElement = _mbean
				.getJmsNameJNDIEntry(brokerId, topicName);

		int deliveryMode = DeliveryMode.NON_PERSISTENT;
		int priority = Message.DEFAULT_PRIORITY;
		long timeToLive = 0;

		if (destinationElement != null) {
			deliveryMode = destinationElement.getDeliveryMode();
			priority = destinationElement.getPriority();
			timeToLive = destinationElement.getTimeToLive();
		}
		TopicSession session = null;
		TopicPublisher publisher = null;
		try {
			session = _topicSessionPool.borrowTopicSession(brokerId);
			Topic topic = _createTopic(session, topicName);
			publisher = session.createPublisher(topic);

			// The measured span covers property application, publish and the metric update, and it
			// is logged only in debug.
			long start = System.currentTimeMillis();
			_applyJMSProperties(null, message, isDebug);
			
			publisher.publish(message, deliveryMode, priority, timeToLive);
				
			if (isCollectionMetricsEnabled){
				updateTopicMetrics(new StringBuilder(50).append(brokerId).append("$~~%")
				.append(topic.getTopicName()).toString(), DeliveryMode.NON_PERSISTENT);
			}
			long end = System.currentTimeMillis();

			if (isDebug) {
				log
						.debug("HiPerfJMSManager.sendMessageToTopic: took " + (end - start)
								+ "ms.");	
			}
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		} finally {
			_closeMessageProducer(publisher);

			if (session != null) {
				_topicSessionPool.returnTopicSession(brokerId, session);	
			}
		}
	}

	/**
	 * Queue counterpart of sendMessageToTopic, with the same settings rule. The queue is resolved
	 * on the borrowed session through _createQueue.
	 */
	public void sendMessageToQueue(String brokerId, String queueName, Message message)
			throws JMSException {
		boolean isDebug = log.isDebugEnabled();
		if (isDebug) {
			log.debug("HiPerfJMSManager.sendMessageToQueue: " + brokerId + ':'
					+ queueName + ':' + message);
		}
		JNDIEntry destinationElement = _mbean
				.getJmsNameJNDIEntry(brokerId, queueName);
		int deliveryMode = DeliveryMode.NON_PERSISTENT;
		int priority = Message.DEFAULT_PRIORITY;
		long timeToLive = 0;

		if (destinationElement != null) {
			deliveryMode = destinationElement.getDeliveryMode();
			priority = destinationElement.getPriority();
			timeToLive = destinationElement.getTimeToLive();
		}
		QueueSession session = null;
		QueueSender sender = null;
		try {
			session = _queueSessionPool.borrowQueueSession(brokerId);
			Queue queue = _createQueue(session, queueName);
			
			sender = session.createSender(queue);
			_applyJMSProperties(null, message, isDebug);
			sender.send(message, deliveryMode, priority, timeToLive);
			if (isCollectionMetricsEnabled){
				updateQueueMetrics(new StringBuilder(50).append(brokerId).append("$~~%").append(queue.getQueueName()).toString(),DeliveryMode.NON_PERSISTENT);
			}
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		} finally {
			_closeMessageProducer(sender);
			if (session != null) {
				_queueSessionPool.returnQueueSession(brokerId, session);
			}
		}
	}

	/**
	 * Looks the name up in _topicsCache first; otherwise the given session creates the Topic,
	 * which is returned either way.
	 */
	private Topic _createTopic(TopicSession topicSession, String topicName)
			throws JMSException {
		Topic topic = _topicsCache.get(topicName);
		if (topic == null) {
			topic = topicSession.createTopic(topicName);
			if (_topicsCache.get(topicName) != null){
				_topicsCache.put(topicName, topic);
			}
			
		}
		return topic;
	}

	/**
	 * Queue counterpart of _createTopic. Being public, it accepts a session that a caller obtained
	 * from borrowQueueSession.
	 */
	public Queue _createQueue(QueueSession queueSession, String queueName)
			throws JMSException {
		Queue queue = _queuesCache.get(queueName);
		if (queue == null) {
			queue = queueSession.createQueue(queueName);
			if (_queuesCache.get(queueName) != null){
				_queuesCache.put(queueName, queue);
			}

		}
		return queue;
	}

		/**
		 * Any non-Topic result, such as a Queue bound under that JNDI name, is reported as "not
		 * found". A failed lookup already throws from _getDestination.
		 */
		private Topic _getTopicDestination(String jndiName)throws JMSException {
		Destination d = _getDestination(jndiName);
		if (d != null && d instanceof Topic) {
			return (Topic) d;
		} else {
			throw new JMSException("Topic: " + jndiName + " not found.");
		}
	}

	// ***** JMS METHODS ENDS *****

	public String getDefaultBrokerId() {
		// If _mbean.getDefaultBroker() returns null because no default broker is configured, this
		// throws NullPointerException.
		return _mbean.getDefaultBroker().getShortName();
	}

	// Looks the destination up in JNDI
	public Destination getDestination(String jndiName) throws NamingException {
		// Converts the JMSException from _getDestination back into a NamingException, keeping only
		// its message text, plus the stack trace in debug.
		try {
			return _getDestination(jndiName);
		} catch (JMSException e) {
			throw new NamingException(_stackTrace(e));
		}
	}

	// ***** Subscriber methods BEGINS *****

	public void setMessageListenerForDestination(String jndiDestination,
			MessageListener listener, String messageSelector) throws JMSException {
		// flowToDisk defaults to false.
		setMessageListenerForDestination(jndiDestination, listener, messageSelector,
				false);
	}
	
	/**
	 * The subscription is recorded under the entry's provider name (getJmsName), not the JNDI
	 * name. A later resubscription through setListeners therefore goes through
	 * setMessageListenerForTopic or setMessageListenerForQueue by broker and provider name. The
	 * borrowed session passes to the subscription and is not returned here.
	 */
	public void setMessageListenerForDestination(String jndiDestination, MessageListener listener, String messageSelector, boolean flowToDisk) throws javax.jms.JMSException {
		JNDIEntry destinationElement = _getDestinationElement(jndiDestination);
		String brokerId = destinationElement.getJmsBroker().getShortName();
		javax.jms.Destination d = _getDestination(jndiDestination);
		try {
			if (d instanceof javax.jms.Topic) {
				javax.jms.TopicSession ts = _topicSessionPool.borrowTopicSession(brokerId);
				updateAndAttachTopicListener(brokerId,
						destinationElement.getJmsName(), listener, messageSelector,
						flowToDisk, ts, (Topic) d);
			} else if (d instanceof javax.jms.Queue) {
				javax.jms.QueueSession qs = _queueSessionPool.borrowQueueSession(brokerId);

				Queue q = (Queue) d;
				if (log.isDebugEnabled()) {
					log
							.debug("HiPerfJMSManager.setMessageListenerForDestination: Create a subscriber for queue: "
									+ jndiDestination);
				}
				updateAndAttachQueueListener(brokerId, destinationElement.getJmsName(),
						listener, messageSelector, qs, q);
			}
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		}
	}

	/**
	 * Records the subscription under the destination's provider name, always with flow-to-disk
	 * off. Each branch borrows its own session, which stays with the subscription.
	 */
	public void setMessageListenerForDestination(String brokerId, javax.jms.Destination d, MessageListener listener, String messageSelector) throws javax.jms.JMSException {
		try {
			if (d instanceof javax.jms.Topic) {
				javax.jms.TopicSession ts = _topicSessionPool.borrowTopicSession(brokerId);
				Topic t = (Topic) d;
				if (log.isDebugEnabled()) {
					log.debug("HiPerfJMSManager.setMessageListenerForDestination: Create a subscriber for topic: " + t.getTopicName());
				}
				updateAndAttachTopicListener(brokerId, t.getTopicName(), listener, messageSelector, false, ts, t);
			}
			if (d instanceof javax.jms.Queue) {
				javax.jms.QueueSession qs = _queueSessionPool.borrowQueueSession(brokerId);

				Queue q = (Queue) d;
				if (log.isDebugEnabled()) {
					log
							.debug("HiPerfJMSManager.setMessageListenerForDestination: Create a subscriber for queue: "
									+ q.getQueueName());
				}
				updateAndAttachQueueListener(brokerId, q.getQueueName(), listener, messageSelector, qs, q);
			}
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		}
	}

	public void setMessageListenerForTopic(String brokerId, String topicName,
			MessageListener listener, String messageSelector) throws JMSException {
		setMessageListenerForTopic(brokerId, topicName, listener, messageSelector, false);
	}

	/**
	 * Borrows one session, resolves the topic on it with _createTopic, and hands both to
	 * updateAndAttachTopicListener, which keeps the session for the subscription's lifetime.
	 */
	public void setMessageListenerForTopic(String brokerId, String topicName,
			MessageListener listener, String messageSelector,boolean flowToDisk)
			throws JMSException {
		try {
			TopicSession ts = _topicSessionPool.borrowTopicSession(brokerId);
			Topic t = _createTopic(ts, topicName);
			updateAndAttachTopicListener(brokerId, topicName, listener,
					messageSelector, flowToDisk, ts, t);
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		}
	}

	private void updateAndAttachTopicListener(String brokerId, String topicName,
			MessageListener listener, String messageSelector, boolean flowToDisk,
			javax.jms.TopicSession ts, Topic t) throws JMSException {
		// Flow-to-disk is switched on only for progress.message.jclient.Session and
		// ReliableTopicSession sessions. For any other session type nothing is set, although the
		// flag is still stored with the subscription. A failure is logged, and the subscriber is
		// still created.
		if (flowToDisk == true) {

			try {
				// 1 = flow to disk on
				if (ts instanceof progress.message.jclient.Session) {
					progress.message.jclient.Session progressSession = (progress.message.jclient.Session) ts;
					progressSession.setFlowToDisk(1);
					log
							.warn("HiPerfJMSManager.updateAndAttachTopicListener.INFO - Setting Session : "
									+ progressSession + " with flowToDisk = ON");
				} else if (ts instanceof ReliableTopicSession) {
					((ReliableTopicSession) ts)
							.setFlowToDisk(1);
					log
							.warn("HiPerfJMSManager.updateAndAttachTopicListener.INFO - Setting Reliable Session : "
									+ ts + " with flowToDisk = ON");
				}
			} catch (Exception e) {
				log
						.error(
								"HiPerfJMSManager.updateAndAttachTopicListener.ERROR - Unable to setFlowToDisk. ",
								e);
			}

		}
		if (log.isDebugEnabled()) {
			log
					.debug("HiPerfJMSManager.updateAndAttachTopicListener: Create a subscriber for broker: "
							+ brokerId + " topic: " + topicName);
		}
		// The session borrowed by the caller now belongs to this subscription and is returned only
		// by _removeSubscriber, or here at once if the subscriber cannot be created.
		TopicSubscriber consumer;
		try {
			// The third argument is noLocal=false, so messages published over the same connection
			// are still delivered to this subscriber.
			consumer = ts.createSubscriber(t, messageSelector, false);
		} catch (JMSException e) {
			_topicSessionPool.returnTopicSession(brokerId, ts);
			throw e;
		}
		// The listener is attached before _addSubscriber records the subscription together with
		// its selector.
		consumer.setMessageListener(listener);
		_addSubscriber(brokerId, listener, topicName, ts, consumer, flowToDisk);
	}

	/**
	 * Queue counterpart of setMessageListenerForTopic; queues have no flow-to-disk option.
	 */
	public void setMessageListenerForQueue(String brokerId, String queueName, MessageListener listener, String messageSelector) throws JMSException {
		try {
			QueueSession qs = _queueSessionPool.borrowQueueSession(brokerId);
			Queue q = _createQueue(qs, queueName);
			if (log.isDebugEnabled()) {
				log.debug("HiPerfJMSManager.setMessageListenerForDestination: Create a subscriber for queue: " + queueName);
			}
			updateAndAttachQueueListener(brokerId, queueName, listener, messageSelector, qs, q);
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		}
	}

	/**
	 * If the receiver cannot be created, the session goes back to the pool at once, as on the
	 * topic path. Otherwise it stays with the subscription until _removeSubscriber.
	 */
	private void updateAndAttachQueueListener(String brokerId, String queueName,
			MessageListener listener, String messageSelector, javax.jms.QueueSession qs,
			Queue q) throws JMSException {
		QueueReceiver qr;
		try {
			qr = qs.createReceiver(q, messageSelector);
		} catch (JMSException e) {
			_queueSessionPool.returnQueueSession(brokerId, qs);
			throw e;
		}
		qr.setMessageListener(listener);
		_addSubscriber(brokerId, listener, queueName, qs, qr, false);
	}

	/**
	 * Removes every subscription the listener holds, across all brokers and destinations, and
	 * returns their sessions. A listener with no subscriptions is only logged.
	 */
	public void unsubscribe(MessageListener listener) {
		_removeSubscriber(listener);
	}

	// ***** Subscriber methods ENDS *****

	public javax.jms.TopicConnectionFactory getTopicConnectionFactoryForBroker(
			String brokerId) {
		// Returns null when the broker is unknown or when its factory lookup failed in
		// initConnectionFactoriesForBroker.
		return _tcfCache.get(brokerId);
	}

	public QueueConnectionFactory getQueueConnectionFactoryForBroker(String brokerId) {
		return _qcfCache.get(brokerId);
	}

	// ***** COMMON SRVC BEGINS *****

	Context _jndiContext = null;

	/**
	 * Synchronized so that concurrent first calls build a single InitialContext; later calls
	 * return the cached one. The standalone defaults are replaced by the configured factory and
	 * provider URL only when standalone is false.
	 */
	private synchronized Context _getInitialContext() throws NamingException {
		String prov = "root";
		String ctx = "com.galtaren.naming.MemoryContextFactory";
		if (_jndiContext != null) {
			return _jndiContext;
		}

		if (!standalone) {
			ctx = _mbean.getInitialContextFactory();
			prov = _mbean.getProviderURL();
		}
		Properties prop = new Properties();
		prop.put(Context.INITIAL_CONTEXT_FACTORY, ctx);
		prop.put(Context.PROVIDER_URL, prov);
		_jndiContext = new InitialContext(prop);
		return _jndiContext;
	}

	/**
	 * Throws instead of returning null, so callers can use the entry directly. The log tag names
	 * sendMessage whichever method called.
	 */
	private JNDIEntry _getDestinationElement(String destinationJndiName) throws JMSException {
		JNDIEntry destinationElement = _mbean.getDestination(destinationJndiName);
		if (destinationElement == null) {
			String msg = "A queue or topic with JndiName: " + destinationJndiName + " not found.";
			log.error("HiPerfJMSManager.sendMessage: " + msg);
			throw new JMSException(msg);
		}
		return destinationElement;
	}

	/**
	 * In debug, the message is followed by a newline and the full stack trace. Otherwise only
	 * getMessage() is kept, which is null for an exception without a message.
	 */
	private String _stackTrace(Exception e) {
		if (log.isDebugEnabled()) {
			StringWriter swri = new StringWriter();
			PrintWriter out = new PrintWriter(swri);
			e.printStackTrace(out);
			return (e.getMessage() + '\n' + swri.getBuffer());
		} else {
			return (e.getMessage());
		}
	}

	//***** COMMON SRVCS ENDS *****

	private void _initConnectionFactories() {
		// Makes one pass over the configured brokers. Lookup errors are handled per factory inside
		// initConnectionFactoriesForBroker, so one bad JNDI name does not stop the other brokers.
		Collection<JMSBroker> brokers = _mbean.getBrokerList();
		for (Iterator<JMSBroker> bit = brokers.iterator(); bit.hasNext();) {
			JMSBroker broker = bit.next();
			String brokerId = broker.getShortName();
			if (log.isDebugEnabled()) {
				log.debug("HiPerfJMSManager._initConnectionFactories: " + brokerId);
			}
			initConnectionFactoriesForBroker(broker);
		}
	}

	/**
	 * Looks up the broker's topic and queue connection factories in JNDI and caches them.
	 * 
	 * @param broker
	 */
	public void initConnectionFactoriesForBroker(JMSBroker broker) {
		if(log.isDebugEnabled()){
			log.debug("Initializing new Broker"+broker.getShortName());
		}
		String tcfJndiName = broker.getTopicConnectionFactory_jndiName();
		if (tcfJndiName != null) {
			javax.jms.TopicConnectionFactory tcf = null;
			try {
				// Relies on _jndiContext, which init creates before calling
				// _initConnectionFactories.
				tcf = (TopicConnectionFactory) _jndiContext.lookup(tcfJndiName);
			} catch (NamingException e) {
				log.error("Exception: JNDIName not found- " + tcfJndiName);
			}
			// A failed lookup leaves tcf null, and instanceof is false for null, so only a
			// reliable factory that was actually found is named after the broker before caching.
			if (tcf instanceof ReliableTopicConnectionFactory){
				((ReliableTopicConnectionFactory)tcf).setName(broker.getShortName());
			}
			if (tcf != null) _tcfCache.put(broker.getShortName(), tcf);
		}

		// QueueConnectionFactory
		String qcfJndiName = broker.getQueueConnectionFactory_jndiName();
		if (qcfJndiName != null) {
			QueueConnectionFactory qcf = null;
			try { 
				qcf = (QueueConnectionFactory) _jndiContext.lookup(qcfJndiName);
			} catch (NamingException e) {
				log.error("Exception: JNDIName not found- " + qcfJndiName);
			}
			if (qcf instanceof ReliableQueueConnectionFactory){
				((ReliableQueueConnectionFactory)qcf).setName(broker.getShortName());
			}
			if (qcf != null) _qcfCache.put(broker.getShortName(), qcf);
		}

	}

	/**
	 * The returned message comes from a session that is back in the pool by the time the caller
	 * sees it. An unknown type code breaks out of the switch, the finally block returns the
	 * session, and control reaches the IllegalArgumentException at the end. A destination that is
	 * neither Topic nor Queue ends there too.
	 */
	public Message createMessage(String brokerId, Destination d, int type)
			throws JMSException {
		try {
			if (d instanceof Topic) {
				TopicSession session = null;
				try {
					session = _topicSessionPool.borrowTopicSession(brokerId);
					switch (type) {
					default:
						break;
					case TEXT_MESSAGE:
						return session.createTextMessage();
					case OBJECT_MESSAGE:
						return session.createObjectMessage();
					case MAP_MESSAGE:
						return session.createMapMessage();
					case BYTES_MESSAGE:
						return session.createBytesMessage();
					}
				}  finally {
					if (session != null) {
						_topicSessionPool.returnTopicSession(brokerId, session);
					}
				}
			} else if (d instanceof Queue) {
				QueueSession session = null;
				try {
					session = _queueSessionPool.borrowQueueSession(brokerId);
					switch (type) {
					default:
						break;
					case TEXT_MESSAGE:
						return session.createTextMessage();
					case OBJECT_MESSAGE:
						return session.createObjectMessage();
					case MAP_MESSAGE:
						return session.createMapMessage();
					case BYTES_MESSAGE:
						return session.createBytesMessage();
					}
				}  finally {
					if (session != null) {
						_queueSessionPool.returnQueueSession(brokerId, session);
					}
				}
			}
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		}
		// Thrown outside the try, so it reaches the caller as an IllegalArgumentException rather
		// than wrapped in a JMSException.
		throw new IllegalArgumentException("Destination: " + d + " is BAD.");
	}

	/**
	 * Takes the broker from the JNDIEntry and the destination kind from JNDI, then creates the
	 * message on a briefly borrowed session of that kind. An unknown JNDI name throws
	 * JMSException, and an unknown type code ends in the IllegalArgumentException below.
	 */
	private Message _createMessage(String jndiDestination, int type)
			throws JMSException {
		try {
			JNDIEntry destinationElement = _getDestinationElement(jndiDestination);
			String brokerId = destinationElement.getJmsBroker().getShortName();
			javax.jms.Destination d = _getDestination(jndiDestination);
			if (d instanceof javax.jms.Topic) {
				TopicSession session = null;
				try {
					session = _topicSessionPool.borrowTopicSession(brokerId);
					switch (type) {
					default:
						break;
					case TEXT_MESSAGE:
						return session.createTextMessage();
					case OBJECT_MESSAGE:
						return session.createObjectMessage();
					case MAP_MESSAGE:
						return session.createMapMessage();
					case BYTES_MESSAGE:
						return session.createBytesMessage();
					}
				}  finally {
					if (session != null) {
						_topicSessionPool.returnTopicSession(brokerId, session);
					}
				}
			} else if (d instanceof javax.jms.Queue) {
				QueueSession session = null;
				try {
					session = _queueSessionPool.borrowQueueSession(brokerId);
					switch (type) {
					default:
						break;
					case TEXT_MESSAGE:
						return session.createTextMessage();
					case OBJECT_MESSAGE:
						return session.createObjectMessage();
					case MAP_MESSAGE:
						return session.createMapMessage();
					case BYTES_MESSAGE:
						return session.createBytesMessage();
					}

				}  finally {
					if (session != null) {
						_queueSessionPool.returnQueueSession(brokerId, session);
					}
				}
			}
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		}
		throw new IllegalArgumentException("jndiDestination: " + jndiDestination
				+ " is not defined as a Topic or Queue.");
	}

	/**
	 * Unlike _createMessage, every failure is logged and swallowed, and the method returns null;
	 * it also returns null for an unknown type code.
	 */
	private Message _createMessageForTopic(String brokerId, int type) {
		TopicSession s = null;
		try {
			s = _topicSessionPool.borrowTopicSession(brokerId);
			switch (type) {
			default:
				break;
			case TEXT_MESSAGE:
				return s.createTextMessage();
			case OBJECT_MESSAGE:
				return s.createObjectMessage();
			case MAP_MESSAGE:
				return s.createMapMessage();
			case BYTES_MESSAGE:
				return s.createBytesMessage();
			}
		} catch (JMSException e) {
			_logJMSException(e);
		} catch (Exception e) {
			// A Semaphore.ExclusivelyLockedException is logged as its message only; any other
			// exception is logged with its stack trace.
			if (e instanceof Semaphore.ExclusivelyLockedException) {
				log.error("Exception : " + e.getMessage());
			} else {
				log.error("Exception: ", e);
			}

		}  finally {
			if (s != null) {
				_topicSessionPool.returnTopicSession(brokerId, s);
			}
		}
		return null;
	}

	private Message _createMessageForQueue(String brokerId, int type) {
		QueueSession s = null;
		try {
			s = _queueSessionPool.borrowQueueSession(brokerId);
			switch (type) {
			default:
				break;
			case TEXT_MESSAGE:
				return s.createTextMessage();
			case OBJECT_MESSAGE:
				return s.createObjectMessage();
			case MAP_MESSAGE:
				return s.createMapMessage();
			case BYTES_MESSAGE:
				return s.createBytesMessage();
			}
		} catch (JMSException e) {
			_logJMSException(e);
		} catch (Exception e) {
			if (e instanceof Semaphore.ExclusivelyLockedException) {
				log.error("Exception : " + e.getMessage());
			} else {
				log.error("Exception: ", e);
			}
		}  finally {
			if (s != null) {
				_queueSessionPool.returnQueueSession(brokerId, s);
			}
		}
		return null;
	}

	/**
	 * A close failure is ignored so that the caller's finally block still goes on to return the
	 * session.
	 */
	private void _closeMessageProducer(MessageProducer messageProducer) {
		if (messageProducer != null) {
			try {
				messageProducer.close();
			} catch (JMSException e) {
				// Ignore
			}
		}
	}

	/**
	 * Synchronized on the manager, so concurrent registrations for one listener do not each create
	 * an inner map. A second subscription with the same broker and destination replaces the
	 * earlier SubscriberObjects in the inner map.
	 */
	private synchronized void _addSubscriber(String brokerId, MessageListener listener,
			String _destination, javax.jms.Session _session, MessageConsumer _consumer,
			boolean isFlowToDisk) {
		if (log.isDebugEnabled()) {
			log.debug("HiPerfJMSManager._addSubscriber: " + listener + ':' + _destination
					+ ':' + _session + ':' + _consumer);
		}
		String messageSelector = null;
		try {
			// The selector is read back from the consumer and stored for later resubscription. If
			// reading it fails, null is stored, and a resubscription would then have no selector.
			messageSelector = _consumer.getMessageSelector();
		} catch (JMSException e) {
			log.error("Error getting message selector from consumer :" + _destination
					+ " listener : " + listener);
		}
		SubscriberObjects subObjs = new SubscriberObjects(brokerId, listener,
				_destination, _session, _consumer, messageSelector, isFlowToDisk);
		Map<String, SubscriberObjects> map = _subscribers
				.get(listener);
		if (map == null) {
			map = new ConcurrentHashMap<String, SubscriberObjects>();
		}
		_subscribers.put(listener, map);
		map.put(subObjs._name, subObjs);
	}

	/**
	 * Removes a message listener from a subscriber.
	 */
	private void _removeSubscriber(MessageListener listener) {
		// Takes the listener's inner map out of _subscribers first, so setListeners no longer sees
		// those subscriptions while they are torn down. For each subscription, the consumer is
		// closed, flow-to-disk is reset if it was set, and the session goes back to its pool, even
		// when closing the consumer failed.
		log
				.warn("HiPerfJMSManager._removeSubscriber.INFO : Removing listener - "
						+ listener);
		Map<String, SubscriberObjects> map = _subscribers
				.remove(listener);
		if (map == null) {
			log
					.warn("HiPerfJMSManager._removeSubscriber.INFO: Subscriber map is NULL!!! Unable to remove any subcriber assosiated with listener - "
							+ listener);
			return;
		}
		synchronized(map){
			for (Iterator<Map.Entry<String, SubscriberObjects>> it = map.entrySet().iterator(); it
					.hasNext();) {
				java.util.Map.Entry<String, SubscriberObjects> entry = it
						.next();
				SubscriberObjects subscriberObjects = entry.getValue();
				javax.jms.Session session = subscriberObjects._session;
				try {	
					subscriberObjects._consumer.close();
				} catch (JMSException e) {
					_logJMSException(e);
				} catch (Exception e) {
					log.error("Exception: ", e);
				}
				// Reset flow to disk (0 = broker dependent)
				if (session instanceof javax.jms.TopicSession) {
					if (subscriberObjects._flowToDisk) {
						try {
							if (session instanceof progress.message.jclient.Session) {
								progress.message.jclient.Session progressSession = (progress.message.jclient.Session) session;
								progressSession
										.setFlowToDisk(0);
								log
										.warn("HiPerfJMSManager._removeSubscriber.INFO - Setting Session : "
												+ progressSession
												+ " back with flowToDisk = BrokerDependent");
							} else if (session instanceof ReliableTopicSession) {
								((ReliableTopicSession) session)
										.setFlowToDisk(0);
								log
										.warn("HiPerfJMSManager._removeSubscriber.INFO - Setting Reliable Session : "
												+ session
												+ " back with flowToDisk = BrokerDependent");
							}
						} catch (Exception e) {
							log
									.error(
											"HiPerfJMSManager._removeSubscriber.ERROR - Unable to setFlowToDisk. ",
											e);
						}

					}
					// The session goes back under the broker id stored with the subscription, the
					// same id it was borrowed with.
					_topicSessionPool
							.returnTopicSession(subscriberObjects._brokerId, (TopicSession) session);
				} else if (session instanceof javax.jms.QueueSession) {
					_queueSessionPool.returnQueueSession(subscriberObjects._brokerId,
							(QueueSession) session);
				}
			}
			// Emptied after the loop, which is why _resetSubscribers copies the values into its
			// own list before removing a listener.
			map.clear();
		}
		
		log
				.warn("HiPerfJMSManager._removeSubscriber.INFO : Removed listener successfully -  "
						+ listener);
		this._printSubscribers();
	}

	/**
	 * Holds everything needed to tear down or rebuild one subscription. The listener repeats the
	 * outer key so that setListeners can rebuild from a snapshot map. _name, for example
	 * "B1@ORDERS", is the inner-map key.
	 */
	class SubscriberObjects {
		String _brokerId;
		MessageListener _listener;
		javax.jms.Session _session;
		MessageConsumer _consumer;
		String _destination;
		String _messageSelector;
		String _name;

		public SubscriberObjects(String brokerId, MessageListener listener,
				String destination, javax.jms.Session session,
				MessageConsumer consumer, String messageSelector,boolean flowToDisk) {
			this._brokerId = brokerId;
			this._listener = listener;
			this._session = session;
			this._consumer = consumer;
			this._destination = destination;
			this._messageSelector = messageSelector;
			this._flowToDisk = flowToDisk;
			_name = brokerId + "@" + destination;
		}
		/**
		 * Field initializers run before the constructor body, so this false is set first and the
		 * constructor's assignment stands.
		 */
		boolean _flowToDisk = false;
	}

	/**
	 * Removes and re-subscribes all listeners attached to the given destination.
	 * @param destination
	 */
	public void resetListeners(String destination) {
		// Maps each listener to one matching subscription. A listener that matches in several
		// places keeps the last one found, which is enough because _resetSubscribers resubscribes
		// all of a listener's subscriptions.
		Map<MessageListener, SubscriberObjects> listeners = new ConcurrentHashMap<MessageListener, SubscriberObjects>(1);
	
		for (Iterator<MessageListener> i = _subscribers.keySet().iterator(); i.hasNext();) {
			MessageListener listener = i.next();
			Map<String, SubscriberObjects> map = _subscribers
					.get(listener);
			for (Iterator<SubscriberObjects> j = map.values().iterator(); j.hasNext();) {
				SubscriberObjects subObject = j.next();
				// An exact, case-sensitive match on the stored destination string, which is not a
				// JNDI name for subscriptions made through setMessageListenerForDestination.
				if (destination.equals(subObject._destination)) {
					listeners.put(listener, subObject);
				}
			}
		}
		// The returned failure map is discarded here; failures are only logged by setListeners.
		_resetSubscribers(listeners);
	}
	
	/**
	 * Removes and re-subscribes all listeners attached to the given broker.
	 * @param brokerId
	 *            broker name
	 * @return the listeners that could not be re-subscribed
	 */
	public Map<MessageListener, SubscriberObjects> resetListenersForBroker(String brokerId) {
		// Uses the same collection rule as resetListeners but matches on broker id, and passes the
		// failures back to the caller.
		log.warn("#############JMSManager : Resetting Listeners for Borker : "
				+ brokerId);
		Map<MessageListener, SubscriberObjects> listeners = new ConcurrentHashMap<MessageListener, SubscriberObjects>(1);
		for (Iterator<MessageListener> i = _subscribers.keySet().iterator(); i.hasNext();) {
			MessageListener listener = i.next();

			Map<String, SubscriberObjects> map = _subscribers
					.get(listener);
			for (Iterator<SubscriberObjects> j = map.values().iterator(); j.hasNext();) {
				SubscriberObjects subObject = j.next();
				if (brokerId.equals(subObject._brokerId)) {
					log
							.warn("#############JMSManager : Adding Listener for resubscription: "
									+ " Broker :  " + brokerId + " For Destination : "
									+ subObject._destination + " Listener :" + listener);
					listeners.put(listener, subObject);
				}
			}
		}
		return _resetSubscribers(listeners);
	}

	/**
	 * Listeners must be removed before setListeners runs, because setListeners skips any
	 * subscription still present in _subscribers. Removing a listener drops all of its
	 * subscriptions, not only the matching one, so every one of them is resubscribed. The second
	 * log reads from the local snapshot, which removal does not touch.
	 */
	private Map<MessageListener, SubscriberObjects> _resetSubscribers(Map map) {
		// Collects each listener's full subscription list before removing it, because
		// _removeSubscriber clears the inner map.
		Collection<SubscriberObjects> subscriptions = new ArrayList<SubscriberObjects>();
		for (Iterator<MessageListener> it = map.keySet().iterator(); it.hasNext();) {
			MessageListener listener = it.next();
			log
					.warn(" #############JMSManager : Removing listener : "
							+ listener + " For Name : "
							+ ((SubscriberObjects) map.get(listener))._name);
			Map<String, SubscriberObjects> held = _subscribers.get(listener);
			if (held != null) subscriptions.addAll(held.values());
			_removeSubscriber(listener);
			log
					.warn(" #############JMSManager : Successfully removed listener : "
							+ listener + " For Name : "
							+ ((SubscriberObjects) map.get(listener))._name);
		}
		Map<MessageListener, SubscriberObjects> errorListenerMap = new ConcurrentHashMap<MessageListener, SubscriberObjects>(1);
		// Each subscription goes to setListeners as a one-entry map, since a map keyed by listener
		// can hold only one of a listener's subscriptions. A listener on "B1@A" and "B1@B" yields
		// two calls, one per name.
		for (SubscriberObjects subObjs : subscriptions) {
			errorListenerMap.putAll(setListeners(Collections.singletonMap(subObjs._listener, subObjs)));
		}
		return errorListenerMap;
	}

	/**
	 * Each entry is re-attached by broker, provider name, selector and flow-to-disk flag. Topic or
	 * queue is decided by the type of the old session. Failures are collected and returned rather
	 * than thrown, so one bad listener does not stop the rest. An entry whose listener still holds
	 * that subscription is skipped. An empty result means every entry was re-attached or skipped.
	 */
	public Map<MessageListener, SubscriberObjects> setListeners(Map map) {
		Map<MessageListener, SubscriberObjects> errorListenerMap = new ConcurrentHashMap<MessageListener, SubscriberObjects>(1);
		Set set = map.keySet();
		for (Iterator it = set.iterator(); it.hasNext();) {
			Object listener = it.next();
			SubscriberObjects subObjs = (SubscriberObjects) map.get(listener);
			Map<String, SubscriberObjects> subObjsFromGlobalMap = _subscribers.get(listener);
			// Skips an entry only if the same listener already holds a subscription with the same
			// name. A missing inner map means the listener holds none.
			if(subObjsFromGlobalMap ==null || !subObjsFromGlobalMap.containsKey(subObjs._name)){
				try {
					log.warn(" #############JMSManager : Resubscribing listener : "
							+ listener
							+ " For Name : "
							+ subObjs._name 
							+" with FlowToDisk : "
							+subObjs._flowToDisk);
					// The old session's type decides topic versus queue. The stored destination is
					// passed as a name, so it is resolved again through _createTopic or
					// _createQueue on a newly borrowed session.
					if (subObjs._session instanceof javax.jms.TopicSession) {
						setMessageListenerForTopic(subObjs._brokerId, subObjs._destination,(MessageListener) listener, subObjs._messageSelector,subObjs._flowToDisk);
					} else {
						setMessageListenerForQueue(subObjs._brokerId, subObjs._destination,(MessageListener) listener, subObjs._messageSelector);
					}
					log.warn(" #############JMSManager : Successfully resubscribed listener : "
							+ listener
							+ " For Name : "
							+ subObjs._name
							+" with FlowToDisk : "
							+subObjs._flowToDisk);
				} catch (JMSException e) {
					// setMessageListenerForTopic and setMessageListenerForQueue wrap any other
					// exception in a JMSException, so every failure from them lands here.
					log.error("Error in resetting listener : " + subObjs._name, e);
					errorListenerMap.put((MessageListener) listener, subObjs);
				}
			}
			else {
				log.error(" #############JMSManager : Resubscribing listener : Listener already exists. Hence not adding it"
								+ listener
								+ " For Name : "
								+ subObjs._name
								+" with FlowToDisk : "
								+subObjs._flowToDisk);
				
			}
			
		}
		return errorListenerMap;
	}
	
	/**
	 * Debug-only dump of all subscriptions: one line per listener and one per subscription.
	 */
	private void _printSubscribers() {
		if (!log.isDebugEnabled()) {
			return;
		}
		if (_subscribers.size() == 0) {
			log.debug("NO SUBSCRIBERS.");
		}

		Set<MessageListener> keySet = _subscribers.keySet();

		for (Iterator<MessageListener> it = keySet.iterator(); it.hasNext();) {
			MessageListener key = it.next();
			Map<String, SubscriberObjects> map = _subscribers
					.get(key);
			log.debug("key= " + key);
			for (Iterator<SubscriberObjects> it2 = map.values().iterator(); it2.hasNext();) {
				SubscriberObjects subscriberObjects = it2.next();
				log.debug("key=" + key + " : " + subscriberObjects._name + " : "
						+ subscriberObjects._listener + " : " + subscriberObjects._consumer);
			}
		}
	}

	// String messaage
	public void sendMessage(String destinationJndiName, String message, Map properties,
			int deliveryMode, int priority, long timeToLive) throws JMSException {
		// Sends a text body through the JNDI path. If properties holds "__ENCRYPT__", the body is
		// encrypted and sent as bytes.
		_sendMessage(destinationJndiName, message, TEXT_MESSAGE, properties,
				deliveryMode, priority, timeToLive);
	}

	public void sendMessage(String brokerId, Destination destination, String message,
			Map properties, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		_sendMessage(brokerId, destination, message, TEXT_MESSAGE, properties,
				deliveryMode, priority, timeToLive);
	}

	// byte array
	public void sendMessage(String destinationJndiName, byte[] message, Map properties,
			int deliveryMode, int priority, long timeToLive) throws JMSException {
		// The bytes are wrapped in a ByteArrayOutputStream because the BYTES_MESSAGE branch of
		// _sendMessage reads the payload as one.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(message);
		} catch (java.io.IOException e) {
			throw new JMSException(_stackTrace(e));
		}
		_sendMessage(destinationJndiName, baos, BYTES_MESSAGE, properties,
				deliveryMode, priority, timeToLive);
	}

	public void sendMessage(String brokerId, Destination destination, byte[] message,
			Map properties, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		// The array is copied into a stream that _sendMessage later reads back with toByteArray.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(message);
		} catch (IOException e) {
			throw new JMSException(_stackTrace(e));
		}
		_sendMessage(brokerId, destination, baos, BYTES_MESSAGE, properties,
				deliveryMode, priority, timeToLive);
	}

	// object (assuming object message)
	public void sendMessage(String destinationJndiName, Object message, Map properties,
			int deliveryMode, int priority, long timeToLive) throws JMSException {
		// The runtime type picks the message kind: a String becomes text, a Map becomes a map
		// message, and anything else becomes an object message that must be Serializable. A byte[]
		// passed as Object therefore goes out as an object message, not as bytes.
		int type = OBJECT_MESSAGE;
		if (message instanceof String)
			type = TEXT_MESSAGE;
		else if (message instanceof Map)
			type = MAP_MESSAGE;
		_sendMessage(destinationJndiName, message, type, properties, deliveryMode,
				priority, timeToLive);
	}

	public void sendMessage(String brokerId, Destination destination, Object message,
			Map properties, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		int type = OBJECT_MESSAGE;
		if (message instanceof String)
			type = TEXT_MESSAGE;
		else if (message instanceof Map)
			type = MAP_MESSAGE;
		_sendMessage(brokerId, destination, message, type, properties, deliveryMode,
				priority, timeToLive);
	}

	// map
	public void sendMessage(String destinationJndiName, Map message, Map properties,
			int deliveryMode, int priority, long timeToLive) throws JMSException {
		_sendMessage(destinationJndiName, message, MAP_MESSAGE, properties,
				deliveryMode, priority, timeToLive);
	}

	public void sendMessage(String brokerId, Destination destination, Map message,
			Map properties, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		_sendMessage(brokerId, destination, message, MAP_MESSAGE, properties,
				deliveryMode, priority, timeToLive);
	}

	//Topic
	public void sendMessageToTopic(String brokerId, String topic, String message,
			Map properties, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		// The broker/name sends fill each -1 from the entry matched by broker and topic name, or
		// otherwise from the JMS defaults.
		_sendMessageToTopic(brokerId, topic, message, TEXT_MESSAGE, properties,
				deliveryMode, priority, timeToLive);
	}

	public void sendMessageToTopic(String brokerId, String topic, Object message,
			Map properties, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		int type = OBJECT_MESSAGE;
		if (message instanceof String)
			type = TEXT_MESSAGE;
		else if (message instanceof Map)
			type = MAP_MESSAGE;
		_sendMessageToTopic(brokerId, topic, message, type, properties,
				deliveryMode, priority, timeToLive);
	}

	public void sendMessageToTopic(String brokerId, String topic, Map message,
			Map properties, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		_sendMessageToTopic(brokerId, topic, message, MAP_MESSAGE, properties,
				deliveryMode, priority, timeToLive);
	}

	public void sendMessageToTopic(String brokerId, String topic, byte[] message,
			Map properties, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(message);
		} catch (IOException e) {
			throw new JMSException(_stackTrace(e));
		}
		_sendMessageToTopic(brokerId, topic, baos, BYTES_MESSAGE, properties,
				deliveryMode, priority, timeToLive);
	}

	//Queue
	public void sendMessageToQueue(String brokerId, String queue, String message,
			Map properties, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		_sendMessageToQueue(brokerId, queue, message, TEXT_MESSAGE, properties,
				deliveryMode, priority, timeToLive);
	}

	public void sendMessageToQueue(String brokerId, String queue, Object message,
			Map properties, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		int type = OBJECT_MESSAGE;
		if (message instanceof String)
			type = TEXT_MESSAGE;
		else if (message instanceof Map)
			type = MAP_MESSAGE;
		_sendMessageToQueue(brokerId, queue, message, type, properties, deliveryMode,
				priority, timeToLive);

	}

	public void sendMessageToQueue(String brokerId, String queue, byte[] message,
			Map properties, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(message);
		} catch (IOException e) {
			throw new JMSException(_stackTrace(e));
		}
		_sendMessageToQueue(brokerId, queue, baos, BYTES_MESSAGE, properties,
				deliveryMode, priority, timeToLive);
	}

	public void sendMessageToQueue(String brokerId, String queue, Map message,
			Map properties, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		_sendMessageToQueue(brokerId, queue, message, MAP_MESSAGE, properties,
				deliveryMode, priority, timeToLive);
	}

	/**
	 * Uses the caller's session: nothing is borrowed or returned here, and the caller keeps
	 * ownership. Delivery settings come straight from the entry with no -1 handling, and
	 * properties are applied before the publisher is created.
	 */
	public void sendTextMessageToTopic(JNDIEntry jndiEntry, String message,
			Map<String,String> properties, TopicSession ts) throws JMSException {
		TopicPublisher publisher = null;
		try {
			// The entry's JNDI name must resolve to a Topic. A queue fails the cast, and the
			// ClassCastException is rethrown as a JMSException.
			javax.jms.Destination d = _getDestination(jndiEntry.getJndiName());
			TextMessage msg = ts.createTextMessage();
			msg.setText(message);
			_applyJMSProperties(properties, msg, false);
			publisher = ts.createPublisher((javax.jms.Topic) d);
			publisher.publish(msg, jndiEntry.getDeliveryMode(), jndiEntry.getPriority(),
					jndiEntry.getTimeToLive());
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		}  finally {
			_closeMessageProducer(publisher);
		}
	}

	/**
	 * Runs these steps in order: optional encryption, entry lookup, -1 resolution, session borrow,
	 * message build by type, properties, send, metric. An unknown JNDI name throws JMSException
	 * before a session is borrowed.
	 */
	private void _sendMessage(String jndiDestination, Object message, int type,
			Map properties, int deliveryMode, int priority, long timeToLive)
			throws JMSException {

		boolean isDebug = log.isDebugEnabled();
		if (isDebug) {
			log.debug("HiPerfJMSManager._sendMessage: dest=" + jndiDestination
					+ " message=" + message + " type=" + type + " properties="
					+ properties + " deliveryMode=" + deliveryMode + " priority="
					+ priority + " timeToLive=" + timeToLive);
		}
		try {
			/* Encrypted Message */
			if ((type == TEXT_MESSAGE || type == BYTES_MESSAGE)
					&& properties != null && properties.get("__ENCRYPT__") != null) {
				if (isDebug) {
					log.debug("HiPerfJMSManager._sendMessage: "
							+ "MESSAGE will encrypted for: " + "destination="
							+ jndiDestination + " message=" + message + " type=" + type
							+ " properties=" + properties + " deliveryMode="
							+ deliveryMode + " priority=" + priority + " timeToLive="
							+ timeToLive);
				}
				// Encryption applies only to text and bytes bodies, and only when the caller's
				// properties contain a non-null "__ENCRYPT__". The marker's value makes no other
				// difference.
				byte[] encryptedMsg = null;
				int nonEncryptionLength = 0;

				if (type == TEXT_MESSAGE) {
					String txtMessage = (String) message;
					// For text, the original length is its char count, not a byte count; for
					// bytes, it is the array length.
					nonEncryptionLength = txtMessage.length();
					encryptedMsg = _getCrypt().encrypt(txtMessage);
				} else if (type == BYTES_MESSAGE) {
					ByteArrayOutputStream baos = (ByteArrayOutputStream) message;
					byte[] b = baos.toByteArray();
					nonEncryptionLength = b.length;
					encryptedMsg = _getCrypt().encrypt(b);
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream(encryptedMsg.length);
				baos.write(encryptedMsg);
				// Once encrypted, the body always leaves as a bytes message, whatever its original
				// type.
				type = BYTES_MESSAGE;
				message = baos;
				int encryptionLength = encryptedMsg.length;
				String length = nonEncryptionLength + "/" + encryptionLength;
				// Writes into the caller's map, replacing the marker value with
				// "original/encrypted", for example "5/16" for a five-character text that encrypts
				// to 16 bytes. The map passed in stays changed after the call.
				properties.put("__ENCRYPT__", length);
			}
			/* Encrypted Message */
			JNDIEntry di = this.getDestinationInfo(jndiDestination);
			// Checked after encryption, so an unknown name still runs the encryption before
			// failing.
			if (di == null) {
				log.error("HiPerfJMSManager._sendMessage: JNDI destination: "
						+ jndiDestination + " doesnot exist.");
				throw new JMSException("JNDI destination: " + jndiDestination
						+ " doesnot exist.");
			}
			// A NumberFormatException from the entry's getters stops the remaining assignments,
			// leaving those settings as passed, possibly -1.
			try {
				deliveryMode = (deliveryMode == -1 ? di.getDeliveryMode() : deliveryMode);
				priority = (priority == -1 ? di.getPriority() : priority);
				timeToLive = (timeToLive == -1 ? di.getTimeToLive() : timeToLive);
			} catch (NumberFormatException e) {
				//ignore
			}

			// Both come from configuration: the entry's broker picks the pool, and the JNDI
			// binding decides topic or queue.
			String brokerId = di.getJmsBroker().getShortName();
			Destination d = _getDestination(jndiDestination);
			StopWatchC watch = null;
			if (d instanceof Topic) {
				TopicSession session = null;
				TopicPublisher publisher = null;
				try {
					session = _topicSessionPool.borrowTopicSession(brokerId);
					// The timer starts after the session is borrowed, so it measures building and
					// sending but not waiting for a session.
					if (LogFactory.isTimingEnabled(this.getClass())) {
						watch = LogFactory.getStopWatch(getClass(),
								"_sendMessage to dest: " + jndiDestination);
					}
					Message o = null;
					// A null body still sends an empty message of the chosen type. An encrypted
					// body arrives here as a ByteArrayOutputStream under BYTES_MESSAGE.
					switch (type) {
					case TEXT_MESSAGE:
						o = session.createTextMessage();
						if (message != null) {
							((TextMessage) o).setText((String) message);
						}
						break;
					case OBJECT_MESSAGE:
						o = session.createObjectMessage();
						if (message != null) {
							((ObjectMessage) o).setObject((Serializable) message);
						}
						break;
					case MAP_MESSAGE:
						o = session.createMapMessage();
						if (message != null) {
							_setMap((MapMessage) o, (Map) message, isDebug);
						}
						break;
					case BYTES_MESSAGE:
						o = session.createBytesMessage();
						if (message != null) {
							((BytesMessage) o).writeBytes(((ByteArrayOutputStream) message)
									.toByteArray());
						}
						break;
					}// switch
					// Applied after the body is set, so an encrypted message carries the rewritten
					// length string as a string property.
					_applyJMSProperties(properties, o, isDebug);
					
					publisher = session.createPublisher((javax.jms.Topic) d);
					publisher.publish(o, deliveryMode, priority, timeToLive);
					if (isCollectionMetricsEnabled){
						// Counted under the entry's JNDI name.
						updateTopicMetrics(di.getJndiName(),deliveryMode);
					}
				} finally {
					_closeMessageProducer(publisher);
					if (watch != null) {
						watch.stopAndLog();
					}
					if (session != null) {
						_topicSessionPool.returnTopicSession(brokerId, session);
					}
				}
			} else if (d instanceof Queue) {
				QueueSession session = null;
				QueueSender sender = null;
				try {
					session = _queueSessionPool.borrowQueueSession(brokerId);
					if (LogFactory.isTimingEnabled(this.getClass())) {
						watch = LogFactory.getStopWatch(getClass(),
								"_sendMessage to dest: " + jndiDestination);
					}
					Message o = null;
					switch (type) {
					case TEXT_MESSAGE:
						o = session.createTextMessage();
						if (message != null) {
							((TextMessage) o).setText((String) message);
						}
						break;
					case OBJECT_MESSAGE:
						o = session.createObjectMessage();
						if (message != null) {
							((ObjectMessage) o).setObject((Serializable) message);
						}
						break;
					case MAP_MESSAGE:
						o = session.createMapMessage();
						if (message != null) {
							this._setMap((MapMessage) o, (Map) message, isDebug);
						}
						break;
					case BYTES_MESSAGE:
						o = session.createBytesMessage();
						if (message != null) {
							((BytesMessage) o).writeBytes(((ByteArrayOutputStream) message)
									.toByteArray());
						}
						break;
					}// switch
					_applyJMSProperties(properties, o, isDebug);
					sender = session.createSender((Queue) d);
					sender.send(o, deliveryMode, priority, timeToLive);
					if (isCollectionMetricsEnabled){
						updateQueueMetrics(di.getJndiName(),deliveryMode);
					}
				} finally {
					if (watch != null) {
						watch.stopAndLog();
					}
					_closeMessageProducer(sender);
					if (session != null) {
						_queueSessionPool.returnQueueSession(brokerId, session);
					}
				}
			}
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		}
	}

	/**
	 * Works from a Destination object, with brokerId picking the pool. Encryption follows the same
	 * rule as the JNDI variant and also rewrites the caller's "__ENCRYPT__" value.
	 */
	private void _sendMessage(String brokerId, Destination d, Object message, int type, Map properties, int deliveryMode, int priority,long timeToLive)throws JMSException {
		try {
			StopWatchC watch = null;
			boolean isDebug = log.isDebugEnabled();
			/* Encrypted Message */
			if ((type == TEXT_MESSAGE || type == BYTES_MESSAGE)
					&& properties != null && properties.get("__ENCRYPT__") != null) {
				if (isDebug) {
					log.debug("HiPerfJMSManager._sendMessage: "
							+ "MESSAGE will encrypted for: " + "destination="
							+ d.toString() + " message=" + message + " type=" + type
							+ " properties=" + properties + " deliveryMode="
							+ deliveryMode + " priority=" + priority + " timeToLive="
							+ timeToLive);
				}
				byte[] encryptedMsg = null;
				int nonEncryptionLength = 0;

				if (type == TEXT_MESSAGE) {
					String txtMessage = (String) message;
					nonEncryptionLength = txtMessage.length();
					encryptedMsg = _getCrypt().encrypt(txtMessage);
				} else if (type == BYTES_MESSAGE) {
					ByteArrayOutputStream baos = (ByteArrayOutputStream) message;
					byte[] b = baos.toByteArray();
					nonEncryptionLength = b.length;
					encryptedMsg = _getCrypt().encrypt(b);
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream(encryptedMsg.length);
				baos.write(encryptedMsg);
				type = BYTES_MESSAGE;
				message = baos;
				int encryptionLength = encryptedMsg.length;
				String length = nonEncryptionLength + "/" + encryptionLength;
				properties.put("__ENCRYPT__", length);
			}
			/* Encrypted Message */
			if (d instanceof Topic) {
				// Temporary topics skip configuration. Other topics look up an entry by provider
				// topic name; any -1 left unresolved falls to NON_PERSISTENT, default priority and
				// 0.
				String topicName = ((Topic) d).getTopicName();
				if (isDebug) {
					log.debug("HiPerfJMSManager._sendMessage: topic=" + topicName
							+ " message=" + message + " type=" + type + " properties="
							+ properties + " deliveryMode=" + deliveryMode
							+ " priority=" + priority + " timeToLive=" + timeToLive);
				}
				JNDIEntry di = null;
				if (!(d instanceof javax.jms.TemporaryTopic)) {
					di = getDestinationInfo(topicName);
				} else {
					if (isDebug) {
						log.debug("HiPerfJMSManager._sendMessage: " + topicName
								+ " is an instanceof TemporaryTopic");
					}
				}
				if (di != null) {
					deliveryMode = (deliveryMode == -1 ? di.getDeliveryMode()
							: deliveryMode);
					priority = (priority == -1 ? di.getPriority() : priority);
					timeToLive = (timeToLive == -1 ? di.getTimeToLive() : timeToLive);
				} else { // Default values if jndi is not given
					deliveryMode = (deliveryMode == -1 ? DeliveryMode.NON_PERSISTENT
							: deliveryMode);
					priority = (priority == -1 ? Message.DEFAULT_PRIORITY : priority);
					timeToLive = (timeToLive == -1 ? 0 : timeToLive);
				}

				TopicSession session = null;
				TopicPublisher publisher = null;
				try {
					// Here the timer starts before the borrow, so topic timing includes any wait
					// for a session; the queue branch starts its timer after the borrow.
					if (LogFactory.isTimingEnabled(this.getClass())) {
						watch = LogFactory.getStopWatch(getClass(),
								"xx_sendMessage to topic: " + topicName);
					}
					session = _topicSessionPool.borrowTopicSession(brokerId);
					Message o = null;
					switch (type) {
					case TEXT_MESSAGE:
						o = session.createTextMessage();
						if (message != null) {
							((TextMessage) o).setText((String) message);
						}
						break;
					case OBJECT_MESSAGE:
						o = session.createObjectMessage();
						if (message != null) {
							((ObjectMessage) o).setObject((Serializable) message);
						}
						break;
					case MAP_MESSAGE:
						o = session.createMapMessage();
						if (message != null) {
							this._setMap((MapMessage) o, (Map) message, isDebug);
						}
						break;
					case BYTES_MESSAGE:
						o = session.createBytesMessage();
						if (message != null) {
							((BytesMessage) o).writeBytes(((ByteArrayOutputStream) message)
									.toByteArray());
						}
						break;
					}// switch
					_applyJMSProperties(properties, o, isDebug);
					publisher = session.createPublisher((Topic) d);
					publisher.publish(o, deliveryMode, priority, timeToLive);
					if (isCollectionMetricsEnabled){
						// Counted under brokerId + "$~~%" + topic name.
						updateTopicMetrics(new StringBuilder(50).append(brokerId).append("$~~%")
								.append(((Topic) d).getTopicName()).toString(),deliveryMode);
					}
				} finally {
					_closeMessageProducer(publisher);
					if (watch != null) {
						watch.stopAndLog();
					}
					if (session != null) {
						_topicSessionPool.returnTopicSession(brokerId, session);
					}
				}
			} else if (d instanceof Queue) {
				String queueName = ((Queue) d).getQueueName();

				JNDIEntry di = null;
				// As in sendMessageToDestination, the queue branch looks up configuration only
				// when at least one setting is -1.
				if (deliveryMode == -1 || priority == -1 || timeToLive == -1) {

					if (!(d instanceof javax.jms.TemporaryQueue)) {
						di = getDestinationInfo(queueName);
					} else {
						if (isDebug) {
							log.debug("HiPerfJMSManager._sendMessage: " + queueName
									+ " is an instanceof TemporaryQueue");
						}
					}
					if (di != null) {
						deliveryMode = (deliveryMode == -1 ? di.getDeliveryMode()
								: deliveryMode);
						priority = (priority == -1 ? di.getPriority() : priority);
						timeToLive = (timeToLive == -1 ? di.getTimeToLive() : timeToLive);
					} else { // Default values if jndi is not given
						deliveryMode = (deliveryMode == -1 ? DeliveryMode.NON_PERSISTENT
								: deliveryMode);
						priority = (priority == -1 ? Message.DEFAULT_PRIORITY : priority);
						timeToLive = (timeToLive == -1 ? 0 : timeToLive);
					}
				}

				if (isDebug) {
					log.debug("HiPerfJMSManager._sendMessage: queue=" + queueName
							+ " message=" + message + " type=" + type + " properties="
							+ properties + " deliveryMode=" + deliveryMode
							+ " priority=" + priority + " timeToLive=" + timeToLive);
				}
				QueueSession session = null;
				QueueSender sender = null;
				try {
					session = _queueSessionPool.borrowQueueSession(brokerId);
					if (LogFactory.isTimingEnabled(this.getClass())) {
						watch = LogFactory.getStopWatch(getClass(),
								"_sendMessage to queue: " + queueName);
					}

					Message o = null;
					switch (type) {
					case TEXT_MESSAGE:
						o = session.createTextMessage();
						if (message != null) {
							((TextMessage) o).setText((String) message);
						}
						break;
					case OBJECT_MESSAGE:
						o = session.createObjectMessage();
						if (message != null) {
							((ObjectMessage) o).setObject((Serializable) message);
						}
						break;
					case MAP_MESSAGE:
						o = session.createMapMessage();
						if (message != null) {
							this._setMap((MapMessage) o, (Map) message, isDebug);
						}
						break;
					case BYTES_MESSAGE:
						o = session.createBytesMessage();
						if (message != null) {
							((BytesMessage) o).writeBytes(((ByteArrayOutputStream) message)
									.toByteArray());
						}
						break;
					}// switch
					_applyJMSProperties(properties, o, isDebug);
					sender = session.createSender((Queue) d);
					sender.send(o, deliveryMode, priority, timeToLive);
					if (isCollectionMetricsEnabled){
						updateQueueMetrics(new StringBuilder(50).append(brokerId).append("$~~%")
								.append(((Queue) d).getQueueName()).toString(),deliveryMode);
					}
				} finally {
					if (watch != null) {
						watch.stopAndLog();
					}
					_closeMessageProducer(sender);
					if (session != null) {
						_queueSessionPool.returnQueueSession(brokerId, session);
					}
				}
			}
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		}
	}

	/**
	 * Created on first use by _getCrypt and then reused for every encrypted send.
	 */
	Crypt crypt = null;

	/**
	 * Keeps the Crypt only once CryptoFactory succeeds. A failure is rethrown as a JMSException,
	 * and the next encrypted send tries again.
	 */
	private Crypt _getCrypt() throws JMSException {
		if (crypt != null) {
			return crypt;
		}
		try {
			crypt = CryptoFactory.getInstance().getCrypt();
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		}
		return crypt;
	}

	/**
	 * Resolves the settings before the try, then encrypts if asked, borrows a session, builds the
	 * message, resolves the topic with _createTopic and publishes. The finally block stops the
	 * timer, closes the publisher and returns the session.
	 */
	private void _sendMessageToTopic(String brokerId, String topicName, Object message,
			int type, Map properties, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		boolean isDebug = log.isDebugEnabled();
		if (isDebug) {
			log.debug("HiPerfJMSManager._sendMessageToTopic: brokerId=" + brokerId
					+ " topic=" + topicName + " message=" + message + " type=" + type
					+ " properties=" + properties + " deliveryMode=" + deliveryMode
					+ " priority=" + priority + " timeToLive=" + timeToLive);
		}
		TopicSession session = null;
		TopicPublisher publisher = null;

		// Looked up by broker and topic name. A null result makes each -1 take NON_PERSISTENT,
		// default priority or time-to-live 0.
		JNDIEntry destinationElement = _mbean
				.getJmsNameJNDIEntry(brokerId, topicName);

		if (destinationElement != null) {
			deliveryMode = (deliveryMode == -1 ? destinationElement.getDeliveryMode()
					: deliveryMode);
			priority = (priority == -1 ? destinationElement.getPriority() : priority);
			timeToLive = (timeToLive == -1 ? destinationElement.getTimeToLive()
					: timeToLive);
		} else { // Default values if jndi is not given
			deliveryMode = (deliveryMode == -1 ? DeliveryMode.NON_PERSISTENT : deliveryMode);
			priority = (priority == -1 ? Message.DEFAULT_PRIORITY : priority);
			timeToLive = (timeToLive == -1 ? 0 : timeToLive);
		}
		StopWatchC watch = null;
		try {
			/* Encrypted Message */
			if ((type == TEXT_MESSAGE || type == BYTES_MESSAGE)
					&& properties != null && properties.get("__ENCRYPT__") != null) {
				if (isDebug) {
					log.debug("HiPerfJMSManager._sendMessageToTopic: Message will be"
							+ " encrypted for: " + "brokerId=" + brokerId + " topic="
							+ topicName + " message=" + message + " type=" + type
							+ " properties=" + properties + " deliveryMode="
							+ deliveryMode + " priority=" + priority + " timeToLive="
							+ timeToLive);
				}
				byte[] encryptedMsg = null;
				int nonEncryptionLength = 0;

				if (type == TEXT_MESSAGE) {
					String txtMessage = (String) message;
					nonEncryptionLength = txtMessage.length();
					encryptedMsg = _getCrypt().encrypt(txtMessage);
				} else if (type == BYTES_MESSAGE) {
					ByteArrayOutputStream baos = (ByteArrayOutputStream) message;
					byte[] b = baos.toByteArray();
					nonEncryptionLength = b.length;
					encryptedMsg = _getCrypt().encrypt(b);
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream(encryptedMsg.length);
				baos.write(encryptedMsg);
				type = BYTES_MESSAGE;
				message = baos;
				int encryptionLength = encryptedMsg.length;
				String length = nonEncryptionLength + "/" + encryptionLength;
				properties.put("__ENCRYPT__", length);
			}
			/* Encrypted Message */
			session = _topicSessionPool.borrowTopicSession(brokerId);
			if (LogFactory.isTimingEnabled(this.getClass())) {
				watch = LogFactory.getStopWatch(getClass(), "_sendMessageToTopic: "
						+ topicName);
			}
			Message o = null;
			switch (type) {
			case TEXT_MESSAGE:
				o = session.createTextMessage();
				if (message != null) {
					((TextMessage) o).setText((String) message);
				}
				break;
			case OBJECT_MESSAGE:
				o = session.createObjectMessage();
				if (message != null) {
					((ObjectMessage) o).setObject((Serializable) message);
				}
				break;
			case MAP_MESSAGE:
				o = session.createMapMessage();
				if (message != null) {
					_setMap((MapMessage) o, (Map) message, isDebug);
				}
				break;
			case BYTES_MESSAGE:
				o = session.createBytesMessage();
				if (message != null) {
					((BytesMessage) o).writeBytes(((ByteArrayOutputStream) message)
							.toByteArray());
				}
				break;
			}// switch
			_applyJMSProperties(properties, o, isDebug);
			// The topic is resolved after the message is built, on the same borrowed session.
			Topic topic = _createTopic(session, topicName);
			publisher = session.createPublisher(topic);
			publisher.publish(o, deliveryMode, priority, timeToLive);
			if (isCollectionMetricsEnabled){
				updateTopicMetrics(new StringBuilder(50).append(brokerId).append("$~~%")
						.append(topicName).toString(),deliveryMode);
			}
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		} finally {
			if (watch != null) {
				watch.stopAndLog();
			}
			_closeMessageProducer(publisher);
			if (session != null) {
				_topicSessionPool.returnTopicSession(brokerId, session);
			}
		}
	}

	/**
	 * Queue counterpart of _sendMessageToTopic. The queue is resolved with _createQueue after the
	 * message is built, and the counter key is brokerId + "$~~%" + queue name.
	 */
	private void _sendMessageToQueue(String brokerId, String queueName, Object message,
			int type, Map properties, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		boolean isDebug = log.isDebugEnabled();
		if (isDebug) {
			log.debug("HiPerfJMSManager._sendMessageToQueue: brokerId=" + brokerId
					+ " queue=" + queueName + " message=" + message + " type=" + type
					+ " properties=" + properties + " deliveryMode=" + deliveryMode
					+ " priority=" + priority + " timeToLive=" + timeToLive);
		}
		QueueSession session = null;
		QueueSender sender = null;

		JNDIEntry destinationElement = _mbean
				.getJmsNameJNDIEntry(brokerId, queueName);
		if (destinationElement != null) {
			deliveryMode = (deliveryMode == -1 ? destinationElement.getDeliveryMode()
					: deliveryMode);
			priority = (priority == -1 ? destinationElement.getPriority() : priority);
			timeToLive = (timeToLive == -1 ? destinationElement.getTimeToLive()
					: timeToLive);
		} else { // Default values if jndi is not given
			deliveryMode = (deliveryMode == -1 ? DeliveryMode.NON_PERSISTENT : deliveryMode);
			priority = (priority == -1 ? Message.DEFAULT_PRIORITY : priority);
			timeToLive = (timeToLive == -1 ? 0 : timeToLive);
		}
		StopWatchC watch = null;
		try {
			/* Encrypted Message */
			if ((type == TEXT_MESSAGE || type == BYTES_MESSAGE)
					&& properties != null && properties.get("__ENCRYPT__") != null) {
				if (log.isDebugEnabled()) {
					log.debug("HiPerfJMSManager._sendMessageToQueue: Message will be"
							+ " encrypted for: " + "brokerId=" + brokerId + " quque="
							+ queueName + " message=" + message + " type=" + type
							+ " properties=" + properties + " deliveryMode="
							+ deliveryMode + " priority=" + priority + " timeToLive="
							+ timeToLive);
				}
				byte[] encryptedMsg = null;
				int nonEncryptionLength = 0;

				if (type == TEXT_MESSAGE) {
					String txtMessage = (String) message;
					nonEncryptionLength = txtMessage.length();
					encryptedMsg = _getCrypt().encrypt(txtMessage);
				} else if (type == BYTES_MESSAGE) {
					ByteArrayOutputStream baos = (ByteArrayOutputStream) message;
					byte[] b = baos.toByteArray();
					nonEncryptionLength = b.length;
					encryptedMsg = _getCrypt().encrypt(b);
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream(encryptedMsg.length);
				baos.write(encryptedMsg);
				type = BYTES_MESSAGE;
				message = baos;
				int encryptionLength = encryptedMsg.length;
				String length = nonEncryptionLength + "/" + encryptionLength;
				properties.put("__ENCRYPT__", length);
			}
			/* Encrypted Message */
			session = _queueSessionPool.borrowQueueSession(brokerId);
			if (LogFactory.isTimingEnabled(this.getClass())) {
				watch = LogFactory.getStopWatch(getClass(), "_sendMessageToQueue: "
						+ queueName);
			}
			Message o = null;
			switch (type) {
			case TEXT_MESSAGE:
				o = session.createTextMessage();
				if (message != null) {
					((TextMessage) o).setText((String) message);
				}
				break;
			case OBJECT_MESSAGE:
				o = session.createObjectMessage();
				if (message != null) {
					((ObjectMessage) o).setObject((Serializable) message);
				}
				break;
			case MAP_MESSAGE:
				o = session.createMapMessage();
				if (message != null) {
					_setMap((MapMessage) o, (Map) message, isDebug);
				}
				break;
			case BYTES_MESSAGE:
				o = session.createBytesMessage();
				if (message != null) {
					((BytesMessage) o).writeBytes(((ByteArrayOutputStream) message)
							.toByteArray());
				}
				break;
			}// switch
			_applyJMSProperties(properties, o, isDebug);
			Queue queue = _createQueue(session, queueName);
			sender = session.createSender(queue);
			sender.send(o, deliveryMode, priority, timeToLive);
			if (isCollectionMetricsEnabled){
				updateQueueMetrics(new StringBuilder(50).append(brokerId).append("$~~%")
						.append(queueName).toString(),deliveryMode);
			}
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		} finally {
			if (watch != null) {
				watch.stopAndLog();
			}
			_closeMessageProducer(sender);
			if (session != null) {
				_queueSessionPool.returnQueueSession(brokerId, session);
			}
		}
	}

	/**
	 * A null map is a no-op. Each key and value must be a String; any other value type raises a
	 * ClassCastException, which the send methods rethrow as a JMSException.
	 */
	public void _applyJMSProperties(Map jmsProperties, Message jmsMsg, boolean isDebug)
			throws JMSException {
		if (jmsProperties == null) {
			return;
		}
		if (isDebug) {
			log.debug("HiPerfJMSManager._applyJMSProperties: " + jmsProperties);
		}
		for (Iterator it = jmsProperties.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			String value = (String) jmsProperties.get(key);
			jmsMsg.setStringProperty(key, value);
		}
	}

	/**
	 * Each entry becomes a MapMessage field through setObject. In JMS, setObject accepts only
	 * primitive wrappers, String and byte[], and other value types fail with a
	 * MessageFormatException. Keys must be Strings.
	 */
	public void _setMap(MapMessage msg, Map map, boolean isDebug) throws JMSException {
		if (isDebug) {
			log.debug("HiPerfJMSManager._setMap: " + map);
		}
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			Object value = map.get(key);
			msg.setObject(key, value);
		}
	}

	/**
	 * The caller owns the returned session and must give it back through
	 * getQueueSessionPool().returnQueueSession with the same broker id. stop keeps polling while
	 * it is still out.
	 */
	public QueueSession borrowQueueSession(String brokerId) throws Exception {
		return _queueSessionPool.borrowQueueSession(brokerId);
	}

	/**
	 * Same ownership rule; the session goes back through getTopicSessionPool().returnTopicSession.
	 */
	public TopicSession borrowTopicSession(String brokerId) throws Exception {
		return _topicSessionPool.borrowTopicSession(brokerId);
	}

	/**
	 * The message text goes to the error log, and stack traces appear only in debug. The linked
	 * exception, when present, is logged the same way.
	 */
	protected void _logJMSException(javax.jms.JMSException e) {
		log.error(" Exception: " + e.getMessage());
		if (log.isDebugEnabled()) {
			log.debug("HiPerfJMSManager._logJMSException: " + e.getMessage(), e);
		}

		Exception le = e.getLinkedException();
		if (le != null) {
			log.error("Linked Exception: " + le.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("HiPerfJMSManager._logJMSException: Linked Exception: "
						+ le.getMessage(), le);
			}
		}
	}

	public Collection<JNDIEntry> getMonitorDestinations(String monitorType) {
		return _mbean.getMonitorEntries(monitorType);
	}

	public Collection<JNDIEntry> getMonitorDestinations() {
		return _mbean.getMonitorEntries();
	}

	/**
	 * Resolves the destination through JNDI first, so an unbound name throws JMSException before
	 * the entry is checked. If there is no entry, nothing is warmed.
	 */
	public void warmup(String jndiDestination) throws JMSException {
		Destination d = _getDestination(jndiDestination);
		JNDIEntry jndiEntry = getDestinationInfo(jndiDestination);
		if (jndiEntry != null) {
			warmup(jndiEntry.getJmsBroker().getShortName(), d, null);
		} else {
			log.debug("Warmup did not happen for destination : " + jndiDestination);
		}
	}

	/**
	 * Always treats the name as a topic. The session used to resolve it is returned before the
	 * three-argument warmup borrows again, and every failure is logged at debug only.
	 */
	public void warmup(String brokerId, String jmsDestination) throws JMSException {
		javax.jms.Destination dest;
		try {
			TopicSession ts = _topicSessionPool.borrowTopicSession(brokerId);
			dest = _createTopic(ts, jmsDestination);
			_topicSessionPool.returnTopicSession(brokerId, ts);
			warmup(brokerId, dest, null);
		} catch (Exception e) {
			log.debug("Warmup did not happen for JMS destination : " + jmsDestination, e);
		}
	}

	/**
	 * Borrows a session, creates and closes a producer for the destination, and returns the
	 * session; no message is sent.
	 */
	public void warmup(String brokerId, Destination destination, String message)
			throws JMSException {
		if (log.isDebugEnabled()) {
			log.debug("Warming up Topic/Queue: " + destination + " for broker: "
					+ brokerId);
		}
		try {
			javax.jms.Session session = null;
			if (destination instanceof Topic) {
				TopicPublisher publisher = null;
				try {
					Topic topic = (Topic) destination;
					session = _topicSessionPool.borrowTopicSession(brokerId);
					publisher = ((TopicSession) session).createPublisher(topic);
				} finally {
					_closeMessageProducer(publisher);
					if (session != null) {
						_topicSessionPool.returnTopicSession(brokerId,
								(javax.jms.TopicSession) session);
					}
				}
			} else if (destination instanceof Queue) {
				QueueSender publisher = null;
				try {
					Queue queue = (Queue) destination;
					session = _queueSessionPool.borrowQueueSession(brokerId);
					publisher = ((QueueSession) session).createSender(queue);
				} finally {
					_closeMessageProducer(publisher);
					if (session != null) {
						_queueSessionPool.returnQueueSession(brokerId,
								(javax.jms.QueueSession) session);
					}
				}
			}
		} catch (javax.jms.JMSException e) {
			_logJMSException(e);
			throw e;
		} catch (Exception e) {
			throw new JMSException(_stackTrace(e));
		}
	}

	//#################################METRICS######################################
	
	private void updateTopicMetrics(String name,int deliveryMode){
	// Buckets by mode: NON_PERSISTENT and PERSISTENT each have their own map, DISCARDABLE from
	// progress.message.jclient.DeliveryMode goes to the discard map, and every other value goes to
	// the "other" map.
	switch (deliveryMode) {
		case DeliveryMode.NON_PERSISTENT:
			incMap(_nonPersistentTopicMetrics, name);
			break ;
		case DeliveryMode.PERSISTENT:
			incMap(_persistentTopicMetrics, name);
			break ;
		case progress.message.jclient.DeliveryMode.DISCARDABLE:
			incMap(_discardTopicMetrics, name);
			break ;
		default:
			incMap(_otherTopicMetrics, name);
			break ;
		}		
	}
	
	/**
	 * Queues have no discardable bucket, so any mode other than NON_PERSISTENT and PERSISTENT is
	 * counted as "other".
	 */
	private void updateQueueMetrics(String name,int deliveryMode){
		switch (deliveryMode) {
		case DeliveryMode.NON_PERSISTENT:
			incMap(_nonPersistentQueueMetrics, name);
			break ;
		case DeliveryMode.PERSISTENT:
			incMap(_persistentQueueMetrics, name);
			break ;
		default:
			incMap(_otherQueueMetrics, name);
			break ;
		}
	}

	
	
	
	/**
	 * A new name starts at 0 and is then incremented, so its first recorded send reads 1.
	 */
	private void incMap(Map<String,AtomicLong> map,String name){
	
		AtomicLong i = map.get(name);
		if (i == null) {
			i = new AtomicLong(0);
			map.put(name, i);
		}
		i.incrementAndGet();
	}
	
	/**
	 * Clears the live maps that the getters hand out, so callers holding them see them empty too.
	 */
	public void resetMetrics(){
		_discardTopicMetrics.clear();
		_persistentTopicMetrics.clear();
		_nonPersistentTopicMetrics.clear();
		_persistentQueueMetrics.clear();
		_nonPersistentQueueMetrics.clear();
		
		_otherQueueMetrics.clear();
		_otherTopicMetrics.clear();
	}
	
	/**
	 * Each metrics getter returns the live map, not a copy: its counters keep changing, and
	 * callers can alter it.
	 */
	public Map<String,AtomicLong> getOtherQueueMetrics() {
		return _otherQueueMetrics;
	}

	public Map<String,AtomicLong> getOtherTopicMetrics() {
		return _otherTopicMetrics;
	}

	
	public Map<String,AtomicLong> getNonPersistentQueueMetrics() {
		return _nonPersistentQueueMetrics;
	}


	public Map<String,AtomicLong> getPersistentQueueMetrics() {
		return _persistentQueueMetrics;
	}


	
	public Map<String,AtomicLong> getNonPersistentTopicMetrics() {
		return _nonPersistentTopicMetrics;
	}


	public Map<String,AtomicLong> getPersistentTopicMetrics() {
		return _persistentTopicMetrics;
	}


	
	public Map<String,AtomicLong> getDiscardTopicMetrics() {
		return _discardTopicMetrics;
	}

	public boolean isCollectionMetricsEnabled() {
		return isCollectionMetricsEnabled;
	}

	/**
	 * Takes effect on the next send. Counts already collected stay until resetMetrics.
	 */
	public void setCollectionMetrics(boolean val) {
		this.isCollectionMetricsEnabled = val;
	}
	
	/**
	 * A read-only view over the live cache, so its entries still change as sends run.
	 */
	public Map<String, Topic> get_topicsCache() {
		return Collections.unmodifiableMap(_topicsCache);
	}

	public Map<String, Queue> get_queuesCache() {
		return Collections.unmodifiableMap(_queuesCache);
	}

	public Map<String, Destination> get_destCache() {
		return Collections.unmodifiableMap(_destCache);
	}

	/**
	 * The outer map is read-only, but each inner subscription map is the live, modifiable map.
	 */
	public Map<MessageListener, Map<String, SubscriberObjects>> get_subscribers() {
		return Collections.unmodifiableMap(_subscribers);
	}

	public Map<String, TopicConnectionFactory> get_tcfCache() {
		return Collections.unmodifiableMap(_tcfCache);
	}

	public Map<String, QueueConnectionFactory> get_qcfCache() {
		return Collections.unmodifiableMap(_qcfCache);
	}
}
