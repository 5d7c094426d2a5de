package com.galtaren.jmsx.proxy;

import com.galtaren.jmsx.Monitorable;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.util.StopWatchC;

import electric.xml.Element;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/**
 * FIFO is a list for holding the messages that are waiting to be delivered to a client.
 */
public class FIFO implements Monitorable {

	protected transient Log log = null;

	// ============================================================
	// Constants
	// ============================================================
	public static final int CREATED = 0;
	public static final int DESTROYED = 9;

	// ============================================================
	// Fields
	// ============================================================

	private LinkedList _pool = new LinkedList();
	private String _ownerUser = null;
	private WeakHashMap _subscriptionIndex = new WeakHashMap();
	/** Delivered messages awaiting ACK (hashCode string to WeakReference of FIFOMessage). */
	private HashMap _ackMsgs = new HashMap();
	/** Index of keyed messages, used to overwrite an older message with the same key. */
	private HashMap _keyIndex = new HashMap();
	private Date _lastPollTime = null;
	/**
	 * One lock object per priority level 0..9: the PriorityLock loop is inclusive, so 9 gives ten
	 * locks. Priorities above 9 have no lock of their own.
	 */
	private transient PriorityLock _priorityLock = new PriorityLock(9);
	private int state = CREATED;

	// Anything greater than this logs a size warning
	public static final int FIFO_SIZE_WARN_LEVEL	= 50;

	// At this size the FIFO drops incoming messages and logs it.
	public static final int FIFO_MAX_SIZE_LEVEL		= 1000;

	// Report destroyed-session and full-FIFO conditions only once at warn/error level
	private boolean doReportSessionDestroyed = true;
	/**
	 * Neither flag is reset, so only the first drop of each kind is logged above debug level.
	 */
	private boolean doReportFIFOFull = true;

	public FIFO(String username) {
		initTransient();
		_ownerUser = username;
	}

	private void initTransient() {
		this.log = LogFactory.getLog(getClass());
	}

	public synchronized void add(FIFOMessage message) {
		StopWatchC watch = null;

		if(LogFactory.isTimingEnabled(this.getClass())){
			watch = LogFactory.getStopWatch(this.getClass());
			if(watch != null)
				watch.start("FIFO.add()." + System.currentTimeMillis());
		}

		// Ensure we haven't over-run memory.
		if ( size() >= FIFO_MAX_SIZE_LEVEL ) {
			if( doReportFIFOFull ) {
				log.warn("FIFO.add: reached maximum size of " + FIFO_MAX_SIZE_LEVEL + " FIFO messages for user: "
						+ this._ownerUser + " - dropped message");
				doReportFIFOFull = false;
			} else if ( log.isDebugEnabled() ) {
				log.debug("FIFO.add: reached maximum size of " + FIFO_MAX_SIZE_LEVEL + " FIFO messages for user: "
						+this._ownerUser + " - dropped message");
			}
			return;
		}
		// Size is checked first, so a full FIFO reports being full even after it was destroyed.
		// clear() empties the pool, so after clear this branch is what refuses messages.
		if(this.state == DESTROYED){
			if( doReportSessionDestroyed ) {
				log.error("FIFO.add: This FIFO is destroyed for user: "+this._ownerUser+" - Cannot add message: "+message.toString());
				doReportSessionDestroyed = false;
			}
			else if(log.isDebugEnabled()){
				log.debug("FIFO.add: This FIFO is destroyed for user: "+this._ownerUser+" - Cannot add message: "+message.toString());
			}
			return;
		}

		if (message == null) {
			log.warn("FIFO: skip adding NULL message to add");
		} else {
			try {
				// for a non-NULL key keep only the message with the latest effective time
				if (message.getKey() != null) {
					WeakReference ref = (WeakReference) this._keyIndex.get(message.getKey());
					FIFOMessage msg = null;
					if (ref != null)
						msg = (FIFOMessage) ref.get();
	
					// A cleared weak reference is treated like an absent key, and the message is
					// added as new.
					if (msg != null) {
						// is effective time of incoming message greater?
						if (message.getEffectiveTime() >= msg.getEffectiveTime()) {
							// new message replaces the residing one in FIFO and index
							int index = _pool.indexOf(msg);
							// Relies on every message reachable through _keyIndex still being in
							// _pool. The replacement keeps the old message's position instead of
							// being reordered by its own priority.
							_pool.remove(index);
							_removeMessageFromIndexes(msg); // also removes from _ackMsgs
							_pool.add(index, message);
							_keyIndex.put(message.getKey(), new WeakReference(message));
							if (log.isInfoEnabled()) {
								log.info("Overwriting message: User: " + this._ownerUser + " -> Key: " + message.getKey() + " -> Latest message: " + message.toString() + " -> Residing message: " + msg.toString());
							}
							msg = null;
						} else {
							// incoming message ignored
							if (log.isInfoEnabled()) {
								log.info("Skipping message: " + message.getKey() + " with effective time: " + message.getEffectiveTime() + " due to existing message with effective time: " + msg.getEffectiveTime());
							}
						}
					} else {
						// incoming message has a new key
						_addToPool(message);
						this._keyIndex.put(message.getKey(), new WeakReference(message));
					}
				} else {
					// Drops any index entries left for this same instance, including a pending ACK
					// entry, before it is pooled again.
					_removeMessageFromIndexes(message);
					_addToPool(message);
				}
	
				// Add to subscription cache
				HashSet set = (HashSet) _subscriptionIndex.get(message.getSubscriptionInfo());
				if (set == null) {
					set = new HashSet();
					if (log.isDebugEnabled())
						log.debug("FIFO.add: Created Hashset For --> " + message.getSubscriptionInfo().hashCode() + " : " + message.getSubscriptionInfo().toString());
					_subscriptionIndex.put(message.getSubscriptionInfo(), set);
				}
				set.add(message);
				// Wakes waiters on this priority and every lower one, so a get asking for priority
				// p is released by any message of priority p or above.
				_priorityLock.notifyPriority(message.getPriority());
	
				if (message.getTrace()) {
					StringBuilder buff = new StringBuilder("ADD_TO_FIFO-");
					buff.append(message.hashCode());
					if (message.getSubscriptionInfo() != null){
						buff.append('-');
						buff.append(message.getSubscriptionInfo().toString());
					}
					Trace.trace(buff.toString());
				}
			} catch (Exception e) {
				log.warn("FIFO: error when adding message " + message + " to fifo", e);
			}
		}

		if(watch != null)
			watch.stopAndLog();

		// Checked after every add, so once the size passes 50 each further add logs a warning.
		if( size() > FIFO_SIZE_WARN_LEVEL ) {
			log.warn("FIFO.size Warning - Size=" + size() + " for user: " + this._ownerUser
					+ " lastpollTime: " + ( this._lastPollTime != null ? this._lastPollTime.toString() : "NEVER"));
		}
	}

	/**
	 * Returns the messages to be delivered to a consumer. Messages that need an ACK stay in the FIFO
	 * until they are acknowledged.
	 *
	 * @param amount - Maximum number of messages to return; 0 means all pooled messages.
	 * @param receiveTimeout - Maximum time to wait for a message of the given priority.
	 * @param priority - The wait is until a message of at least this priority appears in the FIFO.
	 * @return the collected messages; empty if none are available.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList get(final long amount, long receiveTimeout, int priority) {
		StopWatchC watch = null;
		StringBuilder buff = new StringBuilder(12);
		
		if(LogFactory.isTimingEnabled(this.getClass())){
			watch = LogFactory.getStopWatch(this.getClass());
			buff.append(receiveTimeout).append('.').append(priority);
			watch.start("FIFO.get.wait()."+buff.toString());
		}
		ArrayList list = new ArrayList();
		long currentAmount = amount;

		try {
			FIFOMessage message = null;

			if (_pool.size() > 0) {
				message = (FIFOMessage) _pool.getFirst();
			}

			// Wait Phase
			if (priority > 9)
				priority = 9;

			// The pool is kept in descending priority order, so if the head already reaches the
			// requested priority a match exists and no wait is needed. The wait may also end by
			// timeout, and the get phase runs either way.
			if ((message == null) || (message.getPriority() < priority)) {
				_priorityLock.waitForPriority(priority, receiveTimeout, watch);
			}

			if(LogFactory.isTimingEnabled(this.getClass())){
				watch = LogFactory.getStopWatch(this.getClass());
				watch.start("FIFO.get()."+buff.toString());
			}

			// Get Phase
			synchronized(this){
				// An amount of 0 means every message pooled at this moment, counted after the
				// wait.
				if(currentAmount==0){
					currentAmount = _pool.size();
				}
				// Every get starts from the head, so messages still awaiting an ACK are handed out
				// again on each call until acknowledged. Within one call the index moves past
				// them, so none is returned twice.
				_currIndex =0;
				// Each returned message counts against currentAmount, including ACK-pending ones
				// left in the pool. Expired messages are dropped inside _get without counting.
				while ((_pool.size() > 0) && (currentAmount-- > 0)) {
					message  = _get();
					if(message==null)
						break;
					
					list.add(message);
					if(message.getTrace()){
						buff =  new StringBuilder("PULL_FRM_FIFO-");
						buff.append(message.hashCode());
						Trace.trace(buff.toString());
					}
				}
			}
		} catch (Exception e) {
			log.error("Exception: " + e.getMessage(), e);
		}

		if(watch != null){
			watch.stopAndLog();
		}

		return list;
	}

	/*
	 * Collects all pooled messages starting with the first message.
	 * Waits up to receiveTimeout for a message of the given priority.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getAll(long receiveTimeout, final int priority) {
		// The count is read before waiting, so messages that arrive during the wait beyond this
		// count stay pooled.
		return get(_pool.size(),receiveTimeout,priority);
	}
	

	public int size() {
		return _pool.size();
	}
	
	/*
	 * Drops expired messages.
	 */
	public synchronized void expireMessages(long now) {
		Iterator it = _pool.iterator();
		while (it.hasNext()) {
			FIFOMessage fifoMessage = (FIFOMessage) it.next();

			if (fifoMessage.isExpired(now)) {

				it.remove();
				_removeMessageFromIndexes(fifoMessage);

				// Sanity Check 
				if(now < fifoMessage.getExpiryTime()){
					// Throws if isExpired(now) disagrees with getExpiryTime(). Messages already
					// removed earlier in this pass stay removed.
					throw new RuntimeException("Now < expireTime --> "+new java.util.Date(now)+" - "+new java.util.Date(fifoMessage.getExpiryTime()) + " : "+fifoMessage.getSubscriptionInfo().getId());
				}

				if (log.isDebugEnabled()) {
					// Staleness is now minus expiry. For example, 10500 minus 10000 gives 500 ms.
					log.debug("FIFO.expireMessages: Expiring --> " + (now - fifoMessage.getExpiryTime())+ " ms stale: "+fifoMessage.getSubscriptionInfo().getId());
				}
			}
		}

	}

	/**
	 * Removes all messages of a subscription.
	 *
	 * @param info the subscription whose messages are removed.
	 */
	public synchronized void removeMessagesForSubscription(SubscriptionInfo info) {
		if (log.isDebugEnabled()) {
			log.debug("FIFO.removeMessagesForSubscription: Removing " + info.hashCode() +" : "+info.toString());
		}

		// remove from index.
		HashSet set = (HashSet) _subscriptionIndex.remove(info);

		if(set==null){
			if (log.isDebugEnabled()) {
				log.debug("FIFO.removeMessagesForSubscription:  NO MESSAGES for Subcription: " + info.getId());
			}
			return;
		}

		// Entries in _ackMsgs are weak references and are left in place.
		if (log.isDebugEnabled()) {
			log.debug("FIFO.removeMessagesForSubscription: Removing " + set.size() + " messages for subscription: " + info.getId());
		}

		// remove from pool and key index
		for (Iterator iter = set.iterator(); iter.hasNext();) {
			FIFOMessage message = (FIFOMessage) iter.next();
			_pool.remove(message);
			if (message.getKey() != null) {
				this._keyIndex.remove(message.getKey());
			}
		}
	}

	public synchronized void clear() {
		try{
			// Releases waiters at all levels so pending gets return promptly.
			_priorityLock.notifyPriority(9);
			if (log.isDebugEnabled()) {
				log.debug("FIFO.clear: Clearing - " + _pool.size() + " messages.");
			}
			_pool.clear();
			_subscriptionIndex.clear();
			this._keyIndex.clear();
		}finally{
			// Set in finally so that later adds are refused even if clearing throws. _ackMsgs is
			// not cleared here.
			this.state = DESTROYED;
		}

	}




	/**
	 * The client has ack'd messages: remove them from the FIFO.
	 *
	 * @param messageIdList the Ids of the messages to acknowledge.
	 */
	public synchronized void acknowledge(ArrayList messageIdList) {
		// get message reference
		
		for(int i=0; i< messageIdList.size();i++){
			String messageId = (String) messageIdList.get(i);
			
			// Unknown ids and collected messages are skipped without error.
			WeakReference ref = (WeakReference) _ackMsgs.remove(messageId);
			if (ref != null) {
				FIFOMessage message = (FIFOMessage) ref.get();
				if (message != null) {
					StringBuilder buff = new StringBuilder(32);
					buff.append("ACK: RCV: ").append(message.getSubscriptionInfo().toString()).
					append(": ").append(message.getId()).append(": user="+this._ownerUser);
					log.warn(buff.toString());
					// Done with message
					_removeMessageFromIndexes(message);
					_pool.remove(message);
				}
			}
		}
	}

	@Override
	public synchronized void monitor() {
		// nothing to do here.
	}

	@Override
	public synchronized void monitor(Element root, int level) {
		root.addElement("sizeOfPool").setInt(_pool.size());

		Set keys = this._ackMsgs.keySet();
		Iterator it = keys.iterator();
		StringBuilder buff =  new StringBuilder(32);
		while (it.hasNext()) {
			String key = (String) it.next();
			buff.append(key + " : ");
		}
		root.addElement("messagesWaitingAck").setString(buff.toString());

		root.addElement("lastUpdateTime").setText(_lastPollTime != null ? _lastPollTime.toString() : "NEVER");

		Element children = root.addElement("FIFOMessages");
		// Individual messages are listed only when level is 2 or more.
		if (--level > 0) {
			it = _pool.iterator();
			while (it.hasNext()) {
				FIFOMessage message = (FIFOMessage) it.next();
				message.monitor(children, level);
			}
		}

	}



	/**
	 * Remove the message from the indexes.
	 *
	 * @param message the message to be removed from indexes.
	 */
	@SuppressWarnings("unchecked")
	private synchronized void _removeMessageFromIndexes(FIFOMessage message) {
		SubscriptionInfo info = message.getSubscriptionInfo();
		HashSet set = (HashSet) _subscriptionIndex.get(info);
		if (set != null) {
			set.remove(message);
		}
		if (message.getKey() != null) {
			this._keyIndex.remove(message.getKey());
		}

		_ackMsgs.remove(Integer.toString(message.hashCode()));
	}


	private void readObject(ObjectInputStream stream) throws IOException {
		try {
			stream.defaultReadObject();
		} catch (IOException e) {
			System.err.println("Error while deserializing MessageHandler.");
			e.printStackTrace();
			throw e;
		} catch (ClassNotFoundException e) {
			System.err.println("Error while deserializing MessageHandler.");
			e.printStackTrace();
		}

		// The log and priority lock fields are transient and must be recreated after reading.
		initTransient();
		_priorityLock = new PriorityLock(9);
	}

	private void _addToPool(FIFOMessage msg) {
		int priority = msg.getPriority();
		int len = _pool.size();
		for (int i = 0; i < len; i++) {
			FIFOMessage message = (FIFOMessage) _pool.get(i);
			// Add message before lower priority.
			if (priority > message.getPriority()) {
				_pool.add(i,msg);
				return;
			}
		}
		
		_pool.addLast(msg);
	}

		/**
	 * This is to manage priority based thread locking.
	 *
	 * It allocates a lock object for each priority level; a thread waiting for a priority
	 * calls wait on the corresponding object.
	 *
	 * When a priority is notified, it calls notify on the corresponding lock object and on all the objects of
	 * lower priorities.
	 *
	 */
	private class PriorityLock {

		ArrayList _locks = null;

		public PriorityLock(int maxPriority) {
			_locks = new ArrayList(maxPriority);
			for (int x = 0; x <= maxPriority; x++) {
				_locks.add(new Object());
			}
		}

		public void waitForPriority(int priority, long ms, StopWatchC watch) {

			// A timeout of zero or less returns at once without waiting.
			if (ms <= 0)
				return;

			boolean isLogDebug = log.isDebugEnabled();
			if (isLogDebug) {
				log.debug("PriorityLock.waitForPriority: priority=" + priority + " : ms=" + ms);
			}

			if (priority >= _locks.size()) {
				priority = _locks.size() - 1;
			}

			try {
				Object lock = _locks.get(priority);
				if(watch != null){
					watch.stopAndLog();
				}
				
				synchronized (lock) {
					// The thread can wake on notify, on timeout or spuriously, and the caller does
					// not tell these apart.
					lock.wait(ms);
				}
			} catch (InterruptedException e) {
			}

			if (isLogDebug) {
				log.debug("PriorityLock.waitForPriority: WAIT DONE.");
			}
		}

		public void notifyPriority(int priority) {
			if (log.isDebugEnabled()) {
				log.debug("PriorityLock.notifyPriority: All priorities <= " + priority);
			}
			for (int x = priority; x >= 0; x--) {
				Object lock = _locks.get(x);
				synchronized (lock) {
					lock.notify();
				}
			}
		}
	}



	class FIFOMutex {
		private AtomicBoolean locked = new AtomicBoolean(false);
		private Queue<Thread> waiters = new ConcurrentLinkedQueue<Thread>();

		public void lock(int ms) {
			boolean wasInterrupted = false;
			long parkUntil = System.currentTimeMillis() + ms;
			Thread current = Thread.currentThread();
			this.waiters.add(current);

			// Block while not first in queue or cannot acquire
			// lock
			while (waiters.peek() != current || !locked.compareAndSet(false, true)) {

				// On timeout the method returns without holding the lock and gives no indication
				// of this.
				if(System.currentTimeMillis() >= parkUntil){
					// bail without setting up the state for the FIFO.
					break;
				}


				LockSupport.parkUntil(parkUntil);

				if (Thread.interrupted()) { // ignore interrupts while
					// waiting
					wasInterrupted = true;
				}
			}
			this.waiters.remove();

			if (wasInterrupted) {
				// Restores the interrupt status cleared by Thread.interrupted().
				current.interrupt();
			}

		}

		public void unlock() {
			this.locked.set(false);
			LockSupport.unpark(this.waiters.peek());
		}
	}

	// Used to maintain state on the FIFO.
	// The pointer to the next message
	int _currIndex = 0;

	/*
	 * Just gets a message but based on the current pointer.
	 */
	private synchronized FIFOMessage _get() {

		FIFOMessage message = null;
		try {
			do {
				int poolIndxSize =  _pool.size() - _currIndex;
				if(poolIndxSize > 0 ){
					message = (FIFOMessage) _pool.get(_currIndex);
					// Messages without ACK, and expired ones, leave the pool here. ACK-pending
					// live ones stay, and the index steps past them.
					if( !message.getAck() || message.isExpired()){
						message = (FIFOMessage) _pool.remove(_currIndex);
						// Done with message remove once and for all.
						_removeMessageFromIndexes(message);
					}else{ // Skip: stays in the pool until ACK'd
						_currIndex++;
					}

				}
				else {
					return null;
				}

				// An expired message was already removed above, so the loop moves on to the next
				// one instead of returning it.
				if (message.isExpired()) {
					if (this.log.isDebugEnabled()) {
						this.log.debug("FIFO.get: Dropping expired message- " + message.getSubscriptionInfo().getId() + '.' + message.getKey());
					}
				}
				else {
					if (message.getAck()) {
						// The ACK id is the decimal hashCode string. acknowledge and
						// _removeMessageFromIndexes look messages up by the same form.
						_ackMsgs.put(Integer.toString(message.hashCode()), new WeakReference(message));
					}
					break;
				}
			} while (true);
			return message;
		} catch (NoSuchElementException e) {
			// bail out we have run out of messages
			return null;
		} finally {
			// The poll time is updated on every call, even when no message is found.
			_lastPollTime = new Date();
		}
	}

}
