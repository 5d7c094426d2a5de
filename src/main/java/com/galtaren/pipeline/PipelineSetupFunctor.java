package com.galtaren.pipeline;

/**
 * Builds pipelines and releases objects created while setting them up.
 */
public interface PipelineSetupFunctor {

    /**
     * This method should return a new instance of a pipeline, having a list of processors.
     */
    Pipeline createPipeline();

    /**
     * Gives the implementer an opportunity to free up any objects that were created during processor
     * pipeline setup, if necessary.
     */
    void reclaim(ProcessorDescriptor descriptor);
}
