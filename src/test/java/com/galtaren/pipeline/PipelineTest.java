/*
 * Checks the pipeline's processor chain: messages pass each descriptor in turn, and an exception
 * goes to the error handler or, when there is none, comes out as a PipelineException. It also
 * checks that an event router sends a message to its event's handler and then on down the chain,
 * or drops it. An error added to a message must reach the handler, and a descriptor's metrics must
 * keep the first time as the minimum.
 */
package com.galtaren.pipeline;

import com.galtaren.pipeline.metrics.Metric;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class PipelineTest extends TestCase
{
    /**
     * The processor appends its tag to source, so the string of tags shows the order the chain ran
     * in; a message whose id is bad makes it throw with the tag as the exception message.
     */
    static Processor tag(final String tag)
    {
        return new Processor() {
            public PipelineMessage process(PipelineMessage msg)
            {
                if ("bad".equals(msg.corelationId)) throw new IllegalArgumentException(tag);
                msg.source = (msg.source == null ? "" : msg.source) + tag;
                return msg;
            }
        };
    }

    static PipelineMessage msg(String id, String event)
    {
        PipelineMessage m = new PipelineMessage();
        m.corelationId = id;
        m.eventName = event;
        return m;
    }

    public void testChainErrorsAndEventRouting()
    {
        ProcessorDescriptor head = new ProcessorDescriptor("A", tag("A"));
        head.setNext(new ProcessorDescriptor("B", tag("B")));
        final List<PipelineMessage> handled = new ArrayList<PipelineMessage>();
        Pipeline p = new Pipeline("p", head, new ProcessorDescriptor("err", new Processor() {
            public PipelineMessage process(PipelineMessage m) { handled.add(m); return m; }
        }));
        assertEquals("AB", p.process(msg("1", "e")).source);
        // process returns what the error handler returned for the failed message, so the same
        // object appears in both places.
        assertSame(p.process(msg("bad", "e")), handled.get(0));
        try {
            new Pipeline("p", head, null).process(msg("bad", "e"));
            fail();
        } catch (PipelineException e) {
            // A, the first processor, throws, and its exception is kept as sourceException.
            assertEquals("A", e.sourceException.getMessage());
        }

        EventBasedProcessorDescriptor router = new EventBasedProcessorDescriptor("route");
        router.setEventHandler("buy", tag("b"));
        router.setNext(new ProcessorDescriptor("C", tag("C")));
        Pipeline events = new Pipeline("events", router, null);
        assertEquals("bC", events.process(msg("2", "buy")).source);
        assertNull(events.process(msg("3", "hold")));   // no handler: dropped
    }

    public void testErrorLeftOnTheMessageAtTheChainsEndGoesToTheHandler()
    {
        final List<PipelineMessage> handled = new ArrayList<PipelineMessage>();
        Pipeline p = new Pipeline("p", new ProcessorDescriptor("A", new Processor() {
            public PipelineMessage process(PipelineMessage m) { m.addError(new IllegalStateException("late")); return m; }
        }), new ProcessorDescriptor("err", new Processor() {
            public PipelineMessage process(PipelineMessage m) { handled.add(m); return m; }
        }));
        PipelineMessage m = p.process(msg("1", "e"));
        assertSame(m, handled.get(0));
        ArrayList<Tuple<String, Long>> times = new ArrayList<Tuple<String, Long>>();
        m.getEventTimes(times);
        // The handler's name is the last event time recorded, so the handler ran after A.
        assertEquals("err", times.get(times.size() - 1).first);
    }

    public void testFirstReportedMinimumIsTheFirstEvent()
    {
        ProcessorDescriptor d = new ProcessorDescriptor("A", null);
        // Times of 5000 and 9000 come out as a minimum of 5 and a maximum of 9, so the metric
        // reports each time divided by a thousand.
        d.updateMetrics(5000);
        d.updateMetrics(9000);
        List<Metric> metrics = new ArrayList<Metric>();
        d.collect(metrics);
        StringBuilder b = new StringBuilder();
        metrics.get(0).toString(b);
        assertTrue(b.toString(), b.toString().startsWith("[name=A, minTime=5, maxTime=9,"));
    }
}
