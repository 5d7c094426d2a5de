package com.galtaren.pipeline.metrics;

/**
 * The <tt>VolatileMetrics</tt> interface defines a marker interface which signifies
 * that its child classes are able to not return the same value each time they
 * are called.  It is meant to notify classes which reference child class instances
 * that they should call this method frequently and not save long-lived references
 * to the underlying data.
 */
public interface VolatileMetrics extends Metrics {

}
