/*
 * Runs the TestFIFO driver, then checks that a SubscriptionInfo survives a round trip through its
 * id. It tests that the FIFO returns messages by priority, drops expired ones, and hands back a
 * message needing acknowledgement until it is acknowledged. An XML-typed message must not break
 * monitoring or document polling. Readers of a SubscriptionInfo's clients must block while another
 * thread holds its lock.
 */
package com.galtaren.jmsx.proxy;

import com.galtaren.jmsx.EmbeddedBroker;
import com.galtaren.jmsx.proxy.test.TestFIFO;

import electric.xml.Document;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.apache.activemq.broker.BrokerService;

public class FIFOTest extends TestCase
{
    public void testFIFODriverPassesAndSubscriptionIdReadsBack() throws Exception
    {
        TestResult result = new TestResult();
        new TestSuite(TestFIFO.class).run(result);
        assertTrue(result.wasSuccessful());

        // as TestSubscriptionInfo: the broker is the configured default, read from the manager
        BrokerService broker = EmbeddedBroker.start("false");
        try
        {
            // The arguments hold backslashes, commas, spaces and "=", so the id must escape and
            // restore them; equal toString results show the round trip kept everything.
            SubscriptionInfo info = new SubscriptionInfo("BasicHandler", "SOME=TOPIC", null, "TOPI\\CCAA", null, "A=B, C=D, E=F G=Y\\");
            assertEquals(info.toString(), SubscriptionInfo.newInstance(info.getId()).toString());
        }
        finally
        {
            broker.stop();
        }
    }

    public void testPriorityOrderExpiryAndAckResend()
    {
        SubscriptionInfo info = new SubscriptionInfo("h", "d", "b", null, null, null);
        long later = System.currentTimeMillis() + 60000;
        FIFO fifo = new FIFO("user");
        fifo.add(new FIFOMessage(info, null, "low1", later, false, 1));
        fifo.add(new FIFOMessage(info, null, "high", later, false, 5));
        fifo.add(new FIFOMessage(info, null, "low2", later, false, 1));
        // Expiry is one millisecond in the past, so despite priority 9 this message must never
        // come out.
        fifo.add(new FIFOMessage(info, null, "stale", System.currentTimeMillis() - 1, false, 9));
        FIFOMessage ack = new FIFOMessage(info, null, "ack", later, true, 5);
        fifo.add(ack);

        // The stale message is gone, and the rest come out by priority, 5 before 1, and in
        // insertion order within a priority: high, ack, low1, low2.
        assertEquals("[high, ack, low1, low2]", data(fifo.get(0, 0, 0)));
        // Only ack comes back again, since it was added with the acknowledgement flag set and is
        // not yet acknowledged; the others left on delivery.
        assertEquals("[ack]", data(fifo.get(0, 0, 0)));
        ArrayList ids = new ArrayList();
        ids.add(ack.getId());
        // Acknowledging its id removes ack, so the third get is empty and the size drops to 0.
        fifo.acknowledge(ids);
        assertEquals("[]", data(fifo.get(0, 0, 0)));
        assertEquals(0, fifo.size());
    }

    public void testXmlTypeMessageIsMonitoredAndPolled()
    {
        FIFOMessage xml = new FIFOMessage(new SubscriptionInfo("h", "d", "b", null, null, null), null, "<a/>", System.currentTimeMillis() + 60000, false, 4);
        xml.setDataType(FIFOMessage.XML_TYPE);
        // no document for this type: monitoring and the document poll leave it out
        MessageProxy proxy = new MessageProxy(MessageProxyPollTest.session("s4"));
        proxy.getFIFO().add(xml);
        proxy.getFIFO().monitor(new Document().setRoot("FIFO"), 2);
        // The test passes if neither call throws; the results are not checked.
        proxy.getMessagesDocument(0, 0, 0);
    }

    public void testClientCountsAndListsWaitForAChangeUnderWay() throws Exception
    {
        final SubscriptionInfo info = new SubscriptionInfo("h", "d", "b", null, null, null);
        info.addClient("c1");
        // The three readers are the count of subscribed clients, the list of them, and toString.
        Thread[] readers = {new Thread(() -> info.getNumClients(MessageHandler.SUBSCRIBED)), new Thread(() -> info.getClients(MessageHandler.SUBSCRIBED)), new Thread(info::toString)};
        // while a change to the clients holds the lock, counting, listing and printing them wait
        synchronized (info)
        {
            for (Thread reader : readers)
            {
                reader.start();
                // Polls every 10 ms, up to 3000 times or 30 seconds, until the thread blocks or
                // ends; a thread that ended without blocking is TERMINATED and fails the assert
                // below.
                for (int i = 0; i < 3000 && reader.isAlive() && reader.getState() != Thread.State.BLOCKED; i++) Thread.sleep(10);
                assertEquals(Thread.State.BLOCKED, reader.getState());
            }
        }
        // Runs after the lock is released, so each blocked reader can finish and be joined.
        for (Thread reader : readers) reader.join();
    }

    /**
     * Maps each FIFOMessage to its data and returns the list's toString, for example "[high, ack,
     * low1, low2]".
     */
    static String data(List messages)
    {
        ArrayList data = new ArrayList();
        for (int i = 0; i < messages.size(); i++)
            data.add(((FIFOMessage) messages.get(i)).getData());
        return data.toString();
    }
}
