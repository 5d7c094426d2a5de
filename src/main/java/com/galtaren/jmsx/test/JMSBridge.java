/*
 * Registers a listener on a source destination named on the command line and re-sends every
 * message it receives, unchanged, to a target destination, while the main thread sleeps forever.
 */
package com.galtaren.jmsx.test;

import com.galtaren.jmsx.JMSManager;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Forwards every message received on a source destination to another destination.
 */
public class JMSBridge implements MessageListener
 {
	protected Log log = LogFactory.getLog(this.getClass());
	
	private String _destination = null;
	
	public void onMessage(Message message)
	 {
		try
		{
			JMSManager.getInstance().sendMessage(_destination,message);
		}
		catch (JMSException e)
		{
			e.printStackTrace();
		}
	 }

	public static void main(String[] args)
	 {
		JMSBridge bridge = new JMSBridge();
		// Reads args[1] and args[2] and ignores args[0], so fewer than three arguments throw
		// ArrayIndexOutOfBoundsException.
		String source = args[1];
		// Set before the listener is registered, so onMessage on this instance never sees the null
		// default.
		bridge._destination = args[2];
		
		try
		{
			JMSManager.getInstance().setMessageListenerForDestination(source,bridge,null);
		}
		catch (JMSException e)
		{
			e.printStackTrace();
			System.exit(1);
		}

		while (true)
		 {
			try
			 {
				Thread.sleep(100);
			 }
			catch (InterruptedException e)
			 {
				e.printStackTrace();
			 }
		 }
	 }
 }
