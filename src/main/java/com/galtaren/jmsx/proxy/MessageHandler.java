/*
 * Declares the lifecycle of a subscription handler. It is configured from an XML element through
 * init. It moves between the status codes 0, 10, 20 and 30 through subscribe, unsubscribe, suspend
 * and restart. It is tied to a MessageProxy and a handler id.
 */
package com.galtaren.jmsx.proxy;

import com.galtaren.jmsx.Monitorable;

import electric.xml.Element;

import javax.jms.JMSException;

public interface MessageHandler extends Monitorable {

    public void init(Element config) throws Exception;

    public static final int INITIALIZED = 0;

    /**
     * FIFOMessage passes this value to SubscriptionInfo.getClients to list the subscribed clients.
     */
    public static final int SUBSCRIBED = 10;

    public static final int UNSUBSCRIBED = 20;

    public static final int SUSPENDED = 30;

    public int getStatus();

    public void subscribe(SubscriptionInfo si) throws JMSException;

    public void unsubscribe() throws JMSException;

    public void suspend() throws JMSException;

    public void restart() throws JMSException;

    public void setMessageProxy(MessageProxy msgProxy);

    public void setHandlerId(String id);

    public String getHandlerId();

    public SubscriptionInfo getSubscriptionInfo();

    public MessageProxy getMessageProxy();

}
