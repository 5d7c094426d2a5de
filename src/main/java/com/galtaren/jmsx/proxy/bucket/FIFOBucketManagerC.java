package com.galtaren.jmsx.proxy.bucket;

import com.galtaren.cache.bucket.Bucket;
import com.galtaren.cache.bucket.BucketManagerC;

/**
 * This class can be used to manage the buckets globally in a VM.
 *
 */
public class FIFOBucketManagerC extends BucketManagerC
{

	/**
	 * Creates a bucket using the index specified if it does not exist and stores it.
	 *
	 * @param index
	 *            The index of the bucket.
	 *
	 * @return The bucket that was created and keyed using the index specified.
	 */
	@Override
	public synchronized Bucket createBucket(Object index)
	{
			// Synchronized, so concurrent calls on this manager for one index create and store at
			// most one bucket. The cast requires every stored bucket to be a FIFOBucketC.
			FIFOBucketC bucket = (FIFOBucketC) getBucket(index);

			if (bucket == null)
			{
				bucket = new FIFOBucketC(index);
				super.putBucket(bucket);
			}

			return bucket;
	}

}
