/*
 * Provides helpers shared by the proxy tests: a fake HttpSession that answers only its id, a
 * publisher of one text and one list message to TestTopic, and a poll loop. The one test starts
 * the manager from its shipped config through TestMessageProxyManager. It subscribes BasicHandler
 * to the poller's test topic, publishes, and checks the XML form of both messages.
 */
package com.galtaren.jmsx.proxy;

import com.galtaren.jmsx.EmbeddedBroker;
import com.galtaren.jmsx.JMSManager;
import com.galtaren.jmsx.proxy.test.TestMessageProxyManager;
import com.galtaren.jmsx.proxy.test.TestProxyPublisher;

import java.lang.reflect.Proxy;

import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.servlet.http.HttpSession;

import junit.framework.TestCase;

import org.apache.activemq.broker.BrokerService;

public class MessageProxyPollTest extends TestCase
{
    /** A session that only answers its id, as JavaPoller's. */
    static HttpSession session(final String id)
    {
        // Every method except getId returns null; a session method with a primitive return type
        // would therefore throw NullPointerException if called.
        return (HttpSession) Proxy.newProxyInstance(MessageProxyPollTest.class.getClassLoader(), new Class[] {HttpSession.class},
                (p, m, a) -> m.getName().equals("getId") ? id : null);
    }

    /** Publishes a text and a list message to TestTopic, as TestProxyPublisher. */
    static void publish(String text) throws Exception
    {
        JMSManager jms = JMSManager.getInstance();
        TextMessage txt = jms.createTextMessage("TestTopic");
        txt.setText(text);
        jms.sendMessage("TestTopic", txt);
        ObjectMessage o = jms.createObjectMessage("TestTopic");
        // TestProxyPublisher.list carries the map whose "map2_value1" the polls wait for.
        o.setObject(TestProxyPublisher.list);
        jms.sendMessage("TestTopic", o);
    }

    /** Polls as JavaPoller does until the text shows, at most 10 times. */
    static String poll(MessageProxy proxy, String text)
    {
        String xml = "";
        // Appends every document, so text from earlier polls stays searchable; after 10 polls it
        // returns whatever it has, and callers must check for the text themselves.
        for (int i = 0; i < 10 && xml.indexOf(text) < 0; i++)
        {
            xml += proxy.getMessagesDocument(0, 1000, 0).toString();
        }
        return xml;
    }

    public void testPollerGetsPublishedMessagesAsXml() throws Exception
    {
        BrokerService broker = EmbeddedBroker.start("false");
        try
        {
            // the manager from the shipped config, started by its driver
            new TestMessageProxyManager().test();
            // The manager was started by the driver above, so getInstance returns it here.
            MessageProxy proxy = MessageProxyManager.getInstance().getMessageProxy(null, session("s1"));
            proxy.getMessageHandler(new SubscriptionInfo("BasicHandler", JavaPoller.TEST_TOPIC, null, null, null, null), "c1");
            publish("hello");

            String xml = poll(proxy, "map2_value1");
            assertTrue(xml, xml.indexOf("<JMSMessages><BasicHandler>") >= 0);
            assertTrue(xml, xml.indexOf("<data type=\"Text\"><![CDATA[hello]]></data>") >= 0);
            // A List is written as numbered n0, n1 elements, each wrapping a data element; a Map
            // entry becomes an element named by its key with a val attribute.
            assertTrue(xml, xml.indexOf("<data type=\"List\"><n0><data type=\"Map\"><map2_key1 val=\"map2_value1\"/>") >= 0);
        }
        finally
        {
            broker.stop();
        }
    }
}
