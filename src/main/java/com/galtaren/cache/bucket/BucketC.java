/*
 * Holds a keyed set of elements and delivers each queued event to all of them on a daemon thread
 * the constructor starts. notifyElements only appends to a queue and wakes that thread, so callers
 * never run subclass code. run takes events oldest first and calls the subclass's notifyElement
 * once per element. The queue's monitor carries both the wake-up and destroy's stop signal, and
 * the element set's lock is held through each delivery.
 */
package com.galtaren.cache.bucket;

import com.galtaren.util.StopWatchC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BucketC implements Bucket, Runnable
{
    protected Log log = LogFactory.getLog(this.getClass());
    /**
     * A hash set, so adding an element already present by equals has no effect; single calls are
     * atomic, but iterating needs a lock on the set itself.
     */
    protected Set elements = Collections.synchronizedSet(new HashSet());
    protected Object key = null;
    
    private Thread notifierThread = new Thread(this);
    private boolean stopped = false;
    private Vector eventsQueue = new Vector();
    
    protected BucketC(Object key)
    {
        this.key = key;
        
        notifierThread.setDaemon(true);
        notifierThread.start();
    }
    
    // add
    public void addElement(Object element)
    {
        if (stopped)
        {
            log.warn("BucketC.addElement: Bucket is STOPPED. Cannot add element. key="+this.key+" element="+element.toString());
            
            return;
        }
                
        if (log.isDebugEnabled()) log.debug("BucketC.addElement: key="+this.key+" element="+element.toString());
                
        elements.add(element);
    }

    public List getAllElements()
    {
        // Returns a new list holding a snapshot; later changes to the set do not appear in it.
        ArrayList list = new ArrayList();
        
        Object[] ray = elements.toArray();
        
        for (int i=0; i<ray.length; i++)
        {
            list.add(ray[i]);
        }
        
        return list;
    }

    // get
    public Object[] getAllElementsArray()
    {
        return elements.toArray();
    }
    
    public Object getKey()
    {
        return this.key;
    }

    // remove
    public boolean removeElement(Object element)
    {
        if (log.isDebugEnabled()) log.debug("BucketC.removeElement: key="+this.key+" element="+element.toString());
            
        return elements.remove(element);
    }

    /**
     * Returns at once; delivery happens later on the notifier thread, in arrival order.
     */
    public void notifyElements(Object event)
    {
        synchronized(eventsQueue)
        {
            eventsQueue.add(event);
            eventsQueue.notify();
        }
    }

    public abstract void notifyElement(Object element, Object event);

    public void run()
    {
        while (!stopped) 
        {
            try
            {
                synchronized(eventsQueue)
                {
                    // Waits for notifyElements or destroy; if the queue is still empty after
                    // waking, continue returns to the loop top, where stopped is read again.
                    if (eventsQueue.size() == 0)
                    {
                        try { eventsQueue.wait(); } catch(InterruptedException e) {}
                    }
                    
                    if (eventsQueue.size() == 0) continue;
                }

                // Only this thread removes events, so the one seen above is still at the head.
                Object event = eventsQueue.remove(0);               

                // sync must surround the elements.size() of the following log statement
                synchronized (elements)
                {         
                    Iterator it = elements.iterator();

                    StopWatchC watch = null;
                    if (com.galtaren.log.LogFactory.isTimingEnabled(this.getClass()))
                    {
                        watch = com.galtaren.log.LogFactory.getStopWatch(this.getClass());
                        if (watch != null) 
                        {
                            watch.start("Notify "+elements.size()+" elements, key="+this.getKey()+" event="+event);
                        }
                    }

                    while (it.hasNext())
                    {
                            Object element = it.next();
                            
                            if (log.isDebugEnabled()) log.debug("BucketC.notifyElements: key="+this.key+" element="+element.toString()+" event="+event); 
                            
                            // One element's exception is logged and the remaining elements still
                            // get the event.
                            try
                            {
                                notifyElement(element, event);
                            }
                            catch (Exception e)
                            {
                                log.error("Exception during notifyElement: key="+this.key+" element="+element.toString()+" event="+event + '\n' + e.getMessage(), e);
                            }
                    }
                    if (watch != null) watch.stopAndLog();
                } //synchronized
            }
            catch (Exception e) 
            {
                log.error("Exception: ",e);
            }
        }
        
        // Events still queued when the loop stops are dropped undelivered.
        eventsQueue.clear();
        notifierThread = null;
    }

    public void destroy()
    {
        // The loop reads the flag only between events, so a delivery under way finishes first; the
        // notify wakes a thread waiting on an empty queue so it sees the flag.
        stopped = true;
        synchronized(eventsQueue)
        {
            eventsQueue.notify();  // stop the thread
        }
    }

    public int size()
    {
        return this.elements.size();
    }
}
