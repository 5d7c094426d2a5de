/*
 * Takes one MessageProxy for a fake session through its whole life, using a BasicMessageHandler
 * that requires acknowledgement. Two clients share one handler, and a failed subscription is not
 * kept. Suspend and restart are counted per client, and messages are resent until acknowledged.
 * The last client's unsubscribe ends the handler, unbinding the session destroys the proxy, and a
 * replaced manager's threads end. Each step is checked by handler status, FIFO size or the polled
 * document.
 */
package com.galtaren.jmsx.proxy;

import com.galtaren.jmsx.EmbeddedBroker;
import com.galtaren.jmsx.JMSManager;

import electric.xml.Document;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

import junit.framework.TestCase;

import org.apache.activemq.broker.BrokerService;

public class MessageProxyLifecycleTest extends TestCase
{
    /**
     * AckRequired true keeps delivered messages until they are acknowledged, which the resend step
     * below relies on.
     */
    static final String CONFIG = "<MessageProxyManager><MessageHandlerList><MessageHandler id=\"BasicHandler\">"
            + "<className>com.galtaren.jmsx.proxy.BasicMessageHandler</className><config><AckRequired>true</AckRequired></config>"
            + "</MessageHandler></MessageHandlerList><BroadcastListenerList/></MessageProxyManager>";

    public void testClientsSuspendRestartUnsubscribeAckResendAndDestroy() throws Exception
    {
        BrokerService broker = EmbeddedBroker.start("false");
        try
        {
            MessageProxyManager manager = new MessageProxyManager(new MessageProxyManagerMBean(new Document(new ByteArrayInputStream(CONFIG.getBytes()))));
            MessageProxyManager.setInstance(manager);
            HttpSession session = MessageProxyPollTest.session("s2");
            MessageProxy proxy = manager.getMessageProxy(null, session);
            SubscriptionInfo info = new SubscriptionInfo("BasicHandler", "TestTopic", null, null, null, null);
            MessageHandler handler = proxy.getMessageHandler(info, "c1");
            // The same SubscriptionInfo gives the same handler to c2, so both clients are counted
            // on one handler.
            assertSame(handler, proxy.getMessageHandler(info, "c2"));

            // a handler whose subscription fails is not kept, so the next request subscribes again
            SubscriptionInfo missing = new SubscriptionInfo("BasicHandler", "NoSuchTopic", null, null, null, null);
            try
            {
                proxy.getMessageHandler(missing, "c1");
                fail();
            }
            catch (JMSException e)
            {
            }
            // The failed handler left nothing behind, so the next request for it subscribes again.
            assertNull(proxy.findMessageHandler(missing));

            // the handler is suspended only when no client is left running
            proxy.suspend(info, "c1");
            // c2 is still running, so the handler stays SUBSCRIBED.
            assertEquals(MessageHandler.SUBSCRIBED, handler.getStatus());
            proxy.suspend(info, "c2");
            assertEquals(MessageHandler.SUSPENDED, handler.getStatus());
            ((BasicMessageHandler) handler).onMessage(JMSManager.getInstance().createTextMessage("TestTopic"));
            assertEquals(0, proxy.getFIFO().size());
            // Restarting one client is enough to make the handler SUBSCRIBED again.
            proxy.restart(info, "c1");
            assertEquals(MessageHandler.SUBSCRIBED, handler.getStatus());
            MessageProxyPollTest.publish("kept");
            // Polls until the list message's map value shows up; the text "kept" was sent just
            // before it.
            String xml = MessageProxyPollTest.poll(proxy, "map2_value1");
            assertTrue(xml, xml.indexOf("kept") > 0);

            // not acknowledged: sent again; acknowledged: gone
            Document doc = proxy.getMessagesDocument(0, 1000, 0);
            String ack = doc.getRoot().getString(MessageProxy.ACK_TAG);
            // The ACK_TAG value is a comma-separated list of ids, and two ids mean that both
            // published messages were sent again because neither was acknowledged.
            assertTrue(doc.toString(), doc.toString().indexOf("kept") > 0 && ack.split(",").length == 2);
            ArrayList ids = new ArrayList();
            for (String id : ack.split(",")) ids.add(id);
            proxy.acknowledgeMessages(ids);
            // Once both ids are acknowledged, the next document has no BasicHandler element.
            assertNull(proxy.getMessagesDocument(0, 100, 0).getRoot().getElement("BasicHandler"));

            // the last client's unsubscribe unsubscribes the handler
            proxy.unsubscribe(info, "c1");
            // c2 is still subscribed, so the handler stays registered.
            assertSame(handler, proxy.findMessageHandler(info));
            proxy.unsubscribe(info, "c2");
            assertNull(proxy.findMessageHandler(info));
            assertEquals(MessageHandler.UNSUBSCRIBED, handler.getStatus());

            // session unbound: the cleaner destroys the proxy, its handlers and its cache entry
            MessageHandler other = proxy.getMessageHandler(info, "c3");
            proxy.valueUnbound(new HttpSessionBindingEvent(session, MessageProxy.MESSAGE_PROXY_NAME));
            // The cleanup runs on the cleaner thread, so the test waits up to five seconds for the
            // cache entry to go.
            for (int i = 0; i < 50 && manager.getMessageProxy("s2") != null; i++) Thread.sleep(100);
            assertNull(manager.getMessageProxy("s2"));
            assertEquals(MessageHandler.UNSUBSCRIBED, other.getStatus());
            assertTrue(proxy.getMessageHandlers().isEmpty());

            // a replaced manager stops its monitor and cleaner threads
            MessageProxyManager.setInstance(null);
            // Each join waits up to ten seconds, and the assert below fails if either thread is
            // still running.
            manager._monitor.join(10000);
            manager._proxyCleanerThread.join(10000);
            assertFalse(manager._monitor.isAlive() || manager._proxyCleanerThread.isAlive());
        }
        finally
        {
            broker.stop();
        }
    }
}
