/*
 * Names the properties that configure ring-buffer logging, their defaults and the getters a
 * configuration object exposes. Every key is "Integral.Log.Spaces." plus a suffix, for example
 * "Integral.Log.Spaces.bufferSize".
 */
package com.galtaren.log;

import com.lmax.disruptor.ClaimStrategy;
import com.lmax.disruptor.WaitStrategy;

public interface SpacesLogConfigMBean {
	
        public static final String SPACESLOG_PREFIX = "Integral.Log.Spaces";
	
	public static final String CONCURRENCY_FACTOR = SPACESLOG_PREFIX + ".concurrencyFactor";
	/** Class name of the disruptor wait strategy. */
	public static final String WAIT_STRATEGY = SPACESLOG_PREFIX + ".waitStrategy";
	/** Class name of the disruptor claim strategy. */
	public static final String CLAIM_STRATEGY = SPACESLOG_PREFIX + ".claimStrategy";
	public static final String BUFFER_SIZE = SPACESLOG_PREFIX + ".bufferSize" ;

	/**
	 * The suffix is ".enable", not ".enabled".
	 */
	public static final String ENABLED = SPACESLOG_PREFIX + ".enable";
	
	public static final String THREAD_NAME_PREFIX = SPACESLOG_PREFIX + ".threadNamePrefix";

	public static final String ALERT_THRESHOLD_PERCENT = SPACESLOG_PREFIX + ".alertThresholdPercent";
	
	public static final boolean DEFAULT_ENABLED = false;
	/**
	 * 2 * 1024 * 1024 = 2,097,152 slots, a power of two as disruptor ring sizes must be.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 1024 * 1024 * 2;
	public static final int DEFAULT_CONCURRENCY_FACTOR = 1;
	public static final String DEFAULT_WAIT_STRATEGY = "com.lmax.disruptor.SleepingWaitStrategy";
	public static final String DEFAULT_CLAIM_STRATEGY = "com.lmax.disruptor.MultiThreadedClaimStrategy";
	public static final String DEFAULT_THREAD_NAME_PREFIX = "SpacesLogEP-";
	public static final int DEFAULT_ALERT_THRESHOLD_PERCENT = 60;
	
	public abstract boolean isEnabled();
	public abstract int getBufferSize();
	public abstract int getAlertThresholdPercent();
	public abstract int getConcurrencyFactor();
	/**
	 * These return classes resolved from the configured names; the String getters below return the
	 * names as configured.
	 */
	public abstract Class<? extends WaitStrategy> getWaitStrategyClass();
	public abstract Class<? extends ClaimStrategy> getClaimStrategyClass();
	
	public abstract String getWaitStrategy();
	public abstract String getClaimStrategy();
	public abstract String getThreadNamePrefix();
	
}
