/*
 * Registers two listeners on TestTopic and keeps the JVM alive. onMessage never returns, so any
 * thread that delivers a message to it stays blocked.
 */
package com.galtaren.jmsx.test;

import com.galtaren.jmsx.JMSManager;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

public class BinaryListener implements MessageListener
 {
	// Blocks the delivering thread indefinitely.
	public void onMessage(Message message)
	 {
		try
		 {
			// Interrupts are swallowed inside the loop, so it never ends and the outer catch is
			// reached only by an unchecked exception.
			while (true)
			 {
				try
				 {
					Thread.sleep(1000);
				 }
				catch (InterruptedException e)
				 {
				 }
			 }
		 }
		catch (Exception e)
		 {
			e.printStackTrace();
		 }
	 }

	public static void main(String[] args)
	 {
		runTest();
		while (true)
		 {
			try
			 {
				Thread.sleep(1000);
			 }
			catch (InterruptedException e)
			 {
				e.printStackTrace();
			 }
		 }
	 }

	public static void runTest()
	 {
		BinaryListener test1 = new BinaryListener();
		BinaryListener test2 = new BinaryListener();
		try
		 {
			JMSManager.getInstance().setMessageListenerForDestination("TestTopic", test1, null);
			// Both calls share one try, so a JMSException from the first skips registering the
			// second.
			JMSManager.getInstance().setMessageListenerForDestination("TestTopic", test2, null);
		 }
		catch (JMSException e)
		 {
			e.printStackTrace();
		 }
	 }
 }
