/*
 * Wraps a JMS TopicSession so that its subscribers can be rebuilt on a replacement session. Each
 * JMS method runs with the read side of a lock it shares with its ReliableTopicConnection and
 * forwards to the current _delegate. Subscribers are created through createSubscriberImpl and
 * recorded in the inherited subscriber map. setDelegate later walks that map and gives each stored
 * wrapper a fresh consumer made from its saved settings. Publishers, producers, plain consumers
 * and messages go straight to the delegate and are not recorded, so setDelegate does not recreate
 * them.
 */
package com.galtaren.jmsx.reliable;

import com.galtaren.jmsx.Monitorable;
import com.galtaren.jmsx.Semaphore;

import electric.xml.Element;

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
import javax.jms.StreamMessage;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import progress.message.jclient.Session;

/**
 * ReliableTopicSession.
 */
public class ReliableTopicSession extends ReliableSession
    implements javax.jms.TopicSession, Monitorable
{
    /**
     * The current vendor session; setDelegate replaces it and closeImpl sets it to null.
     */
    TopicSession _delegate = null;
    /**
     * The owning connection; it supplies the shared lock, and close removes this session from its
     * session cache.
     */
    ReliableTopicConnection _reliableConn = null;
    /**
     * Kept as passed to the constructor; getTransacted and getAcknowledgeMode ask the delegate
     * instead.
     */
    boolean _transacted;
    int _acknowledgeMode;
    /**
     * Taken from the connection in the constructor, so every session of one connection holds the
     * same lock object.
     */
    Semaphore _lock = null;

    /* (non-Javadoc)
     * @see com.galtaren.jmsx.Monitorable#monitor()
     */
    public void monitor() 
    {
    	// The subscriber loop below runs even when debug is off, but each pass only logs inside
    	// the debug check.
    	if (log.isDebugEnabled()) {
			log.debug("RTS.monitor : " + this.toString());
			log.debug("RTS.monitor : Delegate --> " + _delegate);
		}
    	if (log.isDebugEnabled()) {
			log.debug("RTS.monitor : # subscribers " + _subscribers.size());
		}
        // The map's keys are the subscriber wrappers, so each key is cast to
        // ReliableTopicSubscriber.
        for (Iterator i = super._subscribers.keySet().iterator();i.hasNext();) {
        	ReliableTopicSubscriber rts = (ReliableTopicSubscriber)i.next();
            // getTopicName can throw; the catch is inside the loop, so one failing subscriber does
            // not stop the report on the rest.
            try {
            	if (log.isDebugEnabled()) {
					log.debug("RTS.monitor : subscriber info --> " + "topic:" + rts._topic.getTopicName() + " msgSelector:"
						 + rts._msgSelector + " name:" + rts._name + " noLocal:" + rts._noLocal + " durable: " + rts._durable);
				}
			} catch (JMSException e) {
				log.error("RTS.monitor : Exception: ", e);
			}
        }
    }

    /* (non-Javadoc)
     * @see com.galtaren.jmsx.Monitorable#monitor(electric.xml.Element, int)
     */
    public void monitor(Element xml, int flags) {}

    /**
     * The only constructor. Calls super for initialization.
     * @param delegate
     * @param reliableConn
     * @param transacted
     * @param acknowledgeMode
     */
    public ReliableTopicSession(TopicSession delegate,ReliableTopicConnection reliableConn,
     boolean transacted, int acknowledgeMode)
    {
        // The lock is read from _reliableConn, so a null connection fails here with a
        // NullPointerException.
        super();
        _delegate = delegate;
        _reliableConn = reliableConn;
        _transacted = transacted;
        _acknowledgeMode = acknowledgeMode;
        //Get the lock from reliableconnection.
        _lock = _reliableConn._lock;
    }

    /**
     * Resets the delegate and recreates all existing subscribers on it.
     * @param delegate
     */
    synchronized void setDelegate(TopicSession delegate) 
    {
        // Runs without taking _lock. Each stored subscriber gets a new consumer on the new
        // delegate with its saved topic, selector, noLocal, durable flag and name, and its
        // listener is carried over. The stored wrappers stay, so the set is never changed while
        // it is being iterated, and callers still close the live consumer.
        _delegate = delegate;

        // The debug line below sits inside the loop and is logged once per subscriber. With no
        // stored subscribers, only the delegate is swapped.
        for (Iterator i = super._subscribers.keySet().iterator();i.hasNext();) {

            if(log.isDebugEnabled()) {
            	log.debug("RTS.setDelegate : Removing existing subscribers and resubscribing...");
            }
            	
            ReliableTopicSubscriber rsub = (ReliableTopicSubscriber)i.next();
            if(log.isDebugEnabled()){
            	log.debug("RTS.setDelegate : removing-> " + rsub);
            }
            // A JMSException for one subscriber is logged and the loop goes on; that wrapper keeps
            // the consumer it had before.
            try{
            	ReliableTopicSubscriber rts =
                            createSubscriberImpl(rsub._topic,
                                                 rsub._msgSelector,
                                                 rsub._noLocal,
                                                 rsub._durable,
                                                 rsub._name);
            	if (log.isDebugEnabled()) {
			log.debug("RTS.setDelegate : Resetting msgListener --> " + rsub._msgListener +
								 ':' + rsub._topic.getTopicName() +
								 ":" + rsub._msgSelector + ':' +
								 rsub._noLocal + ':' +
								 rsub._durable + ':' + rsub._name);
				}
            	// The wrapper that createSubscriberImpl builds here is not added to the map. Only
            	// its consumer is handed to the existing wrapper rsub, which stays registered.
            	rsub.replaceDelegate(rts);
                                   
            } catch(JMSException je){
            	log.error("RTS.setDelegate : Exception: ", je);
            }
                
        }
    }

    /**
     * @see javax.jms.TopicSession#createDurableSubscriber(javax.jms.Topic,java.lang.String)
     * Uses the lock to add delegate to subscriber list in super.
     * and delegates the call to _delegate.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic,String name)
     throws JMSException
    {       
    	// Delegates with a null selector and noLocal false, the JMS default. The durable flag and
    	// the name are forwarded to createSubscriberImpl.
    	return createDurableSubscriber(topic,name,null,false);
    }

    /**
     * @see javax.jms.TopicSession#createDurableSubscriber(javax.jms.Topic,java.lang.String,java.lang.String,boolean)
     */
    public TopicSubscriber createDurableSubscriber(Topic topic,
                                                   String name,
                                                   String msgSelector,
                                                   boolean noLocal)
     throws JMSException
    {
    	try {
        
            // Read lock held across creation and registration. If createSubscriberImpl throws,
            // nothing is added to the map.
            _lock.acquireRead();

            //Create the delegate.
            ReliableTopicSubscriber rts =
                    createSubscriberImpl(topic, msgSelector, noLocal, true, name);
            //Add the subscriber to supercall using lock.
            
            super.addSubscriber(rts);
            
            return rts;
        } finally {
            // Runs on every exit path, including when the delegate or addSubscriber throws.
            _lock.releaseRead();
        }
      
    }

    /**
     * @see javax.jms.TopicSession#createPublisher(javax.jms.Topic)
     */
    public TopicPublisher createPublisher(Topic topic)
     throws JMSException
    {
        try {
            _lock.acquireRead();
            // The publisher comes straight from the delegate and is not tracked, so setDelegate
            // does not rebuild it.
            return _delegate.createPublisher(topic);
        } finally {
            _lock.releaseRead();
        }  
       
    }

    /**
     * @see javax.jms.TopicSession#createSubscriber(javax.jms.Topic)
     */
    public TopicSubscriber createSubscriber(Topic topic)
     throws JMSException
    {
        try {
            
            // The read lock is taken here and again inside the three-argument overload, so it is
            // held twice while the subscriber is created.
            _lock.acquireRead();
            return createSubscriber(topic,null,false);
        } finally {
            _lock.releaseRead();
        }       
       
    }

    /**
     * @see javax.jms.TopicSession#createSubscriber(javax.jms.Topic,java.lang.String,boolean)
     */
    public TopicSubscriber createSubscriber(Topic topic,
                                            String msgSelector,
                                            boolean noLocal)
     throws JMSException
    {

    	try{
            _lock.acquireRead();
            
            // A null name is passed because the non-durable branch in createSubscriberImpl never
            // reads it.
            ReliableTopicSubscriber rts = createSubscriberImpl(topic, msgSelector, noLocal, false, null);
            
            // add subscriber
            super.addSubscriber(rts);
            
            return rts;
        } finally {
            _lock.releaseRead();
        }       
        
    }

    /**
     * 
     * Does not cache the delegate . It is callers responsibility to cache.
     *
     * @param topic
     * @param msgSelector
     * @param noLocal
     * @param durable
     * @param name
     * @return ReliableTopicSubscriber delegate
     * @throws JMSException
     */
    ReliableTopicSubscriber createSubscriberImpl(Topic topic,String msgSelector, boolean noLocal, boolean durable, String name) 
		throws JMSException {
    
    	// Does not register the wrapper with the session. Public callers add it themselves, and
    	// setDelegate hands its consumer to the stored wrapper.
    	TopicSubscriber ts;
    	// Chooses between the two delegate calls. For example, durable true with name "orders"
    	// calls createDurableSubscriber(topic, "orders", msgSelector, noLocal); durable false
    	// ignores the name.
    	if (durable) {
            ts = _delegate.createDurableSubscriber(topic, name, msgSelector, noLocal);
        } else {
            ts = _delegate.createSubscriber(topic, msgSelector, noLocal);
        }
    	if(log.isDebugEnabled()) {
    		log.debug("RTS.createSubscriberImpl : createSubscriber for topic: " +
						 topic.getTopicName() + " selector: " + msgSelector);
			// The exception is never thrown. It only captures the caller's stack, which is printed
			// into a string and logged to show where each subscriber was made.
			Exception e = new Exception("createSubscriber stack trace");
			StringWriter wri = new StringWriter();
			PrintWriter pWri = new PrintWriter(wri);
			e.printStackTrace(pWri);
			log.debug(wri.getBuffer().toString());
    	}
    	// Keeps the topic, selector, noLocal, durable flag and name on the wrapper, and
    	// setDelegate reads them back to resubscribe.
    	return new ReliableTopicSubscriber(ts,topic,msgSelector,noLocal,durable,name,this);
    }
    /**
     * @see javax.jms.TopicSession#createTemporaryTopic()
     */
    public TemporaryTopic createTemporaryTopic()
     throws JMSException
    {
        try {
            _lock.acquireRead();
            // The temporary topic belongs to the delegate session current at the time of the call.
            return _delegate.createTemporaryTopic();
        } finally {
            _lock.releaseRead();
        } 
       
    }

    /**
     * @see javax.jms.TopicSession#createTopic(java.lang.String)
     */
    public Topic createTopic(String topicName)
     throws JMSException
    {
        try {
            _lock.acquireRead();
            return _delegate.createTopic(topicName);
        } finally {
            _lock.releaseRead();
        } 
      
    }

    /**
     * @see javax.jms.TopicSession#unsubscribe(java.lang.String)
     */
    public void unsubscribe(String name)
     throws JMSException
    {
        try {
            _lock.acquireRead();
            // Removes only the named durable subscription on the delegate. Any wrapper still
            // stored in the map is left in place.
            _delegate.unsubscribe(name);
        } finally {
            _lock.releaseRead();
        }
       
    }

    /**
     * 
     * @see javax.jms.Session#close()
     */
    public void close()
     throws JMSException
    {
    	try {
            _lock.acquireRead();
            // Subscribers are closed and dropped from the map before the delegate closes, so
            // setDelegate finds nothing left to recreate.
            super.closeAllSubscribers();
            super.removeAllSubscribers();
            closeImpl();
        } finally {
        	// In the finally block, so the session leaves the connection's cache even when a close
        	// step throws.
        	_reliableConn.removeFromSessionCache(this);
            _lock.releaseRead();
        }
        
        
    }

    /**
     * closes real session and deletes reference to it
     * 
     * @throws javax.jms.JMSException
     */
    synchronized public void closeImpl() throws JMSException {
    	
    	// Returns early when the delegate is already null, so a second call does nothing.
    	if (_delegate == null)
    	{
    		return;
    	}
    	
    	 _delegate.close();
    	 // Cleared after a successful close. If close throws, the reference is kept and a later
    	 // call tries again.
    	 _delegate = null;
    }
    /**
     * @see javax.jms.Session#commit()
     */
    public void commit()
     throws JMSException
    {
        try {
            _lock.acquireRead();
            // Commits the current delegate's transaction only; the wrapper keeps no transaction
            // state of its own.
            _delegate.commit();
        } finally {
           _lock.releaseRead();
        } 
        

    }

    /**
     * @see javax.jms.Session#createBytesMessage()
     */
    public BytesMessage createBytesMessage()
     throws JMSException
    {
        try {
            _lock.acquireRead();
            return _delegate.createBytesMessage();
        } finally {
           _lock.releaseRead();
        } 
       
    }

    /**
     * @see javax.jms.Session#createMapMessage()
     */
    public MapMessage createMapMessage()
     throws JMSException
    {
        try {
            _lock.acquireRead();
            return _delegate.createMapMessage();
        } finally {
           _lock.releaseRead();
        } 
       
    }

    /**
     * @see javax.jms.Session#createMessage()
     */
    public Message createMessage()
     throws JMSException
    {
        try {
            _lock.acquireRead();
            return _delegate.createMessage();
        } finally {
           _lock.releaseRead();
        } 
       
    }

    /**
     * @see javax.jms.Session#createObjectMessage()
     */
    public ObjectMessage createObjectMessage()
     throws JMSException
    {
        try {
            _lock.acquireRead();
            return _delegate.createObjectMessage();
        } finally {
           _lock.releaseRead();
        } 
        
    }

    /**
     * @see javax.jms.Session#createObjectMessage(java.io.Serializable)
     */
    public ObjectMessage createObjectMessage(Serializable object)
     throws JMSException
    {
        try {
            _lock.acquireRead();
            return _delegate.createObjectMessage(object);
        } finally {
           _lock.releaseRead();
        } 
        
    }

    /**
     * @see javax.jms.Session#createStreamMessage()
     */
    public StreamMessage createStreamMessage()
     throws JMSException
    {
        try {
            _lock.acquireRead();
            return _delegate.createStreamMessage();
        } finally {
           _lock.releaseRead();
        } 
       
    }

    /**
     * @see javax.jms.Session#createTextMessage()
     */
    public TextMessage createTextMessage()
     throws JMSException
    {
        try {
            _lock.acquireRead();
            return _delegate.createTextMessage();
        } finally {
           _lock.releaseRead();
        } 
        
    }

    /**
     * @see javax.jms.Session#createTextMessage(java.lang.String)
     */
    public TextMessage createTextMessage(String text)
     throws JMSException
    {
        try {
            _lock.acquireRead();
            return _delegate.createTextMessage(text);
        } finally {
           _lock.releaseRead();
        } 
        
    }

    /**
     * @see javax.jms.Session#getMessageListener()
     */
    public MessageListener getMessageListener()
     throws JMSException
    {
        try {
            _lock.acquireRead();
            return _delegate.getMessageListener();
        } finally {
           _lock.releaseRead();
        } 
         
    }

    /**
     * @see javax.jms.Session#getTransacted()
     */
    public boolean getTransacted()
     throws JMSException
    {
        try {
            _lock.acquireRead();
            return _delegate.getTransacted();
        } finally {
           _lock.releaseRead();
        } 
        
    }

    /**
     * @see javax.jms.Session#recover()
     */
    public void recover()
     throws JMSException
    {
        try {
            _lock.acquireRead();
            _delegate.recover();
        } finally {
           _lock.releaseRead();
        } 
       
    }

    /**
     * @see javax.jms.Session#rollback()
     */
    public void rollback()
     throws JMSException
    {
        try {
            _lock.acquireRead();
            _delegate.rollback();
        } finally {
           _lock.releaseRead();
        } 
       
    }

    /**
     * @see javax.jms.Session#run()
     */
    public void run()
    {
        try {
            _lock.acquireRead();
            // run declares no JMSException, so only unchecked exceptions from the delegate can
            // leave here.
            _delegate.run();
        } finally {
           _lock.releaseRead();
        } 
        
    }

    /**
     * @see javax.jms.Session#setMessageListener(javax.jms.MessageListener)
     */
    public void setMessageListener(MessageListener messageListener)
     throws JMSException
    {
        try {
            _lock.acquireRead();
            // Sets the session-level listener on the current delegate only; it is not stored, so
            // setDelegate does not carry it to a new delegate.
            _delegate.setMessageListener(messageListener);
        } finally {
           _lock.releaseRead();
        } 
       
    }
   
    /*
     * @see javax.jms.Session#createConsumer(javax.jms.Destination)
     */
    public MessageConsumer createConsumer (Destination destination)
     throws JMSException
    {
        try {
            _lock.acquireRead();
            // Returns the delegate's own consumer, not a wrapper. It is not added to the
            // subscriber map and is not recreated by setDelegate.
            return _delegate.createConsumer (destination);
        } finally {
           _lock.releaseRead();
        } 
            
    }

    /**
     * Same as the one-argument form, with a selector; the consumer is not tracked.
     */
    public MessageConsumer createConsumer (Destination destination, String messageSelector)
     throws JMSException
    {
        try {
            _lock.acquireRead();
            return _delegate.createConsumer (destination, messageSelector);
        } finally {
           _lock.releaseRead();
        } 
        
    }

    /**
     * Same as above, with a selector and noLocal; the consumer is not tracked.
     */
    public MessageConsumer createConsumer (Destination destination,
                                           String messageSelector,
                                           boolean noLocal)
     throws JMSException
    {
        try {
            _lock.acquireRead();
            return _delegate.createConsumer (destination, messageSelector, noLocal);
        } finally {
           _lock.releaseRead();
        } 
        
    }

    /**
     * The producer is taken from the delegate and not tracked, in the same way as createPublisher.
     */
    public MessageProducer createProducer (Destination destination)
     throws JMSException
    {
        try {
            _lock.acquireRead();
            return _delegate.createProducer (destination);
        } finally {
           _lock.releaseRead();
        } 
       
    }

    public int getAcknowledgeMode ()
     throws JMSException
    {
        try {
            _lock.acquireRead();
            // Reports the delegate's mode rather than the _acknowledgeMode given at construction.
            return _delegate.getAcknowledgeMode ();
        } finally {
           _lock.releaseRead();
        } 
      
    }
    
    public void setFlowToDisk(int flowSize)
    {
        try {
            _lock.acquireRead();
            try {
                // Only the vendor Session type imported above has setFlowToDisk; for any other
                // delegate the call does nothing.
                if (_delegate instanceof Session)
                    ((Session)_delegate).setFlowToDisk(flowSize);
            } catch (java.lang.Exception e) {
                // Any exception is logged and not rethrown, because this method declares none; the
                // caller cannot tell whether the setting took effect.
                log.error("RTS.setFlowToDisk : Unable to set FlowToDisk.",e);
            }
        } finally {
           _lock.releaseRead();
        } 
      
    }
}
