/*
 * Creates non-transacted AUTO_ACKNOWLEDGE topic sessions for a keyed session pool. Each session is
 * built on a connection borrowed from the TopicConnectionPool under the same broker key.
 */
package com.galtaren.jmsx.hp;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class PooledTopicSessionFactory implements KeyedPoolableObjectFactory {	
	protected Log log = LogFactory.getLog(this.getClass());
	TopicConnectionPool _connectionPool = null;
			
	public PooledTopicSessionFactory(TopicConnectionPool connectionPool)
	{
		_connectionPool = connectionPool;
	}
	public Object makeObject(Object key) throws Exception
	{
		if(log.isDebugEnabled()) log.debug("PooledTopicSessionFactory.makeObject: " + key);
		
		TopicConnection conn = null;
		TopicSession session = null; 
		try 
		{
			conn = _connectionPool.borrowConnection((String)key);
	
			session = conn.createTopicSession(false,
				Session.AUTO_ACKNOWLEDGE );
		}
		finally
		{
			// The connection is returned right after the session is made, and the session goes on
			// using it. If creation fails the connection is still returned, and it is null when
			// the borrow itself failed.
			_connectionPool.returnConnection((String)key, conn);	
		}
		if(log.isDebugEnabled()) log.debug("PooledTopicSessionFactory.makeObject: returning: " + session.toString());
		
		return session;
	}

	public void destroyObject(Object key, Object obj)
		throws Exception
	{
		if(log.isDebugEnabled()) log.debug("PooledTopicSessionFactory.destroyObject: " + key + "-->" + obj.toString());

	
		TopicSession session = (TopicSession)obj;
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
		// Activation and passivation only log, so a borrowed session is handed out exactly as it
		// was returned.
		if(log.isDebugEnabled()) log.debug("PooledTopicSessionFactory.activateObject: " + key + "-->" + obj.toString());
		
	}

	public void passivateObject(Object key, Object obj)
		throws Exception
	{
		if(log.isDebugEnabled()) log.debug("PooledTopicSessionFactory.passivateObject: " + key + "-->" + obj.toString());
		
	}
	
	
	

}
