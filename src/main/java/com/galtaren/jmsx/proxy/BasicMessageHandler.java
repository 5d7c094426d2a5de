/*
 * JMS listener that subscribes through JMSManager and feeds each received message into its proxy's
 * FIFO. Subscription comes either from init with a config element or from a SubscriptionInfo, and
 * uses the first non-null of JNDI destination, topic or queue; queue subscriptions always throw.
 * The status field blocks a second subscribe while subscribed or suspended, and onMessage drops
 * messages while suspended. onMessage turns each message into FIFOMessage entries through the
 * overridable preProcess, adds them to the FIFO, then sweeps out expired entries. Counters and the
 * last receive time are reported by monitor.
 */
package com.galtaren.jmsx.proxy;

import com.galtaren.jmsx.JMSManager;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import electric.xml.CData;
import electric.xml.Element;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.servlet.http.HttpSession;

public class BasicMessageHandler implements MessageHandler, MessageListener
{
    protected Log log = LogFactory.getLog(getClass());
    // 0 = initialized, 10 = subscribed, 20 = unsubscribed, 30 = suspended
    protected int _status = UNSUBSCRIBED;
	/**
	 * Used in log lines and copied into each SubscriptionInfo, so set it before init or subscribe.
	 */
	protected String _handlerId = null;
    protected MessageProxy _proxy = null;
    /**
     * Replaced by every subscribe variant, including subscribeQueue just before it throws, and
     * attached to every FIFOMessage this handler creates.
     */
    protected SubscriptionInfo _info = null;
    
    public final static String EXPIRATION_MS_TAG = "ExpirationMs";
    public final static String ACK_REQD_TAG = "AckRequired";
    public final static String TRACE_TAG = "Trace";
    public final static String TIME_ZONE_TAG = "TimeZone";
    
    /**
     * Lifetime in milliseconds that createFIFOMessage adds to the creation time to get each
     * entry's expiry.
     */
    long _expiration = FIFOMessage.DEFAULT_EXPIRY_MS;
    /**
     * Set only in init; monitor calls getID on it, so monitor needs init to have run first.
     */
    TimeZone _tz = null;
    protected Date _lastMsgRcvTime = null;
    protected long _numMsgsRcvd = 0;
    /**
     * Counts entries ever added, not current FIFO size; expiry never lowers it.
     */
    protected long _numMsgsInFIFO = 0;
    protected boolean _requireAck = false;
    protected boolean _traceEnabled = false;
    
	public BasicMessageHandler()
	{
	}
  
	/**
	 * Initializes the configuration for this message handler.
	 * @param config Config element from mp config file.
	 */
	public void init(Element config) throws Exception
	{
        String topic = config.getString("Topic");
        String brokerId = config.getString("Broker");
        String queue = config.getString("Queue");
        String destination = config.getString("JNDIName");
        String messageSelector = config.getString("MessageSelector");
        String expiration = config.getString(EXPIRATION_MS_TAG);
        // Only overrides the default false when the tag is present.
        if(config.getString(ACK_REQD_TAG)!=null) _requireAck = config.getBoolean(ACK_REQD_TAG);
        if(config.getString(TRACE_TAG)!=null) 
        {
        	_traceEnabled = config.getBoolean(TRACE_TAG);
        	if(_traceEnabled)
        		log.info("TRACE is ENABLED for handler: " + _handlerId);
        }
        _tz = TimeZone.getDefault();
        // Applied before subscribing; a non-numeric value throws NumberFormatException out of init
        // before any listener is registered.
        if(expiration != null) _expiration  = Long.parseLong(expiration);        
        
        // JNDIName takes priority over Topic, which takes priority over Queue. If none is given,
        // init returns without subscribing and the status is left unchanged.
        if(destination != null)
        {
            subscribe(brokerId, destination, messageSelector);
        }
        else if(topic != null)
        {
            subscribeTopic(brokerId, topic, messageSelector);
        }
        else if(queue != null)
        {
            // subscribeQueue throws when the handler is not started.
            subscribeQueue(brokerId, queue, messageSelector);
        }                
	}
	
	/**
	 * Subscribes the message handler for a subscription info.
	 */
	public void subscribe(SubscriptionInfo info) throws JMSException
	{
        // If the info has no destination, topic or queue, nothing happens and the status stays as
        // it was.
        if(_status==SUBSCRIBED || _status==SUSPENDED)
        {
            log.warn("BasicMessageHandler.subscribe: This MessageHandler has already been started - " + toString());
            return;
        }
        
        if(info.getDestination()!=null)
        {
            subscribe(info.getBrokerId(), info.getDestination(), info.getMsgSelector());
        }
        else if(info.getTopic()!=null)
        {
            subscribeTopic(info.getBrokerId(), info.getTopic(), info.getMsgSelector());
        }
        else if(info.getQueue()!=null)
        {
            subscribeQueue(info.getBrokerId(), info.getQueue(), info.getMsgSelector());
        }
	}
	
	/**
	 * Subscribes to the given destination.
	 * @param brokerId
	 * @param destination
	 * @param messageSelector
	 * @throws JMSException
	 */
	public synchronized void subscribe(String brokerId,
									   String destination, 
									   String messageSelector)
			throws JMSException
	{
        if(_status==SUBSCRIBED || _status==SUSPENDED)
        {
                log.warn("BasicMessageHandler.subscribe: This MessageHandler has already been started - " + toString());
                return;
        }     
        
        // brokerId is kept only in the info; the listener is attached by destination name alone.
        _info = new SubscriptionInfo(_handlerId, destination, brokerId, null, null, messageSelector);
        
        if(log.isDebugEnabled())
            log.debug("BasicMessageHandler.subscribe: " + _handlerId + "->" + destination + ", " + messageSelector);
        
        // Status becomes SUBSCRIBED only if this call returns. If it throws, _info has already
        // been replaced but the status is unchanged.
        JMSManager.getInstance().setMessageListenerForDestination(destination, this, messageSelector);
        _status = SUBSCRIBED;
	}

	/**
	 * Subscribes to the given topic on the given broker. If the broker Id is null, it
	 * subscribes to the topic on default broker.
	 * @param brokerId
	 * @param topic
	 * @param messageSelector
	 * @throws JMSException
	 */
	public synchronized void subscribeTopic( String brokerId,
    									     String topic,
											 String messageSelector)
			throws JMSException
	{
	    // Resolved before the status check, so the stored info records the real broker id rather
	    // than null.
	    if( brokerId == null )
	    {
	        brokerId = JMSManager.getInstance().getDefaultBrokerId();
	    }
	    
        if(_status==SUBSCRIBED || _status==SUSPENDED)
        {
                log.warn("BasicMessageHandler.subscribeTopic: This MessageHandler has already been started - " + toString());
                return;
        }              
		_info = new SubscriptionInfo(_handlerId, null, brokerId, topic, null, messageSelector);
		
        if(log.isDebugEnabled())
            log.debug("BasicMessageHandler.subscribeTopic: " + _handlerId + "->" + brokerId + ", " + topic + ", " + messageSelector);
        
		JMSManager.getInstance().setMessageListenerForTopic(brokerId, topic, this, messageSelector);
		_status = SUBSCRIBED;
	}

	/**
	 * Queue subscriptions are not supported; if the handler is not yet started this
	 * records the subscription info and throws a RuntimeException. If the broker Id
	 * is null, the default broker is used.
	 * @param brokerId
	 * @param queue
	 * @param messageSelector
	 * @throws JMSException
	 */
	public synchronized void subscribeQueue( String brokerId,
    									     String queue,
											 String messageSelector)
			throws JMSException
	{
	    if( brokerId == null )
	    {
	        brokerId = JMSManager.getInstance().getDefaultBrokerId();
	    }
	    
        if(_status==SUBSCRIBED || _status==SUSPENDED)
        {
            log.warn("BasicMessageHandler.subscribeQueue: This MessageHandler has already been started - " + toString());
            return;
        }
		// The info is recorded and the status is left unchanged before the exception is thrown.
		_info = new SubscriptionInfo(_handlerId, null, brokerId, null, queue, messageSelector);
        if(log.isDebugEnabled())
            log.debug("BasicMessageHandler.subscribeQueue: " + _handlerId + "->" + brokerId + ", " + queue + ", " + messageSelector);
        
        throw new RuntimeException("Not supported.");
	}
	
	public int getStatus()
	{
	    return _status;
	}
	
	public synchronized void unsubscribe() throws JMSException
	{
		try
		{
            if(log.isDebugEnabled())
                log.debug("BasicMessageHandler.unsubscribe: " + _handlerId + "->" + toString());
		    
		    JMSManager.getInstance().unsubscribe(this);	            
		}
		finally
		{
			// The finally block sets UNSUBSCRIBED even when JMSManager throws; that exception
			// still reaches the caller.
			_status = UNSUBSCRIBED;
		}
	}
	
	public synchronized void suspend() throws JMSException
	{
	    if(log.isDebugEnabled())
	    	log.debug("BasicMessageHandler.suspend: SUSPENDED " + _handlerId + "->" + toString());

		// Only the flag changes; the listener stays registered and onMessage discards what
		// arrives.
		_status = SUSPENDED;
	}
	
	public synchronized void restart() throws JMSException
	{
        if(log.isDebugEnabled())
            log.debug("BasicMessageHandler.restart: " + _handlerId + "->" + toString());

		// Sets SUBSCRIBED from any prior state; no listener is registered here.
		_status = SUBSCRIBED;
	}

	/**
	 * Sets the parent proxy.
	 * @param proxy
	 */
	public synchronized void setMessageProxy(MessageProxy proxy)
	{
		_proxy = proxy;
	}
	
	public void setHandlerId(String id)
	{
		_handlerId = id;
	}
	
	public String getHandlerId()
	{
		return _handlerId;
	}
	
	public SubscriptionInfo getSubscriptionInfo()
	{
		return _info;
	}
	
	public HttpSession getHttpSession()
	{
	    return _proxy.getSession();
	}
    
    public String getUserName()
    {
        return _proxy.getUserName();
    }

	/**
	 * When enabled, an incoming message is processed and put in FIFO.
	 */
	public void onMessage(Message message)
	{
		try
		{
		    // Only SUSPENDED discards messages; any other status lets delivered messages through.
		    if( _status == SUSPENDED )
		    {
		        if(log.isDebugEnabled())
		            log.debug("BasicMessageHandler.onMessage: MessageHandler is suspended. Dropping Message- " + message.toString());

		        return;
		    }

		    // One timestamp serves both as the receive time and as the cutoff for the expiry
		    // sweep.
		    Date now = new Date();
            // Counted before preProcess, so messages that preProcess turns into null still count
            // as received.
            _numMsgsRcvd++;
            _lastMsgRcvTime = now;
		    ArrayList dataList = preProcess(message);
		    // The expiry sweep runs only when preProcess returned a list.
		    if(dataList!=null)
		    {
			    for(int i=0; i<dataList.size(); i++)
			    {
	            	FIFOMessage msg = (FIFOMessage)dataList.get(i);
	            	_proxy.getFIFO().add(msg);
                    _numMsgsInFIFO++;
	            }
	            
	            //go through the FIFO. Remove messages that have hit expiration date.
	            _proxy.getFIFO().expireMessages(now.getTime());
		    }
		    else
		    {
		        if(log.isDebugEnabled())
		            log.debug("BasicMessageHandler.onMessage: preProcess returned null.");
		    }
		}
		catch(Exception e)
		{
			// Catching here keeps exceptions from reaching the JMS provider; the message is logged
			// and lost.
			log.error("Exception: ", e);
		}
	}
	
	protected FIFOMessage createFIFOMessage(String key, Object data, int priority)
	{  
	    // Expiry is absolute: created at 1,000,000 ms with _expiration 30,000 gives an expiry of
	    // 1,030,000 ms.
	    FIFOMessage msg = new FIFOMessage(_info, key, data, 
	            ((new Date()).getTime() + _expiration), _requireAck,
	            priority);
		msg.setTrace(_traceEnabled);
		return msg; 
	}
	
	/**
	 * The default implementation wraps the JMS message in a single FIFO message
	 * with the message's JMS priority.
	 * @param msg
	 * @return list of FIFO messages
	 */
	protected ArrayList preProcess(Message msg)
	{
	    ArrayList l = new ArrayList();
		// If reading the JMS priority fails, the message is still queued with the default
		// priority.
		int priority = Message.DEFAULT_PRIORITY;
	    try 
	    { 
		    priority = msg.getJMSPriority();
		}
	    catch(JMSException e){
	    	log.error("Exception: ", e);
	    }
	    l.add(createFIFOMessage(null, msg, priority));
	    return l;
	}
	
	/**
	 * level is not used. _info and _tz are dereferenced, so call this only after subscribe and
	 * init.
	 */
	public void monitor(Element root, int level)
	{
		root.addElement("subscriptionInfo").setText(_info.toString());
		root.addElement("status").setString(getStatusString(_status));
		root.addElement("handlerId").setText(_handlerId);
		root.addElement("expirationMs").setLong(_expiration);
		root.addElement("timeZone").setText(new CData(_tz.getID()));
		// Reads NEVER until the first message arrives.
		root.addElement("lastMsgReceievdOn").setText(_lastMsgRcvTime!=null ? _lastMsgRcvTime.toString() : "NEVER");
        root.addElement("numMsgsReceieved").setLong(_numMsgsRcvd);
        root.addElement("numMsgsPutInFIFO").setLong(_numMsgsInFIFO);
	}
		
	public void monitor()
	{
	}

	public static String getStatusString(int status)
	{
		switch(status)
		{
			case INITIALIZED:
				return "Initialized";
			case SUBSCRIBED:
				return "Subscribed";
			case UNSUBSCRIBED:
				return "Unsubscribed";
			case SUSPENDED:
				return "Suspended";
			default:
				// Any code outside the four known states maps here.
				return "Undefined";
		}
	}
	
	public MessageProxy getMessageProxy()
	{
	    return _proxy;
	}
}
