/*
 * Sends text, object and bytes payloads through the shared HiPerfJMSManager and checks that a
 * listener on the same topic gets the identical content back. It then drives the "Sonic" topic
 * connection and session pools through borrow and return cycles and checks their active and idle
 * counts. setUp fetches the manager singleton before every test, so the pools and their counts
 * carry over from one test to the next. Each pool test ends by clearing its pool or stopping the
 * manager, and the pool tests after it count from zero.
 */
package com.galtaren.jmsx.hp.test;

import com.galtaren.jmsx.JMSMBeanC;
import com.galtaren.jmsx.JMSManager;
import com.galtaren.jmsx.JNDIEntry;
import com.galtaren.jmsx.hp.HiPerfJMSManager;
import com.galtaren.jmsx.hp.TopicConnectionPool;
import com.galtaren.jmsx.hp.TopicSessionPool;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.test.functor.ListenJMSMessage;
import com.galtaren.test.functor.NewGUID;

import java.util.ArrayList;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import junit.framework.TestCase;

import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;

/**
 * Exercises HiPerfJMSManager against the "TestTopic" destination and the "Sonic" connection and
 * session pools. Each send test stamps its payload with a fresh GUID and waits up to 5000 for that
 * payload to come back. The pool tests expect the pools as the tests before them leave them, so
 * the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TestHiPerfJMSManager extends TestCase
{
	/**
	 * Logger for the timing lines; each call is guarded by its level check, so the message string
	 * is only built when that level is on.
	 */
	protected Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * Shared manager singleton, set again by setUp; every test sends through it or reaches its
	 * pools through it.
	 */
	HiPerfJMSManager _jmsMgr;

	protected void setUp() throws Exception
	{
		super.setUp();
		_jmsMgr = HiPerfJMSManager._getInstance();
	}

	public void testSendMessageToDestination() throws JMSException
	{
		// The listener subscribes before the send because a topic subscriber only gets messages
		// published after it exists.
		ListenJMSMessage listener = new ListenJMSMessage("TestTopic", null);
		NewGUID newGuid = new NewGUID();
		
		// The GUID makes the payload unique, so the equality check only passes for this run's own
		// message and not for one left on the topic by another sender.
		String guid = newGuid.execute();
		TextMessage txtMsg = _jmsMgr.createTextMessage("TestTopic");
		String s = "HelloWorld from TestHiPerfJMSManager"+guid;
		txtMsg.setText(s);
		_jmsMgr.sendMessage("TestTopic", txtMsg);
		
		TextMessage rcvdMessage = (TextMessage) listener.execute(5000);
		
		// Unsubscribing before the asserts keeps a failed assertion from leaving the subscription
		// open.
		listener.unsubscribe();
		assertNotNull(rcvdMessage);
		assertEquals(s, rcvdMessage.getText());
	}

	public void testSendObjectMessageToDestination() throws JMSException
	{
		NewGUID newGuid = new NewGUID();
		
		String guid = newGuid.execute();
		ObjectMessage objMsg = _jmsMgr.createObjectMessage("TestTopic");
		String s = "HelloWorld from TestHiPerfJMSManager"+guid;
		objMsg.setObject(s);
		
		// Subscribed after the message is built but still before the send, which is the order that
		// matters for a topic.
		ListenJMSMessage listener = new ListenJMSMessage("TestTopic", null);
		_jmsMgr.sendMessage("TestTopic", objMsg);
		
		ObjectMessage rcvdMessage = (ObjectMessage) listener.execute(5000);
		
		listener.unsubscribe();
		assertNotNull(rcvdMessage);
		assertEquals(s, (String) rcvdMessage.getObject());
	}
	
	public void testSendMessageToTopic() throws JMSException
	{
		// Looks up the JMS name behind the logical "TestTopic", so the send goes straight to that
		// topic over the "Sonic" connection while the listener still subscribes by logical name; a
		// matching round trip shows both names reach the same topic.
		JMSMBeanC mbean = JMSMBeanC.getInstance();
		JNDIEntry jndiEntry = mbean.getDestination("TestTopic");
		String topic = jndiEntry.getJmsName();
		
		ListenJMSMessage listener = new ListenJMSMessage("TestTopic", null);
		NewGUID newGuid = new NewGUID();
		
		String guid = newGuid.execute();
		TextMessage txtMsg = _jmsMgr.createTextMessageForTopic("Sonic", topic);
		String s = "HelloWorld from TestHiPerfJMSManager"+guid;
		txtMsg.setText(s);
		_jmsMgr.sendMessageToTopic("Sonic", topic, txtMsg);
		
		TextMessage rcvdMessage = (TextMessage) listener.execute(5000);
		
		listener.unsubscribe();
		assertNotNull(rcvdMessage);
		assertEquals(s, rcvdMessage.getText());
	}

	public void testSendBytesMessage() throws JMSException
	{
		JMSMBeanC mbean = JMSMBeanC.getInstance();
		JNDIEntry jndiEntry = mbean.getDestination("TestTopic");
		jndiEntry.getJmsName();
		
		ListenJMSMessage listener = new ListenJMSMessage("TestTopic", null);
		NewGUID newGuid = new NewGUID();
		
		String guid = newGuid.execute();
		String s = "HelloWorld from TestHiPerfJMSManager"+guid;
		// The test expects this byte array overload to arrive as a BytesMessage; any other message
		// type fails the cast below.
		_jmsMgr.sendMessage("TestTopic", s.getBytes(), null, -1, -1, -1L);
		
		BytesMessage rcvdMessage = (BytesMessage) listener.execute(5000);
		
		listener.unsubscribe();
		assertNotNull(rcvdMessage);
		// The buffer holds 1000 bytes and the payload is 36 characters plus the GUID, so readBytes
		// returns the full length n; a payload over 1000 bytes would be cut short and fail the
		// compare.
		byte b[] = new byte[1000];
		int n = rcvdMessage.readBytes(b);
		System.out.println("Read: "+n+" bytes.");
		// Decodes with the platform default charset, the same one getBytes used when sending, so
		// the text round-trips.
		String s1 = new String(b, 0, n);
		assertEquals(s, s1);
		System.out.println(s);
		System.out.println(s1);
	}

	public void testCreateConnection() throws Exception
	{
		if (log.isDebugEnabled()) log.debug("TestHiPerfJMSManager.testCreateConnection: START");
		TopicConnectionPool tcPool = _jmsMgr.getTopicConnectionPool();
		ArrayList l  = new ArrayList();
		
		// Borrowing ten without returning any makes the pool hand out ten separate connections, so
		// all ten count as active and none as idle.
		for (int i=0; i<10; i++)
		{
			long start = System.currentTimeMillis();
			TopicConnection tc = tcPool.borrowConnection("Sonic");
			assertNotNull(tc);
			l.add(tc);
			long end = System.currentTimeMillis();
			if (log.isInfoEnabled()) log.info("TestHiPerfJMSManager.testCreateConnection: Time take to borrow connection: "+(end-start)+"ms.");
		}
		assertEquals(tcPool.getNumActive("Sonic"), 10);
		assertEquals(tcPool.getNumIdle("Sonic"), 0);
		
		// Returning all ten moves them to idle: active drops to 0 and idle rises to 10.
		for (int i=0; i<10; i++)
		{
			long start = System.currentTimeMillis();
			Object o = l.get(i);
			tcPool.returnConnection("Sonic", (TopicConnection) o);
			long end = System.currentTimeMillis();
			if (log.isInfoEnabled()) log.info("TestHiPerfJMSManager.testCreateConnection: Time take to return connection: "+(end-start)+"ms.");
		}

		assertEquals(tcPool.getNumActive("Sonic"), 0);
		assertEquals(tcPool.getNumIdle("Sonic"), 10);
		
		l.clear();
		// Both the session pool and the connection pool are cleared, leaving zero active and zero
		// idle for the tests that follow.
		_jmsMgr.getTopicSessionPool().clear("Sonic");
		tcPool.clear("Sonic");
		assertEquals(tcPool.getNumActive("Sonic"), 0);
		assertEquals(tcPool.getNumIdle("Sonic"), 0);
		if (log.isDebugEnabled()) log.debug("TestHiPerfJMSManager.testCreateConnection: END");
	}
	
	public void testGetConnectionFromPool() throws Exception
	{
		if (log.isDebugEnabled()) log.debug("TestHiPerfJMSManager.testGetConnectionFromPool: START");
		TopicConnectionPool tcPool = _jmsMgr.getTopicConnectionPool();
		TopicConnection tc = null;
		// Zero means no connection seen yet, so the first pass skips the comparison; a later
		// connection whose hash code is 0 would also skip it.
		long hashCode = 0;
		
		for (int i=0; i<10; i++)
		{
			long start = System.currentTimeMillis();
			// Each pass returns the connection before the next borrow, so the pool is expected to
			// hand back the same idle connection every time, which the equal hash codes check.
			tc = tcPool.borrowConnection("Sonic");
			assertNotNull(tc);
			if (hashCode != 0)
				assertEquals(hashCode, tc.hashCode());
			hashCode = tc.hashCode();
			long end = System.currentTimeMillis();
			if (log.isInfoEnabled()) log.info("TestHiPerfJMSManager.testCreateConnection: Time take to borrow connection: "+(end-start)+"ms.");
		
			start = System.currentTimeMillis();
			tcPool.returnConnection("Sonic", tc);
			end = System.currentTimeMillis();
			if (log.isInfoEnabled()) log.info("TestHiPerfJMSManager.testCreateConnection: Time take to return connection: "+(end-start)+"ms.");
		}
		
		// Stopping the manager is expected to empty the connection pool, which the zero active and
		// idle counts confirm.
		JMSManager.stopInstance();
		assertEquals(tcPool.getNumActive("Sonic"), 0);
		assertEquals(tcPool.getNumIdle("Sonic"), 0);
		assertEquals(tcPool.getNumActive("Sonic"), 0);
		assertEquals(tcPool.getNumIdle("Sonic"), 0);
		if (log.isDebugEnabled()) log.debug("TestHiPerfJMSManager.testGetConnectionFromPool: END");
	}
	
	public void testCreateSession() throws Exception
	{
		if (log.isDebugEnabled()) log.debug("TestHiPerfJMSManager.testCreateSession: START");
		TopicSessionPool tcPool = _jmsMgr.getTopicSessionPool();
		ArrayList l  = new ArrayList();
		
		// Ten borrows with no returns need ten separate sessions, so active reaches 10 and idle
		// stays 0.
		for (int i=0; i<10; i++)
		{
			long start = System.currentTimeMillis();
			TopicSession tc = tcPool.borrowTopicSession("Sonic");
			assertNotNull(tc);
			l.add(tc);
			long end = System.currentTimeMillis();
			if (log.isInfoEnabled()) log.info("TestHiPerfJMSManager.testCreateSession: Time taken to borrow session: "+(end-start)+"ms.");
		}
		assertEquals(tcPool.getNumActive("Sonic"), 10);
		assertEquals(tcPool.getNumIdle("Sonic"), 0);
		
		for (int i=0; i<10; i++)
		{
			long start = System.currentTimeMillis();
			Object o = l.get(i);
			tcPool.returnTopicSession("Sonic", (TopicSession) o);
			long end = System.currentTimeMillis();
			if (log.isInfoEnabled()) log.info("TestHiPerfJMSManager.testCreateSession: Time taken to return session: "+(end-start)+"ms.");
		}

		assertEquals(tcPool.getNumActive("Sonic"), 0);
		assertEquals(tcPool.getNumIdle("Sonic"), 10);
		
		l.clear();
		// Clearing leaves the session pool empty, so testGetSessionFromPool starts from zero idle
		// sessions.
		tcPool.clear("Sonic");
		assertEquals(tcPool.getNumActive("Sonic"), 0);
		assertEquals(tcPool.getNumIdle("Sonic"), 0);
		if (log.isDebugEnabled()) log.debug("TestHiPerfJMSManager.testCreateSession: END");
	}
	
	public void testGetSessionFromPool() throws Exception
	{
		if (log.isDebugEnabled()) log.debug("TestHiPerfJMSManager.testGetSessionFromPool: START");
		TopicSessionPool tcPool = _jmsMgr.getTopicSessionPool();
		TopicSession tc = null;
		long hashCode = 0;
		
		for (int i=0; i<10; i++)
		{
			long start = System.currentTimeMillis();
			// As in the connection test, each return comes before the next borrow, so one session
			// is reused for all ten passes.
			tc = tcPool.borrowTopicSession("Sonic");
			assertNotNull(tc);
			if (hashCode != 0)
				assertEquals(hashCode, tc.hashCode());
			hashCode = tc.hashCode();
			long end = System.currentTimeMillis();
			if (log.isInfoEnabled()) log.info("TestHiPerfJMSManager.testCreateSession: Time take to borrow session: "+(end-start)+"ms.");
		
			start = System.currentTimeMillis();
			tcPool.returnTopicSession("Sonic", tc);
			end = System.currentTimeMillis();
			if (log.isInfoEnabled()) log.info("TestHiPerfJMSManager.testCreateSession: Time take to return session: "+(end-start)+"ms.");
		}
		
		assertEquals(tcPool.getNumActive("Sonic"), 0);
		// Because one session was reused for all ten passes, idle ends at 1 rather than 10.
		assertEquals(tcPool.getNumIdle("Sonic"), 1);
		
		tcPool.clear("Sonic");
		assertEquals(tcPool.getNumActive("Sonic"), 0);
		assertEquals(tcPool.getNumIdle("Sonic"), 0);
		if (log.isDebugEnabled()) log.debug("TestHiPerfJMSManager.testGetSessionFromPool: END");
	}
}
