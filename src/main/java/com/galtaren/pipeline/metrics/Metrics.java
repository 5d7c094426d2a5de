package com.galtaren.pipeline.metrics;

/**
 * The <tt>Metrics</tt> interface defines a general contract for specifying custom
 * log based data collection. During its instantiation, any class that wants to register
 * can do so with the <tt>MetricsManager</tt>. This interface defines the contract
 * between the child class and the <tt>MetricsManager</tt>. During initialization,
 * the child class will be instantiated and registered with <tt>MetricsManager</tt>.
 * The <tt>MetricsManager</tt> will obtain the reference of the child class and
 * hand it back to each iteration so that the child class can do its work.
 */
public interface Metrics {
    /**
     * Called once per collection pass while the manager's lock is held. An empty result is not
     * logged, and a null result would throw and abort that pass.
     */
    public StringBuilder report();
}
