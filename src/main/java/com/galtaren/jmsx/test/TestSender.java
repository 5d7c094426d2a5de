/*
 * Initializes JNDI for standalone use, then starts five threads that send numbered text messages
 * to TestTopic without pause through one shared HiPerfJMSManager, while the main thread sleeps
 * forever.
 */
package com.galtaren.jmsx.test;

import com.galtaren.jmsx.hp.HiPerfJMSManager;
import com.galtaren.jmsx.jndi.JmsJndiInit;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

public class TestSender
 {
	static String hw = "hello message.";
	static Log log = LogFactory.getLog( TestSender.class );

	public static void main(String[] args)
	 throws Exception
	 {
		JmsJndiInit.initStandalone();
		final HiPerfJMSManager jmsMgr = (HiPerfJMSManager)HiPerfJMSManager.getInstance(true);
		
		for (int i = 0; i < 5; i++)
		 {
			new Thread()
			 {
				public void run()
				 {
					long count = 0;
					try
					 {
						int x = 0;
						while (true)
						 {
							try
							 {
								// count++ runs before the send, so the first message is "0hello
								// message." while its log line reads "Msg -- 1". Each thread has
								// its own counter, so the same numbers repeat across threads.
								jmsMgr.sendMessage("TestTopic",count++ + hw,null, -1,-1,200);
								
								log.debug("Msg -- "+count);
							 }
							catch (Exception e)
							 {
								// A failed send is printed and the loop goes on with the next
								// count.
								e.printStackTrace();
							 }
						 }
					 }
					catch (Exception e)
					 {
					 }
				 }
			 }.start();
		 }

		while (true)
		 {
			try
			{
				Thread.sleep(10000);
			}
			catch (InterruptedException e)
			{
			}
		 }
	 }
 }
