/*
 * Keyed pool of queue sessions by broker name. It logs the pool counts on borrow and return.
 */
package com.galtaren.jmsx.hp;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.util.VectorKeyedObjectPool;

import javax.jms.QueueSession;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class QueueSessionPool extends VectorKeyedObjectPool
{
	protected Log log = LogFactory.getLog(this.getClass());
	
	public QueueSessionPool(PooledQueueSessionFactory factory)
	{
	
		super(factory);
		
	}
	public QueueSessionPool(
		KeyedPoolableObjectFactory factory, int max)
	{
		super(factory, max);
		
	}
	
	public QueueSession borrowQueueSession(String brokerId) throws Exception
	{
		// Throws whatever the superclass or the session factory throws, for example when no
		// connection can be made for the broker.
		QueueSession qs = (QueueSession)super.borrowObject(brokerId);
		if(log.isDebugEnabled()) 
		{
			log.debug(
					"QueueSessionPool.borrowQueueSession:" +
					" a=" + super.getNumActive() +
					" a(" + brokerId + 
					")=" + super.getNumActive(brokerId) +
					" i=" + super.getNumIdle() +				
					" i(" + brokerId + 
					")=" + super.getNumIdle(brokerId)
				);
		}
		return qs;
	}
	public void returnQueueSession(String brokerId, QueueSession session) 
	{
		try
		{
			// Failures are logged and swallowed, so returning from a finally block never throws.
			super.returnObject(brokerId, session);
			if(log.isDebugEnabled()) 
			{
				log.debug(
						"QueueSessionPool.returnQueueSession:" +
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

}
