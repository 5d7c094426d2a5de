/*
 * Runs each message on the caller's thread through a pipeline borrowed from a pool. The pool
 * builds new pipelines through the inner bridge, which wraps the setup functor. The borrowed
 * pipeline goes back to the pool once processing ends, even when processing throws.
 */
package com.galtaren.pipeline.strategy;

import com.galtaren.pipeline.Pipeline;
import com.galtaren.pipeline.PipelineController;
import com.galtaren.pipeline.PipelineMessage;
import com.galtaren.pipeline.PipelineSetupFunctor;
import com.galtaren.pool.ArrayListObjectPool;
import com.galtaren.pool.PoolFactory;

import java.util.concurrent.atomic.AtomicInteger;

public class SyncPipelineController implements PipelineController {
	
	PipelineSetupFunctor setupFunctor;
	ArrayListObjectPool<Pipeline> pipelinePool = null;
	
	public SyncPipelineController(PipelineSetupFunctor setupFunctor, int initialPoolSize) {
		this.setupFunctor = setupFunctor;
		pipelinePool = new ArrayListObjectPool<Pipeline>(new SetupFunctorToFactoryBridge(), initialPoolSize);
	}
	
	public SyncPipelineController(PipelineSetupFunctor setupFunctor) {
		this(setupFunctor, 10);
	}
	
	@Override
	public PipelineMessage process(PipelineMessage message) {
		Pipeline p = null;
		try {
			p = pipelinePool.syncBorrowObject();
			message = p.process(message);
		} finally {
			// p stays null when the borrow itself fails, and then there is nothing to return.
			if (p != null) {
				pipelinePool.syncReturnObject(p);
			}
		}
		return message;
	}

	private class SetupFunctorToFactoryBridge implements PoolFactory<Pipeline> {
		
		AtomicInteger counter = new AtomicInteger(0);

		@Override
		public Pipeline make() {
			Pipeline p = setupFunctor.createPipeline();
			// Each new pipeline takes the next counter value as its variable name, so the first is
			// "1" and the second "2".
			p.setVariableName(Integer.toString(counter.incrementAndGet()));
			return p;
		}

		@Override
		public void recycle(Pipeline pooled) {
		}
	}

	public void shutdown() {
		pipelinePool.destroy();
	}
}
