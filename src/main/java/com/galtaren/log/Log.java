package com.galtaren.log;

import java.util.ResourceBundle;

/**
 A Logger with added features like

 - Internationalizing log messages

 - Configuring logs to spaces capability.

 @see     LogFactory

 */
public interface Log
{

	/**
	 An abstract sets the current user name of the current thread that is prepended to the log message.
	 This is an option feature to ease the parsing of the logs when reviewing server logs.
	 @param userName			- the name of the current user
	 */
	public void setUserName ( String userName );

	/**
	 * Removes the memoized value of the user name.
	 * After the reset the getUserName returns "[-] ".
	 */
	public void resetUserName ();

	/**
	 * Returns the memoized current user name in the current thread.
	 * If the setUserName method was never called, the method returns "[-] ".
	 */
	public String getUserName ();

	/**
	 * Trace messages
	 * @param message
	 */
	public void trace ( String message );
	/**
	 * Trace messages and exception stack trace
	 * @param message
	 */
	public void trace ( String message, Throwable t );

	/**
	 * Debug messages
	 * @param message
	 */
	public void debug ( String message );
	/**
	 * Debug messages and exception stack trace
	 * @param message
	 */
	public void debug ( String message, Throwable t );
	/**
	 * Debug messages from i18n resource bundle file
	 * @param key into i18n messages properties file
	 */
	public void debugI18N ( String key );

	/**
	 * Debug messages from resource bundle file
	 * @param key into i18n messages properties file
	 * @param t Exception stack trace
	 */
	public void debugI18N ( String key, Throwable t );

	/**
	 * Debug messages from resource bundle file
	 * @param key key into i18n messages properties file
	 * @param options values to embed into the message
	 */
	public void debugI18N ( String key, Object options[] );

	/**
	 * Debug messages from resource bundle file
	 * @param key into i18n messages properties file
	 * @param options values to embed into the message
	 * @param t stack trace
	 */
	public void debugI18N ( String key, Object options[], Throwable t );

	/**
	 * Information messages
	 * @param message
	 */
	public void info ( String message );
	/**
	 * Information messages and stack trace
	 * @param message
	 */
	public void info ( String message, Throwable t );

	/**
	 * Information messages from i18n resource bundle file
	 * @param key into i18n messages properties file
	 */
	public void infoI18N ( String key );

	/**
	 * Info messages from i18n resource bundle file
	 * @param key into i18n messages properties file
	 * @param t Exception trace
	 */
	public void infoI18N ( String key, Throwable t );

	/**
	 * Information messages from i18n resource bundle file
	 * @param key into i18n messages properties file
	 * @param options values to embed into the message
	 */
	public void infoI18N ( String key, Object options[] );

	/**
	 * Info messages from i18n resource bundle file
	 * @param key into i18n messages properties file
	 * @param options values to embed into the message
	 * @param t StackTrace
	 */
	public void infoI18N ( String key, Object options[], Throwable t );

	/**
	 * Warning messages
	 * @param message
	 */
	public void warn ( String message );
	/**
	 * Warning messages and stack trace
	 * @param message
	 */
	public void warn ( String message, Throwable t );

	/**
	 * Warning messages from i18n resource bundle file
	 * @param key key into i18n messages properties file
	 */
	public void warnI18N ( String key );

	/**
	 * Warning messages from i18n resource bundle file
	 * @param key into i18n messages properties file
	 * @param t Stacktrace
	 */
	public void warnI18N ( String key, Throwable t );

	/**
	 * Warning messages from i18n resource bundle file
	 * @param key into i18n messages properties file
	 * @param options values to embed into the message
	 */
	public void warnI18N ( String key, Object options[] );

	/**
	 * Warning messages from i18n resource bundle file
	 * @param key into i18n messages properties file
	 * @param options values to embed into the message
	 * @param t StackTrace
	 */
	public void warnI18N ( String key, Object options[], Throwable t );

	/**
	 * Error messages
	 * @param message
	 */
	public void error ( String message );
	/**
	 * Error messages and exception stack trace
	 * @param message
	 */
	public void error ( String message, Throwable t );

	/**
	 * Error messages from i18n resource bundle file
	 * @param key into i18n messages properties file
	 */
	public void errorI18N ( String key );

	/**
	 * Error messages from i18n resource bundle file
	 * @param key into i18n messages properties file
	 * @param t Stacktrace
	 */
	public void errorI18N ( String key, Throwable t );

	/**
	 * Error messages from i18n resource bundle file
	 * @param key into i18n messages properties file
	 * @param options values to embed into the message
	 */
	public void errorI18N ( String key, Object options[] );

	/**
	 * Error messages from i18n resource bundle file
	 * @param key into i18n messages properties file
	 * @param options values to embed into the message
	 * @param t StackTrace
	 */
	public void errorI18N ( String key, Object options[], Throwable t );

	/**
	 * Fatal messages
	 * @param message
	 */
	public void fatal ( String message );
	/**
	 * Fatal messages and exception stack trace
	 * @param message
	 */
	public void fatal ( String message, Throwable t );

	/**
	 * Fatal messages from resource bundle file
	 * @param key into i18n messages properties file
	 */
	public void fatalI18N ( String key );
	/**
	 * Fatal messages from resource bundle file
	 * @param key into i18n messages properties file
	 * @param t Stacktrace
	 */
	public void fatalI18N ( String key, Throwable t );
	/**
	 * Fatal messages from resource bundle file
	 * @param key into i18n messages properties file
	 * @param options values to embed into the message
	 */
	public void fatalI18N ( String key, Object options[] );
	/**
	 * Fatal messages from resource bundle file
	 * @param key into i18n messages properties file
	 * @param options values to embed into the message
	 * @param t StackTrace
	 */
	public void fatalI18N ( String key, Object options[], Throwable t );

	/**
	 * In LogC this returns a flag cached by updateFlags, not a live check, so it can lag a change
	 * in the underlying logger's configuration.
	 */
	public boolean isDebugEnabled ();

	public boolean isInfoEnabled ();

	/**
	 * LogC maps levels to codes: DEBUG 10000, INFO 20000, WARN 30000, ERROR 40000, OFF
	 * Integer.MAX_VALUE. Any other level, or none set on the logger itself, reads as 30000.
	 */
	public int getLevel ();

	/**
	 * In LogC only the five codes returned by getLevel change the level; other values are ignored.
	 * The cached flags are not refreshed here, so updateFlags must follow.
	 */
	public void setLevel ( int logLevel );

	/**
	 * In LogC the key's pattern is formatted with MessageFormat. Unlike the xxxI18N methods, there
	 * is no fallback: a null bundle or an unknown key throws.
	 */
	public String getMessageI18N ( String key, Object[] options );

	/**
	 * In LogC a null bundle makes the xxxI18N methods log the key itself.
	 */
	public void setResourceBundle ( ResourceBundle bundle );

	/**
	 * LogFactory.updateLogLevels calls this on every cached instance to refresh the enabled flags.
	 */
	public void updateFlags ();

	/**
	 * In LogC this is the category name the underlying logger was obtained with.
	 */
	public String getName ();

}
