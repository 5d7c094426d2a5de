/*
 * Checks that Metrics keeps named ad hoc MetricLong values, that snapshot returns their totals and
 * starts a fresh interval, and that MetricLong sorts values into buckets.
 */
package com.galtaren.util;

import java.util.Arrays;

import junit.framework.TestCase;

public class MetricsTest extends TestCase
{
    public void testAdHocMetricsSnapshotAndBuckets()
    {
        Metrics metrics = new Metrics();
        metrics.add("latency", 5);
        metrics.add("latency", 15);
        metrics.add("sizes", 4, 9);   // filed by value, pegged to the last bucket
        Metrics snap = (Metrics) metrics.snapshot();
        MetricLong latency = (MetricLong) snap.getAdHocMetric("latency");
        // (5 + 15) / 2 = 10.
        assertEquals(10.0, latency.ave());
        assertEquals(15, latency.max);
        assertEquals("[0, 0, 0, 1]", Arrays.toString(((MetricLong) snap.getAdHocMetric("sizes")).buckets));
        // the live metrics start a new interval
        assertEquals(0, ((MetricLong) metrics.getAdHocMetric("latency")).count);

        MetricLong spread = new MetricLong(10, 6);   // boundaries 4, 8, 10, 11, 13
        spread.add(3);
        spread.add(100);
        // 3 is below the first boundary, 4, so it goes to bucket 0; 100 is past 13, so it goes to
        // the sixth and last bucket.
        assertEquals("[1, 0, 0, 0, 0, 1]", Arrays.toString(spread.buckets));
    }
}
