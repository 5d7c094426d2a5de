/*
 * Creates, starts and closes JMS queue connections for a keyed pool whose keys are broker names.
 * makeObject gets the broker's connection factory from the shared manager and the credentials and
 * bean properties from the JMSMBeanC singleton. It then builds a reliable or a plain connection
 * and starts it before the pool stores it. destroyObject closes connections the pool discards; the
 * other lifecycle hooks only log or accept.
 */
package com.galtaren.jmsx.hp;

import com.galtaren.jmsx.BeanProperties;
import com.galtaren.jmsx.JMSBroker;
import com.galtaren.jmsx.JMSMBeanC;
import com.galtaren.jmsx.reliable.ReliableQueueConnection;
import com.galtaren.jmsx.reliable.ReliableQueueConnectionFactory;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.NamingException;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class PooledQueueConnectionFactory implements KeyedPoolableObjectFactory {	
	protected Log log = LogFactory.getLog(this.getClass());
	JMSMBeanC _mbean = JMSMBeanC.getInstance();
	/**
	 * Set once by the constructor; it supplies the connection factory for each broker.
	 */
	HiPerfJMSManager _jmsMgr;

	public PooledQueueConnectionFactory(HiPerfJMSManager jmsMgr)
	{
		_jmsMgr = jmsMgr;
	}
	public Object makeObject(Object key) throws Exception
	{
		// The key is cast to String, so the pool must key connections by broker name; any other
		// key type fails with ClassCastException.
		if(log.isDebugEnabled()) log.debug("PooledQueueConnectionFactory.makeObject: " + key);
	
		QueueConnection qc = 
			createQueueConnectionForBroker((String)key);

		// Connections are started before they enter the pool, so borrowers can receive without
		// calling start themselves. One that fails to start is closed, as it never enters the pool.
		try { qc.start(); } catch (JMSException e) { qc.close(); throw e; }
		return qc;
	}

	public void destroyObject(Object key, Object obj)
		throws Exception
	{
		if(log.isDebugEnabled()) log.debug("PooledQueueConnectionFactory.destroyObject: " + key + "-->" + obj.toString());
					
		QueueConnection qc = (QueueConnection)obj;
		qc.close();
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
			if(log.isDebugEnabled()) log.debug("PooledQueueConnectionFactory.activateObject: ");
			
			
	}

	public void passivateObject(Object key, Object obj) throws Exception
	{
				if(log.isDebugEnabled()) log.debug("PooledQueueConnectionFactory.passivateObject: ");

	}
	
	

	protected QueueConnection createQueueConnectionForBroker(String brokerName)
	throws NamingException, JMSException {
		// A NamingException from this lookup is thrown before the try below and is not logged
		// here.
		QueueConnectionFactory qcf = getQueueConnectionFactoryForBroker(brokerName);
		QueueConnection qc = null;
		
		
		JMSBroker brokerEl = _mbean.getBroker(brokerName);
		String userName = brokerEl.getQueueConnectionFactory_userName();
		String password = brokerEl.getQueueConnectionFactory_password();
		try 
			{
			if(log.isDebugEnabled()) log.debug("PooledQueueConnectionFactory.createQueueConnectionForBroker: " + brokerName);
			// Picks one of four creation paths. Credentials are used only when userName is
			// non-null, and the password is passed as is, even if null. A
			// ReliableQueueConnectionFactory gets its reliable method. For example, userName "u"
			// on a reliable factory calls createReliableQueueConnection("u", password).
			if (userName != null) 
			{
				if (qcf instanceof ReliableQueueConnectionFactory)
					qc = ((ReliableQueueConnectionFactory) qcf).createReliableQueueConnection(userName, password);
				else
					qc = qcf.createQueueConnection(userName, password);
			} 
			else 
			{
				if (qcf instanceof ReliableQueueConnectionFactory)
					qc = ((ReliableQueueConnectionFactory) qcf).createReliableQueueConnection();
				else
					qc = qcf.createQueueConnection();
			}
			
			// Bean properties go to the provider's connection, which for a reliable wrapper is its
			// delegate. The wrapper is named after the broker, and that name appears in the pool's
			// reset log.
			Object o = qc;
			if(qc instanceof ReliableQueueConnection) 
			{
				o = ((ReliableQueueConnection)qc).getDelegate();
				((ReliableQueueConnection)qc).setName(brokerName);
			}
			
			BeanProperties.applyBeanProperties(o, brokerEl.getBeanPropertiesMap());

			} catch (JMSException e) {
			qc = null;
			// Logs the broker name and rethrows the same exception, so makeObject fails and
			// nothing enters the pool.
			log.error(
				"PooledQueueConnectionFactory.createQueueConnectionForBroker: Error while connecting to JMS for broker: "
					+ brokerName, e);
			throw e;
		}

		if(log.isDebugEnabled()) log.debug("PooledQueueConnectionFactory.createQueueConnectionForBroker: Created QueueConnection-->" + qc.toString());
		return qc;
	}
	/**
	 * Synchronized on this factory instance; the manager does the lookup.
	 */
	public synchronized QueueConnectionFactory getQueueConnectionFactoryForBroker(String brokerName) throws NamingException,  JMSException 
	{
			return _jmsMgr.getQueueConnectionFactoryForBroker(brokerName);
	}
	
}
