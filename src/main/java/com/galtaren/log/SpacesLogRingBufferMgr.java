/*
 * Builds a fixed set of independent Disruptor ring buffers, or lanes, each drained by its own
 * SpacesLogEventProcessor on a dedicated daemon single-thread executor. Two shared instances are
 * created at class load, one per config source, and only when that config is enabled; otherwise
 * its getter returns null. Callers pick a lane with getDisruptor(hash) and publish to it. stop()
 * asks each running processor to drain what is already published, and isStopped() reports when all
 * of them have exited.
 */
package com.galtaren.log;

import com.lmax.disruptor.ClaimStrategy;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventProcessor;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

 public class SpacesLogRingBufferMgr
     {
         /**
          * Both sizes stay -1 until the constructor reads them from config.
          */
         private int concurrencyFactor = -1;

         private int bufferSize = -1;
         /**
          * The three arrays are parallel: index i holds lane i's disruptor, executor and
          * processor.
          */
         private Disruptor[] disruptors = null;
         private ExecutorService[] executors = null;
         private SpacesLogEventProcessor[] eventProcessors = null;
         private AtomicBoolean shutDown = new AtomicBoolean(false);

         private SpacesLogConfigMBean config = null;
         
         
         //----------------------INSTANCE------------------

        private static SpacesLogRingBufferMgr INSTANCE = null;
        private static SpacesLogRingBufferMgr QFIX_INSTANCE = null;

        /**
         * Runs once at class load. A disabled config leaves its instance null, so callers must
         * null-check getInstance() and getQuickFixInstance().
         */
        static
        {
            if(SpacesLogConfigMBeanC.getInstance().isEnabled())
            {
                INSTANCE = new SpacesLogRingBufferMgr(SpacesLogConfigMBeanC.getInstance());
            }
            if(SpacesQuickFixLogConfigMbeanC.getInstance().isEnabled())
            {
                QFIX_INSTANCE = new SpacesLogRingBufferMgr(SpacesQuickFixLogConfigMbeanC.getInstance());
            }
        }

        private SpacesLogRingBufferMgr(SpacesLogConfigMBean config)
        {
            this.config = config;
            try {
                concurrencyFactor = config.getConcurrencyFactor();
                bufferSize = config.getBufferSize();
                Class<? extends WaitStrategy> waitStrategyClass = config.getWaitStrategyClass();
                Class<? extends ClaimStrategy> claimStrategyClass = config.getClaimStrategyClass();

                disruptors = new Disruptor[concurrencyFactor];
                executors = new ExecutorService[concurrencyFactor];
                eventProcessors = new SpacesLogEventProcessor[concurrencyFactor];

                for(int i = 0; i < concurrencyFactor; i++)
                {

                    EventFactory<SpacesLogEvent> eventFactory = SpacesLogEvent.getEventFactory();

                    // A single-thread executor per lane means each processor runs on exactly one
                    // daemon thread.
                    executors[i] = Executors.newSingleThreadExecutor(new SpacesLogThreadFactory());
                    // The claim strategy is built reflectively through its (int) constructor with
                    // bufferSize, and the wait strategy through its no-arg constructor. A failure
                    // here jumps to the catch below and leaves the remaining lanes unbuilt.
                    Disruptor<SpacesLogEvent> disruptor =
                        new Disruptor<SpacesLogEvent>(eventFactory, executors[i],
                                                      claimStrategyClass.getConstructor(int.class).newInstance(bufferSize),
                                                      waitStrategyClass.newInstance());
                    disruptors[i] = disruptor;

                    // With no dependent sequences, the processor waits only on the ring buffer's
                    // publish cursor.
                    SequenceBarrier sBarrier = disruptor.getRingBuffer().newBarrier(new Sequence[0]);

                    SpacesLogEventProcessor<SpacesLogEvent> processor = new SpacesLogEventProcessor<SpacesLogEvent>(disruptor.getRingBuffer(), sBarrier, i, config);
                    // The custom processor is registered instead of a handler, so
                    // disruptor.start() runs it on this lane's executor.
                    disruptor.handleEventsWith(new EventProcessor[]{processor});
                    eventProcessors[i] = processor;

                    disruptor.start();
                }
                System.out.println("Started RingBuffer Manager for SpacesLog with config:" +config);
            }
            catch (Exception ex)
            {
                // Startup errors are printed and swallowed, so the static block still stores the
                // instance.
                System.err.println("Error while starting up SpacesLog RingBuffer manager exception.");
                ex.printStackTrace();
            }
        }

        public static SpacesLogRingBufferMgr getQuickFixInstance() {
            return QFIX_INSTANCE;
        }

        public static SpacesLogRingBufferMgr getInstance() {
        return INSTANCE;
     }

         public Disruptor<SpacesLogEvent> getDisruptor(int hashcode)
         {
             // Maps any int to a lane. The remainder lies within plus or minus (concurrencyFactor
             // - 1), and abs makes it non-negative; for example, hash -7 with 4 lanes gives -3,
             // then lane 3.
             return disruptors[Math.abs(hashcode % concurrencyFactor)];
         }

         public void stop()
         {
             // Each running lane's stop point is its cursor at this moment, so events published
             // before stop() are still handled. shutdown() then stops the executor taking new
             // tasks while the processor finishes.
             shutDown.set(true);
             for(int i = 0; i < disruptors.length; i++)
             {
                 SpacesLogEventProcessor eventProcessor = eventProcessors[i];
                 if(eventProcessor.isRunning())
                 {
                     Disruptor current = disruptors[i];
                     long publishedSequences = current.getRingBuffer().getCursor();
                     eventProcessor.setStopSequence(publishedSequences);
                     executors[i].shutdown();

                 }
             }
         }

         public boolean isStopped()
         {
             // True only when every processor has left its loop; it returns immediately rather
             // than waiting.
             for(SpacesLogEventProcessor current : eventProcessors)
             {
                 if(current.isRunning())
                 {
                     return false;
                 }
             }
             return true;
         }

         public SpacesLogConfigMBean getConfig()
         {
             return config;
         }

         private static class SpacesLogThreadFactory implements ThreadFactory
         {
             @Override
             public Thread newThread(Runnable runnable)
             {
                 final Thread th = new Thread(runnable);
                 // Daemon threads keep the lanes from blocking JVM exit.
                 th.setDaemon(true);
                 return th;
             }
        }
     }
