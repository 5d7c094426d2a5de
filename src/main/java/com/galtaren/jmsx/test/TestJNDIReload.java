/*
 * Polls every 100 ms for a destination named TestTopic99 in three ways: through the mbean's
 * destination lookup, by attempting sends through HiPerfJMSManager, and by JNDI lookup in a
 * file-system context. Only the mbean test returns, once the destination is found. The other two
 * loop until the process stops, printing each success or miss.
 */
package com.galtaren.jmsx.test;

import com.galtaren.jmsx.JMSMBeanC;
import com.galtaren.jmsx.JNDIEntry;
import com.galtaren.jmsx.hp.HiPerfJMSManager;

import java.util.Properties;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import junit.framework.TestCase;

public class TestJNDIReload extends TestCase
 {
	/**
	 * Built on the first pass of testInitialContext and reused on later passes.
	 */
	Context _jndiContext = null;
	
	public void testReloadMbean()
	 {
		JMSMBeanC mbean = JMSMBeanC.getInstance();
		JNDIEntry d = null;
		
		while (d == null)
		 {
			try { Thread.sleep(100); }
			catch (InterruptedException e) { }
			d = mbean.getDestination("TestTopic99");
			if (d == null)
				System.out.println("not found...");
		 }
		
		System.out.println("Found: "+d.toString());
	 }
	
	public void testSendMessageToNewDestination()
	 {
		while (true)
		 {
			try { Thread.sleep(100); }
			catch (InterruptedException e) { }
			
			try
			{
				// A JMSException counts as the destination not being available yet; continue skips
				// the success print and the loop retries after the next sleep.
				HiPerfJMSManager.getInstance().sendMessage("TestTopic99","HelloWorld", null, -1,-1,-1L);
			}
			catch (JMSException e)
			{
				System.err.println("Not Sent yet..."+e.getMessage());
				continue;
			}

			System.out.println("Sent!!");
		 }
	 }
	
	public void testInitialContext() throws Exception
	 {
		Destination d = null;
		
		while (true)
		 {
			try { Thread.sleep(100); }
			catch (InterruptedException e) { }
			
			if (_jndiContext == null)
			 {
				String initialCtxFactory = "com.sun.jndi.fscontext.RefFSContextFactory";
				String providerUrl = "file:/C:/dev/Integral5-MAIN/devsetup/integral5/developer/jndi-directory";
				Properties prop = new Properties();

				prop.put(Context.INITIAL_CONTEXT_FACTORY, initialCtxFactory);
				prop.put(Context.PROVIDER_URL, providerUrl);
			
				_jndiContext = new InitialContext(prop);
			 }

			try
			 {
		        d = (Destination) this._jndiContext.lookup("TestTopic99");

				System.out.println("Found: "+((Topic)d).getTopicName());
				
				Thread.sleep(1000);
		  	
			 }
			catch (NamingException e)
			 {
				// Only NamingException is handled; a ClassCastException from the Topic cast or any
				// other failure ends the test.
				System.out.println("Not Found...");
			 }
		 }
	 }
 }
