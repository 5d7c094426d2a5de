/*
 * Times sends to a temporary queue: it opens its own queue connection to the broker from
 * LoadTest.brokerURL and creates a temporary queue with a receiver whose onMessage ignores each
 * message. It then sends one text message to that queue 1000 times through the manager's "Sonic"
 * pool and prints the average time per send.
 */
package com.galtaren.jmsx.hp.test;

import com.galtaren.jmsx.hp.HiPerfJMSManager;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import junit.framework.TestCase;

import progress.message.jclient.QueueConnectionFactory;

public class TestTemporaryQueueClient extends TestCase implements MessageListener
{
	protected Log log = LogFactory.getLog(this.getClass());

	public void onMessage(Message message)
	{
		
	}

	public void testSend()
	{
		QueueConnection connect = null;
		try
		{
			String broker = LoadTest.brokerURL();
			String username = "testuser";
			String password = username;
			QueueConnectionFactory factory = new QueueConnectionFactory();
			factory.setBrokerURL(broker);
			factory.setDefaultUser("testuser");
			factory.setDefaultPassword("PASSWORD_PLACEHOLDER");
			connect = factory.createQueueConnection();
			QueueSession session = connect.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			TemporaryQueue tmpQ = session.createTemporaryQueue();
			
			QueueReceiver rcvr = session.createReceiver(tmpQ);
			rcvr.setMessageListener(this);
			// Starting the connection begins delivery to the receiver, so the sent messages are
			// consumed.
			connect.start();
			
			HiPerfJMSManager jmsMgr = (HiPerfJMSManager) HiPerfJMSManager.getInstance();
			TextMessage txtMsg = jmsMgr.createTextMessageForQueue("Sonic", tmpQ.getQueueName());
			txtMsg.setText("Hello World from TestTempQueue");
			boolean stopped = false;
			int numTests = 1000;
			long timeTaken = 0;
			for (int i=0; i<numTests; i++)
			{
				long start = System.currentTimeMillis();
				// The same message object is resent on each pass; only the time around the send
				// itself is summed.
				jmsMgr.sendMessageToDestination("Sonic", tmpQ, txtMsg, -1, -1, -1L);
				long end = System.currentTimeMillis();
				timeTaken += (end-start);
			}
			// Integer division truncates: 2500 ms over 1000 sends prints 2.
			System.out.println("Average is: "+timeTaken/numTests);
		} catch (Exception e)
		{
			// Any failure is logged and fails the test.
			log.error("Exception when creating a connection", e);
			fail(e.toString());
		}
		finally
		{
			// Closing the connection closes its session and receiver too.
			try { if (connect != null) connect.close(); } catch (JMSException e) { }
		}
	}
}
