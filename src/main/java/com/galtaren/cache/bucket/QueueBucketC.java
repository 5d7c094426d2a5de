/*
 * Delivers events for one key on a daemon thread the constructor starts, through an unbounded
 * blocking queue. notifyElements puts an event; run takes events in order and passes each to the
 * single-argument notifyElement. It keeps no element set, leaving Bucket's element methods to
 * subclasses, and destroy ends the loop by flag plus interrupt.
 */
package com.galtaren.cache.bucket;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * this class used interruptable blocking queue
 */
public abstract class QueueBucketC implements Bucket, Runnable
{
    protected Log log = LogFactory.getLog(this.getClass());
    protected Object key = null;
    
    private Thread notifierThread = new Thread(this);
    private volatile boolean stopped = false;
    private final LinkedBlockingQueue<Object> eventsQueue = new LinkedBlockingQueue<Object>();
    
    protected QueueBucketC(Object key)
    {
        this.key = key;
        notifierThread.setDaemon(true);
        notifierThread.start();
    }
    
    public Object getKey()
    {
        return this.key;
    }

    public void notifyElements(Object event)
    {
        try
        {
            // With no capacity bound put does not wait; it fails only if the calling thread is
            // interrupted, and that event is then logged and lost.
            eventsQueue.put(event);
        }
        catch(Exception e)
        {
            log.error("Exception during adding to queue: key="+this.key+" event="+event + '\n' + e.getMessage(), e);
        }
    }

    public abstract void notifyElement(Object event);

    @Override
    public void run()
    {
        while (!stopped) 
        {
            try
            {
                // Blocks until an event arrives. An interrupt is caught below and the loop waits
                // again, unless destroy sent it.
                Object event = eventsQueue.take();
                if (log.isDebugEnabled()) 
                    log.debug("QueueBucketC.notifyElements: key="+this.key+" event="+event); 

                try
                {
                    notifyElement(event);
                }
                catch (Exception e)
                {
                    log.error("Exception during notifyElement: key="+this.key+" event="+event + '\n' + e.getMessage(), e);
                }
            }
            catch (Exception e) 
            {
                // destroy's interrupt arrives here with stopped already set, so the loop exits
                // without logging.
                if (!stopped) log.error("Exception: ",e);
            }
        }
        
        eventsQueue.clear();
        notifierThread = null;
    }

    public void destroy()
    {
        stopped = true;
        // take() waits on the queue's own lock, so only an interrupt wakes the thread.
        Thread thread = notifierThread;
        if (thread != null) thread.interrupt();
    }

    /**
     * Returns the live queue, so callers see and can change pending events directly.
     */
    public LinkedBlockingQueue<Object> getEventQueue()
    {
        return eventsQueue;
    }
}
