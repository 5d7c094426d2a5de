/*
 * Times single text-message sends to the "TestTopic" destination: 20 sends through JMSManager,
 * then 100 through HiPerfJMSManager. Each send covers creating the message, setting its text and
 * sending it. Each time is logged in milliseconds, and then a warm-up-excluded average.
 */
package com.galtaren.jmsx.hp.test;

import com.galtaren.jmsx.IJMSManager;
import com.galtaren.jmsx.JMSManager;
import com.galtaren.jmsx.hp.HiPerfJMSManager;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import junit.framework.TestCase;

/**
 * CompareJMS compares the performance of:
 * 1. HiPerfJMSManager
 * 2. JMSManager
 */
public class CompareJMS extends TestCase
{
    protected Log log = LogFactory.getLog(this.getClass());

	public void testCompare() throws JMSException
	{
		IJMSManager jmsMgr = JMSManager.getInstance();
		// The text is built once from the first manager and reused unchanged for both runs.
		String text = "HelloWorld: " + jmsMgr.toString();
		long start, end, total;

		total = 0;
		for (int i=0; i<20; i++)
		{
			start = System.currentTimeMillis();
			TextMessage txtMsg = jmsMgr.createTextMessage( "TestTopic" );
			txtMsg.setText( text );
			jmsMgr.sendMessage("TestTopic", txtMsg );
			end = System.currentTimeMillis();
			if (log.isInfoEnabled()) log.info("CompareJMS.testCompare: Time taken to send message using regular JMSManager: "+(end-start)+"ms.");
			//skip the 1st send in the average
			if (i>0) total += (end-start);
		}
        // Twenty sends minus the skipped first one gives 19 timed sends; long division truncates,
        // so 95 ms over 19 sends logs 5.
        if (log.isInfoEnabled()) log.info("CompareJMS.testCompare: Average= "+(total/19)+"ms.");

		jmsMgr = HiPerfJMSManager.getInstance();

		total = 0;
		// d counts only sends from index 5 on, which is 95 of the 100, and is the divisor below.
		int d = 0;
		for (int i=0; i<100; i++)
		{
			start = System.currentTimeMillis();
			TextMessage txtMsg = jmsMgr.createTextMessage( "TestTopic" );
			txtMsg.setText( text );
			jmsMgr.sendMessage("TestTopic", txtMsg );
			end = System.currentTimeMillis();
			if (log.isInfoEnabled()) log.info("CompareJMS.testCompare: Time taken to send message using HP JMSManager: "+(end-start)+"ms.");
			//skip the first 5 sends in the average
			if (i>4) { total += (end-start); d++; }
		}
        if (log.isInfoEnabled()) log.info("CompareJMS.testCompare: Average= "+(total/d)+"ms.");

	}
}
