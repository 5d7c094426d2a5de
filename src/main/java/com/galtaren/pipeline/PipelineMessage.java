/*
 * Carries one event through a pipeline. It holds the event name, correlation id and source, an
 * ordered map of named timings, and a list of errors. Processors and Pipeline add those errors,
 * and they trigger error handling. The timings can be written as "key=value, " text and parsed
 * back with setEventTimes.
 */
package com.galtaren.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PipelineMessage {
    public static final String PM_EVENT_PIPELINE_START = "Pipeline.Start";
    public static final String PM_EVENT_PIPELINE_END = "Pipeline.End";

    /**
     * Insertion order is kept so timings print in the order recorded; adding a key again
     * overwrites its value without moving it.
     */
    protected Map<String, Long> eventTimes = new LinkedHashMap<>();
    protected ArrayList<Exception> errors = new ArrayList<>();

    public String corelationId;
    public String eventName;
    public String source;

    public String getCorelationId() {
        return corelationId;
    }

    public void setCorelationId(String corelationId) {
        this.corelationId = corelationId;
    }

    public void getEventTimes(ArrayList<Tuple<String, Long>> times) {
        for (Map.Entry<String, Long> entry : eventTimes.entrySet()) {
            times.add(new Tuple(entry.getKey(), entry.getValue()));
        }
    }

    public void addEventTimes(Map<String, Long> times) {
        eventTimes.putAll(times);
    }

    public void addEventTime(String event, long time) {
        eventTimes.put(event, time);
    }

    public void eventTimesString(StringBuilder builder) {
        for (Map.Entry<String, Long> et : eventTimes.entrySet()) {
            builder.append(et.getKey()).append("=").append(et.getValue()).append(", ");
        }
    }

    public void setEventTimes(String serialized) {
        // Parses the eventTimesString format: "A=12, B=40, " yields A→12 and B→40. Pieces without
        // exactly one '=' are skipped, while a non-numeric value throws NumberFormatException.
        String[] events = serialized.split(", ");
        for (String event : events) {
            String[] eventTimeTuple = event.split("=");
            if (eventTimeTuple.length == 2)
                addEventTime(eventTimeTuple[0], Long.parseLong(eventTimeTuple[1]));
        }
    }

    public boolean hasErrors() {
        return errors.size() > 0;
    }

    public void addError(Exception e) {
        errors.add(e);
    }

    /**
     * Returns the live list, so changes made by callers affect hasErrors.
     */
    public ArrayList<Exception> getErrors() {
        return errors;
    }

    public void clearErrors() {
        errors.clear();
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public PipelineMessage createFrom(PipelineMessage source) {
        PipelineMessage pmsg = new PipelineMessage();
        // The new message shares the source's timing map rather than copying it, so timings added
        // to either message appear in both; all other fields start empty.
        pmsg.eventTimes = source.eventTimes;
        return pmsg;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PipelineMessage");
        sb.append("{corelationId='").append(corelationId).append('\'');
        sb.append(", eventName='").append(eventName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
