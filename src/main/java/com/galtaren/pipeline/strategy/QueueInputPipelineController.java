package com.galtaren.pipeline.strategy;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.pipeline.Pipeline;
import com.galtaren.pipeline.PipelineController;
import com.galtaren.pipeline.PipelineMessage;
import com.galtaren.pipeline.PipelineSetupFunctor;
import com.galtaren.pipeline.metrics.MetricsManager;
import com.galtaren.pipeline.queue.QueueManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class acts a controller for pipeline whose inputs are placed onto a
 * queue. This abstracts the pipeline from the producers and the consumers and
 * the calling threads of the producers are decoupled from the consumers.<br />
 * <br />
 * 
 * In order to place messages on a queue, the user must first get a handle to
 * the {@link QueueManager} and then by using the queue name, obtain the
 * required queue handle. Once that is obtained, messages then can be pushed
 * onto the queue. This controller has its own consumer thread which waits on
 * the queue and when messages arrive, it pulls it and pushes it onto the
 * pipeline. The user must ensure that the <tt>name</tt> method parameter passed
 * into the controllers constructor matches the queue's name thats passed in
 * when the user is trying to get a handle to the queue.<br />
 * <br />
 * 
 * 
 * @see QueueManager
 */
public class QueueInputPipelineController implements PipelineController {
	
	private Log log = LogFactory.getLog(QueueInputPipelineController.class);
	
	private volatile boolean shutdown = false;
	private ArrayList<QueueConsumerTask> tasks = new ArrayList<QueueInputPipelineController.QueueConsumerTask>();
	
	private Lock instanceLock = new ReentrantLock();
	private Condition shutdownCondition = instanceLock.newCondition();
	
	/** Constructor.
	 * 
	 * @param setupFunctor
	 * @param queueNames
	 * @param queueLen
	 */
	public QueueInputPipelineController(PipelineSetupFunctor setupFunctor, List<String> queueNames, int queueLen) {

		// Each name gets its own queue, pipeline and consumer thread. A repeated name yields two
		// threads polling the same queue, because setupQueue returns the existing one.
		for (String key: queueNames) {

			// setup up the exchange for tasks
			Queue<PipelineMessage> queue = QueueManager.instance().setupQueue(key, queueLen);
			Pipeline pipeline = setupFunctor.createPipeline();	
			pipeline.setVariableName(key);

			QueueConsumerTask qct = new QueueConsumerTask("Thread-" + key, queue, pipeline);
			tasks.add(qct);
			// The thread starts immediately, before the remaining names are set up.
			qct.start();
			if (log.isInfoEnabled()) {
				log.info("Created QueueConsumerTask for queue: " + key + " with queueLen : " + queueLen);
			}
		}
	}
	
	/**
	 * Returns whether the controller is still alive
	 * 
	 * @return true if shutdown
	 */
	public boolean isShutdown() {
		return shutdown;
	}	
	
	/**
	 * Signals the consumer threads to shut down.
	 */
	public void shutdown() {
		// The flag is set before signalling so consumers woken from the wait exit at once instead
		// of after their 100 ms timeout.
		shutdown = true;
		
		instanceLock.lock();
		try {
			shutdownCondition.signalAll();
		} finally {
			instanceLock.unlock();
		}
	}	
	
	/**
	 * Waits for all the QueueConsumerTask to come to a dead end. This ensures JVM can cleanly shut down by
	 * ensuring that all in-progress messages from the queue of this pipeline are processed and removed from memory.<br>
	 * This should be called after {@link QueueInputPipelineController#shutdown()}
	 */
	public void waitForPipelineToShutdown() {
		
		// Blocks until every consumer exits; called without a prior shutdown, it waits
		// indefinitely while consumers keep polling.
		for (Iterator<QueueConsumerTask> iterator = tasks.iterator(); iterator.hasNext();) {
			Thread t = iterator.next();
			try {
				t.join();
			} catch (InterruptedException e) {
				//ok to ignore here as we are already shutting down
			}
		}
		
		log.info("QueueInputPipelineController has now been shutdown.");
	}
	/**
	 * Returns whether a task is processing an event
	 * 
	 * @param taskIndex
	 * @param time
	 * @param timeUnit
	 * @return boolean
	 */
	public boolean isQueueTaskProcessing(int taskIndex,long time,TimeUnit timeUnit) {
		// taskIndex follows the order of queueNames given to the constructor.
		return tasks.get(taskIndex).isTaskProcessing(time, timeUnit);
	}
	
	@Override
	/**
	 * Will throw an error if someone calls the process method
	 */
	public PipelineMessage process(PipelineMessage message) {
		// Always throws; messages enter only through the queues.
		throw new IllegalAccessError("This controller only consumes messages from a queue.");
	}	
	
	/**
	 * The <tt>QueueConsumerTask</tt> runs as its own
	 * thread, polls messages from a queue and sends
	 * them to the pipeline.
	 * 
	 */
	private class QueueConsumerTask extends Thread {
		Queue<PipelineMessage> queue;
		Pipeline pipeline = null;
		Lock processingLock = new ReentrantLock();
		
		public QueueConsumerTask(String name, Queue<PipelineMessage> queue, Pipeline pipeline) {
			super(name);
			this.queue = queue;
			this.pipeline = pipeline;

		}

		/**
		 * Do not process any new messages from queue if main thread has requested shutdown.
		 * 
		 */
		public void run() {
			int numMsgsProcessed = 0;
			while (!isShutdown()) {
				try {
					// poll does not block. On an empty queue the thread waits up to 100 ms or
					// until shutdown is signalled, so shutdown is noticed within about 100 ms.
					PipelineMessage msg = queue.poll();
					if (null == msg) {
						instanceLock.lock();
						try {
							shutdownCondition.await(100, TimeUnit.MILLISECONDS);
						} finally {
							instanceLock.unlock();
						}						
					} else {
						msg.addEventTime(PipelineMessage.PM_EVENT_PIPELINE_START, System.currentTimeMillis());
						// Held only while the pipeline runs, so isTaskProcessing can detect a
						// message in flight.
						processingLock.lock();
						try {
							numMsgsProcessed++;
							pipeline.process(msg);
						} finally {
							processingLock.unlock();
							// The end time and event log are written even when the pipeline
							// throws; the exception is then caught below.
							msg.addEventTime(PipelineMessage.PM_EVENT_PIPELINE_END, System.currentTimeMillis());
							if (MetricsManager.metricsLog.isInfoEnabled()) {
								StringBuilder metricsInfo = new StringBuilder()
										.append("type=txnEventTimes(ms), ")
										.append("Event=").append(msg.eventName)
										.append(", corelationId=").append(msg.corelationId)
										.append(", ");
								msg.eventTimesString(metricsInfo);
								
								MetricsManager.metricsLog.info(metricsInfo.toString());
							}

						}
					}
				} catch (Exception e) {
					// A failing message is dropped and the loop continues with the next one.
					log.error("There was an error while processing message for pipeline: " + pipeline.getName());
				}
			}
			
			//Unregister this pipeline from Metrics system
			MetricsManager.instance().unregister(pipeline);
			// Reached only after shutdown; messages still in the queue are left unprocessed and
			// counted in this line.
			log.info("QueueConsumerTask for pipeline: " + pipeline.getName() + " is now shutdown after processing [" + numMsgsProcessed + "] messages. There are still: [" + queue.size() + "] messages left in the queue.");
		}
		/*
		 * Tries to lock the processing event and returns true
		 * if the task is still processing
		 * 
		 */
		public boolean isTaskProcessing(long time,TimeUnit timeUnit) {
			// Defaults to true, so a timeout or an interrupted wait reports the task as still
			// processing.
			boolean result = true;
			try {
				// Waits up to the given time; the lock is released at once if acquired, so this
				// check never blocks processing afterwards.
				if(processingLock.tryLock(time, timeUnit)) {
					result = false;
					processingLock.unlock();
				}
			} catch (InterruptedException e) {
				// we are shutting down ignore
			}
			return result;
		}
	}
}
