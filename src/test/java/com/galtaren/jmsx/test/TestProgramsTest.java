/*
 * Runs test programs as separate processes against one embedded broker that every test in the
 * class shares. One test runs a bridge from a topic to a queue fed by a sender program. The other
 * runs the load test in its manager and client modes. Each program writes its output to a temp
 * file, and the load test check reads those files back for their totals.
 */
package com.galtaren.jmsx.test;

import com.galtaren.jmsx.EmbeddedBroker;
import com.galtaren.jmsx.JMSManager;
import com.galtaren.jmsx.hp.test.LoadTest;
import com.galtaren.test.functor.ListenJMSMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.TextMessage;

import junit.framework.TestCase;

import org.apache.activemq.broker.BrokerService;

public class TestProgramsTest extends TestCase
{
    /** One broker for the class: the settings are read once per JVM. */
    private static BrokerService broker;

    protected void setUp() throws Exception
    {
        if (broker == null) broker = EmbeddedBroker.start("false");
    }

    public void testTestSenderMessagesCrossTheBridge() throws Exception
    {
        // Listens on TestQueue, the last argument passed to the bridge.
        ListenJMSMessage bridged = new ListenJMSMessage("TestQueue", null);
        Process bridge = EmbeddedBroker.program(File.createTempFile("bridge", ".txt"), JMSBridge.class.getName(), "_", "TestTopic", "TestQueue");
        Process sender = null;
        try
        {
            // Gives the bridge process time to connect before the sender starts sending.
            Thread.sleep(3000);
            sender = EmbeddedBroker.program(File.createTempFile("sender", ".txt"), TestSender.class.getName());
            TextMessage m = (TextMessage) bridged.execute(60000);
            assertNotNull("nothing crossed the bridge", m);
            // The failure message is the received text, so a wrong message shows what did arrive.
            assertTrue(m.getText(), m.getText().endsWith("hello message."));
        }
        finally
        {
            bridge.destroy();
            if (sender != null) sender.destroy();
            bridged.unsubscribe();
            JMSManager.stopInstance();
        }
    }

    public void testLoadTestSendsThroughTheManagerAndThroughTheClient() throws Exception
    {
        File hiPerf = File.createTempFile("loadh", ".txt");
        File client = File.createTempFile("loads", ".txt");
        Process h = EmbeddedBroker.program(hiPerf, LoadTest.class.getName(), "-h", "1", "1", "100", "loadtest");
        Process s = EmbeddedBroker.program(client, LoadTest.class.getName(), "-s", "1", "1", "100");
        // Both processes run at once; the single & makes both waitFor calls run, each with 150
        // seconds, and both must finish.
        assertTrue(h.waitFor(150, TimeUnit.SECONDS) & s.waitFor(150, TimeUnit.SECONDS));
        for (File out : new File[] {hiPerf, client})
        {
            String text = new String(Files.readAllBytes(out.toPath()));
            // Each output file must report a number after absolute total = that is greater than
            // zero.
            Matcher total = Pattern.compile("absolute total =(\\d+)").matcher(text);
            assertTrue(text, total.find());
            assertTrue(text, Long.parseLong(total.group(1)) > 0);
        }
        // the bundle named on the command line gives the message text
        assertTrue(new String(Files.readAllBytes(hiPerf.toPath())).contains("msgString is <LoadTest bundle=\"loadtest\"/>"));
    }
}
