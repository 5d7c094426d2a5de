/*
 * Checks that a started metrics manager runs a timer that collects from registered Measurable
 * targets and asks Metrics targets for a report on each pass. It also checks that writing out a
 * collected metric clears its dirty flag and its event count.
 */
package com.galtaren.pipeline.metrics;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

public class MetricsManagerTest extends TestCase
{
    public void testTimerReportsRegisteredTargets() throws Exception
    {
        final Metric metric = new Metric();
        metric.name = "orders";
        metric.eventCount = 3;
        metric.isDirty = true;
        final CountDownLatch collected = new CountDownLatch(2);
        final CountDownLatch reported = new CountDownLatch(1);
        MetricsManager mm = MetricsManager.instance();
        mm.register(new Measurable() {
            public void collect(List<Metric> metrics) { metrics.add(metric); collected.countDown(); }
        });
        mm.register(new Metrics() {
            public StringBuilder report() { reported.countDown(); return new StringBuilder("flat=1"); }
        });
        // A 20 ms interval lets the two collect calls the latch needs arrive well inside the
        // five-second wait.
        mm.setTimerInterval(20);
        mm.start();
        try {
            assertTrue(reported.await(5, TimeUnit.SECONDS));
            assertTrue(collected.await(5, TimeUnit.SECONDS));
            // the first pass wrote the metric out and reset it
            assertFalse(metric.isDirty);
            assertEquals(0, metric.eventCount);
        } finally {
            mm.stop();
        }
    }
}
