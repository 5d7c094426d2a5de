package com.galtaren.cache.bucket.test;

import com.galtaren.cache.bucket.BucketC;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

/**
 * TestBucketC is a test bucket preloaded with elements.
 * It logs the events published for its elements.
 */

public class TestBucketC extends BucketC
{
	protected Log log = LogFactory.getLog(getClass());
	
	public TestBucketC(Object id)
	{
		super(id);
		
		// Load the bucket with test elements.
		for(int i = 0; i < 1000; i++)
			super.addElement(Integer.toString(i));
	}
	
	/**
	 * Bucket element is notified when an event is published for an element in the bucket.
	 * 
	 * @see com.galtaren.cache.bucket.BucketC#notifyElement(java.lang.Object, java.lang.Object)
	 */
	public void notifyElement(Object key, Object event)
	{
		if(log.isDebugEnabled())
			log.debug("TestBucketC.notifyElement: element=" + key + " event=" + event); 
	}	
}
