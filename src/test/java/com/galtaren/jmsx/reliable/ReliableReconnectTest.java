package com.galtaren.jmsx.reliable;

import com.galtaren.jmsx.EmbeddedBroker;
import com.galtaren.jmsx.JMSManager;
import com.galtaren.jmsx.hp.HiPerfJMSManager;
import com.galtaren.test.functor.ListenJMSMessage;

import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;

import junit.framework.TestCase;

import org.apache.activemq.broker.BrokerService;

public class ReliableReconnectTest extends TestCase
{
    /** Sends until the listener hears the text; the broker may still be coming back. */
    private static Message sendUntilHeard(ListenJMSMessage listener, String text) throws Exception
    {
        for (int i = 0; i < 60; i++)
        {
            try
            {
                JMSManager.getInstance().sendMessage("TestTopic", text);
            }
            catch (Exception notYet)
            {
            }
            Message m = listener.execute(1000);
            while (m != null && !text.equals(((TextMessage) m).getText()))
            {
                m = listener.execute(100);
            }
            if (m != null) return m;
        }
        return null;
    }

    public void testPublisherAndListenerSurviveABrokerRestartAndAReset() throws Exception
    {
        BrokerService broker = EmbeddedBroker.start("true");
        int port = EmbeddedBroker.port(broker);
        HiPerfJMSManager mgr = (HiPerfJMSManager) JMSManager.getInstance();
        assertTrue(mgr.getTopicConnectionFactoryForBroker("Sonic") instanceof ReliableTopicConnectionFactory);
        ListenJMSMessage listener = new ListenJMSMessage("TestTopic", null);
        try
        {
            assertNotNull(sendUntilHeard(listener, "before"));
            broker.stop();
            broker.waitUntilStopped();
            broker = EmbeddedBroker.start(port);
            assertNotNull(sendUntilHeard(listener, "after restart"));
            mgr.resetConnections("Sonic", "test");
            assertNotNull(sendUntilHeard(listener, "after reset"));

            // after the reconnects an unsubscribed listener hears nothing more
            listener.unsubscribe();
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
            broker.stop();
        }
    }
}
