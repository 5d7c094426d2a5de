/*
 * Publishes four messages to TestTopic every half second without end: a TextMessage, then
 * ObjectMessages carrying the shared list, the shared map and a new TestBean. The static
 * collections are linked to each other, so the list and map payloads share inner objects.
 */
package com.galtaren.jmsx.proxy.test;

import com.galtaren.jmsx.JMSManager;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

/**
 * This class is used to test the proxy subscription mechanism by using different kinds of message
 * types.
 *
 */
public class TestProxyPublisher
{

	protected Log log = LogFactory.getLog(getClass());
    
    /** Test String message. */
    public static final String TEXT_MSG = "--Plain TextMessage sent by TextProxyPublisher--";
    public static final String TEXT_XML_MSG = "<xml><helloworld>Helloworld</helloWorld></xml>";

	// A sample MAP
	public static final HashMap map = new HashMap();
	public static final HashMap map2 = new HashMap();
	public static final ArrayList list = new ArrayList();

	/**
	 * Afterwards map holds key1 and key2, both pointing to the same list, and that list holds map2
	 * twice. The list is put into map before it is filled, which works because map stores the
	 * reference.
	 */
	static
	{
		map.put("key1", list);
		map.put("key2", list);

		map2.put("map2_key1","map2_value1");

		list.add(map2);
		list.add(map2);
	}
	
    public static final String TEST_TOPIC = "TestTopic";
    public static final String TEST_TOPIC2 = "TestTopic2";
    public static final String TEST_TOPIC3 = "TestTopic3";
    
    /**
	 * Sends text, list, map and bean messages to the test topic in an endless loop.
	 */
	public void test() throws JMSException
	{
		JMSManager jmsManager = JMSManager.getInstance();
		
		// The loop has no exit, so test returns only by throwing.
		while (true)
		{
			{
				if (log.isInfoEnabled())
				{
					log.info("TestProxyPublisher.test: Sending a TextMessage containing text....");
				}
	            TextMessage txtMsg = jmsManager.createTextMessage(TEST_TOPIC);
	            txtMsg.setText(TEXT_MSG);
				jmsManager.sendMessage(TEST_TOPIC, txtMsg);
			}

            if (log.isInfoEnabled())
            {
                log.info("TestProxyPublisher.test: Sending an ObjectMessage containing an ArrayList...");
            }
            ObjectMessage oMsg = jmsManager.createObjectMessage(TEST_TOPIC);
            oMsg.setObject(list);
            jmsManager.sendMessage(TEST_TOPIC, oMsg);

            if (log.isInfoEnabled())
            {
                log.info("TestProxyPublisher.test: Sending and ObjectMessage containing a Map....");
            }
            oMsg = jmsManager.createObjectMessage(TEST_TOPIC);
            oMsg.setObject(map);
            jmsManager.sendMessage(TEST_TOPIC, oMsg);

            if (log.isInfoEnabled())
            {
                log.info("TestProxyPublisher.test: Sending and ObjectMessage containing a Bean....");
            }
            oMsg = jmsManager.createObjectMessage(TEST_TOPIC);
            oMsg.setObject(new TestBean());
            jmsManager.sendMessage(TEST_TOPIC, oMsg);

			if (log.isInfoEnabled())
			{
				log.info("TestProxyPublisher.test: Sleeping a few seconds now...");
			}
			try
			{
				// Pause between rounds is 500 ms.
				Thread.sleep(500);
			} catch (InterruptedException e)
			{
			}
		}
	}

	public static void main(String[] args)
	{
        TestProxyPublisher publisher = new TestProxyPublisher();
		try
		{
			publisher.test();
		} catch (JMSException e)
		{
			e.printStackTrace();
		}
		// Reached only after a JMSException has been caught and printed.
		System.exit(0);
	}
}
