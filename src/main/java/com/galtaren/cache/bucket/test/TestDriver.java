package com.galtaren.cache.bucket.test;

import com.galtaren.cache.bucket.BucketManager;

import java.util.ArrayList;

/**
 * TestDriver is used to test various scenario for Buckets of the Bucket Schema.
 */

public class TestDriver
{
	/**
	 * The BucketManager handles events posted to buckets. 
	 */
	BucketManager bucketMgr = new TestBucketManagerC();
	
	/** Bucket prefix */
	public final static String KEY_PREFIX = "bucket";
	
	/**
	 * create the buckets in the test setup phase.
	 */
	public void addBuckets()
	{
		for(int i = 0; i < 20; i++)
		{
			String key = KEY_PREFIX + i;
			TestBucketC bucket = new TestBucketC(key);
			bucketMgr.putBucket(bucket);
		}
	}

	/**
	 * testPublishRates publishes events at different rates. 
	 */
	public void testPublishRates()
	{
		System.out.println("trace1");
		
		addBuckets();
		
		// Fire PublisherThreads so we may simulate events posted at different rates.
		ArrayList list = new ArrayList();
		
		for(int i = 0; i < 20; i++)
		{
			String key = KEY_PREFIX + i;
			
			PublisherThread pt = new PublisherThread(key, 100);
			list.add(pt);
		}

		// Now Start all publisher threads.
		for(int i = 0; i < list.size(); i++)
		{
			PublisherThread pt = (PublisherThread) list.get(i);
			pt.setDaemon(true);
			pt.start();
		}

		// sleep so publisher threads may generate events.
		while(true)
		{
			try
			{
				Thread.sleep(5000);
			}
			catch(InterruptedException e)
			{
				// Ignore..
			}
		}		
	}

	/**
	 * main method runs the test driver.
	 */
	public static void main(String[] args)
	{
		System.out.println("trace0");
		TestDriver test = new TestDriver();
		test.testPublishRates();
	}
	
	/**
	 * Private class PublisherThread is used simulate events at different rates for different
	 * buckets.
	 * 
	 */
	private class PublisherThread extends Thread
	{
		String key = null;
		long waitTime = 100L;
		
		public PublisherThread(String key, long waitTime)
		{
			this.key = key;
			this.waitTime = waitTime;
		}
		
		public void run()
		{
			while(true)
			{
				bucketMgr.notifyEvent(key, Long.toString(System.currentTimeMillis()));
				
				try
				{
					Thread.sleep(waitTime);
				}
				catch(InterruptedException e)
				{
					// Ignore..
				}
			}
		}
	}
}
