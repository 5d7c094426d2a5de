package com.galtaren.jmsx.jndi;

import com.galtaren.jmsx.EmbeddedBroker;
import com.galtaren.jmsx.reliable.ReliableQueueConnectionFactory;
import com.galtaren.jmsx.reliable.ReliableTopicConnectionFactory;

import java.util.Properties;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;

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
            Context other = new InitialContext(env);

            assertTrue(other.lookup("SonicTopicConnectionFactory") instanceof ReliableTopicConnectionFactory);
            ReliableQueueConnectionFactory qcf = (ReliableQueueConnectionFactory) other.lookup("SonicQueueConnectionFactory");
            assertEquals("galtaren.testing.TestTopic", ((Topic) other.lookup("TestTopic")).getTopicName());
            assertEquals("galtaren.testing.TestQueue", ((Queue) other.lookup("TestQueue")).getQueueName());

            QueueConnection connection = qcf.createReliableQueueConnection();
            connection.start();
            connection.close();
        }
        finally
        {
            broker.stop();
        }
    }
}
