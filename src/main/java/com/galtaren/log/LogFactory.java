/*
 * Hands out one cached Log per name or class from a single factory built in the static
 * initializer, which reads from the spaces log config whether spaces logging is enabled. Each
 * lookup checks the concurrent map, builds a SpacesLogC or LogC when absent, and keeps whichever
 * instance putIfAbsent stored first.
 */
package com.galtaren.log;

import com.galtaren.util.StopWatchC;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LogFactory implements AbstractLogFactory
{
	private static Lock config_lock = new ReentrantLock ();
	private static LogFactory current;
	/**
	 * Read only when a log is first created, so changing it leaves already cached logs with their
	 * original type.
	 */
	private static boolean spacesEnabled;
	static
	{
		config_lock.lock ();
        SpacesLogConfigMBean config = SpacesLogConfigMBeanC.getInstance();
        spacesEnabled = config.isEnabled();
		current = new LogFactory ();
		config_lock.unlock ();
	}

	/**
	 * Keys are either names or Class objects, depending on the lookup path.
	 */
	private ConcurrentHashMap instances = new ConcurrentHashMap ( 1000 );

	public static LogFactory getInstance()
	{
		return current;
	}

	protected LogFactory () {}

	public static boolean isSpacesEnabled () { return spacesEnabled; }

	public static void setSpacesEnabled ( boolean spacesEnabled )
	{
		LogFactory.spacesEnabled = spacesEnabled;
	}

	protected ConcurrentHashMap getLogInstances () { return instances; }

	public static Log getLog ( Class clazz ) { return current._getLog ( clazz ); }

	protected Log _getLog ( String name )
	{
		Log instance = (Log) instances.get ( name );
		if ( instance != null ) { return instance; }
		if ( spacesEnabled ) { instance = new SpacesLogC ( name ); }
		else { instance = new LogC ( name ); }
		// A log made meanwhile by another thread wins, so every caller gets the cached one.
		Log cached = (Log) instances.putIfAbsent ( name, instance );
		return cached != null ? cached : instance;
	}

	public static Log getLog ( String name ) { return current._getLog ( name ); }

	public static Log getLog ( String name, SpacesLogRingBufferMgr mgr )
	{
		return current._getLog ( name, mgr );
	}

	protected Log _getLog ( String name, SpacesLogRingBufferMgr mgr )
	{
		Log instance = (Log) instances.get ( name );
		if ( instance != null ) { return instance; }
		// An existing entry under the name is returned whatever mgr is; the manager only decides
		// the type of a new log.
		if ( mgr == null ) { instance = new LogC ( name ); }
		else { instance = new SpacesLogC ( name, mgr ); }
		Log cached = (Log) instances.putIfAbsent ( name, instance );
		return cached != null ? cached : instance;
	}

	protected Log _getLog ( Class clazz )
	{
		// With spaces enabled the class is keyed by its name and shares the entry with
		// getLog(String); otherwise the Class itself is the key, giving an instance separate from
		// the one under its name.
		if ( spacesEnabled ) { return _getLog ( clazz.getName () ); }
		Log instance = (Log) instances.get ( clazz );
		if ( instance != null ) return instance;
		instance = new LogC ( clazz );
		Log cached = (Log) instances.putIfAbsent ( clazz, instance );
		return cached != null ? cached : instance;
	}

	@Deprecated
	public static Log getTimingLog () {
		return LogFactory.getLog ( "com.galtaren.time.ALL" );
	}

	public static Log getTimingLog ( Class aClass )
	{
		// For com.foo.Bar this is the category "com.galtaren.time.com.foo.Bar".
		return LogFactory.getLog ( "com.galtaren.time." + aClass.getName () );
	}

	public static StopWatchC getStopWatch ( Class aClass )
	{
		return new StopWatchC ( aClass );
	}

	public static StopWatchC getStopWatch ( Class aClass, String message )
	{
		return new StopWatchC ( aClass, message );
	}

	public static boolean isTimingEnabled ( Class aClass )
	{
		return StopWatchC.isInfoEnabled ( aClass );
	}

	public Log getLogger ( String className ) { return _getLog ( className ); }

	public Log getLogger ( Class theClass )
	{
		return _getLog ( theClass );
	}

	public void setLogLevel ( String logLevel ) {}

	@Deprecated
	public static Log getApplicationLog () { return LogFactory.getLog ( "com.galtaren.apps.ALL" ); }

	/**
	 * A read-only view that still shows logs added later.
	 */
	public Map getInstances () { return Collections.unmodifiableMap ( instances ); }

	public void updateLogLevels ()
	{
		// The concurrent map's iterator does not fail when logs are added during the loop.
		Iterator iterator = instances.values ().iterator ();
		while ( iterator.hasNext () )
		{
			Log log = (Log) iterator.next ();
			log.updateFlags ();
		}
	}
}
