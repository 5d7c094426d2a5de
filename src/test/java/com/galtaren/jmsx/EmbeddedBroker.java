package com.galtaren.jmsx;

import com.galtaren.jmsx.jndi.JmsJndiInit;

import java.io.File;
import java.nio.file.Files;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;

/**
 * Test support: an ActiveMQ broker on 127.0.0.1, and the settings of JMSMBean.xml pointed at it
 * and at a fresh JNDI folder in which JmsJndiInit has registered the brokers and destinations.
 */
public class EmbeddedBroker
{
    public static BrokerService start(String reliable) throws Exception
    {
        BrokerService broker = configure(reliable);
        JmsJndiInit.main(new String[0]);
        return broker;
    }

    /** Starts the broker and sets the settings, without registering anything. */
    public static BrokerService configure(String reliable) throws Exception
    {
        BrokerService broker = start(0);
        System.setProperty("jms.broker.url", "tcp://127.0.0.1:" + port(broker));
        File jndi = Files.createTempDirectory("jndi").toFile();
        System.setProperty("jms.jndi.url", jndi.toURI().toString());
        System.setProperty("jms.reliable", reliable);
        return broker;
    }

    public static int port(BrokerService broker) throws Exception
    {
        return broker.getTransportConnectors().get(0).getConnectUri().getPort();
    }

    /** Starts a program of this project in another JVM with the same settings; its output goes to out. */
    public static Process program(File out, String... mainAndArgs) throws Exception
    {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                "-Djms.broker.url=" + System.getProperty("jms.broker.url"),
                "-Djms.jndi.url=" + System.getProperty("jms.jndi.url")));
        command.addAll(java.util.Arrays.asList(mainAndArgs));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
    }

    /** A broker on the given port of 127.0.0.1; 0 takes a free one. */
    public static BrokerService start(int port) throws Exception
    {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setBrokerName("test" + port);
        TransportConnector connector = broker.addConnector("tcp://127.0.0.1:" + port);
        broker.start();
        broker.waitUntilStarted();
        return broker;
    }
}
