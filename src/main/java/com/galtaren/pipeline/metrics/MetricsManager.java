package com.galtaren.pipeline.metrics;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.util.collections.ConcurrentHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The <tt>MetricsManager</tt> is a singleton class used to monitor and
 * record data about the performance of the application.
 * This is generally used to track the update rates in each pipeline.<br/>
 * <br/>
 * 
 * Each pipeline that completes a processing step will increment a counter.
 * During a periodic timer, this data will be logged along with the the number of
 * successful messages processed in that amount of time.
 * 
 */
public class MetricsManager {
	
	static public String METRICS_CATEGORY = "com.galtaren.metrics";
	static public Log metricsLog = LogFactory.getLog(METRICS_CATEGORY);
	
	/**
	 * Milliseconds, used as the await timeout before each collection pass; for example, 30000
	 * gives one report every 30 seconds.
	 */
	private int timerInterval = (30*1000); // 30 seconds default
	private Log log = LogFactory.getLog(MetricsManager.class);
	private static MetricsManager instance = new MetricsManager();
	/**
	 * Plain HashSet: every read and write must hold instanceLock, including iteration in
	 * collectMetrics.
	 */
	private Set<Measurable> callbacks = new HashSet<Measurable>(50);
	private Lock instanceLock = new ReentrantLock();
	private boolean isShutdown = false;
	private MetricsTimerTask collectionThread = null;
	private Condition waitForTimer = instanceLock.newCondition();
    /**
     * Used as a concurrent set; the value is a placeholder, so registering the same Metrics twice
     * is a no-op.
     */
    private ConcurrentHashMap<Metrics, Object> metricsCallbacks = new ConcurrentHashMap<Metrics, Object>();
	
	/**
	 * <tt>MetricsManager</tt> is a singleton class.
	 * It should only be instantiated thru <tt>instance</tt>.
	 */
	private MetricsManager() {
	}

    static public MetricsManager instance() {
        return instance;
    }

    /**
     * Rebuilt on every collection pass, so it holds only the reports logged in the most recent
     * pass.
     */
    private ConcurrentHashSet metricsCallbacksInfo = new ConcurrentHashSet();

    /**
     * Returns information about the registered MetricsCollectors. This can be used to diagnose whether
     * classes properly deregistered themselves from this subsystem when they shutdown and is very
     * helpful in identifying memory leaks.
     *
     * The actual object returned contains StringBuilder objects so the returned data must not be changed.
     */
    public Set getMetricsInfo() {
        return Collections.unmodifiableSet(metricsCallbacksInfo);
    }

    /**
	 * Gets the interval of the timer that writes the
	 * data to the log file.
	 */
	public int getTimerInterval() {
		return timerInterval;
	}
	
	/**
	 * Sets the interval of the timer that writes the
	 * data to the log file.
	 * 
	 * @param timerInterval in milliseconds
	 */
	public void setTimerInterval(int timerInterval) {
		this.timerInterval = timerInterval;
	}
	
	/**
	 * Starts the timer thread to collect the metrics
	 */
	public synchronized void start() {
		// Only the first call creates the thread. After stop the field stays set, so a later start
		// does not restart collection.
		if (collectionThread==null) {
			collectionThread = new MetricsTimerTask();
			Thread t = new Thread(collectionThread, "MM");
			t.start();
		}
	}

    /**
     * Stops the metrics from being calculated. There
     * is no way to restart the timer, once stopped.
     */
	public synchronized void stop() {
		if (isShutdown) {
			return;
		}
		
		// The flag is set before signalling so the woken timer thread sees it and exits without
		// one more collection.
		isShutdown = true;
		instanceLock.lock();
		try {
			waitForTimer.signal();
		} finally {
			instanceLock.unlock();
		}
	}
	
	/**
	 * Registers an object that will have its metrics
	 * data collected during an interval.
	 */
	public void register(Measurable target) {
		instanceLock.lock();
		try {
			callbacks.add(target);
		} finally {
			instanceLock.unlock();
		}
	}
	
	/**
	 * Unregisters an object from having its metrics
	 * data collected.
	 */
	public boolean unregister(Measurable target) {
		instanceLock.lock();
		try {
			return(callbacks.remove(target));
		} finally {
			instanceLock.unlock();
		}
	}

    /**
     * Registers object that will have its metric data collected during an interval.
     * 
     * @param metrics
     */
    public void register(Metrics metrics) {
        metricsCallbacks.putIfAbsent(metrics, new Object());
    }

    /**
     * Registers object that will have its metric data collected during an interval.
     * 
     * @param proxy
     */
    public void register(MetricsProxy proxy) {
        register(proxy.getMetrics());
    }

    /**
     * Unregisters object that will have its metric data collected during an interval.
     * 
     * @param metrics
     */
    public void unregister(Metrics metrics) {
        metricsCallbacks.remove(metrics);
    }

    /**
     * Unregisters object that will have its metric data collected during an interval.
     * 
     * @param proxy
     */
    public void unregister(MetricsProxy proxy) {
        unregister(proxy.getMetrics());
    }    
    

	/**
	 * Executes the periodic collection process.
	 * This function will be called during the timer expiration.
	 */
	private void collectMetrics() {
		// One list shared by all Measurable targets; it is cleared after each target so entries
		// never carry over.
		ArrayList<Metric> metrics = new ArrayList<Metric>();
		
		// keep this in the lock or '.clear()' calls will
		// not be correctly concurrent
		instanceLock.lock();
		long start = System.nanoTime();
        
        // Cleared before the loop so stale reports from unregistered Metrics objects do not
        // linger.
        metricsCallbacksInfo.clear();
		
		try {
            // NOTE: Metrics collection Step ONE. This will collect only flat, unstructured metrics reports.
            for (Iterator<Metrics> metricIterator = metricsCallbacks.keySet().iterator(); metricIterator.hasNext();) {
                Metrics m = metricIterator.next();
                StringBuilder metricsContent = m.report();
                // Empty reports are neither logged nor kept for getMetricsInfo.
                if(metricsContent.length() != 0) {
                    metricsCallbacksInfo.add(metricsContent);
                    metricsLog.info(metricsContent.toString());
                }
            }
			for (Measurable target : callbacks) {
                // NOTE: Metrics collection Step TWO. This will collect only structure metrics reports.
				// collect the metric data
				target.collect(metrics);
				
				// write the data to the log file
				StringBuilder b = new StringBuilder(2*1024);
				boolean dirty = false;
				// A separator is written before a metric only when the previous metric produced
				// output.
				for (int i=0;i<metrics.size();i++) {
					Metric m = metrics.get(i);
					if (dirty) {
						b.append(", ");
					}
					dirty = m.toString(b);
				}
				if (b.length() > 0) {
					metricsLog.info(b.toString());
				}	
				// Metric data was already reset by toString; clearing here only empties the shared
				// list.
				metrics.clear();
			}
		} finally {
			instanceLock.unlock();
			// The duration line is logged even when a callback throws; the exception still reaches
			// the timer loop, which logs it and continues.
			long end = System.nanoTime();
			StringBuilder b = new StringBuilder();
			b.append("name=metricscollection, duration=").append((end-start)/1000)
			 .append(" micros");
			
			metricsLog.info(b.toString());
		}
	}
	
	/**
	 * Executable object that is called during 
	 * each timer interval
	 */
	private class MetricsTimerTask implements Runnable {

		@Override
		public void run() {
			while (!isShutdown) {
                try {
                    // wait for the timer
                    instanceLock.lock();
                    try {
                        // Returns on timeout or on the stop signal; both paths re-check isShutdown
                        // below.
                        waitForTimer.await(timerInterval, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // we expect to be timed out
                    } finally {
                        instanceLock.unlock();
                    }

                    // Re-checked so a stop during the wait skips the collection pass.
                    if (!isShutdown)
                        collectMetrics();
                } catch (Exception e) {
                    // log and continue with the next iteration
                    log.error("Unknown exception when collecting metrics: " + e.getMessage(), e);
                }

			}
			
			log.info("MetricsManager has been shutdown. No more metrics will be reported!");
		}
	}

}
