/*
 * Wraps a logback logger for one category, prefixing plain messages with a per-thread user tag and
 * resolving I18N keys through an optional resource bundle. The plain level methods funnel into
 * their two-argument form, which builds "tag + message"; the I18N overloads funnel into their
 * three-argument form, which formats a bundle pattern with the options and adds no tag. The debug
 * and info flags are cached snapshots of the logger's state, refreshed only by updateFlags. error
 * with a throwable also dumps the current stack and nested exceptions at debug level.
 */
package com.galtaren.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.galtaren.exception.IdcThrowable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.LoggerFactory;

public class LogC implements Log, Serializable
{
	private static final long serialVersionUID = -1411944866895756825L;
	/**
	 * Set by getLogger during construction; the log methods use it directly, so it must be
	 * non-null before any of them runs.
	 */
	public transient Logger logger;
	private transient String catName = "com.galtaren";
	/**
	 * Static, so one user tag per thread is shared by every instance; it holds the already
	 * bracketed form, not the raw name.
	 */
	private static transient ThreadLocal currentLoggedInUser = new ThreadLocal ();
	private transient ResourceBundle resourceBundle;
	private final static transient String NULL_USERNAME = "[-] ";
	/**
	 * Read by isDebugEnabled and isInfoEnabled; they do not follow later level changes until
	 * updateFlags is called.
	 */
	private boolean debugEnabled = false;
	private boolean infoEnabled = false;

	protected LogC ( String categoryName )
	{
		// The category name must be set before getLogger, which looks the logger up by it, and
		// getLogger must run before updateFlags, which reads the logger.
		this.catName = categoryName;
		getLogger ();
		updateFlags ();
	}

	protected LogC ( Class categoryClass )
	{
		this ( categoryClass.getName () );
	}

	public LogC ( String categoryName, ResourceBundle _resourceBundle )
	{
		this ( categoryName );
		// A null bundle leaves I18N lookups unresolved, so those methods log the raw key.
		if ( _resourceBundle != null )
		{
			logger = getLogger ();
			resourceBundle = _resourceBundle;
		}
	}

	public Logger getLogger ()
	{
		// The cast requires logback to be the slf4j backend in use.
		if ( logger == null )
			logger = (Logger) LoggerFactory.getLogger ( catName );
		return logger;
	}

	 @Override
	public void setUserName ( String userName )
	{
		// Stores the tag with brackets and a trailing space; for "bob" the capacity is 3 + 3 and
		// the result is "[bob] ". Null falls back to "[-] ", the same value getUserName gives a
		// thread that never set a name.
		if ( userName == null )
			currentLoggedInUser.set ( NULL_USERNAME );
		else
			currentLoggedInUser.set ( new StringBuilder ( userName.length () + 3 ).append ( '[' ).append ( userName ).append ( "] " ).toString () );
	}

	 @Override
	public void resetUserName ()
	{
		currentLoggedInUser.set ( NULL_USERNAME );
	}

	 @Override
	public String getUserName ()
	{
		String name = (String) currentLoggedInUser.get ();
		return name == null ? NULL_USERNAME : name;
	}

	 @Override
	public void trace ( String message )
	{
		trace ( message, (Throwable) null );
	}

	 @Override
	public void trace ( String message, Throwable t )
	{
		String userName = getUserName ();
		// The capacity covers tag plus message; 4 is the length of "null", which StringBuilder
		// appends for a null message. With tag "[bob] " (6) and "hi" the capacity is 8 and the
		// text "[bob] hi".
		int length = userName.length () + (message != null ? message.length () : 4);
		// Trace has no level of its own here and is written at the logback debug level.
		logger.debug ( new StringBuilder ( length ).append ( userName ).append ( message ).toString (), t );
	}

	 @Override
	public void debug ( String message )
	{
		debug ( message, (Throwable) null );
	}

	 @Override
	public void debug ( String message, Throwable t )
	{
		String userName = getUserName ();
		int length = userName.length () + (message != null ? message.length () : 4);
		logger.debug ( new StringBuilder ( length ).append ( userName ).append ( message ).toString (), t );
	}

	 @Override
	public void debugI18N ( String errorCode )
	{
		debugI18N ( errorCode, (Object[]) null, (Throwable) null );
	}

	 @Override
	public void debugI18N ( String errorCode, Throwable t )
	{
		debugI18N ( errorCode, (Object[]) null, t );
	}

	 @Override
	public void debugI18N ( String errorCode, Object options[] )
	{
		debugI18N ( errorCode, options, (Throwable) null );
	}

	 @Override
	public void debugI18N ( String errorCode, Object options[], Throwable t )
	{
		// A null pattern means no bundle or a missing key; the key itself is then logged
		// unformatted.
		String pattern = getResourceBundleString ( errorCode );
		// With null options, MessageFormat leaves each placeholder as "{n}"; the options array and
		// throwable are also handed to the logger call.
		logger.debug ( pattern == null ? errorCode : MessageFormat.format ( pattern, options ), options, t );
	}

	 @Override
	public void info ( String message )
	{
		info ( message, (Throwable) null );
	}

	 @Override
	public void info ( String message, Throwable t )
	{
		String userName = getUserName ();
		int length = userName.length () + (message != null ? message.length () : 4);
		logger.info ( new StringBuilder ( length ).append ( userName ).append ( message ).toString (), t );
	}

	 @Override
	public void infoI18N ( String errorCode )
	{
		infoI18N ( errorCode, (Object[]) null, (Throwable) null );
	}

	 @Override
	public void infoI18N ( String errorCode, Throwable t )
	{
		infoI18N ( errorCode, (Object[]) null, t );
	}

	 @Override
	public void infoI18N ( String errorCode, Object options[] )
	{
		infoI18N ( errorCode, options, (Throwable) null );
	}

	 @Override
	public void infoI18N ( String errorCode, Object options[], Throwable t )
	{
		String pattern = getResourceBundleString ( errorCode );
		logger.info ( pattern == null ? errorCode : MessageFormat.format ( pattern, options ), options, t );
	}

	 @Override
	public void warn ( String message )
	{
		warn ( message, (Throwable) null );
	}

	 @Override
	public void warn ( String message, Throwable t )
	{
		String userName = getUserName ();
		int length = userName.length () + (message != null ? message.length () : 4);
		logger.warn ( new StringBuilder ( length ).append ( userName ).append ( message ).toString (), t );
	}

	 @Override
	public void warnI18N ( String errorCode )
	{
		warnI18N ( errorCode, (Object[]) null, (Throwable) null );
	}

	 @Override
	public void warnI18N ( String errorCode, Throwable t )
	{
		warnI18N ( errorCode, (Object[]) null, t );
	}

	 @Override
	public void warnI18N ( String errorCode, Object options[] )
	{
		warnI18N ( errorCode, options, (Throwable) null );
	}

	 @Override
	public void warnI18N ( String errorCode, Object options[], Throwable t )
	{
		String pattern = getResourceBundleString ( errorCode );
		logger.warn ( pattern == null ? errorCode : MessageFormat.format ( pattern, options ), options, t );
	}

	 @Override
	public void error ( String message )
	{
		error ( message, (Throwable) null );
	}

	 @Override
	public void error ( String message, Throwable t )
	{
		String userName = getUserName ();
		int length = userName.length () + (message != null ? message.length () : 4);
		logger.error ( new StringBuilder ( length ).append ( userName ).append ( message ).toString (), t );
		// Runs after the message is logged; it prints nothing when t is null.
		printContext ( t );
	}

	 @Override
	public void errorI18N ( String errorCode )
	{
		errorI18N ( errorCode, (Object[]) null, (Throwable) null );
	}

	 @Override
	public void errorI18N ( String errorCode, Throwable t )
	{
		errorI18N ( errorCode, (Object[]) null, t );
	}

	 @Override
	public void errorI18N ( String errorCode, Object options[] )
	{
		errorI18N ( errorCode, options, (Throwable) null );
	}

	 @Override
	public void errorI18N ( String errorCode, Object options[], Throwable t )
	{
		String pattern = getResourceBundleString ( errorCode );
		logger.error ( pattern == null ? errorCode : MessageFormat.format ( pattern, options ), options, t );
	}

	 @Override
	public void fatal ( String message )
	{
		fatal ( message, (Throwable) null );
	}

	 @Override
	public void fatal ( String message, Throwable t )
	{
		String userName = getUserName ();
		int length = userName.length () + (message != null ? message.length () : 4);
		// Fatal is written at the logback error level and, unlike error, dumps no context.
		logger.error ( new StringBuilder ( length ).append ( userName ).append ( message ).toString (), t );
	}

	 @Override
	public void fatalI18N ( String errorCode )
	{
		fatalI18N ( errorCode, (Object[]) null, (Throwable) null );
	}

	 @Override
	public void fatalI18N ( String errorCode, Throwable t )
	{
		fatalI18N ( errorCode, (Object[]) null, t );
	}

	 @Override
	public void fatalI18N ( String errorCode, Object options[] )
	{
		fatalI18N ( errorCode, options, (Throwable) null );
	}

	 @Override
	public void fatalI18N ( String errorCode, Object options[], Throwable t )
	{
		String pattern = getResourceBundleString ( errorCode );
		logger.error ( pattern == null ? errorCode : MessageFormat.format ( pattern, options ), options, t );
	}

	 @Override
	public String getMessageI18N ( String key, Object[] objs )
	{
		// No fallback here: the bundle must have been set, and a missing key makes it throw
		// MissingResourceException.
		String errorString = resourceBundle.getString ( key );
		return MessageFormat.format ( errorString, objs );
	}


	 @Override
	public boolean isDebugEnabled ()
	{
		return debugEnabled;
	}

	 @Override
	public boolean isInfoEnabled ()
	{
		return infoEnabled;
	}

	 @Override
	public void setLevel ( int logLevel )
	{
		// Accepts only logback's DEBUG, INFO, WARN and ERROR integer codes, plus Integer.MAX_VALUE
		// for OFF; any other value is ignored. The cached flags are not refreshed here, so
		// isDebugEnabled keeps its old answer until updateFlags runs.
		switch ( logLevel )
		{
			case Level.DEBUG_INT:
				logger.setLevel ( Level.DEBUG );
				break;
			case Level.INFO_INT:
				logger.setLevel ( Level.INFO );
				break;
			case Level.WARN_INT:
				logger.setLevel ( Level.WARN );
				break;
			case Level.ERROR_INT:
				logger.setLevel ( Level.ERROR );
				break;
			case Integer.MAX_VALUE:
				logger.setLevel ( Level.OFF );
				break;
			default:
				break;
		}
	}

	 @Override
	public int getLevel ()
	{
		// Only the logger's own level is read; when none is set it is null and, like TRACE or ALL,
		// is reported as WARN_INT.
		Level level = logger.getLevel ();
		if ( level == Level.OFF )
			return Integer.MAX_VALUE;
		if ( level == Level.DEBUG )
			return Level.DEBUG_INT;
		if ( level == Level.INFO )
			return Level.INFO_INT;
		if ( level == Level.ERROR )
			return Level.ERROR_INT;
		return Level.WARN_INT;
	}

	 @Override
	public void setResourceBundle ( ResourceBundle bundle )
	{
		resourceBundle = bundle;
	}

	/**
	 * Shared by all instances; each printContext call takes the next number even when nothing is
	 * printed, so the dump lines of one error can be matched up.
	 */
	private static long CNT = 0;

	private void printContext ( Throwable t )
	{
		long num = CNT++;

		// The dump happens only for a throwable with debug enabled on this logger;
		// Thread.dumpStack prints the current stack to standard error, not to the logger.
		if ( t != null && logger.isDebugEnabled () )
		{
			logger.debug ( "Log Context " + num + " START DUMP CONTEXT" );
			logger.debug ( "Log Context " + num + "   START STACK TRACE" );
			Thread.dumpStack ();
			logger.debug ( "Log Context " + num + "   END   STACK TRACE" );
			logger.debug ( "Log Context " + num + "   START PRINT EXCEPTIONS" );
			printException ( t, num, "0" );
			logger.debug ( "Log Context " + num + "   END   PRINT EXCEPTIONS" );
			logger.debug ( "Log Context " + num + " END   DUMP CONTEXT" );
		}

	}

	/**
	 * function to drill down the nested exceptions and print them
	 */
	private void printException ( Throwable t, long num, String level )
	{
		logger.debug ( "Log Context     " + num + "  START EXCEPTION #" + level + " exception: " + t );

		// printStackTrace also writes to standard error, so the trace and the surrounding debug
		// lines go to different outputs.
		if ( t != null )
			t.printStackTrace ();

		// Nested exceptions are walked depth first with a dash-separated path from the root "0":
		// the root's second nested exception is "0-1" and its first child "0-1-0". An
		// InvocationTargetException contributes its target as child "-0".
		if ( t instanceof IdcThrowable )
		{
			IdcThrowable ie = (IdcThrowable) t;
			Iterator it = ie.getNestedExceptions ().iterator ();
			int i = 0;
			while ( it.hasNext () )
			{
				Throwable nie = (Throwable) it.next ();
				printException ( nie, num, level + '-' + i );
				i++;
			}
		}
		else if ( t instanceof InvocationTargetException )
		{
			InvocationTargetException ite = (InvocationTargetException) t;
			printException ( ite.getTargetException (), num, level + "-0" );
		}
		logger.debug ( "Log Context      " + num + " END   EXCEPTION #" + level + " exception: " + t );
	}

	private String getResourceBundleString ( String key )
	{
		if ( resourceBundle == null )
			return null;
		try
		{
			return resourceBundle.getString ( key );
		}
		catch ( MissingResourceException mre )
		{
			// The miss is reported through error, which prefixes the user tag; the caller then
			// logs the raw key.
			error ( "No resource is associated with key \"" + key + "\"." );
		}
		return null;
	}

	 @Override
	public void updateFlags ()
	{
		// Snapshots the logger's effective level; LogFactory.updateLogLevels calls this on every
		// cached log.
		infoEnabled = logger.isInfoEnabled ();
		debugEnabled = logger.isDebugEnabled ();
	}

	 @Override
	public String getName ()
	{
		return catName;
	}

	private void writeObject ( ObjectOutputStream out ) throws IOException
	{

	}

	private void readObject ( ObjectInputStream in ) throws IOException, ClassNotFoundException
	{

	}

}
