/*
 * Implements Log by writing prefixed lines to a PrintWriter over System.out or a given stream,
 * flushing after every write. Each level method returns early when the configured level number is
 * above its threshold: 5000 for trace, 10000 for debug, 20000 for info, 30000 for warn, and 40000
 * for error and fatal. Otherwise it prints the category prefix, a per-thread user tag and the
 * message, followed by the stack trace when a Throwable is given. The debugI18N overloads and
 * infoI18N(String) forward to the plain methods; the other I18N overloads do nothing.
 */
package com.galtaren.log;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ResourceBundle;

// ---------------------------------------------------------------------------//

public class StreamLog implements Log
{
	/**
	 * Not final, because the stream constructor replaces the System.out writer built by the
	 * constructor it delegates to.
	 */
	PrintWriter _out = null;
    
    String  _category = "LOG";
	
    /**
     * Prefixes are built once per instance, so each call only joins prefix, user tag and message;
     * for example, category "db" gives "WARN - db: ".
     */
    private String _tracePrefix;
    private String _debugPrefix;
    private String _infoPrefix;
    private String _warnPrefix;
    private String _errorPrefix;
    private String _fatalPrefix;    
	
	/**
	 * Higher numbers suppress more. A level of 20000 lets info, warn, error and fatal through but
	 * drops trace and debug.
	 */
	private LogLevel _level;

    /**
     * Static and per thread, so a name set on one thread tags the output of every StreamLog on
     * that thread only.
     */
    private static ThreadLocal currentLoggedInUser = new ThreadLocal();

// ---------------------------------------------------------------------------//

	public StreamLog(String category, LogLevel level)
	{
		_level = level;
		_category = category;
		
		_tracePrefix = "TRACE - " +_category + ": ";
		_debugPrefix = "DEBUG - " +_category + ": ";
		_infoPrefix = "INFO - " +_category + ": ";
		_warnPrefix = "WARN - " +_category + ": ";
		_errorPrefix = "ERROR - " +_category + ": ";
		_fatalPrefix = "FATAL - " +_category + ": ";

		// The PrintWriter has no autoflush, so every write method flushes explicitly.
		_out = new PrintWriter(System.out);
	}

// ---------------------------------------------------------------------------//

	public StreamLog(String category, OutputStream out, LogLevel level)
	{
        this(category, level);
		_out = new PrintWriter(out);
	}

// ---------------------------------------------------------------------------//

    public void setUserName(String userName) {currentLoggedInUser.set(userName);}
    /**
     * Clearing the name makes getUserName() fall back to "[-] ".
     */
    public void resetUserName() {currentLoggedInUser.set(null);}
    public String getUserName() {
        String userName = (String)currentLoggedInUser.get();
        // For example, user "ops" gives "[User:ops] ", and it is placed between the prefix and the
        // message.
        return userName != null?"[User:" +userName +"] ":"[-] ";
    }
// ---------------------------------------------------------------------------//

	public void trace(String message)
	{
		if (_level.getLevel() > 5000)
			return;
			
		_out.println(_tracePrefix + getUserName() + message);
		_out.flush();
	}
	
// ---------------------------------------------------------------------------//

	public void trace(String message, Throwable th)
	{
		// The level check is repeated because trace(message) only skips its own line; without this
		// check, the stack trace would still print when the level is too high.
		if (_level.getLevel() > 5000)
			return;
		
		trace(message);
		th.printStackTrace(_out);
		_out.flush();
	}
	
// ---------------------------------------------------------------------------//

	public void debug(String message)
	{
		if (_level.getLevel() > 10000)
			return;
			
		_out.println(_debugPrefix + getUserName() + message);
		_out.flush();
	}

// ---------------------------------------------------------------------------//

	public void debug(String message, Throwable th)
	{
		if (_level.getLevel() > 10000)
			return;

        debug(message);
        th.printStackTrace(_out);
        _out.flush();
	}

// ---------------------------------------------------------------------------//

    public void debugI18N(String errorCode)
    {
        if (_level.getLevel() > 10000)
            return;
        
        // The code itself is logged as the message text, with no bundle lookup.
        debug(errorCode);
    }
    
// ---------------------------------------------------------------------------//

    public void debugI18N(String errorCode, Throwable th)
    {
        if (_level.getLevel() > 10000)
            return;

        debug(errorCode, th);
    }
    
// ---------------------------------------------------------------------------//

    public void debugI18N(String errorCode, Object[] args)
    {
        if (_level.getLevel() > 10000)
            return;
        
        // Passing null selects the branch below that prints without a stack trace.
        debugI18N(errorCode, args, null);
    }

// ---------------------------------------------------------------------------//

    public void debugI18N(String errorCode, Object[] args, Throwable th)
    {
        // This overload has no level check of its own. The debug calls filter the header, but each
        // arg is still printed on its own line through toString(), and a null args array or
        // element throws NullPointerException.
        if (th != null)
            debug(errorCode, th);
        else
            debug(errorCode);
        
        for (int i=0; i < args.length; i++)
        {
            Object arg = args[i];
            _out.println(arg.toString());
            _out.flush();
        }
    }
    
// ---------------------------------------------------------------------------//

	public void info(String message)
	{
		if (_level.getLevel() > 20000)
			return;
			
		_out.println(_infoPrefix + getUserName() + message);
		_out.flush();
	}
	
// ---------------------------------------------------------------------------//

	public void info(String message, Throwable th)
	{
		if (_level.getLevel() > 20000)
			return;
			
		info(message);
		th.printStackTrace(_out);
		_out.flush();
	}

// ---------------------------------------------------------------------------//

    public void infoI18N(String errorCode)
    {
        // The code is forwarded as plain info text, while the other info I18N overloads below
        // discard their input.
        info(errorCode);
    }
    public void infoI18N(String errorCode, Throwable th)
    {
    }
    public void infoI18N(String errorCode, Object[] args)
    {
    }

// ---------------------------------------------------------------------------//

    public void infoI18N(String errorCode, Object[] args, Throwable th)
    {
    }

// ---------------------------------------------------------------------------//

	public void warn(String message)
	{
		if (_level.getLevel() > 30000)
			return;
			
		_out.println(_warnPrefix + getUserName() + message);
		_out.flush();
	}
	
// ---------------------------------------------------------------------------//

	public void warn(String message, Throwable th)
	{
		if (_level.getLevel() > 30000)
			return;
		
		warn(message);	
		th.printStackTrace(_out);
		_out.flush();
	}
	
// ---------------------------------------------------------------------------//

    public void warnI18N(String errorCode)
    {
    }
    
    public void warnI18N(String errorCode, Throwable th)
    {
    }
    
    
    public void warnI18N(String errorCode, Object[] args)
    {
    }
    
    public void warnI18N(String errorCode, Object[] args, Throwable th)
    {
    }


// ---------------------------------------------------------------------------//

	public void error(String message)
	{
		if (_level.getLevel() > 40000)
			return;
			
		_out.println(_errorPrefix + getUserName() + message);
		_out.flush();
	}
	
// ---------------------------------------------------------------------------//

	public void error(String message, Throwable th)
	{
		if (_level.getLevel() > 40000)
			return;
		
		error(message);			
		th.printStackTrace(_out);
		_out.flush();
	}

// ---------------------------------------------------------------------------//

    public void errorI18N(String errorCode)
    {
    }
    public void errorI18N(String errorCode, Throwable th)
    {
    }        
    public void errorI18N(String errorCode, Object[] args)
    {
    }
    public void errorI18N(String errorCode, Object[] args, Throwable th)
    {
    }
    
// ---------------------------------------------------------------------------//

	public void fatal(String message)
	{
		// fatal shares error's 40000 threshold, so any level that lets error through also lets
		// fatal through.
		if (_level.getLevel() > 40000)
			return;
			
		_out.println(_fatalPrefix + getUserName() + message);
		_out.flush();
	}

// ---------------------------------------------------------------------------//

	public void fatal(String message, Throwable th)
	{
		if (_level.getLevel() > 40000)
			return;
		
		fatal(message);			
		th.printStackTrace(_out);
		_out.flush();
	}
	
// ---------------------------------------------------------------------------//

    public void fatalI18N(String errorCode)
    {
    }
    public void fatalI18N(String errorCode, Throwable th)
    {
    }        
    public void fatalI18N(String errorCode, Object[] args)
    {
    }
    public void fatalI18N(String errorCode, Object[] args, Throwable th)
    {
    }
    

// ---------------------------------------------------------------------------//
// No cached flags to refresh here.
    public void updateFlags()
    {
        
    }
 
// ---------------------------------------------------------------------------//
 
    public boolean isDebugEnabled()
    {
        // Returns true whatever _level is, so callers that use it as a guard still build messages
        // that debug() may then drop.
        return true;
    }
    
// ---------------------------------------------------------------------------//

	public boolean isInfoEnabled()
	{
		return true;
	}
	
// ---------------------------------------------------------------------------//

    public String getPriority() { return "HIGH";}
    
// ---------------------------------------------------------------------------//

	public String getName() { return _category; }

// ---------------------------------------------------------------------------//

    public String getMessageI18N(String key, Object[] args)
    {
    	return null;	
    }
    
// ---------------------------------------------------------------------------//

	public void setResourceBundle(ResourceBundle bundle)
	{
	}
    
// ---------------------------------------------------------------------------//

	public void setLevel(int level)
	{
		// Replaces the level object, so later calls use the new threshold; the prefixes are
		// unaffected.
		_level = new LogLevel(level);
	}
	
// ---------------------------------------------------------------------------//

	public int getLevel()
	{
		return _level.getLevel();
	}

	/**
	 * Ignores the argument and returns this instance, so the result shares category, level and
	 * stream with this log.
	 */
	public Log specialized(String s) {
		return this;
	}
// ---------------------------------------------------------------------------//
}
