/*
 * Runs a message through a linked chain of ProcessorDescriptors, following each descriptor's
 * next(msg) until the message becomes null or the chain ends. Messages that end up carrying errors
 * go to an optional error handler. Every run adds its total time to a shared Metric and writes one
 * metrics log line with per-step microseconds. The start time of the run in progress is kept so
 * that collect can spot a run stuck longer than the alert duration. setParentPath pushes the
 * qualified path down to every descriptor.
 */
package com.galtaren.pipeline;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.pipeline.metrics.Measurable;
import com.galtaren.pipeline.metrics.Metric;
import com.galtaren.pipeline.metrics.MetricsManager;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class Pipeline implements Measurable, FqCapable {
    /**
     * Default blocked-run threshold in seconds, used by the three-argument constructor.
     */
    public static final int PROCESSING_TIME_ALERT_DURATION_SEC = 60;

    public ProcessorDescriptor getErrorHandler() {
        return errorHandler;
    }

    public void setErrorHandler(ProcessorDescriptor errorHandler) {
        this.errorHandler = errorHandler;
    }

    private Log log = LogFactory.getLog(Pipeline.class);
    private Log metricsLog = MetricsManager.metricsLog;
    private ProcessorDescriptor head;
    private String name;
    private String fullName;
    private AtomicInteger numErrors = new AtomicInteger(0);
    private ProcessorDescriptor errorHandler;
    /**
     * Zero means no run is in progress; process sets it to the run's nanoTime start and resets it
     * in finally.
     */
    private AtomicLong currentProcessStartTS = new AtomicLong();
    private final int blockedAlertDuration;
    private PipelineMessage processedMsg; // Cache the current processed message - helps for debugging/alert purpose

    /* Per process metrics */
    protected final Metric metric = new Metric();
    protected String fqname;

    public Pipeline(String name, ProcessorDescriptor head, ProcessorDescriptor errorHandler) {
        this(name, head, errorHandler, PROCESSING_TIME_ALERT_DURATION_SEC);
    }

    public Pipeline(String name, ProcessorDescriptor head, ProcessorDescriptor errorHandler, int processingBlockedAlertDuration) {
        this.name = name;
        // fullName and fqname both start as the plain name until setVariableName or setParentPath
        // change them.
        this.fullName = name;
        this.fqname = name;
        this.head = head;
        this.errorHandler = errorHandler;
        metric.name = name;

        blockedAlertDuration = processingBlockedAlertDuration;
    }

    public String getName() {
        // Returns fullName, which carries the variable suffix once setVariableName has been
        // called, not the value given to setName.
        return fullName;
    }

    public void setName(String name) {
        // Changes only the name used in error and blocked-pipeline log messages; fullName and the
        // metric name are left as they are.
        this.name = name;
    }

    public PipelineMessage process(PipelineMessage msg) {
        ProcessorDescriptor currPtr = head;
        long start = 0;
        long end = 0;
        long duration = 0;
        start = System.nanoTime();
        // prevStart marks where the current step began, so each step's time is the gap since the
        // previous step ended.
        long prevStart = start;
        StringBuilder metricsBuilder = new StringBuilder(256);
        metricsBuilder.append("Event=").append(msg.getEventName()).append(", corelationId=").append(msg.getCorelationId());
        try {
            processedMsg = msg;
            currentProcessStartTS.set(prevStart);
            try {
                // The loop ends when a processor returns null or when next returns null after the
                // last descriptor.
                while (msg != null && currPtr != null) {
                    if (log.isDebugEnabled()) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(">> [").append(fullName).append(".").append(currPtr.getName()).append("], corelationId [").append(msg.corelationId).append("]")
                                .append(" and eventName [").append(msg.eventName).append("]");
                        log.debug(builder.toString());
                    }
                    msg = currPtr.process(msg);

                    //profiles pipeline execution
                    long then = System.nanoTime();
                    // Step time in microseconds: a step ending 2,500,000 ns after the previous one
                    // is logged as "=2500".
                    metricsBuilder.append(", ").append(currPtr.getName()).append("=").append((then - prevStart) / 1000);
                    prevStart = then;

                    if (msg != null) {
                        currPtr = currPtr.next(msg);
                    }
                }
            } catch (Exception e) {
                // msg still holds the input of the failing step, because the assignment from
                // process never completed. The exception is attached there so the error-handling
                // block below sees it.
                if (msg != null)
                    msg.addError(e);
                numErrors.incrementAndGet();
                StringBuilder builder = new StringBuilder();
                builder.append("There was an exception when processing message in pipeline [").append(name).append("] with Message:").append(msg);
                builder.append("\n");
                builder.append("The offending processor was: [").append(currPtr.getName()).append("] and the exception message is: ").append(e.getMessage());
                log.error(builder.toString(), e);
            }
            // Errors come either from the catch above or from processors that added them
            // themselves. With no error handler, the first error is rethrown wrapped in
            // PipelineException, and finally still records the run.
            if (msg != null && msg.hasErrors()) {
                if (errorHandler == null) {
                    throw new PipelineException(msg.getErrors().get(0));
                }
                log.info("Invoking erroHandler: [" + errorHandler.getName() + "] to handle errors during previous pipeline invocation.");
                try {
                    long handlerStart = System.nanoTime();
                    // The handler's processor is called directly, without descriptor timing. Its
                    // elapsed time is stored on the message under the handler's name instead, and
                    // any exception it throws is logged, not rethrown.
                    errorHandler.getProcessor().process(msg);
                    msg.addEventTime(errorHandler.getName(), System.nanoTime() - handlerStart);
                } catch (Exception e) {
                    log.error("There was an exception when handling errors during pipeline processing. Errorhandler is: " + errorHandler.getName(), e);
                }
            }
        } finally {
            // Reset on every exit, including a thrown PipelineException, so collect stops treating
            // the run as in progress.
            currentProcessStartTS.set(0);   // Reset the timestamp

            end = System.nanoTime();
            duration = end - start;
            // The lock keeps totals, counts and min/max consistent when several threads run this
            // pipeline at once.
            synchronized (metric) {
                metric.totalTime += duration;
                metric.eventCount++;
                if (duration < metric.minTime) metric.minTime = duration;
                if (duration > metric.maxTime) metric.maxTime = duration;
                metric.isDirty = true;
            }
            metricsBuilder.append(", timeTaken=").append(duration / 1000).append(" us");
            metricsLog.info(metricsBuilder.toString());
        }
        return msg;
    }

    public void collect(List<Metric> metrics) {
        // With the default of 60, a run that started 61 s ago makes every collect call log a
        // blocked-pipeline error until the run finishes.
        long processTS = currentProcessStartTS.get();
        if (processTS != 0) {
            long diff = System.nanoTime() - processTS;
            long diffSeconds = TimeUnit.SECONDS.convert(diff, TimeUnit.NANOSECONDS);
            // Strictly greater, and TimeUnit.convert truncates, so a run 60.9 s old gives
            // diffSeconds 60 and no alert.
            if (diffSeconds > blockedAlertDuration) {
                notifyProcessBlocked(diffSeconds);
            }
        }
        // The pipeline's metric comes first, then each descriptor's metrics in chain order; an
        // event-based descriptor adds its handler metrics as well.
        metrics.add(metric);
        ProcessorDescriptor curr = head;
        while (curr != null) {
            curr.collect(metrics);
            // Follows the next field directly rather than next(msg), so every linked descriptor is
            // visited.
            curr = curr.next;
        }
    }

    protected void notifyProcessBlocked(long diffSeconds) {
        StringBuilder msg = new StringBuilder("The pipeline is blocked for last ").append(diffSeconds).append(" seconds. Pipeline Name:").append(name).append(". PipelineMessage:").append(processedMsg);
        log.error(msg.toString());
    }

    public void setVariableName(String variableName) {
        // For example, name "orders" with variable "east" gives "orders-east", used as both the
        // display name and the metric name.
        fullName = name + "-" + variableName;
        metric.name = fullName;
    }

    public void getFullName(StringBuilder builder) {
        builder.append(fullName);
    }

    @Override
    public String fqname() {
        return fqname;
    }

    @Override
    public void setParentPath(String path) {
        // For example, path "svc" and fullName "orders-east" give "svc.orders-east", and each
        // descriptor becomes "svc.orders-east.<its name>". Calling setVariableName afterwards does
        // not rebuild these paths.
        fqname = path + "." + fullName;
        ProcessorDescriptor curr = head;
        while (curr != null) {
            curr.setParentPath(fqname);
            curr = curr.next;
        }
    }

}
