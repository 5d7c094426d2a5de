/*
 * Declares registration with JNDI and per-broker lookup of topic and queue connection factories by
 * broker ID.
 */
package com.galtaren.jmsx.jndi;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

public interface JMSJNDILoader {

	void registerWithJNDI();

	TopicConnectionFactory getTopicConnectionFactoryForBroker(String brokerId);

	QueueConnectionFactory getQueueConnectionFactoryForBroker(String brokerId);

}
