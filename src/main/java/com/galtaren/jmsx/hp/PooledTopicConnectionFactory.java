/*
 * Creates, starts and closes JMS topic connections for a keyed pool whose keys are broker names.
 * makeObject gets the broker's connection factory from the shared manager, reads credentials
 * through JMSMBeanC's topic-connection getters and takes bean properties from the broker element.
 * It then builds a reliable or a plain connection and starts it before the pool stores it.
 * destroyObject closes discarded connections; the other hooks only log or accept.
 */
package com.galtaren.jmsx.hp;

import com.galtaren.jmsx.BeanProperties;
import com.galtaren.jmsx.JMSBroker;
import com.galtaren.jmsx.JMSMBeanC;
import com.galtaren.jmsx.reliable.ReliableTopicConnection;
import com.galtaren.jmsx.reliable.ReliableTopicConnectionFactory;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class PooledTopicConnectionFactory implements KeyedPoolableObjectFactory {	
	protected Log log = LogFactory.getLog(this.getClass());
	JMSMBeanC _mbean = JMSMBeanC.getInstance();
	HiPerfJMSManager _jmsMgr;


	public PooledTopicConnectionFactory(HiPerfJMSManager jmsMgr)
	{
		_jmsMgr = jmsMgr;
	}
	public Object makeObject(Object key) throws Exception
	{
		// The key is cast to String, so the pool must key connections by broker name.
		if(log.isDebugEnabled()) log.debug("PooledTopicConnectionFactory.makeObject: " + key);
	
		TopicConnection tc = 
			createTopicConnectionForBroker((String)key);

		// Connections are started before they enter the pool, so subscribers receive without
		// calling start themselves. One that fails to start is closed, as it never enters the pool.
		try { tc.start(); } catch (JMSException e) { tc.close(); throw e; }
		return tc;
	}

	public void destroyObject(Object key, Object obj)
		throws Exception
	{
		if(log.isDebugEnabled()) log.debug("PooledTopicConnectionFactory.destroyObject: " + key + "-->" + obj.toString());
					
		TopicConnection c = (TopicConnection)obj;
		c.close();
	}

	public boolean validateObject(
		Object key,
		Object obj)
	{
		// Every connection passes, so the pool never drops one on validation.
		return true;
	}

	public void activateObject(
		Object key,
		Object obj) throws Exception
	{
			if(log.isDebugEnabled()) log.debug("PooledTopicConnectionFactory.activateObject: ");
			
			
	}

	public void passivateObject(Object key, Object obj) throws Exception
	{
				if(log.isDebugEnabled()) log.debug("PooledTopicConnectionFactory.passivateObject: ");

	}
	
	

	protected TopicConnection createTopicConnectionForBroker(String brokerName)
	throws NamingException, JMSException {
		// A NamingException from this lookup propagates before the try and is not logged here.
		TopicConnectionFactory tcf = getTopicConnectionFactoryForBroker(brokerName);
		TopicConnection tc = null;
		
		JMSBroker brokerEl = _mbean.getBroker(brokerName);
		// Unlike the queue factory, credentials come from per-broker topic getters on the
		// singleton, not from the broker element.
		String userName = _mbean.getUserNameForTopicConnection(brokerName);
		String password = _mbean.getPasswordForTopicConnection(brokerName);
		try 
			{
			if(log.isDebugEnabled()) log.debug("PooledTopicConnectionFactory.createTopicConnectionForBroker: " + brokerName);
			// Four creation paths: credentials only when userName is non-null, with the password
			// passed even if null, and the reliable method for a ReliableTopicConnectionFactory.
			// For example, a plain factory with no userName calls createTopicConnection().
			if (userName != null) 
			{
				if (tcf instanceof ReliableTopicConnectionFactory)
					tc = ((ReliableTopicConnectionFactory) tcf).createReliableTopicConnection(userName, password);
				else
					tc = tcf.createTopicConnection(userName, password);
			} 
			else 
			{
				if (tcf instanceof ReliableTopicConnectionFactory)
					tc = ((ReliableTopicConnectionFactory) tcf).createReliableTopicConnection();
				else
					tc = tcf.createTopicConnection();
			}
			
			// For a reliable wrapper, bean properties go to its delegate, and the wrapper is named
			// after the broker for the pool's reset log.
			Object o = tc;
			
			if(tc instanceof ReliableTopicConnection) 
			{
				o = ((ReliableTopicConnection)tc).getDelegate();
				((ReliableTopicConnection)tc).setName(brokerName);
			}
			
			BeanProperties.applyBeanProperties(o, brokerEl.getBeanPropertiesMap());

			} catch (JMSException e) {
			tc = null;
			// Logs the broker name and rethrows, so the pool gets no connection.
			log.error(
				"PooledTopicConnectionFactory.createTopicConnectionForBroker: Error while connecting to JMS for broker: "
					+ brokerName, e);
			throw e;
		}

		if(log.isDebugEnabled()) log.debug("PooledTopicConnectionFactory.createTopicConnectionForBroker: Created TopicConnection-->" + tc.toString());
		return tc;
	}
	public TopicConnectionFactory getTopicConnectionFactoryForBroker(String brokerName) throws NamingException,  JMSException 
	{
			return _jmsMgr.getTopicConnectionFactoryForBroker(brokerName);
	}

	

	
}
