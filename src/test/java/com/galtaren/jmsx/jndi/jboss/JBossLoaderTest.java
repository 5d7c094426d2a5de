/*
 * Drives JBossLoader the way a service host would: it sets the class names of the JNDI initializer
 * and the MBean, then calls create and then start. It checks that TestTopic can be looked up from
 * the jms.jndi.url folder under its physical name, then stops the loader. The broker comes from
 * EmbeddedBroker.configure rather than start and is stopped in the finally block.
 */
package com.galtaren.jmsx.jndi.jboss;

import com.galtaren.jmsx.EmbeddedBroker;

import java.util.Properties;

import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;

import junit.framework.TestCase;

import org.apache.activemq.broker.BrokerService;

public class JBossLoaderTest extends TestCase
{
    public void testServiceStartRegistersTheDestinations() throws Exception
    {
        BrokerService broker = EmbeddedBroker.configure("false");
        try
        {
            // what the host does with a service
            JBossLoader loader = new JBossLoader();
            loader.setJNDIInitClassName("com.galtaren.jmsx.jndi.JmsJndiInit");
            loader.setMBeanClassName("com.galtaren.jmsx.JMSXMLMBeanC");
            // create is called before start, the order in which a host calls them.
            loader.create();
            loader.start();

            Properties env = new Properties();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
            env.put(Context.PROVIDER_URL, System.getProperty("jms.jndi.url"));
            assertEquals("galtaren.testing.TestTopic", ((Topic) new InitialContext(env).lookup("TestTopic")).getTopicName());
            loader.stop();
        }
        finally
        {
            broker.stop();
        }
    }
}
