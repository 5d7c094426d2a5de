/*
 * Keyed pool of JMS topic connections, one key per broker name, built on VectorKeyedObjectPool and
 * exposed for management through TopicConnectionPoolMBean. Borrow and return log each connection's
 * hashCode with the pool counts. resetAllConnections waits briefly for borrowed connections, then
 * feeds a JMSException to each pooled connection that is an ExceptionListener.
 */
package com.galtaren.jmsx.hp;

import com.galtaren.jmsx.reliable.ReliableTopicConnection;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.util.VectorKeyedObjectPool;

import java.util.Iterator;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.TopicConnection;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class TopicConnectionPool extends VectorKeyedObjectPool implements TopicConnectionPoolMBean
{
	protected Log log = LogFactory.getLog(this.getClass());

	public TopicConnectionPool(
			PooledTopicConnectionFactory factory)
	{
	
		super(factory);
		
	}
	public TopicConnectionPool(
		KeyedPoolableObjectFactory factory, int max)
	{
		super(factory, max);
		
	}
	
	
	public TopicConnectionPool(
		KeyedPoolableObjectFactory factory, int max, int init)
	{
		// max and init are passed unchanged to the superclass.
		super(factory, max, init);
	}
	
	public TopicConnection borrowConnection(String brokerId) throws Exception
	{
		TopicConnection tc = (TopicConnection)super.borrowObject(brokerId);
		if(log.isDebugEnabled()) 
		{
			// The hashCode lets a borrow be matched with its later return in the log; a and i are
			// all-broker counts, and the bracketed ones are per broker.
			log.debug(
					"TopicConnectionPool.borrowConnection: " +
					tc.hashCode() +
					" a=" + super.getNumActive() +				
					" a(" + brokerId + 
					")=" + super.getNumActive(brokerId) +
					" i=" + super.getNumIdle() +				
					" i(" + brokerId + 
					")=" + super.getNumIdle(brokerId)
				);
		}
		return tc;
	}
	public void returnConnection(String brokerId, TopicConnection tc) 
	{
		// Return failures are logged and swallowed, so callers in finally blocks never see them.
		try
		{
			super.returnObject(brokerId, tc);
			if(log.isDebugEnabled()) 
			{
				log.debug(
						"TopicConnectionPool.returnConnection: " +
						tc.hashCode() +
						" a=" + super.getNumActive() +		
						" a(" + brokerId + 
						")=" + super.getNumActive(brokerId) +
						" i=" + super.getNumIdle() +				
						" i(" + brokerId + 
						")=" + super.getNumIdle(brokerId)
					);
			}
		}catch(Exception e) {log.error("Exception: ", e);}
		
	}	
	
	/**
	 * Synchronized, so only one reset runs on this pool at a time.
	 */
	public synchronized void resetAllConnections(String brokerId, String reason)
	{
		if(log.isDebugEnabled()) log.debug("TopicConnectionPool.resetAllConnections: brokerId: " + brokerId + " reason: " + reason);
		
		int activeCount = 0 ;
		int retries = 0;
		// The count is read before retries increments, so zero active skips the wait. A count
		// stuck above zero gets three 100ms sleeps, at retries 1, 2 and 3, about 300ms in total.
		while((activeCount=getActiveCount(brokerId)) > 0 && retries++ < 3)
		{
			log.warn("TopicConnectionPool.resetAllConnections: "
					+ "activeCount= " + activeCount + "  for broker: "+ brokerId
					+ ". Will sleep for 100ms. #" + retries + "/3"
					);
			try{Thread.sleep(100);}catch(InterruptedException ignore){}
		}
		// Holds the last count read; nonzero means the reset goes ahead while connections are
		// still borrowed.
		if(activeCount>0)
		log.warn("TopicConnectionPool.resetAllConnections: "
				+ "Proceeding with reset inspite of activeCount="+activeCount+" for broker: "+brokerId
				);
		
		
		// The vector the superclass keeps for this broker key.
		Vector connections = _getVector(brokerId);
		log.warn("TopicConnectionPool.resetAllConnections: "
				+ "Resetting connections: " + connections.size() 
				);
		
		Iterator it = connections.iterator();
		while(it.hasNext())
		{
			TopicConnection topicConnection = (TopicConnection)it.next();
			// Connections that are ExceptionListeners get the reason as a JMSException. Each
			// failure is logged so the loop goes on to the next connection.
			if(topicConnection instanceof ExceptionListener)
			{
				JMSException e = new JMSException("Resetting connection due to: " + reason);
				try
				{
	
					// Reliable connections are logged by the broker name set at creation.
					if(topicConnection instanceof ReliableTopicConnection) 
					{
						log.warn("TopicConnectionPool.resetAllConnections: "
								+ "Resetting: " + ((ReliableTopicConnection)topicConnection).getName()
								);	
					}
					else
					{
						log.warn("TopicConnectionPool.resetAllConnections: "
						+ "Resetting: " + topicConnection.toString()
						);
					}
					((ExceptionListener)topicConnection).onException(e);
				}
				catch(Exception e1)
				{
					log.error("Exception: " + e1.getMessage(), e1);
				}
			}
			else 
			{
				log.warn("TopicConnectionPool.resetAllConnections: "
						+ "TopicConnection: " + topicConnection.toString() 
						+ " for broker: " + brokerId
						+ " doesnot implement ExceptionListener. It cannot be resetted."
						);
			}
		}
	
	}

	/**
	 * These three methods delegate to the superclass with String keys.
	 */
	public int getNumIdle(String key) throws UnsupportedOperationException {
		return super.getNumIdle(key);
	}

	public int getNumActive(String key) throws UnsupportedOperationException {
		return super.getNumActive(key);
	}

	public void clear(String key) throws Exception,UnsupportedOperationException {
		super.clear(key);
	}


  
}
