/*
 * Measures elapsed nanoseconds across one or more start/stop pairs and logs the total in
 * milliseconds. Timing runs only while the instance's log has info enabled: start records a time
 * only then, and stop adds to the total only if a start time is set. The expected sequence is
 * start(msg) and then stopAndLog. The log is the shared ALL log unless a Class is given, which
 * selects a per-class log.
 */
package com.galtaren.util;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

public class StopWatchC
{
    private static Log allLog = LogFactory.getLog("com.galtaren.time.ALL");
    /**
     * Each instance has its own. The Class constructors set it for that class.
     */
    private Log log = allLog;
    /**
     * Zero means not running; stop and stopAndLog both test it.
     */
    private long startTime = 0;
    /**
     * Accumulates across start/stop pairs until reset.
     */
    private long total = 0;
    private String message = null;
    
    public StopWatchC()
    {
    }
    
    public StopWatchC(Class aClass)
    {
        log = LogFactory.getLog("com.galtaren.time." + aClass.getName());
    }

    public StopWatchC(String msg)
    {
        this();
        start(msg);
    }
    
    public StopWatchC(Class aClass, String msg)
    {
        this(aClass);
        start(msg);
    }
    
    public void log()
    {
        if (log.isInfoEnabled())
        {
            // convert nano to milli
            String totalD = String.format("%1.4f", total / 1000000.0);
            // A total of 1,500,000 ns renders as "1.5000 msec".
            StringBuilder buf = new StringBuilder(100).append(totalD);

            buf.append(" msec: time taken for ");
            buf.append(message);
            log.info(buf.toString());
        }
    }
    
    public void log(long timeTaken)
    {
        if (log.isInfoEnabled())
        {
            StringBuilder buf = new StringBuilder(100);
            
            buf.append(timeTaken);
            buf.append(" nsec: time taken for ");
            buf.append(message);
            log.info(buf.toString());
        }
    }

    public void reset()
    {
        total = 0;
    }
    
    public void reset(String message)
    {
        this.message = message;
        reset();
    }
 
    public void start()
    {
        if (log.isInfoEnabled())
            startTime = System.nanoTime();
    }
    
    public StopWatchC start(String msg)
    {
        // Clears the accumulated total and sets the label before starting.
        reset(msg);
        start();
        return this;
    }

    public void stop()
    {
        if (log.isInfoEnabled() && startTime > 0)
        {
            long endTime = System.nanoTime();
            total += (endTime - startTime);

            startTime = 0;
        }
    }
    
    public void stopAndLog()
    {
        if (log.isInfoEnabled())
        {
            // A zero start time means start was not called, or it ran while info logging was off.
            if (startTime != 0)
            {
                stop();
                
                log();
                
                startTime = 0;
            }
            else
                log.info("Start time not set for " + message);
        }
    }
    
    public boolean isInfoEnabled()
    {
        return log.isInfoEnabled();
    }

    /**
     * True only when both the shared log and the per-class log have info enabled.
     */
    public static boolean isInfoEnabled(Class aClass)
    {
        return allLog.isInfoEnabled() &&
               LogFactory.getLog("com.galtaren.time." + aClass.getName()).isInfoEnabled();
    }
    
    public void setMessage(String msg)
    {
        this.message = msg;
    }
}
