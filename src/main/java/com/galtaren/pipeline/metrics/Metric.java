package com.galtaren.pipeline.metrics;

import com.galtaren.pipeline.Tuple;

import java.util.ArrayList;

/**
 * The <tt>Metric</tt> class is a simple container that has
 * fields for storing metric data. The class is generally
 * used as an array that mirrors the steps in a pipeline.<br/><br/>
 * 
 * Each step in the pipeline has its own <tt>Metric</tt> object
 * that stores the metric data while the pipeline executes. The
 * data is stored in aggregated form. A min/max/average time
 * for that pipeline step is computed as well as the total
 * execution time and number of txns that went through the
 * step. This way, a granular history of how much time is
 * spent in each step is available along with the throughput
 * of each step.
 */
public class Metric {
    public String name;
    public boolean isDirty = false;
    /**
     * Starts at Long.MAX_VALUE, as after every reset, so the next recorded event becomes the
     * minimum.
     */
    public long minTime = Long.MAX_VALUE;
    public long maxTime = 0L;
    public long totalTime = 0L;
    public long eventCount = 0L;
    public long droppedEvents = 0L;
    public ArrayList<Tuple<String, Object>> params = null;
    
    /**
     * Outputs the metric data in a structured form.
     * This method writes the data into the given
     * <tt>StringBuilder</tt> object so the caller
     * can control its memory usage. This method
     * also clears the metric data upon completion.
     * 
     * @param b the <tt>StringBuilder</tt> object to reuse
     * @return true if a write operation occurred
     */
    public synchronized boolean toString(StringBuilder b) {
        // A clean metric writes nothing and returns false; the caller uses that to decide on the
        // comma separator.
        if (!isDirty)
            return false;
        
        // report a zero min time if no event was recorded
        if (minTime == Long.MAX_VALUE) {
            minTime = 0;
        }
        
        b.append("[name=").append(name)
         .append(", minTime=").append(minTime/1000)
         .append(", maxTime=").append(maxTime/1000);
        // Times are divided by 1000 with truncation. For example, totalTime=7500 over eventCount=3
        // gives avgTime=2. The guard avoids division by zero.
        if (eventCount > 0) 
            b.append(", avgTime=").append(totalTime/(eventCount*1000));
        else
            b.append(", avgTime=0");
            
        b.append(", totalTime=").append(totalTime/1000)
         .append(", eventCount=").append(eventCount);
        
        // If params is set, then add the key/value pairs to the metric string.
        toParamsString(b);
        
        b.append("]");
        
        // reset metric data
        droppedEvents = 0L;
        eventCount = 0L;
        totalTime = 0L;
        // If no event arrives before the next report, the sentinel check above prints minTime as
        // 0.
        minTime = Long.MAX_VALUE;
        maxTime = 0L;
        isDirty = false;
        return true;
    }
    
    /**
     * Call this function in the child class if
     * it has extra fields that  it wants
     * serialized.
     *
     * Each key/value pair is appended with a
     * leading comma delimiter.
     *
     * @param b
     */
    protected void toParamsString(StringBuilder b) {
        // If params is set, then add the key/value pairs to the metric string.
        if (params != null) {
            for (Tuple<String,Object> p : params) {
                b.append(", ").append(p.first).append("=").append(p.second);
            }
            // Cleared after writing so each key/value pair appears in one report only.
            params.clear();
        }
    }
    
}
