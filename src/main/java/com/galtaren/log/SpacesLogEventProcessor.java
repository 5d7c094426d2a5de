/*
 * Drains one Disruptor ring buffer on a single thread, passing each event to a
 * SpacesLogEventHandler, resetting its slot and publishing progress through a Sequence. run()
 * claims the next sequence from workSequence, waits on the barrier until it is published, and logs
 * backlog and timing metrics on its first pass and after each 10000 counted events. halt() alerts
 * the barrier to end the loop at once. setStopSequence() instead lets the loop drain up to a given
 * sequence before it exits. run() may only be active on one thread at a time; a second concurrent
 * start throws.
 */
package com.galtaren.log;

import com.lmax.disruptor.AlertException;
import com.lmax.disruptor.EventProcessor;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.util.PaddedAtomicLong;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * T is bounded to SpacesLogEvent so run() can call reset() on each slot once it is handled.
 */
public class SpacesLogEventProcessor<T extends SpacesLogEvent> implements EventProcessor
{

    private RingBuffer<T> ringBuffer;
    private SequenceBarrier sequenceBarrier;
    private SpacesLogEventHandler logHandle;

    // next sequence to claim for processing
    private PaddedAtomicLong workSequence;
    // last processed sequence, exposed through getSequence()
    private Sequence sequence;

    /**
     * Holds the sequence being handled or waited for. setStopSequence reads it from another thread
     * to decide whether to interrupt.
     */
    private long nextSequence;
    /**
     * compareAndSet in run() lets only one thread enter the loop. halt() clears it so the
     * following AlertException ends the loop.
     */
    private volatile AtomicBoolean running = new AtomicBoolean(false);
    /**
     * With stopSequence, this makes the loop exit once nextSequence passes stopSequence, so events
     * already published are drained first.
     */
    private volatile AtomicBoolean stop = new AtomicBoolean(false);
    private AtomicLong stopSequence = new AtomicLong();
  

    private int index;
    /**
     * Set in run() so setStopSequence can interrupt the processing thread; null until run()
     * starts.
     */
    private Thread thisThread;
    private String threadName;
    private LogC metricsLogger;
    private long buffer_sz;
    private long threshold_sz;

    private static int TIME_TAKEN_10 = 10; // events taking longer than this many ms are counted
    public SpacesLogEventProcessor(final RingBuffer<T> ringBuffer, final SequenceBarrier sBarrier, int index, SpacesLogConfigMBean config)
    {
        threadName = config.getThreadNamePrefix() + index;
        this.index = index;
        this.ringBuffer = ringBuffer;
        sequenceBarrier = sBarrier;
        logHandle = new SpacesLogEventHandler();

        // Both counters start at the barrier's cursor. The first claimed sequence is therefore
        // cursor + 1, and getSequence() reports cursor as already done.
        workSequence = new PaddedAtomicLong(sequenceBarrier.getCursor());
        sequence = new Sequence(sequenceBarrier.getCursor());
        metricsLogger = new LogC("com.galtaren.metrics.SpacesLogEventProcessor-" +threadName);
        buffer_sz = config.getBufferSize();
        // Backlog alert threshold as an event count. For example, buffer 1024 at 80 percent gives
        // 1024*80/100.0 = 819.2, truncated to 819.
        threshold_sz =(long) ((buffer_sz* config.getAlertThresholdPercent())/(double)100);
    }

    @Override
    public void run()
    {
        if (!running.compareAndSet(false, true))
        {
            throw new IllegalStateException("SpacesLogEventProcessor thread is already running");
        }

        Thread.currentThread().setName(threadName);
        thisThread = Thread.currentThread();

        // Clears an alert left by an earlier halt(); otherwise the first waitFor would throw
        // AlertException at once.
        sequenceBarrier.clearAlert();

        boolean processedSequence = true;
        nextSequence = sequence.get();
        T event = null;
        long count=0; // metrics stats
        long availSequence = 0;
        long count10ms = 0;
        long maxTT = 0;
        long errorCnt = 0;
        
        while (true)
        {
            try
            {
                // A new sequence is claimed only after the previous one was handled or skipped;
                // after an AlertException with running still true, the same nextSequence is waited
                // on again. Setting sequence to nextSequence - 1 marks all earlier slots as
                // processed.
                if (processedSequence)
                {
                    processedSequence = false; 
                    nextSequence = workSequence.incrementAndGet();
                    sequence.set(nextSequence - 1);
                }
                // With stopSequence 99, sequence 99 is still handled, and the loop breaks once
                // nextSequence becomes 100.
                if (stop.get() && nextSequence > stopSequence.get())
                {
                   break; // from while
                }

                availSequence = sequenceBarrier.waitFor(nextSequence);
                // Backlog is the number of published events beyond the current one. For example,
                // 512 in a 1024 buffer logs qFull(%)=50, at info below the threshold and as a
                // SpacesLogAlert warning at or above it.
                if (count % 10000 == 0)
                {
                    long backlog_count = availSequence - nextSequence;
                    if (backlog_count < threshold_sz)
                    {
                        String logstr = new StringBuilder(60).append("SLE pCount=").append(backlog_count).
                           append(", qFull(%)=").append((100*backlog_count)/buffer_sz).toString();
                        metricsLogger.info(logstr);
                    } else
                    {
                        String logstr = new StringBuilder(60).append("SLE pCount=").append(backlog_count).
                           append(", qFull(%)=").append((100*backlog_count)/buffer_sz).toString();
                        metricsLogger.warn("SpacesLogAlert "+logstr);
                    }
                    metricsLogger.info(new StringBuffer(60).append("SLE total=").append(count).
                       append(", tt=").append(count10ms).append(", maxTT=").append(maxTT).toString());
                    // Resetting here makes the totals, slow-event count and max time cover only
                    // the latest window.
                    count = 0;
                    maxTT = 0;
                    count10ms = 0;
                                      
                } 

                event = ringBuffer.get(nextSequence);
                long start_ts = System.currentTimeMillis();
                try
                {
                   // Handler failures are caught here, so the slot is still timed, reset and
                   // counted. A stack trace is printed for the 1st, 10001st, 20001st failure and
                   // so on.
                   logHandle.onEvent(event, nextSequence, true);
                }
                catch (Exception ex)
                {
                    System.out.println("SpaceLogEventProcessor.run Exception while handling log event " + event);
                    if (errorCnt % 10000 == 0) ex.printStackTrace();
                    errorCnt++;
                 }
                
                long diff_ts = System.currentTimeMillis() - start_ts;
                if (diff_ts > TIME_TAKEN_10)
                {
                    count10ms++;
                }
                maxTT = (diff_ts > maxTT? diff_ts : maxTT);

                // The slot is cleared before the next pass releases its sequence.
                event.reset();
                processedSequence = true;
                count++;
            }
            catch (AlertException ex)
            {
                // halt() clears running before alerting, so only that alert breaks; any other
                // alert retries waitFor on the same sequence.
                if (!running.get())
                {
                    break;
                }
            }
            catch (InterruptedException ex)
            {
                // An interrupt from setStopSequence marks the current sequence handled, so the
                // stop check runs on the next pass.
                // event is still null when no event was handled yet.
                processedSequence = true;
                count++;
                if (event != null) event.reset();
                continue;
            }
            catch (Exception ex)
            {
                // Any other failure skips the current sequence, so one bad slot does not stall the
                // loop.
                System.err.println(Thread.currentThread().getName() + " Error processing an Event for spaces log, will continue");
                ex.printStackTrace();
                processedSequence = true;
                count++;
                if (event != null) event.reset();
                continue;
            }
        }

        // Reached only through a break, so isRunning() turns false once the loop has exited after
        // a stop or halt.
        running.set(false);
    }

    public Sequence getSequence()
    {
        return sequence;
    }

    public boolean isRunning()
    {
        return running.get();
    }

    /**
     * Records the last sequence to handle, then raises the stop flag. If a later sequence is
     * already claimed, the thread may be blocked waiting for a slot that is never published. The
     * interrupt wakes it, the InterruptedException handler marks that sequence done, and the stop
     * check then breaks. thisThread is only set once run() has started.
     */
    public void setStopSequence(long sequence)
    {
        stopSequence.set(sequence);
        stop.set(true);
        if (nextSequence > sequence)
        {
            thisThread.interrupt();
        }
    }
    
    @Override
    public void halt()
    {
        // running must be false before the alert so the AlertException handler in run() breaks
        // instead of retrying.
        running.set(false);
        sequenceBarrier.alert();
    }
}
