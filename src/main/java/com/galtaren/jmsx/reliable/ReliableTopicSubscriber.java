package com.galtaren.jmsx.reliable;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * ReliableTopicSubscriber
 */
public class ReliableTopicSubscriber extends ReliableSubscriber
    implements TopicSubscriber
{
    /**
     * These settings are stored so the owning session can recreate an equal subscription on a new
     * delegate.
     */
    Topic _topic;
    String _msgSelector;
    boolean _noLocal;
    boolean _durable;
    String _name;

    /**
     * The only constructor. Initializes the super with the parent and the subscriber,
     * and keeps the subscription settings.
     * @param subscriber
     * @param topic
     * @param msgSelector
     * @param nolocal
     * @param durable
     * @param name
     * @param parent
     */
    public ReliableTopicSubscriber(TopicSubscriber subscriber,
                                   Topic topic,
                                   String msgSelector,
                                   boolean nolocal,
                                   boolean durable,
                                   String name,
                                   ReliableSession parent)
    {
        super(parent,subscriber);
        _topic = topic;
        _msgSelector = msgSelector;
        _noLocal = nolocal;
        _durable = durable;
        _name = name;
    }

    /**
     * @see javax.jms.TopicSubscriber#getNoLocal()
     */
    public boolean getNoLocal()
     throws JMSException
    {
        // Reads the live delegate rather than the stored _noLocal, so the two can differ if the
        // delegate reports otherwise.
        return ((TopicSubscriber)_delegate).getNoLocal();
    }

    /**
     * @see javax.jms.TopicSubscriber#getTopic()
     */
    public Topic getTopic()
     throws JMSException
    {
        return ((TopicSubscriber)_delegate).getTopic();
    }
}
