/*
 * Holds a keyed set of elements and delivers queued events to each of them, borrowing threads from
 * the parent manager's pool instead of owning one. notifyElements appends an event and, when no
 * task is active for this bucket, submits a BucketTask; that task drains the queue and clears the
 * task field once it finds the queue empty. Both the check and the clearing happen under the
 * queue's lock, so at most one task per bucket runs and events reach elements one at a time in
 * arrival order, while different buckets can deliver in parallel.
 */
package com.galtaren.cache.bucket;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.util.StopWatchC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public abstract class ThreadPoolBasedBucketC implements Bucket
{
    protected Log log = LogFactory.getLog(this.getClass());
    protected Set elements = Collections.synchronizedSet(new HashSet());
    protected Object key = null;
    
    private boolean stopped = false;
    private Vector eventsQueue = new Vector();
    
    ThreadPoolBasedBucketManagerC parent = null;
    
    protected ThreadPoolBasedBucketC(Object key, ThreadPoolBasedBucketManagerC parent)
    {
        this.key = key;
        this.parent = parent;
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

    public void notifyElements(Object event)
    {
        synchronized(eventsQueue)
        {
            eventsQueue.add(event);
            // task is tested and cleared only while holding eventsQueue, so an event added right
            // after a task found the queue empty starts a fresh task instead of waiting.
            if(task == null)
            {
                task = new BucketTask();
                // Needs the pool created by the parent's startService(); otherwise executeTask
                // logs the exception and the event waits for the next one to start a task.
                if (!parent.executeTask(task)) task = null;
            }
        }
    }

    public abstract void notifyElement(Object element, Object event);
    
    public void destroy()
    {
        // A running or pending task is not cancelled; its remaining events are delivered to the
        // now empty set and so reach no element.
        stopped = true;
        
        // remove all the listeners
        this.elements.clear();
    }

    public int size()
    {
        return this.elements.size();
    }
    
    /**
     * Same count as size().
     */
    public int getNumObservers()
    {
        return this.elements.size();
    }

    /**
     * Logs the count, then one warn line per element numbered from zero, as "[0] " followed by the
     * element's toString.
     */
    public void printObservers()
    {
        // sync must surround the elements.size() of the following log statement
        synchronized (elements)
        {
            log.warn("ThreadPoolBasedBucketC.printObservers: #observers="+elements.size());
            int i = 0;
            Iterator it = elements.iterator();
            while (it.hasNext())
            {
                Object o = it.next();
                                
                StringBuilder buff = new StringBuilder(40);
                buff.append('[').append(i++).append("] ").append(o.toString());
                log.warn(buff.toString());
            }
        }
    }
    
    /**
     * Non-null while a BucketTask for this bucket is submitted or running; read and written under
     * the eventsQueue lock.
     */
    Runnable task = null;
    
    private class BucketTask implements Runnable
    {
        @Override
        public void run()
        {
            // Keeps going until the queue is empty, so one pool task can deliver many events
            // before giving its thread back.
            while(true) 
            {
                try
                {
                    synchronized(eventsQueue)
                    {
                        if (eventsQueue.size() == 0)
                        {
                            task = null;
                            return;
                        }
                        
                    }
                    
                    // Taken outside the lock, which holds because only this bucket's single task
                    // removes events.
                    Object event = eventsQueue.remove(0);
                    // sync must surround the elements.size() of the following log statement
                    synchronized (elements)
                    {
                        Iterator it = elements.iterator();
                        
                        StopWatchC watch = null;
                        // Timing is looked up by this inner task class, not by the bucket's class.
                        if (LogFactory.isTimingEnabled(this.getClass()))
                        {
                            watch = LogFactory.getStopWatch(this.getClass());
                            if (watch != null) 
                            {
                                watch.start("Notify "+elements.size()+" elements, key="+ThreadPoolBasedBucketC.this.getKey()+" event="+event);
                            }
                        }

                        while (it.hasNext())
                        {
                            Object element = it.next();

                            if (log.isDebugEnabled()) 
                                log.debug("BucketC.notifyElements: key="+ThreadPoolBasedBucketC.this.key+" element="+element.toString()+" event="+event); 

                            // An element's exception is logged and the rest of the elements still
                            // get the event.
                            try
                            {
                                notifyElement(element, event);
                            }
                            catch (Exception e)
                            {
                                log.error("Exception during notifyElement: key="+ThreadPoolBasedBucketC.this.key+" element="+element.toString()+" event="+event + '\n' + e.getMessage(), e);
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
        }
    }
}
