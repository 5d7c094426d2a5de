/*
 * Keeps buckets in a concurrent map keyed by each bucket's key and owns the thread pool that
 * ThreadPoolBasedBucketC tasks run on. notifyEvent hands an event to the bucket for its key, and
 * that bucket calls executeTask to run delivery on the pool. startService must run before any
 * delivery, since the pool exists only after it; the size and keep-alive setters store values for
 * startService and also adjust a running pool.
 */
package com.galtaren.cache.bucket;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ThreadPoolBasedBucketManagerC implements BucketManager
{
    protected Log log = LogFactory.getLog(this.getClass());

    ThreadPoolExecutor threadPool = null;
    /**
     * Defaults of 2 core threads, 3 at most and 60 idle seconds, all read by startService.
     */
    int corePoolSize = 2;
    int maximumPoolsize = 3;
    long keepAlive = 60;
    /**
     * Thread name prefix; empty by default, and the four-argument constructor turns null into the
     * text "null".
     */
    String appid = "";
    
    protected Map<Object, Bucket> buckets = new ConcurrentHashMap<Object, Bucket>();

    public Bucket getBucket(Object key)
    {
        return buckets.get(key);
    }
    
    public Bucket removeBucket(Bucket bucket)
    {
        return buckets.remove(bucket.getKey());
    }
    
    public Bucket removeBucket(Object key)
    {
        return buckets.remove(key);
    }

    public void putBucket(Bucket bucket)
    {
        this.buckets.put(bucket.getKey(), bucket);
    }
    
    public ThreadPoolBasedBucketManagerC()
    {
    }
    
    public ThreadPoolBasedBucketManagerC(int corePoolSize, int maximumPoolsize, long keepAlive)
    {
        this.corePoolSize = corePoolSize;
        this.maximumPoolsize = maximumPoolsize;
        this.keepAlive = keepAlive;
    }
    
    public ThreadPoolBasedBucketManagerC(int corePoolSize, int maximumPoolsize, long keepAlive, String appid)
    {
        this.corePoolSize = corePoolSize;
        this.maximumPoolsize = maximumPoolsize;
        this.keepAlive = keepAlive;
        this.appid = (appid==null)?"null":appid;
    }
    
    public void notifyEvent(Object key, Object event)
    {
        Bucket bucket = getBucket(key);
                
        if (bucket == null)
        {
            if (log.isInfoEnabled()) log.info("BucketManagerC.notifyEvent: Bucket not found with key="+key);
            return;
        }
        
        bucket.notifyElements(event);
    }
    
    /**
     * Rejections, and calls made before startService, are logged here and returned as false
     * instead of being thrown back to the bucket.
     */
    public boolean executeTask(Runnable task)
    {
        try
        {
            threadPool.execute(task);
            return true;
        }
        catch(Exception e)
        {
            log.error("Exception: "+e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Reads the pool itself, so startService must have run; getThreadPoolMaxSize returns the
     * stored setting instead.
     */
    public int getMaximumThreadPoolSize()
    {
        return threadPool.getMaximumPoolSize();
    }
    
    public void setMaximumThreadPoolSize(int size)
    {
        // ThreadPoolExecutor throws IllegalArgumentException for a maximum below one or below the
        // core size.
        threadPool.setMaximumPoolSize(size);
    }
    
    public int getBucketSize()
    {
        return buckets.size();
    }
    
    public String getBucketString()
    {
        return buckets.toString();
    }
    
    public int getNumBuckets()
    {
        return buckets.size();
    }
    
    public int getThreadPoolMaxSize()
    {
        return maximumPoolsize;
    }

    public void setThreadPoolMaxSize(int size)
    {
        maximumPoolsize = size;
        // Before startService only the stored value changes, and the pool is built with it later.
        if ( threadPool != null )
            threadPool.setMaximumPoolSize(size);
    }
    
    public int getThreadPoolMinSize()
    {
        return corePoolSize;
    }

    public void setThreadPoolMinSize(int size)
    {
        corePoolSize = size;
        if ( threadPool != null )
            threadPool.setCorePoolSize(size);
    }

    public void setThreadPoolKeepAliveTime(long time)
    {
        keepAlive = time;
        if ( threadPool != null )
            threadPool.setKeepAliveTime(time, TimeUnit.SECONDS);
    }
    
    public void startService() throws Exception
    {
        // The task queue is unbounded and ThreadPoolExecutor starts threads past corePoolSize only
        // when its queue is full, so with a core size of one or more no extra threads are started.
        // Each call builds a new pool and replaces the reference.
        threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolsize, keepAlive,
                                            TimeUnit.SECONDS, new LinkedBlockingQueue(),
                                            new ThreadPoolBasedBucketManagerThreadFactory("ThreadPoolBasedBucketManagerThreadGroup"));
    }
    
    protected void stopService() throws Exception
    {
        // Takes no new tasks and waits up to 5 seconds for the pool to terminate.
        threadPool.shutdown();
        threadPool.awaitTermination(5, TimeUnit.SECONDS);
    }
    
    private class ThreadPoolBasedBucketManagerThreadFactory implements ThreadFactory 
    {
        /**
         * Counts from 1 per factory: with appid "app" the first thread is
         * app-ThreadPoolBasedBucketManagerC-1, and with the empty default the name begins with the
         * hyphen.
         */
        final AtomicInteger threadNumber = new AtomicInteger(1);
        ThreadGroup tg = null;
        
        public ThreadPoolBasedBucketManagerThreadFactory(String name)
        {
            // All pool threads go into this one new thread group with the given name.
            tg = new ThreadGroup(name);
        }
        
        public Thread newThread(Runnable runnable) 
        {
            return new Thread(tg, runnable, appid+"-ThreadPoolBasedBucketManagerC-" + threadNumber.getAndIncrement());
        }
    }
}
