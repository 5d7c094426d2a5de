/*
 * Checks that a log with a resource bundle formats keyed messages with their arguments and reports
 * a key the bundle lacks. It also checks that a stop watch from the log factory writes one timing
 * entry to a logger named after the class. Events are caught by an in-memory list appender
 * attached to the logback logger.
 */
package com.galtaren.log;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.galtaren.util.StopWatchC;

import java.util.ListResourceBundle;

import junit.framework.TestCase;

import org.slf4j.LoggerFactory;

public class LogCI18NTest extends TestCase
{
    private static ListAppender<ILoggingEvent> listen(String name)
    {
        ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
        // A logback appender that is not started drops the events it is given.
        appender.start();
        ((Logger) LoggerFactory.getLogger(name)).addAppender(appender);
        return appender;
    }

    public void testI18NFromBundleAndTimingLog()
    {
        ListAppender<ILoggingEvent> appender = listen("test.i18n");
        Log log = LogFactory.getLog("test.i18n");
        log.setResourceBundle(new ListResourceBundle()
        {
            protected Object[][] getContents()
            {
                return new Object[][] { { "HELLO", "Hello {0}, {1} orders" } };
            }
        });
        log.infoI18N("HELLO", new Object[] { "bob", 3 });
        log.warnI18N("MISSING");
        assertEquals("Hello bob, 3 orders", appender.list.get(0).getFormattedMessage());
        // A missing key gives two events: a notice naming the key, then the key itself as the
        // message.
        assertEquals("[-] No resource is associated with key \"MISSING\".", appender.list.get(1).getFormattedMessage());
        assertEquals("MISSING", appender.list.get(2).getFormattedMessage());

        // Timing entries go to the com.galtaren.time. prefix plus the class name, so a separate
        // appender listens there.
        ListAppender<ILoggingEvent> timing = listen("com.galtaren.time." + LogCI18NTest.class.getName());
        StopWatchC watch = LogFactory.getStopWatch(LogCI18NTest.class, "job");
        watch.stopAndLog();
        assertEquals(1, timing.list.size());
        assertTrue(timing.list.get(0).getFormattedMessage().endsWith(" msec: time taken for job"));
    }
}
