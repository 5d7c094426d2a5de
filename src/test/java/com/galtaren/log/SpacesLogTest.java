/*
 * Checks the spaces logs that pass events through a ring buffer. A QuickFix log must keep the
 * calling thread's name and a timestamp given by the caller, even though the appender receives the
 * event later. A ring buffer manager whose processor has seen no event must still stop. Both
 * config beans must reload a buffer size of 1024.
 */
package com.galtaren.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.lang.reflect.Constructor;

import junit.framework.TestCase;

import org.slf4j.LoggerFactory;

public class SpacesLogTest extends TestCase
{
    public void testQuickFixEventKeepsThreadNameAndTimestamp() throws Exception
    {
        ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
        appender.start();
        ((Logger) LoggerFactory.getLogger("test.spaces")).addAppender(appender);

        final Log log = LogFactory.getLog("test.spaces", SpacesLogRingBufferMgr.getQuickFixInstance());
        assertTrue(log instanceof SpacesLogC);
        Thread worker = new Thread(new Runnable()
        {
            public void run()
            {
                log.setUserName("bob");
                log.warn("first");
                ((SpacesLogC) log).log("second", "test.spaces", "[-] ", 12345L, Level.INFO_INT, null);
            }
        }, "worker-1");
        worker.start();
        worker.join();

        // Events reach the appender later, so this polls every 50 ms, for up to about five
        // seconds, until both have arrived.
        for (int i = 0; i < 100 && appender.list.size() < 2; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(2, appender.list.size());
        ILoggingEvent first = appender.list.get(0);
        // The # and the bracketed user name come from the spaces log, and the thread name is the
        // worker's, not that of the thread that wrote the event.
        assertEquals("#[bob] first", first.getFormattedMessage());
        assertEquals(Level.WARN, first.getLevel());
        assertEquals("worker-1", first.getThreadName());
        ILoggingEvent second = appender.list.get(1);
        assertEquals("#[-] second", second.getFormattedMessage());
        assertEquals("worker-1", second.getThreadName());
        // 12345 is the timestamp passed to log above, kept in place of the time the event was
        // written.
        assertEquals(12345L, second.getTimeStamp());
    }

    public void testARingBufferThatHandledNoEventStops() throws Exception
    {
        // a second manager like the QuickFix one, whose processor sees no event
        Constructor<SpacesLogRingBufferMgr> create = SpacesLogRingBufferMgr.class.getDeclaredConstructor(SpacesLogConfigMBean.class);
        // setAccessible lets the test call this constructor whatever its access, to build a second
        // manager on the QuickFix config.
        create.setAccessible(true);
        SpacesLogRingBufferMgr unused = create.newInstance(SpacesQuickFixLogConfigMbeanC.getInstance());
        // Waits until the new manager reports that it is running before it is stopped.
        for (int i = 0; i < 100 && unused.isStopped(); i++) Thread.sleep(50);
        Thread.sleep(100);   // the processor thread is past its start and waits for an event
        unused.stop();
        for (int i = 0; i < 100 && !unused.isStopped(); i++) Thread.sleep(50);
        assertTrue(unused.isStopped());
    }

    public void testConfigsReloadTheirBundles()
    {
        SpacesLogConfigMBeanC spaces = (SpacesLogConfigMBeanC) SpacesLogConfigMBeanC.getInstance();
        spaces.loadProperties();
        assertEquals(1024, spaces.getIntProperty(SpacesLogConfigMBean.BUFFER_SIZE, 0));
        SpacesQuickFixLogConfigMbeanC quickFix = (SpacesQuickFixLogConfigMbeanC) SpacesQuickFixLogConfigMbeanC.getInstance();
        quickFix.loadProperties();
        assertEquals(1024, quickFix.getIntProperty(SpacesLogConfigMBean.BUFFER_SIZE, 0));
    }
}
