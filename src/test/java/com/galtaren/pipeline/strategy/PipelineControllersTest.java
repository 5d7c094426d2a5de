/*
 * Checks two pipeline controllers built from one setup functor, whose pipeline copies the event
 * name into source and counts down a shared latch. One is a synchronous controller with a pool of
 * two pipelines. The other is a queue-fed controller reading queues q1 and q2, which a front
 * pipeline fills by event name.
 */
package com.galtaren.pipeline.strategy;

import com.galtaren.pipeline.Pipeline;
import com.galtaren.pipeline.PipelineMessage;
import com.galtaren.pipeline.PipelineSetupFunctor;
import com.galtaren.pipeline.Processor;
import com.galtaren.pipeline.ProcessorDescriptor;
import com.galtaren.pipeline.WriteToQueueProcessor;
import com.galtaren.pipeline.queue.QueueManager;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

public class PipelineControllersTest extends TestCase
{
    /**
     * Four countdowns in all: two from the synchronous calls and two from the queued messages.
     */
    final CountDownLatch done = new CountDownLatch(4);
    /**
     * Counts createPipeline calls across both controllers.
     */
    int made;

    final PipelineSetupFunctor functor = new PipelineSetupFunctor() {
        public Pipeline createPipeline()
        {
            made++;
            return new Pipeline("p", new ProcessorDescriptor("mark", new Processor() {
                public PipelineMessage process(PipelineMessage msg)
                {
                    msg.source = msg.eventName;
                    done.countDown();
                    return msg;
                }
            }), null);
        }
        public void reclaim(ProcessorDescriptor descriptor) {}
    };

    static PipelineMessage msg(String event)
    {
        PipelineMessage m = new PipelineMessage();
        m.eventName = event;
        return m;
    }

    public void testSyncAndQueueControllers() throws Exception
    {
        SyncPipelineController sync = new SyncPipelineController(functor, 2);
        assertEquals("a", sync.process(msg("a")).source);
        assertEquals("b", sync.process(msg("b")).source);
        assertEquals(2, made);   // pooled pipelines are reused
        sync.shutdown();

        // The queue names match the event names the front pipeline writes by, so each message
        // lands in the queue this controller reads.
        QueueInputPipelineController queued = new QueueInputPipelineController(functor, Arrays.asList("q1", "q2"), 10);
        Pipeline front = new Pipeline("front", new ProcessorDescriptor("write", new WriteToQueueProcessor(
                new WriteToQueueProcessor.QueueResolver() {
                    public Queue<PipelineMessage> getQueue(PipelineMessage request)
                    {
                        // The queue is looked up by the message's event name, so a message with
                        // event q1 goes to queue q1.
                        return QueueManager.instance().getQueue(request.eventName);
                    }
                })), null);
        PipelineMessage m1 = front.process(msg("q1")), m2 = front.process(msg("q2"));
        // The synchronous calls already took two counts, so reaching zero means both queued
        // messages were processed.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        queued.shutdown();
        queued.waitForPipelineToShutdown();
        // The queued controller worked on the same message objects that were written, so their
        // source shows the processing.
        assertEquals("q1", m1.source);
        assertEquals("q2", m2.source);
    }
}
