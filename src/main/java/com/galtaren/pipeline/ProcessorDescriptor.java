/*
 * Wraps one Processor as a node in a singly linked pipeline chain, timing every call into its own
 * Metric and carrying a name and a qualified path. Subclasses can override next(message) to pick
 * the following node per message, and can reuse updateMetrics for other metrics.
 */
package com.galtaren.pipeline;

import com.galtaren.pipeline.metrics.Measurable;
import com.galtaren.pipeline.metrics.Metric;

import java.util.List;

public class ProcessorDescriptor implements Measurable, FqCapable {
    protected Processor processor;
    protected String name;
    protected Metric metric = new Metric();
    protected ProcessorDescriptor next = null;
    protected String fqname;

    public ProcessorDescriptor(String name, Processor processor) {
        this.name = name;
        this.processor = processor;
        metric.name = name;
    }

    public Processor getProcessor() {
        return processor;
    }

    public ProcessorDescriptor next(PipelineMessage message) {
        return next;
    }

    /**
     * Returns the argument so chains can be built as a.setNext(b).setNext(c).
     */
    public ProcessorDescriptor setNext(ProcessorDescriptor nextProcessor) {
        next = nextProcessor;
        return nextProcessor;
    }

    public PipelineMessage process(PipelineMessage message) {
        long start = System.nanoTime();
        try {
            // Timing is recorded in finally, so a processor that throws still counts as an event.
            return processor.process(message);
        } finally {
            long duration = System.nanoTime() - start;
            synchronized (metric) {
                updateMetrics(duration);
            }
        }
    }

    protected void updateMetrics(long duration) {
        updateMetrics(metric, duration);
    }

    /**
     * Callers hold m's lock: process synchronizes on metric, and the event-based descriptor
     * synchronizes on the handler's metric before calling this.
     */
    protected void updateMetrics(Metric m, long duration) {
        m.totalTime += duration;
        m.eventCount++;
        if (duration < m.minTime) {
            m.minTime = duration;
        }
        if (duration > m.maxTime) {
            m.maxTime = duration;
        }
        m.isDirty = true;
    }

    public String getName() {
        return name;
    }

    public void collect(List<Metric> metrics) {
        metrics.add(metric);
    }


    @Override
    public String fqname() {
        return fqname;
    }

    @Override
    public void setParentPath(String path) {
        this.fqname = path + "." + name;
    }
}
