/*
 * Checks the log factory and the stream log. The factory returns one shared log per name, and that
 * log puts the user name in brackets before each message. A stream log writes only the messages
 * its level lets through, as level, category and message lines.
 */
package com.galtaren.log;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;

import org.slf4j.LoggerFactory;

public class LogFactoryTest extends TestCase
{
    public void testLogFactoryHandsOutAWorkingLog()
    {
        ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
        appender.start();
        ((Logger) LoggerFactory.getLogger("test.factory")).addAppender(appender);

        Log log = LogFactory.getLog("test.factory");
        assertSame(log, LogFactory.getLog("test.factory"));
        log.setUserName("bob");
        log.warn("hello");
        log.resetUserName();

        assertEquals(1, appender.list.size());
        // The user name set before the warn shows in brackets; resetting it afterwards leaves the
        // logged event unchanged.
        assertEquals("[bob] hello", appender.list.get(0).getFormattedMessage());
    }

    public void testStreamLogWritesOnlyWhatPassesItsLevel()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamLog log = new StreamLog("CAT", out, new LogLevel(20000));
        log.debug("hidden");
        log.info("shown");
        // At 20000 debug is dropped and info passes; at 40000 warn is dropped and error passes.
        log.setLevel(40000);
        log.warn("hidden too");
        log.error("also shown");
        String text = out.toString();
        assertEquals("INFO - CAT: [-] shown" + System.lineSeparator() + "ERROR - CAT: [-] also shown" + System.lineSeparator(), text);
    }
}
