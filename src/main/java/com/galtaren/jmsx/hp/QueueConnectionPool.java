/*
 * Keyed pool of JMS queue connections, one key per broker name, built on VectorKeyedObjectPool.
 * borrowConnection and returnConnection wrap the superclass calls and log pool counts.
 * resetAllConnections waits briefly for borrowed connections, then feeds a JMSException to each
 * pooled connection that is an ExceptionListener, so the connection runs its own exception
 * handling.
 */
package com.galtaren.jmsx.hp;

import com.galtaren.jmsx.reliable.ReliableQueueConnection;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.util.VectorKeyedObjectPool;

import java.util.Iterator;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.QueueConnection;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class QueueConnectionPool extends VectorKeyedObjectPool 
{
	protected Log log = LogFactory.getLog(this.getClass());
	
	public QueueConnectionPool(
			PooledQueueConnectionFactory factory)
	{
	
		super(factory);
		
	}
	public QueueConnectionPool(
		KeyedPoolableObjectFactory factory, int max)
	{
		super(factory, max);
		
	}
	
	public QueueConnection borrowConnection(String brokerId) throws Exception
	{
		QueueConnection qc = (QueueConnection)super.borrowObject(brokerId);
		if(log.isDebugEnabled()) 
		{
			// a and i are the active and idle counts across all brokers; the bracketed ones are
			// for this broker only.
			log.debug(
					"QueueConnectionPool.borrowConnection:" +
					" a=" + super.getNumActive() +
					" a(" + brokerId + 
					")=" + super.getNumActive(brokerId) +
					" i=" + super.getNumIdle() +				
					" i(" + brokerId + 
					")=" + super.getNumIdle(brokerId)
				);
		}
		return qc;
	}
	public void returnConnection(String brokerId, QueueConnection qc) 
	{
		// Return failures are logged and swallowed, so this is safe to call from a finally block.
		try
		{
			super.returnObject(brokerId, qc);
			if(log.isDebugEnabled()) 
			{
				log.debug(
						"QueueConnectionPool.returnConnection:" +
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
	 * Synchronized, so resets on this pool run one at a time.
	 */
	public synchronized void resetAllConnections(String brokerId, String reason)
	{
		if(log.isDebugEnabled()) log.debug("QueueConnectionPool.resetAllConnections: brokerId: " + brokerId + " reason: " + reason);
		
		int activeCount = 0 ;
		int retries = 0;
		// The count is read before retries is bumped, so zero active exits at once. If the count
		// stays at 2, the loop sleeps at retries 1, 2 and 3, then fails 3 < 3, about 300ms in
		// total.
		while((activeCount=getActiveCount(brokerId)) > 0 && retries++ < 3)
		{
			log.warn("QueueConnectionPool.resetAllConnections: "
					+ "activeCount= " + activeCount + "  for broker: "+ brokerId
					+ ". Will sleep for 100ms. #" + retries + "/3"
					);
			try{Thread.sleep(100);}catch(InterruptedException ignore){}
		}
		// activeCount keeps the last value read, so a nonzero value means borrowers still hold
		// connections during the reset.
		if(activeCount>0)
		log.warn("QueueConnectionPool.resetAllConnections: "
				+ "Proceeding with reset inspite of activeCount="+activeCount+" for broker: "+brokerId
				);
		
		
		// The vector the superclass keeps for this broker key.
		Vector connections = _getVector(brokerId);
		log.warn("QueueConnectionPool.resetAllConnections: "
				+ "Resetting connections: " + connections.size() 
				);
		
		Iterator it = connections.iterator();
		while(it.hasNext())
		{
			QueueConnection queueConnection = (QueueConnection)it.next();
			// The synthetic exception carries the reason. Each failure is logged inside the loop,
			// so one bad connection does not stop the rest from resetting.
			if(queueConnection instanceof ExceptionListener)
			{
				JMSException e = new JMSException("Resetting connection due to: " + reason);
				try
				{
	
					// Reliable connections are logged by the broker name their factory gave them.
					if(queueConnection instanceof ReliableQueueConnection) 
					{
						log.warn("QueueConnectionPool.resetAllConnections: "
								+ "Resetting: " + ((ReliableQueueConnection)queueConnection).getName()
								);	
					}
					else
					{
						log.warn("QueueConnectionPool.resetAllConnections: "
						+ "Resetting: " + queueConnection.toString()
						);
					}
					((ExceptionListener)queueConnection).onException(e);
				}
				catch(Exception e1)
				{
					log.error("Exception: " + e1.getMessage(), e1);
				}
			}
			else 
			{
				log.warn("QueueConnectionPool.resetAllConnections: "
						+ "QueueConnection: " + queueConnection.toString() 
						+ " for broker: " + brokerId
						+ " doesnot implement ExceptionListener. It cannot be resetted."
						);
			}
		}
	
	}
}
