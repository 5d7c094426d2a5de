/*
 * Hands out and takes back TopicSession objects per string key on top of VectorKeyedObjectPool,
 * whose factory creates the sessions. borrowTopicSession casts what the pool returns.
 * returnTopicSession logs any failure instead of throwing it. With debug logging on, both log the
 * pool-wide and per-key active and idle counts after each call. The per-key count and clear
 * methods pass straight to the superclass so the TopicSessionPoolMBean interface can expose them.
 */
package com.galtaren.jmsx.hp;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.util.VectorKeyedObjectPool;

import javax.jms.TopicSession;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class TopicSessionPool extends VectorKeyedObjectPool implements TopicSessionPoolMBean
{
    /**
     * The logger is looked up by the runtime class, so a subclass logs under its own name.
     */
    protected Log log = LogFactory.getLog(this.getClass());

    /**
	 * Constructor - creates a pool with the default limits.
	 *
	 */
	public TopicSessionPool(PooledTopicSessionFactory factory)
	{
		super(factory);
	}

	/**
	 * Constructor
	 *
	 * @param max - maximum number of active TopicSession
	 *
	 */
	public TopicSessionPool( KeyedPoolableObjectFactory factory, int max)
	{
		super(factory, max);
	}

	/**
	 * Constructor
	 *
	 * @param max - maximum number of active TopicSession
	 */
	public TopicSessionPool( KeyedPoolableObjectFactory factory, int max, int idle )
	{
		super(factory, max, idle);
	}

	public TopicSession borrowTopicSession( String key ) throws Exception
	{
		// The cast throws ClassCastException if the factory produced anything but a TopicSession.
		TopicSession ts = (TopicSession)super.borrowObject(key);
		if (log.isDebugEnabled())
		{
			// The counts are only gathered and concatenated when debug is enabled, so a normal
			// borrow pays no logging cost.
			log.debug("TopicSessionPool.borrowTopicSession: "+ts.hashCode()+" a="+super.getNumActive()+" a("+key+")="+super.getNumActive(key)+" i="+super.getNumIdle()+" i("+key+")="+super.getNumIdle(key)) ;
		}
		return( ts );
	}

	public void returnTopicSession( String key, TopicSession ts )
	{
		// Any exception from returnObject is logged and swallowed, so callers never see a failed
		// return; in that case the debug line is skipped too.
		try {
			super.returnObject( key, ts );
			if (log.isDebugEnabled())
			{
				log.debug("TopicSessionPool.returnTopicSession: "+ts.hashCode()+" a="+super.getNumActive()+" a("+key+")="+super.getNumActive(key)+" i="+super.getNumIdle()+" i("+key+")="+super.getNumIdle(key)) ;
			}
		} catch (java.lang.Exception ex) {
            log.error("Exception: ", ex);
		}
	}

	public int getNumIdle(String key) throws UnsupportedOperationException
	{
		return( super.getNumIdle(key) );
	}

	public int getNumActive(String key) throws UnsupportedOperationException
	{
		return( super.getNumActive(key) );
	}

	public void clear(String key) throws Exception, UnsupportedOperationException
	{
		super.clear(key);
	}
}
