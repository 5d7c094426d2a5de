/*
 * Manual stress driver for FIFO, run from main rather than through JUnit. Twenty Adder threads add
 * messages, two for each priority from 0 to 9, while one Poller thread drains them in batches. A
 * key press sets the adders' stop flags. One second later the poller is stopped, and five seconds
 * after that the added count and the polled count are printed. count is shared by all adders and
 * updated under a lock on the driver instance. gCount is written only by the poller thread.
 */
package com.galtaren.jmsx.proxy.test;

import com.galtaren.jmsx.proxy.FIFO;
import com.galtaren.jmsx.proxy.FIFOMessage;
import com.galtaren.jmsx.proxy.SubscriptionInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the multi-threaded test driver for the FIFO.
 *
 */
public class TestMTFIFO
{

	/**
	 * Shared by every Adder and the Poller.
	 */
	FIFO fifo = new FIFO("Integral");
	long count = 0;

    /**
     * Test method for 'FIFO.add(FIFOMessage)'.
     */
    public void testAddFIFO() 
    {
    	ArrayList adders = new ArrayList();
    	for (int i = 0; i < 10; ++i)
    	{
    		Adder adder = new Adder(i);
    		adders.add(adder);
    	}
    	
    	// A second set of ten, so each priority from 0 to 9 has two adder threads.
    	for (int i = 0; i < 10; ++i)
		{
    		Adder adder = new Adder(i);
    		adders.add(adder);
    	}
    	
    	for (int i = 0; i < adders.size(); ++i)
		{
    		Adder adder = (Adder) adders.get(i);
    		adder.start();
    	}
    	
    	Poller poller = new Poller();
    	poller.start();
    
    	// Blocks until a byte arrives on standard input, so the test runs until the user presses
    	// Enter.
    	try { System.in.read(); }
    	catch (IOException e) { }
    	
    	System.out.println("---->>>> STOPPING NOW");
    	for (int i = 0; i < adders.size(); ++i)
		{
    		Adder adder = (Adder) adders.get(i);
    		adder.stopped = true;
    	}
    	
    	// The adders stop first, so the poller can still drain what they left behind.
    	try { Thread.sleep(1000); } catch (InterruptedException e) { }
    	poller.stopped = true;

        try { Thread.sleep(5000); } catch (InterruptedException e) { }
    	
    	System.out.println("---->>>> STOPPED: " + count + " : " + gCount);
    }

    public static void main(String[] args)
	{
    	TestMTFIFO driver = new TestMTFIFO();
    	driver.testAddFIFO();
    }
    
    private class Adder extends Thread
	{
    	int priority = 4;
    	
		public Adder(int priority) { this.priority = priority; }
		
    	public boolean stopped = false;
    	
    	@Override
    	public void run()
		{
    		while (!stopped)
    		{
				SubscriptionInfo info = new SubscriptionInfo("TestHandler", "nowhere", "foo", null, null, null);
	    		FIFOMessage obj = new FIFOMessage(info, null, new Object(), System.currentTimeMillis() + (12 * 60 * 60 * 1000), false, priority);
	    		
				long start = System.currentTimeMillis();
				fifo.add(obj);
				long end = System.currentTimeMillis();
				
				long d = end - start;
				if ( d > 100) System.out.println("Add : " + (end - start) + " ms.");	
				// Twenty threads increment count, so the increment and the progress print share a
				// lock on the outer driver.
				synchronized (TestMTFIFO.this) {
				count++;	
				if (count % 1000 == 0) System.out.println("Count-->" + count);
				}
	
				// The pause grows with priority: priority 0 adds without pausing and priority 9
				// waits 450 ms between adds.
				try { Thread.sleep(priority*50); }
				catch (InterruptedException e) { }
				
    		}
    	}
    }
    
    long gCount = 0;
    private class Poller extends Thread
	{
		public boolean stopped = false;
		
    	@Override
    	public void run()
		{
    		// The do-while makes the poller call get once more after stopped is set, picking up
    		// messages left at shutdown.
    		do
    		{
	    		long start = System.currentTimeMillis();
	    		List list = null;
	    		// Once stopped is set, the first argument drops from 20 to 0 for the final call.
	    		if (!stopped) list = fifo.get(20, 500, 4);
	    		else list = fifo.get(0, 500, 4);
	    		long end = System.currentTimeMillis();
	    		
	    		long d = end - start;
	    		if (d > 100) System.out.println("Get : " + (end - start) + " ms.");
	    		
	            gCount += list.size();
				// This also prints while gCount is still 0, when the polls return nothing.
				if (gCount % 1000 == 0) System.out.println("G Count-->" + gCount + " -->" + fifo.size());
				
	    		try { Thread.sleep(100); }
	    		catch (InterruptedException e) { }
    		}
    		while(!stopped);
    	}
    }

}
