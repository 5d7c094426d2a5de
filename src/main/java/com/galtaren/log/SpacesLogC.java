/*
 * Turns log calls into events on a disruptor ring buffer and later writes them to logback
 * appenders. The level methods (debug, info, warn and error, with trace mapped onto debug and
 * fatal onto error) capture the caller's thread-local user prefix and the current time. The public
 * log method then fills a claimed ring slot for the calling thread's disruptor and publishes it. A
 * consumer thread hands each event back to handleLogEvent, which builds the text as "#" plus user
 * plus message. It then writes that text through the private log method, keeping the producer's
 * thread name and time stamp. The *I18N variants first resolve a MessageFormat pattern from an
 * optional resource bundle.
 */
package com.galtaren.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.LoggingEvent;

import com.galtaren.exception.IdcThrowable;
import com.lmax.disruptor.dsl.Disruptor;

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

public class SpacesLogC implements Log, Serializable {
    private static final long serialVersionUID = -1411944866895753123L;
    /**
     * Filled lazily by getLogger; the constructor fills it before updateFlags reads it.
     */
    public transient Logger logger;
    private transient String catName = "com.galtaren";
    // Per-thread user name prefix that is prepended to every logged message.
    private static transient ThreadLocal currentLoggedInUser = new ThreadLocal();
    /**
     * While null, every *I18N method logs the raw code instead of a formatted pattern.
     */
    private transient ResourceBundle resourceBundle;
    private static final transient String NULL_USERNAME = "[-] ";
 
    /**
     * Cached copies of the logger's state, refreshed only by updateFlags.
     */
    private boolean debugEnabled = false;
    private boolean infoEnabled = false;

    /**
     * A null manager passed to the constructor means the shared instance from getInstance is used.
     */
    private SpacesLogRingBufferMgr mgr = null;
    private transient ThreadLocal<Disruptor<SpacesLogEvent>> currentDisruptor;

    /**
     * Returns the calling thread's disruptor; on that thread's first call it is fetched from mgr.
     */
    protected Disruptor<SpacesLogEvent> getDisruptor(){
    	return currentDisruptor.get();
    }


    protected SpacesLogC(String categoryName, SpacesLogRingBufferMgr mgr_) {
    	if(mgr_==null){
    		mgr = SpacesLogRingBufferMgr.getInstance();
    	}
    	else
    		mgr = mgr_;
        catName = categoryName;
        // initialValue runs once per thread for each logger instance, on that thread's first
        // getDisruptor call. It asks mgr for the disruptor matching the thread's hash code, and
        // later calls from the same thread reuse it.
        currentDisruptor = new ThreadLocal<Disruptor<SpacesLogEvent>>(){
            public Disruptor<SpacesLogEvent> initialValue() {
            	return mgr.getDisruptor(Thread.currentThread().hashCode());
            }
        };
        
        
        // updateFlags dereferences logger without a null check, and logger stays null until
        // getLogger fills it.
        getLogger(); // must be done before calling
        // updateFlags.
        updateFlags();


    }

    protected SpacesLogC(String categoryName) {
    	// The null cast selects the two-argument constructor, which then falls back to the shared
    	// manager.
    	this(categoryName,(SpacesLogRingBufferMgr) null);
    }

    protected SpacesLogC(Class categoryClass) {
        this(categoryClass.getName());
    }

    public SpacesLogC(String categoryName, ResourceBundle _resourceBundle) {
        this(categoryName);
        if (_resourceBundle != null) {
            logger = this.getLogger();
            resourceBundle = _resourceBundle;
        }
    }

    public Logger getLogger() {
        if (logger == null)
            logger = (Logger) LoggerFactory.getLogger(catName);
        return logger;
    }

    /**
     * Only the calling thread's prefix changes. For example, "alice" becomes "[alice] ", and the
     * capacity 3 + 5 fits the brackets and the trailing space exactly. A null name stores "[-] ".
     */
    public void setUserName(String userName) {
        if (userName == null)
            currentLoggedInUser.set(NULL_USERNAME);
        else
            currentLoggedInUser.set(new StringBuilder(3 + userName.length())
                    .append('[').append(userName).append("] ").toString());
    }

    public void resetUserName() {
        currentLoggedInUser.set(NULL_USERNAME);
    }

    /**
     * A thread that never called setUserName gets "[-] ", so callers never receive null from here.
     */
    public String getUserName() {
        String name = (String) currentLoggedInUser.get();
        return name == null ? NULL_USERNAME : name;
    }

    public void trace(String message) {
        trace(message, null);
    }

    /**
     * There is no trace level of its own; trace entries are written as debug.
     */
    public void trace(String message, Throwable th) {
        debug(message, th);
    }

    public void debug(String message) {
        debug(message, null);
    }

    /**
     * The user and the time are taken on the calling thread before enqueueing, so the consumer
     * writes the producer's values and not its own.
     */
    public void debug(String message, Throwable th) {
        String usr = getUserName();
        long ts=System.currentTimeMillis();
        log(message, catName, usr, ts, Level.DEBUG_INT,th);
       
    }

    public void debugI18N(String errorCode) {
        debugI18N(errorCode, null, null);
    }

    public void debugI18N(String errorCode, Throwable th) {
        debugI18N(errorCode, null, th);
    }

    public void debugI18N(String errorCode, Object[] args) {
        debugI18N(errorCode, args, null);
    }

    /**
     * If there is no bundle or the key is missing, errorCode is logged verbatim and args are
     * ignored. Otherwise, a pattern "Order {0} failed" with args {"42"} yields "Order 42 failed",
     * and null args leave "{0}" in the text.
     */
    public void debugI18N(String errorCode, Object[] args, Throwable th) {
        String pattern = getResourceBundleString(errorCode);
        debug(pattern == null ? errorCode : MessageFormat.format(pattern, args),
                th);
    }

    

    public void info(String message) {
        info(message, null);
    }

    public void info(String message, Throwable th) {
        String usr = getUserName();
        long ts=System.currentTimeMillis();
        log(message, catName, usr, ts, Level.INFO_INT,th);
    }

    /**
     * This runs on the consumer thread. ev.usrname must be non-null because of usr.length(), and a
     * null message is appended as "null". The length is only an initial size hint: usr "[bob] "
     * (6) plus msg "hi" (2) gives 8, and the built text "#[bob] hi" is 9 characters.
     */
    public void handleLogEvent(SpacesLogEvent ev) {
        String message = ev.msg;	
        String usr = ev.usrname;
        int length = usr.length() + (message != null ? message.length() : 4);
		switch (ev.level) {
		case Level.DEBUG_INT:
			 log(Level.DEBUG,
			 new StringBuilder(length).append("#").append(usr).append(message).toString(),
			 ev.th,
			 ev.threadname,
			 ev.timestamp
			 );			
			break;
		case Level.INFO_INT:
			 log(Level.INFO,
					 new StringBuilder(length).append("#").append(usr).append(message).toString(),
					 ev.th,
					 ev.threadname,
					 ev.timestamp
					 );
			break;
		case Level.WARN_INT:			
			log(Level.WARN,
				 new StringBuilder(length).append("#").append(usr).append(message).toString(),
				 ev.th,
				 ev.threadname,
				 ev.timestamp
				 );
			break;
		case Level.ERROR_INT:
			log(Level.ERROR,
				 new StringBuilder(length).append("#").append(usr).append(message).toString(),
				 ev.th,
				 ev.threadname,
				 ev.timestamp
				 );
		break;
		// Any other level value, such as TRACE_INT, is dropped without output.
		default:
			break;
		}    	
    }

    public void infoI18N(String errorCode) {
        infoI18N(errorCode, null, null);
    }

    public void infoI18N(String errorCode, Throwable th) {
        infoI18N(errorCode, null, th);
    }

    public void infoI18N(String errorCode, Object[] args) {
        infoI18N(errorCode, args, null);
    }

    public void infoI18N(String errorCode, Object[] args, Throwable th) {
        String pattern = getResourceBundleString(errorCode);
        info(pattern == null ? errorCode : MessageFormat.format(pattern, args),
                th);
    }

    public void warn(String message) {
        warn(message, null);
    }

    public void warn(String message, Throwable th) {
        String usr = getUserName();
        long ts=System.currentTimeMillis();
        log(message, catName, usr, ts, Level.WARN_INT,th);
    }

    public void warnI18N(String errorCode) {
        warnI18N(errorCode, null, null);
    }

    public void warnI18N(String errorCode, Throwable th) {
        warnI18N(errorCode, null, th);
    }

    public void warnI18N(String errorCode, Object[] args) {
        warnI18N(errorCode, args, null);
    }

    public void warnI18N(String errorCode, Object[] args, Throwable th) {
        String pattern = getResourceBundleString(errorCode);
        warn(pattern == null ? errorCode : MessageFormat.format(pattern, args),
                th);
    }

    public void error(String message) {
        error(message, null);
    }

    public void error(String message, Throwable th) {
        String usr = getUserName();
        long ts=System.currentTimeMillis();
        log(message, catName, usr, ts, Level.ERROR_INT,th);  
    }

    public void errorI18N(String errorCode) {
        errorI18N(errorCode, null, null);
    }

    public void errorI18N(String errorCode, Throwable th) {
        errorI18N(errorCode, null, th);
    }

    public void errorI18N(String errorCode, Object[] args) {
        errorI18N(errorCode, args, null);
    }

    public void errorI18N(String errorCode, Object[] args, Throwable th) {
        String pattern = getResourceBundleString(errorCode);
        error(pattern == null ? errorCode : MessageFormat.format(pattern, args),
                th);
    }

    public void fatal(String message) {
        fatal(message, null);
    }

    /**
     * No fatal level exists here; fatal entries go out as error.
     */
    public void fatal(String message, Throwable th) {
    	error(message, th);
    }

    public void fatalI18N(String errorCode) {
        fatalI18N(errorCode, null, null);
    }

    public void fatalI18N(String errorCode, Throwable th) {
        fatalI18N(errorCode, null, th);
    }

    public void fatalI18N(String errorCode, Object[] args) {
        fatalI18N(errorCode, args, null);
    }

    public void fatalI18N(String errorCode, Object[] args, Throwable th) {
        String pattern = getResourceBundleString(errorCode);
        error(pattern == null ? errorCode : MessageFormat.format(pattern, args),
                th);
    }

    /**
     * This reads the bundle directly, so a bundle must be set, and a missing key throws
     * MissingResourceException to the caller.
     */
    public String getMessageI18N(String key, Object[] args) {
        String errorString = resourceBundle.getString(key);
        return MessageFormat.format(errorString, args);
    }

    /**
     * Reflects the logger's level as of the last updateFlags call, not necessarily its current
     * level.
     */
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isInfoEnabled() {
        return infoEnabled;
    }

    /**
     * An int outside the five cases leaves the logger unchanged. Call updateFlags afterwards so
     * the cached flags follow the new level.
     */
    public void setLevel(int level) {
        switch (level) {
        case Level.DEBUG_INT:
            logger.setLevel(Level.DEBUG);
            break;
        case Level.INFO_INT:
            logger.setLevel(Level.INFO);
            break;
        case Level.ERROR_INT:
            logger.setLevel(Level.ERROR);
            break;
        case Level.WARN_INT:
            logger.setLevel(Level.WARN);
            break;
        case Level.OFF_INT:
            logger.setLevel(Level.OFF);
            break;
        }
    }

    /**
     * Level constants are singletons, so == comparison works. A null (inherited) level or an
     * unlisted one, such as TRACE, reports WARN_INT.
     */
    public int getLevel() {
        Level level = logger.getLevel();
        if (level == Level.OFF)
            return Level.OFF_INT;
        else if (level == Level.DEBUG)
            return Level.DEBUG_INT;
        else if (level == Level.INFO)
            return Level.INFO_INT;
        else if (level == Level.ERROR)
            return Level.ERROR_INT;
        else
            return Level.WARN_INT;
    }

    public void setResourceBundle(ResourceBundle bundle) {
        resourceBundle = bundle;
    }


    /**
     * Shared by all instances and used only to number context dumps.
     */
    private static long CNT = 0L;

    /**
     * Dumps happen only when th is non-null and debug is enabled. Thread.dumpStack writes to
     * System.err, not to the logger.
     */
    private void printContext(Throwable th) {
        long num = CNT++;
        if (th != null && logger.isDebugEnabled()) {
            logger.debug("Log Context " + num + " START DUMP CONTEXT");
            logger.debug("Log Context " + num + "   START STACK TRACE");
            Thread.dumpStack();
            logger.debug("Log Context " + num + "   END   STACK TRACE");
            logger.debug("Log Context " + num + "   START PRINT EXCEPTIONS");
            printException(th, num, "0");
            logger.debug("Log Context " + num + "   END   PRINT EXCEPTIONS");
            logger.debug("Log Context " + num + " END   DUMP CONTEXT");
        }
    }

    /**
     * Labels record the nesting path. The top exception is "0", nested IdcThrowable children are
     * "0-0" and "0-1", and a child of "0-1" is "0-1-0". An InvocationTargetException's target gets
     * "-0" appended.
     */
    private void printException(Throwable th, long num, String level) {
        logger.debug("Log Context     " + num + "  START EXCEPTION #" + level
                + " exception: " + th);
        if (th != null) {
            th.printStackTrace();
        }

        if (th instanceof IdcThrowable) {
            IdcThrowable ie = (IdcThrowable) th;
            Iterator it = ie.getNestedExceptions().iterator();
            Throwable nie;
            int i = 0;
            while (it.hasNext()) {
                nie = (Throwable) it.next();
                printException(nie, num, level + '-' + i);
                i++;
            }
        } else if (th instanceof InvocationTargetException) {
            InvocationTargetException ite = (InvocationTargetException) th;
            printException(ite.getTargetException(), num, level + "-0");
        }

        logger.debug("Log Context      " + num + " END   EXCEPTION #" + level
                + " exception: " + th);
    }

    /**
     * A missing key also logs an error through error(), which goes through the ring buffer like
     * any other entry.
     */
    private String getResourceBundleString(String key) {
        if (resourceBundle == null) {
            return null;
        }
        try {
            return resourceBundle.getString(key);
        } catch (MissingResourceException mre) {
            error("No resource is associated with key \"" + key + "\".");
        }
        return null;
    }

    /**
     * Call this only after logger is set, and again after any level change.
     */
    public void updateFlags() {
        infoEnabled = logger.isInfoEnabled();
        debugEnabled = logger.isDebugEnabled();
    }

    public String getName() {
        return catName;
    }
    

    /**
     * Serialization writes and reads no state; the underlying logger is not
     * serialized.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
    }
    
    /** Published the SpacesLog event and return after the event is published. */
	public void log(String msg, String category, String username, long ts, int level, Throwable throwable) {
		try {

			Disruptor<SpacesLogEvent> disruptor = getDisruptor();
			
			// next() claims the following sequence and, in the disruptor, waits while the ring is
			// full, so a slow consumer stalls callers here.
			long claimSequence = disruptor.getRingBuffer().next();

			SpacesLogEvent logev = disruptor.getRingBuffer().get(claimSequence);
			// All seven fields are overwritten because slots are reused; any field left unset
			// would carry the previous event's value.
			logev.setCat(category);
			logev.setLevel(level);
			logev.setMsg(msg);
			logev.setTh(throwable);
			logev.setUsrname(username);
			logev.setTimestamp(ts);
			logev.setThreadname(Thread.currentThread().getName());			

			// The handler sees the slot only after publish, so every field must be set before this
			// call.
			disruptor.getRingBuffer().publish(claimSequence);
		} catch (Exception ex) {
			// Any failure goes to standard output instead of the logger.
			System.out.println("SpacesLogC.log Exception while logging msg=" + msg
					+ ", category=" + category + ", username=" + username
					+ ", currentThread=" + Thread.currentThread().getName()
					+ ", ts=" + ts + ", level=" + level + ", throwable="
					+ throwable);
			// Stack traces are printed only for failures 1, 10001, 20001 and so on, when errorCnt
			// is 0, 10000, 20000.
			if (errorCnt % 10000 == 0)
				ex.printStackTrace();
			errorCnt++;
		}
	}
	/**
	 * Shared by every instance, so the throttling counts failures across all loggers.
	 */
	private static int errorCnt=0;

	/** Writes the event to the logger's appenders with its original thread name and time stamp. */
	private void log(Level level, String message, Throwable th, String threadName, long timestamp) {
		// The effective level is checked at write time on the consumer thread, so a level change
		// made after enqueueing still applies.
		if (!logger.isEnabledFor(level)) return;
		// The message is already built, so no argument array is passed; SpacesLogC's class name is
		// recorded as the caller boundary.
		LoggingEvent event = new LoggingEvent(SpacesLogC.class.getName(), logger, level, message, th, null);
		// Without these overrides, the event would report the consumer thread and the time of
		// writing.
		event.setThreadName(threadName);
		event.setTimeStamp(timestamp);
		// The appenders are called directly with the prepared event.
		logger.callAppenders(event);
	}




}
