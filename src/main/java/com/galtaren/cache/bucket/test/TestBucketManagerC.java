/*
 * Bucket manager whose createBucket builds a TestBucketC preloaded with elements and registers it
 * through putBucket before returning it.
 */
package com.galtaren.cache.bucket.test;

import com.galtaren.cache.bucket.Bucket;
import com.galtaren.cache.bucket.BucketManagerC;

public class TestBucketManagerC extends BucketManagerC
{
	/**
	 * Creates the bucket.
	 * 
	 * @see com.galtaren.cache.bucket.BucketManagerC#createBucket(java.lang.Object)
	 */
	public synchronized Bucket createBucket(Object id)
	{
		TestBucketC bucket = new TestBucketC(id);
		super.putBucket(bucket);
		return bucket;
		
	}
}
