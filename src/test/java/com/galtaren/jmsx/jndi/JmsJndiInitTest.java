/*
 * Starts an embedded broker with "true" and reads the JNDI folder named by jms.jndi.url through a
 * new context. It expects reliable topic and queue connection factories and the TestTopic and
 * TestQueue destinations under their physical names. It then registers a second broker description
 * through JmsJndiInit.handleBroker and sees that broker's queue factory bound. After removeBroker,
 * neither the per-broker lookup nor the folder still has that factory. The broker is stopped in
 * the finally block.
 */
package com.galtaren.jmsx.jndi;

import com.galtaren.jmsx.EmbeddedBroker;
import com.galtaren.jmsx.reliable.ReliableQueueConnectionFactory;
import com.galtaren.jmsx.reliable.ReliableTopicConnectionFactory;
import com.galtaren.jmsx.xml.JMSXMLBrokerC;

import java.util.Properties;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import junit.framework.TestCase;

import org.apache.activemq.broker.BrokerService;

public class JmsJndiInitTest extends TestCase
{
    public void testRegistersReliableFactoriesAndDestinationsInTheSharedFolder() throws Exception
    {
        BrokerService broker = EmbeddedBroker.start("true");
        try
        {
            // a new context reads the folder afresh, as another process does
            Properties env = new Properties();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
            env.put(Context.PROVIDER_URL, System.getProperty("jms.jndi.url"));
            // A new InitialContext, not one held by JmsJndiInit, so the lookups see only what was
            // written to the folder.
            Context other = new InitialContext(env);

            assertTrue(other.lookup("SonicTopicConnectionFactory") instanceof ReliableTopicConnectionFactory);
            ReliableQueueConnectionFactory qcf = (ReliableQueueConnectionFactory) other.lookup("SonicQueueConnectionFactory");
            assertEquals("galtaren.testing.TestTopic", ((Topic) other.lookup("TestTopic")).getTopicName());
            assertEquals("galtaren.testing.TestQueue", ((Queue) other.lookup("TestQueue")).getQueueName());

            // Opening, starting and closing a connection shows that the looked-up factory can
            // reach the running broker, not just that it can be read back from the folder.
            QueueConnection connection = qcf.createReliableQueueConnection();
            connection.start();
            connection.close();

            // a queue factory is built from its own init properties, and leaves with its broker
            JMSXMLBrokerC second = new JMSXMLBrokerC();
            second.setShortName("Other");
            second.setTopicConnectionFactory_className("progress.message.jclient.TopicConnectionFactory");
            second.setTopicConnectionFactory_initProperty("0~String", System.getProperty("jms.broker.url"));
            second.setTopicConnectionFactory_jndiName("OtherTopicConnectionFactory");
            second.setQueueConnectionFactory_className("progress.message.jclient.QueueConnectionFactory");
            second.setQueueConnectionFactory_jndiName("OtherQueueConnectionFactory");
            JmsJndiInit init = JmsJndiInit.getInstance();
            init.handleBroker(second);
            // Yet another fresh context, so the binding is seen as stored in the folder.
            assertNotNull(new InitialContext(env).lookup("OtherQueueConnectionFactory"));
            init.removeBroker(second);
            // removeBroker clears the lookup by short name "Other" as well as the JNDI binding.
            assertNull(init.getQueueConnectionFactoryForBroker("Other"));
            try
            {
                new InitialContext(env).lookup("OtherQueueConnectionFactory");
                fail("still bound");
            }
            catch (NameNotFoundException expected)
            {
            }
        }
        finally
        {
            broker.stop();
        }
    }
}
