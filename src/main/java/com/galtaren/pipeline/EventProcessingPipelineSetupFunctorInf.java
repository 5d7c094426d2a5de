package com.galtaren.pipeline;

/**
 * When pipeline is used in an event-processing context like service process, an implementation of this
 * interface can be used to build up an EventBasedProcessorDescriptor object.
 */
public interface EventProcessingPipelineSetupFunctorInf extends PipelineSetupFunctor {
    /**
     * Registers the event handlers on the descriptor passed in.
     */
    void setPipelineEventHandlers(EventBasedProcessorDescriptor ebpd);
    void initRequestSerializers();
    /**
     * Returns the descriptor that picks a processor by event name.
     */
    EventBasedProcessorDescriptor getEventHandler();
}
