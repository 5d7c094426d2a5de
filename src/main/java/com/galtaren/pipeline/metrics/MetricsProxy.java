package com.galtaren.pipeline.metrics;

/**
 * The <tt>MetricsProxy</tt> interface adds a level of indirection
 * when using {@link VolatileMetrics} classes.  
 */
public interface MetricsProxy {
	
	/**
	 * If using a paired set of VolatileMetrics for objects whose metric
	 * values cannot be reset easily, this function can be used
	 * to swap the "active" set of metrics for the "old" set of metrics.
	 *
	 * This function assumes that there is a delay between resetting metrics
	 * (aka - delay between MetricsManager's reporting intervals.)
	 * The assumption is that the "active" metrics - the metric instance now being
	 * updated with information - is being put into the data structure that is 
	 * being reported to MetricsManager.  On every interval - {@code MetricsManager.setTimerInterval()} -
	 * the <tt>MetricsManager</tt> will call the {@link VolatileMetrics#report()} method,
	 * which generates the log message.
	 * 
	 * This function allows a second metrics instance of the same {@link VolatileMetrics}
	 * interface to be used by swapping the current active instance for another.  
	 * 
	 * This call will cause the implementing class to start using the inactive metric
	 * and the "active" metric array will be invalid.
	 */
	public void swapMetrics();	
	
	
	/**
	 * Returns the current {@link VolatileMetrics} instance
	 * being used.  Because volatile metric classes have internal
	 * state and are long-lived, it is possible that the metric
	 * returned becomes out-of-date with the implementing class.
	 *
	 * To guard against this, a reference to the metric should
	 * be stored only for the lifetime of the reporting interval.
	 *
	 * @return current metric	 
	 */
	public VolatileMetrics getMetrics();
   
}
