/*
 * Keeps traffic flowing on "TestTopic" while the "Sonic" connections are reset: this class listens
 * on the topic and prints each text it receives, two threads each send "Hello World" every 50 ms
 * without end, and the test waits 30 seconds, resets, then waits 30 more. Nothing is asserted, so
 * the result is read from the printed output continuing across the reset.
 */
package com.galtaren.jmsx.hp.test;

import com.galtaren.jmsx.JMSManager;
import com.galtaren.jmsx.hp.HiPerfJMSManager;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import junit.framework.TestCase;

public class TestReset extends TestCase implements MessageListener
{
	public void testReset() throws JMSException
	{
		HiPerfJMSManager jmsMgr = HiPerfJMSManager._getInstance();
		jmsMgr.setMessageListenerForDestination("TestTopic", this, null);
		
		new Thread()
		{
			public void run()
			{
				for (;;)
				{
					try
					{
						// Send failures are swallowed so that a failure during the reset does not
						// end the loop.
						JMSManager.getInstance().sendMessage("TestTopic", "Hello World");
					} catch (JMSException e)
					{
						
					}
					
					try
					{
						Thread.sleep(50);
					} catch (InterruptedException e)
					{
						
					}
				}
			}
		}.start();	
					
		new Thread()
		{
			public void run()
			{
				for (;;)
				{
					try
					{
						JMSManager.getInstance().sendMessage("TestTopic", "Hello World");
					} catch (JMSException e)
					{
						
					}
					
					try
					{
						Thread.sleep(50);
					} catch (InterruptedException e)
					{
						
					}
				}
			}
		}.start();	
		
		
		try
		{
			Thread.sleep(30000);
		} catch (InterruptedException e)
		{
		}
		jmsMgr.resetConnections("Sonic", "[Reset test.]");

		try
		{
			Thread.sleep(30000);
		} catch (InterruptedException e)
		{
		}
	}

	public void onMessage(Message message)
	{
		try
		{
			System.out.println(((TextMessage) message).getText());
		} catch (JMSException e)
		{
		}
	}
}
