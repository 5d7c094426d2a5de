/*
 * Sends one text message to TestTopic through the descriptor form of JMSManager.sendMessage rather
 * than by destination name. The test passes unless a JMSException or other exception is thrown.
 */
package com.galtaren.jmsx.test;

import com.galtaren.jmsx.DefaultMessageDescriptor;
import com.galtaren.jmsx.JMSManager;
import com.galtaren.jmsx.MessageDescriptor;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import junit.framework.TestCase;

public class TestMessageDescriptor extends TestCase
 {
  public void testSendMsg()
  throws JMSException
   {
	 TextMessage txtMsg = JMSManager.getInstance().createTextMessage("TestTopic");
	 txtMsg.setText("TestMessageDescriptor");
	 
	 MessageDescriptor desc = new DefaultMessageDescriptor("TestTopic","Sonic",null,null,null,txtMsg);
	 
	 JMSManager.getInstance().sendMessage(desc);
	 
   }
 }
