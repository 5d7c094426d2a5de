/*
 * Checks that a temporary queue created from a pooled "Sonic" queue session can be both listened
 * to and sent to through HiPerfJMSManager, with onMessage flagging the delivery.
 */
package com.galtaren.jmsx.hp.test;

import com.galtaren.jmsx.hp.HiPerfJMSManager;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import junit.framework.TestCase;

public class TestTemporaryDestination extends TestCase implements MessageListener
{
	boolean received = true;
	
	public void onMessage(Message message)
	{
		try
		{
			received = true;
			System.out.println("Received Message: "+((TextMessage)message).getText());
		} catch (JMSException e)
		{
			e.printStackTrace();
		}
	}
	
	public void testTempDest()
	{
		// Reset here because the field starts true, so only a delivery during this test can set it
		// again.
		received = false;
		// AssertionFailedError is an Error, so it escapes this catch. Any other exception is
		// printed and fails the test.
		try
		{
			HiPerfJMSManager jmsMgr = (HiPerfJMSManager) HiPerfJMSManager.getInstance();
			QueueSession session = jmsMgr.getQueueSessionPool().borrowQueueSession("Sonic");
			TemporaryQueue tq = session.createTemporaryQueue();
			
			jmsMgr.setMessageListenerForDestination("Sonic", tq, this, null);
			TextMessage msg = jmsMgr.createTextMessageForDestination("TestTopic");
			msg.setText("Hello World from TestTemporaryDestination...");
			jmsMgr.sendMessageToDestination("Sonic", tq, msg, -1, -1, -1L);
			jmsMgr.getQueueSessionPool().returnQueueSession("Sonic", session);
			// The listener sets the flag on its own thread, so the test sleeps one second before
			// checking it.
			Thread.sleep(1000);
			assertTrue("Message not received by listener for temporary queue. ", received);
		} catch (Exception e)
		{
			e.printStackTrace();
			fail(e.toString());
		}
	}
}
