package com.galtaren.jmsx.hp;

/**
 * Management interface of a keyed pool: its counts and clearing per key.
 */
public interface KeyedObjectPoolMBean
{
	public int getNumIdle(String key) throws UnsupportedOperationException;

	public int getNumActive(String key) throws UnsupportedOperationException;

	public void clear(String key) throws Exception, UnsupportedOperationException;
}
