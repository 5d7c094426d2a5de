package com.galtaren.pipeline.metrics;

import java.util.List;

/**
 * The <tt>Measurable</tt> object represents a metrics
 * source whose metrics should be reported at a set periodic
 * interval.<br/><br/>
 * 
 * The responsibility of this class is only to collect
 * the metrics. It is upto the <tt>MetricsManager</tt>
 * to report it in a standard format.
 * 
 *  @see MetricsManager
 */
public interface Measurable {

    /**
     * The collection method is called with the structure
     * to store the metric data. Multiple measurable objects
     * may be called and the same list is reused for each of
     * them. The <tt>MetricsManager</tt> writes the collected
     * metric data to the log before the next <tt>Measurable</tt>
     * object is called.<br/><br/>
     * 
     * <tt>metrics</tt> is a list of the metrics objects that
     * are being tracked for this context. Each <tt>Metric</tt>
     * added here is written out with
     * <tt>Metric.toString(StringBuilder)</tt>, which also resets
     * its data. The caller clears the list after collecting
     * the metrics.
     * 
     * @param metrics a list for storing the metrics
     * 
     * @see Metric#toString(StringBuilder)
     */
	public void collect(List<Metric> metrics);
}
