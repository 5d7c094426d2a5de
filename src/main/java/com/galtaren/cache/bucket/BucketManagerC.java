/*
 * Keeps buckets in a concurrent map keyed by each bucket's own key and routes events to them;
 * subclasses supply createBucket.
 */
package com.galtaren.cache.bucket;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BucketManagerC implements BucketManager
{
    protected Log log = LogFactory.getLog(this.getClass());
    /**
     * ConcurrentHashMap rejects null keys, so a bucket whose key is null cannot be stored.
     */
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
    
    public void notifyEvent(Object key, Object event)
    {
        Bucket bucket = getBucket(key);
                
        // An event for an unknown key is logged at info level and dropped.
        if (bucket == null)
        {
            if (log.isInfoEnabled()) log.info("BucketManagerC.notifyEvent: Bucket not found with key="+key);
            return;
        }
        
        bucket.notifyElements(event);
    }
}
