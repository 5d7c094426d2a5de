/*
 * Builds a MessageProxyManager from inline XML whose plug-in handler takes its messages from a
 * broadcast listener on TestTopic. Through a proxy for a fake session, the test obtains the
 * plug-in by handler id, suspends and restarts it, and checks its status after each step. It then
 * publishes, waits for the plug-in's onMessage to record the text in the static received vector,
 * and unsubscribes. The status checks show that client actions on the proxy reach the handler.
 */
package com.galtaren.jmsx.proxy;

import com.galtaren.jmsx.EmbeddedBroker;

import electric.xml.Document;
import electric.xml.Element;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.jms.Message;
import javax.jms.TextMessage;

import junit.framework.TestCase;

import org.apache.activemq.broker.BrokerService;

public class BroadcastMessageHandlerTest extends TestCase
{
    /**
     * Static, so the plug-in instance that the manager builds from the class name writes where the
     * test reads.
     */
    static final Vector received = new Vector();

    /** The caller's plug-in: keeps the text of each broadcast message. */
    public static class Plugin extends BroadcastMessageHandler
    {
        String id;
        MessageProxy proxy;
        SubscriptionInfo info;

        /**
         * Only TextMessages are kept; the list that publish also sends is an ObjectMessage and is
         * skipped, which is why received ends up holding exactly one entry.
         */
        public void onMessage(Message message)
        {
            try
            {
                if (message instanceof TextMessage) received.add(((TextMessage) message).getText());
            }
            catch (Exception e)
            {
                // log is inherited from BroadcastMessageHandler.
                log.error("Exception: ", e);
            }
        }

        /**
         * Keeps the info so getSubscriptionInfo can return it, then calls the superclass's
         * no-argument subscribe.
         */
        public void subscribe(SubscriptionInfo si)
        {
            info = si;
            subscribe();
        }

        public void setMessageProxy(MessageProxy p) { proxy = p; }
        public MessageProxy getMessageProxy() { return proxy; }
        public void setHandlerId(String s) { id = s; }
        public String getHandlerId() { return id; }
        public SubscriptionInfo getSubscriptionInfo() { return info; }
        /**
         * Both monitor overloads do nothing here, so monitoring contributes nothing for this
         * plug-in.
         */
        public void monitor() {}
        public void monitor(Element root, int level) {}
    }

    /**
     * The handler's config names the broadcast listener by id "TestListener", and that listener's
     * config names the JNDI topic, so the plug-in is tied to TestTopic through the listener.
     */
    static final String CONFIG = "<MessageProxyManager><MessageHandlerList><MessageHandler id=\"Plugin\">"
            + "<className>com.galtaren.jmsx.proxy.BroadcastMessageHandlerTest$Plugin</className>"
            + "<config><BroadcastListenerId>TestListener</BroadcastListenerId></config></MessageHandler></MessageHandlerList>"
            + "<BroadcastListenerList><BroadcastListener id=\"TestListener\"><className>com.galtaren.jmsx.proxy.BroadcastListener</className>"
            + "<config><JNDIName>TestTopic</JNDIName></config></BroadcastListener></BroadcastListenerList></MessageProxyManager>";

    public void testPluginReceivesBroadcastMessages() throws Exception
    {
        BrokerService broker = EmbeddedBroker.start("false");
        try
        {
            MessageProxyManager manager = new MessageProxyManager(new MessageProxyManagerMBean(new Document(new ByteArrayInputStream(CONFIG.getBytes()))));
            MessageProxyManager.setInstance(manager);
            MessageProxy proxy = manager.getMessageProxy(null, MessageProxyPollTest.session("s3"));
            // Only the handler id is given; the destination comes from the broadcast listener's
            // config.
            SubscriptionInfo info = new SubscriptionInfo("Plugin", null, null, null, null, null);
            MessageHandler plugin = proxy.getMessageHandler(info, "c1");
            assertTrue(plugin instanceof Plugin);
            assertEquals(MessageHandler.SUBSCRIBED, plugin.getStatus());
            proxy.suspend(info, "c1");
            assertEquals(MessageHandler.SUSPENDED, plugin.getStatus());
            proxy.restart(info, "c1");
            assertEquals(MessageHandler.SUBSCRIBED, plugin.getStatus());

            MessageProxyPollTest.publish("broadcast");
            // Waits at most 50 times 100 ms, five seconds, and stops as soon as anything arrives.
            for (int i = 0; i < 50 && received.isEmpty(); i++) Thread.sleep(100);
            // "[broadcast]" is the Vector's toString with exactly one element.
            assertEquals("[broadcast]", received.toString());
            proxy.unsubscribe(info, "c1");
            assertEquals(MessageHandler.UNSUBSCRIBED, plugin.getStatus());
        }
        finally
        {
            broker.stop();
        }
    }
}
