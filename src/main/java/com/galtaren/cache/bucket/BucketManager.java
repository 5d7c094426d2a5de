package com.galtaren.cache.bucket;

/**
 * Maps keys to buckets and routes each event to the bucket stored under its key.
 */
public interface BucketManager
{
    public Bucket getBucket(Object key);
    
    /**
     * Put an element into the Bucket Manager
     * Will replace if an obj exists with the same key 
     * 
     * @param bucket
     */
    public void putBucket(Bucket bucket);
    
    public Bucket removeBucket(Bucket bucket);
    public Bucket removeBucket(Object key);
    
    public Bucket createBucket(Object key);

    public void notifyEvent(Object key, Object event);
}
