/*
 * Exercises the reliable JMS wrappers against an embedded broker: publishing and listening through
 * a broker restart and a forced connection reset, local delivery to subscribers made by the short
 * overloads, the restore path when a lost connection is reported twice or a new connection fails
 * to start, and a subscriber closed on one thread while its session closes them all. Restores run
 * on their own threads, so the tests wait on them with latches, polls and joins that all have time
 * limits.
 */
package com.galtaren.jmsx.reliable;

import com.galtaren.jmsx.ConnectionStateListener;
import com.galtaren.jmsx.EmbeddedBroker;
import com.galtaren.jmsx.JMSManager;
import com.galtaren.jmsx.hp.HiPerfJMSManager;
import com.galtaren.test.functor.ListenJMSMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

import junit.framework.TestCase;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

public class ReliableReconnectTest extends TestCase
{
    /** Sends until the listener hears the text; the broker may still be coming back. */
    private static Message sendUntilHeard(ListenJMSMessage listener, String text) throws Exception
    {
        // Up to 60 rounds, and each round that hears nothing waits a full second, so the helper
        // gives up after about a minute.
        for (int i = 0; i < 60; i++)
        {
            try
            {
                // A send that throws while the broker is down is ignored, and the next round sends
                // again.
                JMSManager.getInstance().sendMessage("TestTopic", text);
            }
            catch (Exception notYet)
            {
            }
            Message m = listener.execute(1000);
            // Copies from earlier rounds or other texts may still be queued, so anything but the
            // wanted text is drained with 100 ms waits until the wanted text arrives or nothing
            // comes; every message is taken to be a TextMessage.
            while (m != null && !text.equals(((TextMessage) m).getText()))
            {
                m = listener.execute(100);
            }
            // A null means the wanted text did not come this round, so the loop sends it again;
            // extra copies heard later have other texts than the next wanted one and are drained
            // by the next call.
            if (m != null) return m;
        }
        return null;
    }

    public void testPublisherAndListenerSurviveABrokerRestartAndAReset() throws Exception
    {
        BrokerService broker = EmbeddedBroker.start("true");
        // The port is kept so the broker can be started again at the same address after it is
        // stopped.
        int port = EmbeddedBroker.port(broker);
        HiPerfJMSManager mgr = (HiPerfJMSManager) JMSManager.getInstance();
        // The rest of the test relies on this broker name giving the reliable factory rather than
        // a plain one.
        assertTrue(mgr.getTopicConnectionFactoryForBroker("Sonic") instanceof ReliableTopicConnectionFactory);
        ListenJMSMessage listener = new ListenJMSMessage("TestTopic", null);
        try
        {
            assertNotNull(sendUntilHeard(listener, "before"));
            // The broker is stopped fully before a new one starts on the same port, so the live
            // connections see a real loss and must reconnect.
            broker.stop();
            broker.waitUntilStopped();
            broker = EmbeddedBroker.start(port);
            assertNotNull(sendUntilHeard(listener, "after restart"));
            // A reset requested through the manager must also leave publishing and listening
            // working.
            mgr.resetConnections("Sonic", "test");
            assertNotNull(sendUntilHeard(listener, "after reset"));

            // after the reconnects an unsubscribed listener hears nothing more
            listener.unsubscribe();
            // A second listener shows that messages still flow after the unsubscribe, so the null
            // below means the first listener stopped hearing and not that nothing was sent.
            ListenJMSMessage control = new ListenJMSMessage("TestTopic", null);
            assertNotNull(sendUntilHeard(control, "after unsubscribe"));
            assertNull(listener.execute(200));
            control.unsubscribe();

            // a connection closes its open sessions and returns
            TopicConnection tc = ((ReliableTopicConnectionFactory) mgr.getTopicConnectionFactoryForBroker("Sonic")).createReliableTopicConnection();
            tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            tc.close();
            QueueConnection qc = ((ReliableQueueConnectionFactory) mgr.getQueueConnectionFactoryForBroker("Sonic")).createReliableQueueConnection();
            qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            qc.close();
            JMSManager.stopInstance();
        }
        finally
        {
            // After a restart, broker names the new broker, so this stops whichever one is
            // current.
            broker.stop();
        }
    }

    /** Subscribers made with the short overloads hear their own connection's messages (noLocal false). */
    public void testShortSubscriberOverloadsHearLocalMessages() throws Exception
    {
        BrokerService broker = EmbeddedBroker.start(0);
        // The factory uses the port read back from the started broker rather than a fixed one.
        TopicConnection tc = new ReliableTopicConnectionFactory(new ActiveMQConnectionFactory("tcp://127.0.0.1:" + EmbeddedBroker.port(broker))).createReliableTopicConnection();
        try
        {
            // A JMS connection delivers nothing to its consumers until it is started.
            tc.start();
            TopicSession s = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = s.createTopic("LocalTopic");
            // The message is published on this same session, so both consumers get a message from
            // their own connection, and each receive waits up to ten seconds.
            MessageConsumer plain = s.createSubscriber(topic), durable = s.createDurableSubscriber(topic, "local");
            s.createPublisher(topic).publish(s.createTextMessage("local"));
            assertNotNull(plain.receive(10000));
            assertNotNull(durable.receive(10000));
        }
        finally
        {
            tc.close();
            broker.stop();
        }
    }

    /** Waits for the restorer threads started since the given threads ran to end. */
    private static void joinRestorers(Set<Thread> before) throws InterruptedException
    {
        // Threads are matched by the end of their class name, and any in the snapshot are skipped;
        // each new one gets up to a minute, and join returns at once for a thread that has already
        // ended.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().endsWith("RestorerThread") && !before.contains(t)) t.join(60000);
    }

    /** A second report of one lost connection, heard after the first restore, keeps the restored connection. */
    public void testLateSecondReportKeepsTheRestoredConnection() throws Exception
    {
        BrokerService broker = EmbeddedBroker.start(0);
        final ReliableTopicConnection tc = (ReliableTopicConnection) new ReliableTopicConnectionFactory(new ActiveMQConnectionFactory("tcp://127.0.0.1:" + EmbeddedBroker.port(broker))).createReliableTopicConnection();
        // heard opens when the late report reaches the listener, and restored opens at the first
        // connectionRestored call.
        final CountDownLatch heard = new CountDownLatch(1), restored = new CountDownLatch(1);
        final AtomicInteger restores = new AtomicInteger();
        // The snapshot is taken before any report, so joinRestorers waits only for restorer
        // threads this test causes.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try
        {
            tc.setExceptionListener(new ConnectionStateListener()
            {
                public void onException(JMSException e)
                {
                    // Only the late report is held; any other report returns at once so it can
                    // drive the first restore.
                    if (!"late".equals(e.getMessage())) return;
                    heard.countDown();
                    try
                    {
                        // the late report goes on once the first restore has released the connection
                        restored.await(60, TimeUnit.SECONDS);
                        for (int i = 0; i < 500; i++)
                        {
                            // getClientID serves as a probe: a RuntimeException is taken to mean
                            // the connection is still held, so it retries every 20 ms, up to 500
                            // times (about ten seconds), and returns at the first success.
                            try { tc.getClientID(); return; } catch (RuntimeException locked) { Thread.sleep(20); }
                        }
                    }
                    catch (Exception stop)
                    {
                    }
                }

                public void connectionRestored()
                {
                    restores.incrementAndGet();
                    restored.countDown();
                }
            });
            // The late report is raised first, on its own thread, and parks in the listener, so it
            // starts before the restore yet finishes after it.
            Thread late = new Thread(() -> tc.onException(new JMSException("late")));
            late.start();
            // Waiting on heard makes sure the late report is already inside onException before the
            // lost report is raised.
            assertTrue(heard.await(60, TimeUnit.SECONDS));
            // This report is not held, so it starts the one restore the test expects.
            tc.onException(new JMSException("lost"));
            late.join(120000);
            // The count is read only after restorer threads from either report have ended, so a
            // second restore would still be counted.
            joinRestorers(before);
            // Exactly one restore means the late report left the connection from the first restore
            // in place.
            assertEquals(1, restores.get());
        }
        finally
        {
            tc.close();
            broker.stop();
        }
    }

    /** A connection that fails to start during a restore is closed before the next try; close waits for the restore. */
    public void testRestoreClosesAConnectionThatFailsToStart() throws Exception
    {
        BrokerService broker = EmbeddedBroker.start(0);
        final ActiveMQConnectionFactory real = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + EmbeddedBroker.port(broker));
        // Holds the real connections in the order they were made; a Vector, since whichever thread
        // creates a connection writes to it while the test thread reads it.
        final List<Object> made = new Vector<Object>();
        // the second connection made fails to start
        Object flaky = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {TopicConnectionFactory.class, QueueConnectionFactory.class}, (p, m, a) -> {
            Object c = m.invoke(real, a);
            // Calls other than create return the real result as is; only created connections are
            // recorded and wrapped.
            if (!m.getName().startsWith("create")) return c;
            made.add(c);
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {TopicConnection.class, QueueConnection.class}, (p2, m2, a2) -> {
                // Index 1 is the second connection made since made was last cleared, so only that
                // connection's start throws.
                if (m2.getName().equals("start") && made.indexOf(c) == 1) throw new JMSException("no start");
                // Unwrapping hands callers the connection's own exception instead of the
                // reflection wrapper.
                try { return m2.invoke(c, a2); } catch (InvocationTargetException e) { throw e.getCause(); }
            });
        });
        try
        {
            // The same scenario runs with k 0 for the topic side and k 1 for the queue side, over
            // the one proxy that implements both factory interfaces.
            for (int k = 0; k < 2; k++)
            {
                made.clear();
                Connection c = k == 0 ? new ReliableTopicConnectionFactory((TopicConnectionFactory) flaky).createReliableTopicConnection()
                        : new ReliableQueueConnectionFactory((QueueConnectionFactory) flaky).createReliableQueueConnection();
                final CountDownLatch restored = new CountDownLatch(1);
                c.setExceptionListener(new ConnectionStateListener()
                {
                    public void onException(JMSException e) {}
                    public void connectionRestored() { restored.countDown(); }
                });
                try
                {
                    ((ExceptionListener) c).onException(new JMSException("lost"));
                    // Polls every 20 ms for up to about ten seconds until the second connection,
                    // the one whose start fails, has been made.
                    for (int i = 0; i < 500 && made.size() < 2; i++) Thread.sleep(20);
                    c.close();
                    // The latch is awaited only after close returned, so the restore must still
                    // reach connectionRestored once close has been called.
                    assertTrue(restored.await(60, TimeUnit.SECONDS));
                    // made holds the real connections, not the proxies, so this reads the closed
                    // state of the one whose start was refused.
                    assertTrue(((ActiveMQConnection) made.get(1)).isClosed());
                }
                finally
                {
                    // This also closes the connection when an assertion failed before the first
                    // close; JMS allows close on a connection already closed.
                    c.close();
                }
            }
        }
        finally
        {
            broker.stop();
        }
    }

    /** A subscriber closed on another thread while its session closes all of them. */
    public void testSubscriberClosedWhileTheSessionClosesAll() throws Exception
    {
        final ReliableSession session = new ReliableSession();
        final ReliableSubscriber[] subs = new ReliableSubscriber[2];
        // Only the first consumer call anywhere starts the close from another thread; later calls
        // just return null.
        final AtomicBoolean first = new AtomicBoolean(true);
        for (int i = 0; i < 2; i++)
        {
            final int other = 1 - i;
            // On its first call of any method the proxy consumer closes the other subscriber from
            // a new thread, so that close overlaps the session closing them all; the half-second
            // join keeps a blocked close from hanging the test.
            subs[i] = new ReliableSubscriber(session, (MessageConsumer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {MessageConsumer.class}, (p, m, a) -> {
                if (!first.getAndSet(false)) return null;
                Thread t = new Thread(() -> { try { subs[other].close(); } catch (JMSException e) { } });
                t.start();
                t.join(500);
                return null;
            }));
            session.addSubscriber(subs[i]);
        }
        session.closeAllSubscribers();
        // Whatever the interleaving, the session must end with no subscribers; the field is read
        // directly from the same package.
        assertTrue(session._subscribers.isEmpty());
    }
}
