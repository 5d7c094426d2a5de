/*
 * Runs Ping in a separate JVM against an embedded broker and checks its output for a topic and for
 * a queue, plus the usage text when no arguments are given.
 */
package com.galtaren.jmsx.er;

import com.galtaren.jmsx.EmbeddedBroker;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.activemq.broker.BrokerService;

public class PingTest extends TestCase
{
    private String ping(String... args) throws Exception
    {
        File out = File.createTempFile("ping", ".txt");
        String[] command = new String[args.length + 1];
        command[0] = Ping.class.getName();
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = EmbeddedBroker.program(out, command);
        // waitFor returns false after 90 seconds, failing the test instead of hanging on a stuck
        // process.
        assertTrue("Ping did not end", p.waitFor(90, TimeUnit.SECONDS));
        return new String(Files.readAllBytes(out.toPath()));
    }

    public void testPingsThroughTheRegisteredDestinationFromAnotherProcess() throws Exception
    {
        BrokerService broker = EmbeddedBroker.start("false");
        try
        {
            for (String destination : new String[] {"TestTopic", "TestQueue"})
            {
                String out = ping("-n", "3", "-d", "10", "-w", "60000", destination);
                // split leaves one more piece than there are matches, so subtracting one counts
                // the reply lines.
                assertEquals(out, 3, out.split("Ping from " + destination + " time=").length - 1);
                assertTrue(out, out.contains("Messages: sent = 3, Received = 3, Lost=0%"));
            }
            assertTrue(ping().contains("Usage is: Ping"));
        }
        finally
        {
            // In finally, so the broker stops even when a check fails.
            broker.stop();
        }
    }
}
