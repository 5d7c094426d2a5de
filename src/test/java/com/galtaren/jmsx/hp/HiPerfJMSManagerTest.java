/*
 * Exercises the pooled JMS manager end to end against one embedded broker shared by both tests.
 * The first test sends each payload kind by JNDI name and by broker and physical name, sends
 * through descriptors and with encryption, and checks unsubscribed listeners. It ends by checking
 * that stopping empties the session and connection pools. The second test checks that failed
 * subscriptions and warmups return their sessions, that subscriptions by Destination are recorded,
 * and that a broker reset resubscribes listeners. It also checks that the manager still works with
 * a JNDI factory name unbound. Each test takes the manager from JMSManager.getInstance and later
 * calls stopInstance, so the next getInstance builds fresh pools.
 */
package com.galtaren.jmsx.hp;

import com.galtaren.crypto.CryptoFactory;
import com.galtaren.jmsx.DefaultMessageDescriptor;
import com.galtaren.jmsx.EmbeddedBroker;
import com.galtaren.jmsx.JMSManager;
import com.galtaren.test.functor.ListenJMSMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import junit.framework.TestCase;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;

public class HiPerfJMSManagerTest extends TestCase
{
    /** One broker for the class: the settings are read once per JVM. */
    private static BrokerService broker;

    protected void setUp() throws Exception
    {
        if (broker == null) broker = EmbeddedBroker.start("false");
    }

    /**
     * Reads the whole body into an array sized from getBodyLength; a message that is not a
     * BytesMessage makes the cast throw ClassCastException.
     */
    private static byte[] body(Message m) throws JMSException
    {
        BytesMessage b = (BytesMessage) m;
        byte[] bytes = new byte[(int) b.getBodyLength()];
        b.readBytes(bytes);
        return bytes;
    }

    public void testSendsEveryKindByJndiNameAndByProviderName() throws Exception
    {
        HiPerfJMSManager mgr = (HiPerfJMSManager) JMSManager.getInstance();
        ListenJMSMessage topic = new ListenJMSMessage("TestTopic", null);
        ListenJMSMessage queue = new ListenJMSMessage("TestQueue", null);
        String sub = JMSManager.getJMSTopicName("TestTopic", "EUR/USD");
        // The subject is appended to TestTopic's physical name with its slash turned into a dot:
        // "EUR/USD" gives "galtaren.testing.TestTopic.EUR.USD".
        assertEquals("galtaren.testing.TestTopic.EUR.USD", sub);
        // This listener gets the broker name "Sonic" and the derived physical name instead of a
        // JNDI name.
        ListenJMSMessage subTopic = new ListenJMSMessage(sub, "Sonic", null);

        Map<String, String> map = new HashMap<String, String>();
        map.put("k", "v");
        // The payload's Java type picks the message kind: this Map arrives as a MapMessage, and
        // the StringBuilder sent next arrives as an ObjectMessage.
        mgr.sendMessage("TestTopic", map, null, -1, -1, -1L);
        assertEquals("v", ((MapMessage) topic.execute(10000)).getString("k"));
        mgr.sendMessageToTopic("Sonic", "galtaren.testing.TestTopic", new StringBuilder("o"), null, -1, -1, -1L);
        assertEquals("o", ((ObjectMessage) topic.execute(10000)).getObject().toString());

        // A String goes out as a TextMessage; the byte array sent next goes out as a BytesMessage,
        // read back here with body.
        mgr.sendMessage("TestQueue", "text", null, -1, -1, -1L);
        assertEquals("text", ((TextMessage) queue.execute(10000)).getText());
        mgr.sendMessageToQueue("Sonic", "galtaren.testing.TestQueue", "xy".getBytes(), null, -1, -1, -1L);
        assertEquals("xy", new String(body(queue.execute(10000))));

        TextMessage m = mgr.createTextMessage("TestTopic");
        m.setText("described");
        // The descriptor carries subject "EUR/USD", so the message goes to the derived subtopic
        // and is read from subTopic, not from topic.
        mgr.sendMessage(new DefaultMessageDescriptor("TestTopic", "Sonic", null, null, "EUR/USD", m));
        assertEquals("described", ((TextMessage) subTopic.execute(10000)).getText());

        // the payload goes out encrypted as bytes, and the receiver's Crypt reads it back
        Map<String, String> props = new HashMap<String, String>();
        // Setting __ENCRYPT__ to "yes" is what asks the manager to encrypt the payload.
        props.put("__ENCRYPT__", "yes");
        mgr.sendMessage("TestQueue", "secret", props, -1, -1, -1L);
        Message encrypted = queue.execute(10000);
        byte[] bytes = body(encrypted);
        // On arrival the property holds "6/" followed by the encrypted body length, so a 16-byte
        // body would give "6/16".
        assertEquals("6/" + bytes.length, encrypted.getStringProperty("__ENCRYPT__"));
        assertEquals("secret", CryptoFactory.getInstance().getCrypt().decrypt(bytes));

        // a descriptor that names a Destination sends to it, with the descriptor's settings
        TextMessage toQueue = mgr.createTextMessage("TestQueue");
        toQueue.setText("to destination");
        // Priority 7 and NON_PERSISTENT come from the descriptor; the received priority of 7 shows
        // that the descriptor's settings were applied.
        mgr.sendMessage(new DefaultMessageDescriptor(new ActiveMQQueue("galtaren.testing.TestQueue"), "Sonic", toQueue, DeliveryMode.NON_PERSISTENT, 7, 0L));
        Message received = queue.execute(10000);
        assertEquals("to destination", ((TextMessage) received).getText());
        assertEquals(7, received.getJMSPriority());

        // an unsubscribed listener hears nothing more
        topic.unsubscribe();
        queue.unsubscribe();
        subTopic.unsubscribe();
        // A fresh listener proves the last message was really sent, so the null from topic
        // afterwards means the unsubscribed listener missed it.
        ListenJMSMessage control = new ListenJMSMessage("TestTopic", null);
        mgr.sendMessage("TestTopic", "last", null, -1, -1, -1L);
        assertEquals("last", ((TextMessage) control.execute(10000)).getText());
        // execute returns null when nothing arrives within the 200 ms given.
        assertNull(topic.execute(200));
        try
        {
            // An unknown JNDI name makes sendMessage throw JMSException instead of dropping the
            // message silently.
            mgr.sendMessage("NoSuchDestination", "x", null, -1, -1, -1L);
            fail("sent to an unknown destination");
        }
        catch (JMSException expected)
        {
        }

        // stopping with a listener still subscribed hands its session back and returns
        JMSManager.stopInstance();
        assertEquals(0, mgr.getTopicSessionPool().getNumActive());
        assertEquals(0, mgr.getTopicSessionPool().getNumIdle());
        assertEquals(0, mgr.getTopicConnectionPool().getNumIdle());
        assertEquals(0, mgr.getQueueConnectionPool().getNumIdle());
    }

    public void testSubscriptionsAndWarmupGiveTheirSessionsBack() throws Exception
    {
        HiPerfJMSManager mgr = (HiPerfJMSManager) JMSManager.getInstance();
        LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<Message>();
        // A single listener object is used for every subscription, so unsubscribe(listener) and
        // resetListenersForBroker act on all of them together.
        MessageListener listener = got::add;

        // a subscriber that cannot be created, and a warmup, hand their sessions back
        try
        {
            // "bad (" is not a valid selector, so creating the subscriber throws; the zero active
            // count after the warmup shows that both calls returned their sessions.
            mgr.setMessageListenerForTopic("Sonic", "galtaren.testing.TestTopic", listener, "bad (");
            fail("subscribed with a bad selector");
        }
        catch (JMSException expected)
        {
        }
        mgr.warmup("Sonic", "galtaren.testing.TestTopic");
        assertEquals(0, mgr.getTopicSessionPool().getNumActive());

        // subscriptions by broker and Destination are recorded, so unsubscribing hands their sessions back
        mgr.setMessageListenerForDestination("Sonic", new ActiveMQTopic("galtaren.testing.TestTopic"), listener, null);
        mgr.setMessageListenerForDestination("Sonic", new ActiveMQQueue("galtaren.testing.TestQueue"), listener, null);
        // One unsubscribe call covers both the topic and the queue subscriptions made by
        // Destination, leaving both session pools with none active.
        mgr.unsubscribe(listener);
        assertEquals(0, mgr.getTopicSessionPool().getNumActive());
        assertEquals(0, mgr.getQueueSessionPool().getNumActive());

        // resetting the broker resubscribes every subscription of a listener
        mgr.setMessageListenerForTopic("Sonic", "galtaren.testing.A", listener, null);
        mgr.setMessageListenerForTopic("Sonic", "galtaren.testing.B", listener, null);
        // The reset is expected to return an empty list, and afterwards both subscriptions must
        // still deliver: one message per topic, each awaited for up to ten seconds.
        assertTrue(mgr.resetListenersForBroker("Sonic").isEmpty());
        mgr.sendMessageToTopic("Sonic", "galtaren.testing.A", "a", null, -1, -1, -1L);
        mgr.sendMessageToTopic("Sonic", "galtaren.testing.B", "b", null, -1, -1, -1L);
        assertNotNull(got.poll(10, TimeUnit.SECONDS));
        assertNotNull(got.poll(10, TimeUnit.SECONDS));
        // Stopping here makes the getInstance call below build a new manager after the queue
        // factory is unbound.
        JMSManager.stopInstance();

        // a factory name that is not bound leaves the manager working with the others
        Properties env = new Properties();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        // The file-system JNDI provider reads the folder named by the jms.jndi.url system
        // property.
        env.put(Context.PROVIDER_URL, System.getProperty("jms.jndi.url"));
        Context jndi = new InitialContext(env);
        // The bound factory is kept so the finally block can put it back, leaving the folder as it
        // was found for later tests.
        Object qcf = jndi.lookup("SonicQueueConnectionFactory");
        jndi.unbind("SonicQueueConnectionFactory");
        try
        {
            ListenJMSMessage topic = new ListenJMSMessage("TestTopic", null);
            // Only topic sending is used here, so the missing queue factory is not needed for this
            // send to succeed.
            JMSManager.getInstance().sendMessage("TestTopic", "still", null, -1, -1, -1L);
            assertEquals("still", ((TextMessage) topic.execute(10000)).getText());
            topic.unsubscribe();
            JMSManager.stopInstance();
        }
        finally
        {
            jndi.rebind("SonicQueueConnectionFactory", qcf);
        }
    }
}
