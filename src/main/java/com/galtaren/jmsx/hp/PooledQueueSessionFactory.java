/*
 * Creates non-transacted AUTO_ACKNOWLEDGE queue sessions for a keyed session pool. Each session is
 * built on a connection borrowed from the QueueConnectionPool under the same broker key.
 */
package com.galtaren.jmsx.hp;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class PooledQueueSessionFactory implements KeyedPoolableObjectFactory {	
	protected Log log = LogFactory.getLog(this.getClass());
	QueueConnectionPool _connectionPool = null;
			
	public PooledQueueSessionFactory(QueueConnectionPool connectionPool)
	{
		_connectionPool = connectionPool;
	}
	public Object makeObject(Object key) throws Exception
	{
		if(log.isDebugEnabled()) log.debug("PooledQueueSessionFactory.makeObject: " + key);
		
		QueueConnection conn = null;
		QueueSession session = null; 
		try 
		{
			conn = _connectionPool.borrowConnection((String)key);
	
			session = conn.createQueueSession(false,
				Session.AUTO_ACKNOWLEDGE );
		}
		finally
		{
			// The connection goes back to the pool as soon as the session exists, while the
			// session keeps using it. On failure the connection is still handed back, which is
			// null if the borrow itself failed.
			_connectionPool.returnConnection((String)key, conn);	
		}
		if(log.isDebugEnabled()) log.debug("PooledQueueSessionFactory.makeObject: returning: " + session.toString());
		
		return session;
	}

	public void destroyObject(Object key, Object obj)
		throws Exception
	{
		if(log.isDebugEnabled()) log.debug("PooledQueueSessionFactory.destroyObject: " + key + "-->" + obj.toString());

	
		QueueSession session = (QueueSession)obj;
		session.close();
		
	}

	public boolean validateObject(
		Object key,
		Object obj)
	{
		// Only a null object fails validation.
		if (obj != null)
			return true;
		else
			return false;
	}

	public void activateObject(
		Object key,
		Object obj) throws Exception
	{
	
	
		
	}

	public void passivateObject(Object key, Object obj)
		throws Exception
	{
		
	}
	
	
	

}
