/*
 * Routes each message to a handler chosen by the message's event name, timing each call and
 * counting messages that have no handler. Handlers are registered with setEventHandler, and each
 * gets its own Metric named after its event. process looks the handler up in a concurrent map.
 * collect reports the descriptor's own metric followed by every handler metric. Because the parent
 * is built with no processor, process here does the dispatch itself instead of delegating to the
 * inherited processor.
 */
package com.galtaren.pipeline;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.pipeline.metrics.Metric;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventBasedProcessorDescriptor extends ProcessorDescriptor {
    private static Log log = LogFactory.getLog(EventBasedProcessorDescriptor.class);
    /**
     * Keyed by event name; registering the same name again replaces the earlier handler and starts
     * a fresh metric for it.
     */
    private Map<String, Tuple<Processor, Metric>> eventProcessorMap = new ConcurrentHashMap<>();

    public EventBasedProcessorDescriptor(String name) {
        // There is no single processor, so the inherited processor field stays null and dispatch
        // goes through eventProcessorMap.
        super(name, null);
    }


    public PipelineMessage process(PipelineMessage message) {
        long start = System.nanoTime();
        boolean isDropped = false;
        Tuple<Processor, Metric> processorTuple = null;

        try {
            processorTuple = eventProcessorMap.get(message.getEventName());
            if (processorTuple != null) {
                return processorTuple.first.process(message);
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append("Could not find a Processor for event: [").append(message.getEventName()).append("] with corelationId: [").append(message.getCorelationId()).append("]");
                log.warn(builder.toString());
                isDropped = true;
                return null;
            }
        } finally {
            long duration = System.nanoTime() - start;
            if (processorTuple != null) {
                // The handler's timing is recorded here in finally, so a handler that throws is
                // still counted. The lock on its metric keeps updates from concurrent callers
                // consistent.
                synchronized (processorTuple.second) {
                    if (isDropped) {
                        processorTuple.second.droppedEvents++;
                    }
                    updateMetrics(processorTuple.second, duration);
                }
            } else if (isDropped) {
                // No handler: the drop is counted on this descriptor's own metric.
                synchronized (metric) {
                    metric.droppedEvents++;
                }
            }
        }

    }

    public void setEventHandler(String eventName, Processor handler) {
        Metric m = new Metric();
        m.name = eventName;
        Tuple<Processor, Metric> t = new Tuple<>(handler, m);
        eventProcessorMap.put(eventName, t);
    }

    public void collect(List<Metric> metrics) {
        metrics.add(metric);        // Self metric, followed by one metric per event handler
        Collection<Tuple<Processor, Metric>> processors = eventProcessorMap.values();
        for (Tuple<Processor, Metric> t : processors) {
            metrics.add(t.second);
        }
    }
}
