package com.galtaren.pipeline.queue;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.pipeline.PipelineMessage;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class acts as a mediator between an entity sending messages to a
 * pipeline and the pipeline whose controller accepts the messages from a queue.
 * This class decouples the producers and consumers of a queue.
 * 
 */
public class QueueManager {
	
	private static Log log = LogFactory.getLog(QueueManager.class);
	private static QueueManager queMgr = new QueueManager();
	
	static public QueueManager instance() {
		return queMgr;
	}
	
	/**
	 * One queue per name, shared by all producers and the consumer for that name.
	 */
	private ConcurrentHashMap<String, LinkedBlockingQueue<PipelineMessage>> queues = new ConcurrentHashMap<String, LinkedBlockingQueue<PipelineMessage>>();
	
	public LinkedBlockingQueue<PipelineMessage> getQueue(String name)
			throws QueueNotFoundException {

		// An unknown name throws a runtime exception rather than returning null.
		LinkedBlockingQueue<PipelineMessage> q = queues.get(name);
		if (null == q) {
			throw new QueueNotFoundException(name);
		}

		return q;
	}
	

	/**
	 * Method to register a queue in with the QueueManager. This queue can now be used
	 * to for pushing messages to a pipeline.
	 * 
	 * @param name name of the queue 
	 */
	public Queue<PipelineMessage> setupQueue(String name, int queueSize) {
		LinkedBlockingQueue<PipelineMessage> q = new LinkedBlockingQueue<PipelineMessage>(queueSize);
		// If the name already exists, the existing queue is returned and queueSize is ignored; the
		// new queue is discarded.
		LinkedBlockingQueue<PipelineMessage> q2 = queues.putIfAbsent(name, q);

		//Check if putIfAbsent worked and return the new queue if it did.
		if (q2 == null) {
			log.info("New queue created with name: [" + name + "]. Bounded Queue Size: [" + queueSize + "]");
			q2 = q;
		}
		
		return q2;		

	}

	/**
	 * Method to register a queue in with the QueueManager. This queue can now be used
	 * to for pushing messages to a pipeline. Number of queue size is set to 2.
	 * 
	 * @param name name of the queue 
	 */
	public Queue<PipelineMessage> setupQueue(String name) {
		// With capacity 2, a third pending message cannot be added until the consumer takes one.
		return setupQueue(name, 2);
	}	

	/**
	 * Removes the existing queue based on the given name.
	 * 
	 * @param name
	 */
	public void removeQueue(String name) {
		LinkedBlockingQueue<PipelineMessage> queue = queues.remove(name);
		if (queue != null) {
			log.info("Existing queue removed with name: [" + name + "]. Remaining Queue Size: [" + queue.size() + "]. Clearing the queue.");
			queue.clear();
		}
	}

	public static class QueueNotFoundException extends RuntimeException {
		public QueueNotFoundException(String queueName) {
			super("Queue not found: " + queueName);
		}
	}

	public void clearQueueCache() {
		// Only the name mappings are dropped. Queues already handed out keep their contents and
		// stay usable by their holders.
		queues.clear();
	}	
}
