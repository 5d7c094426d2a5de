/*
 * Starts an embedded broker, sends text and object messages through SendJMSMessage and reads each
 * one back with ListenJMSMessage. Each check is that the GUID returned by a send comes back in the
 * received message's "__GUID__" property, together with the body. Three addressing forms are
 * tried: a single name, a topic name with a broker name, and a queue name with a broker name. The
 * broker is stopped in a finally block.
 */
package com.galtaren.test.functor;

import com.galtaren.jmsx.EmbeddedBroker;
import com.galtaren.jmsx.JMSManager;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import junit.framework.TestCase;

import org.apache.activemq.broker.BrokerService;

public class FunctorTest extends TestCase
{
    public void testSentGuidIsReceivedByJndiNameAndByBrokerAndName() throws Exception
    {
        BrokerService broker = EmbeddedBroker.start("false");
        try
        {
            SendJMSMessage byJndi = new SendJMSMessage("TestTopic");
            // The listener is created before anything is sent, so its subscription exists when the
            // first message goes out.
            ListenJMSMessage all = new ListenJMSMessage("TestTopic", null);
            String guid = byJndi.execute("by jndi", null);
            Message m = all.execute(10000);
            assertEquals(guid, m.getStringProperty("__GUID__"));
            assertEquals("by jndi", ((TextMessage) m).getText());
            // A non-string body is expected to arrive as an ObjectMessage, where the string above
            // arrived as a TextMessage.
            guid = byJndi.execute(Integer.valueOf(5), null);
            m = all.execute(10000);
            assertEquals(guid, m.getStringProperty("__GUID__"));
            assertEquals(Integer.valueOf(5), ((ObjectMessage) m).getObject());
            all.unsubscribe();

            SendJMSMessage toTopic = new SendJMSMessage("galtaren.testing.TestTopic", null, "Sonic");
            ListenJMSMessage one = new ListenJMSMessage("galtaren.testing.TestTopic", "Sonic", null);
            guid = toTopic.execute(Integer.valueOf(7), null);
            m = one.execute(10000);
            assertEquals(guid, m.getStringProperty("__GUID__"));
            assertEquals(Integer.valueOf(7), ((ObjectMessage) m).getObject());
            one.unsubscribe();

            SendJMSMessage toQueue = new SendJMSMessage(null, "galtaren.testing.TestQueue", "Sonic");
            String queued = toQueue.execute("queued", null);
            // This listener is created only after the send, and a selector built from the returned
            // GUID is expected to pick out that one message.
            ListenJMSMessage selected = new ListenJMSMessage("TestQueue", ListenJMSMessage.createSelectorForGuid(queued));
            assertEquals("queued", ((TextMessage) selected.execute(10000)).getText());
            selected.unsubscribe();
            // Shuts down the shared manager while the broker is still running.
            JMSManager.stopInstance();
        }
        finally
        {
            broker.stop();
        }
    }
}
