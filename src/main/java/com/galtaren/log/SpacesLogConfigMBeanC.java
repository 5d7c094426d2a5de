/*
 * Loads the ring-buffer logging configuration once, during class initialization, from a
 * "SpacesLog" resource bundle found through this class's loader. Each bundle entry is copied into
 * a static Properties. loadProperties then reads each key with its default and resolves the wait
 * and claim strategy class names. getInstance returns that single loaded object, and the setters
 * change only its in-memory fields.
 */
package com.galtaren.log;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.ClaimStrategy;
import com.lmax.disruptor.MultiThreadedClaimStrategy;
import com.lmax.disruptor.WaitStrategy;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class SpacesLogConfigMBeanC implements SpacesLogConfigMBean{
	private Class<? extends WaitStrategy> waitStrategyClass;
	private Class<? extends ClaimStrategy> claimStrategyClass;
	
	private boolean enabled;
	private int concurrencyFactor;
	private String waitStrategy;
	private String claimStrategy;
	private int bufferSize;
	private String threadNamePrefix;
	/**
	 * current is initialized first in textual order. FILENAME is a compile-time constant, so it is
	 * already usable here even though it is declared later.
	 */
	private static SpacesLogConfigMBean current = createInstanceAndLoadProperties();
	private static final String FILENAME = "SpacesLog";
	public static SpacesLogConfigMBean getInstance(){
		return current;
	}
	// No initializer: it would run after current's and drop the loaded properties.
	private static Properties prop;
	private int alertThresholdPercent;
	private static SpacesLogConfigMBeanC createInstanceAndLoadProperties() {

		prop = new Properties();

		SpacesLogConfigMBeanC mbean = new SpacesLogConfigMBeanC();
		
		ResourceBundle bundle = null;
		

		// getBundle throws MissingResourceException when no SpacesLog bundle exists, which makes
		// initialization of this class fail.
		bundle = PropertyResourceBundle.getBundle(FILENAME, Locale.getDefault(), SpacesLogConfigMBeanC.class.getClassLoader());

		if (bundle != null) {
			Enumeration keys = bundle.getKeys();
			String key, val = null;
			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				val = bundle.getString(key);
				prop.setProperty(key, val);
			}
		}
		mbean.loadProperties();
		
		return mbean;
		
	}

	public SpacesLogConfigMBeanC() {
	}

	/**
	 * A value that is not an integer throws NumberFormatException; for example, "4096" returns
	 * 4096 and "2M" throws.
	 */
	public int getIntProperty(String key, int defaultValue) {
		return Integer.parseInt(prop.getProperty(key, Integer.toString(defaultValue)));
	}

	public String getStringProperty(String key, String defaultValue) {
		return prop.getProperty(key, defaultValue);
	}

	/**
	 * Only "yes" or "true", ignoring case, counts as true. Any other value that is present gives
	 * false even when the default is true; for example, "on" gives false.
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String propertyValue = prop.getProperty(key);
		if (propertyValue != null) {
			return "yes".equalsIgnoreCase(propertyValue) || "true".equalsIgnoreCase(propertyValue);
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * This reads from the static prop, so calling it again replaces values set through the setters
	 * with the loaded ones.
	 */
	public void loadProperties(){		
		
		boolean tempSpacesEnabled = getBooleanProperty(ENABLED, DEFAULT_ENABLED);
		if (tempSpacesEnabled != this.enabled) {
			this.enabled = tempSpacesEnabled;
		}

		int tempConcurrencyFactor = getIntProperty(CONCURRENCY_FACTOR, DEFAULT_CONCURRENCY_FACTOR);
		if (tempConcurrencyFactor != this.concurrencyFactor) {
			this.concurrencyFactor = tempConcurrencyFactor;
		}
				
		int tempBufferSize = getIntProperty(BUFFER_SIZE,DEFAULT_BUFFER_SIZE);
		if(tempBufferSize != this.bufferSize)
			this.bufferSize = tempBufferSize;
		String tempWaitStrategy = getStringProperty(WAIT_STRATEGY, DEFAULT_WAIT_STRATEGY);
		if (tempWaitStrategy != this.waitStrategy) {
			this.waitStrategy = tempWaitStrategy;
		}

		String tempThreadNamePrefix = getStringProperty(THREAD_NAME_PREFIX, DEFAULT_THREAD_NAME_PREFIX);
		if(tempThreadNamePrefix != this.threadNamePrefix)
			this.threadNamePrefix = tempThreadNamePrefix;
		
		int tempAlertThresholdPercent = getIntProperty(ALERT_THRESHOLD_PERCENT, DEFAULT_ALERT_THRESHOLD_PERCENT);
		if(tempAlertThresholdPercent != this.alertThresholdPercent)
			this.alertThresholdPercent = tempAlertThresholdPercent;
		
		// waitStrategy must be assigned above, since Class.forName reads the field.
		try {
			this.waitStrategyClass = (Class<? extends WaitStrategy>) Class.forName(this.waitStrategy);
		} catch (ClassNotFoundException e) {
			// An unknown name falls back to BlockingWaitStrategy, not to the default
			// SleepingWaitStrategy.
			this.waitStrategyClass = BlockingWaitStrategy.class;		
		}
		
		String tempClaimStrategy = getStringProperty(CLAIM_STRATEGY, DEFAULT_CLAIM_STRATEGY);
		if (tempClaimStrategy != this.claimStrategy) {
			this.claimStrategy = tempClaimStrategy;
		}
		try {
			this.claimStrategyClass = (Class<? extends ClaimStrategy>) Class.forName(this.claimStrategy);
		} catch (ClassNotFoundException e) {
			// An unknown name falls back to MultiThreadedClaimStrategy, the same class as the
			// default.
			this.claimStrategyClass = MultiThreadedClaimStrategy.class;		
		}
	}
	
    public void setThreadNamePrefix(String threadNamePrefix) {
		this.threadNamePrefix = threadNamePrefix;
	}
	public String getThreadNamePrefix() {
		return threadNamePrefix;
	}
	public Class<? extends WaitStrategy> getWaitStrategyClass() {
		return waitStrategyClass;
	}
	public Class<? extends ClaimStrategy> getClaimStrategyClass() {
		return claimStrategyClass;
	}

	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getWaitStrategy() {
		return waitStrategy;
	}
	/**
	 * Changes only the name; getWaitStrategyClass keeps returning the class resolved by
	 * loadProperties.
	 */
	public void setWaitStrategy(String waitStrategy) {
		this.waitStrategy = waitStrategy;
	}
	public String getClaimStrategy() {
		return claimStrategy;
	}
	/**
	 * Changes only the name; getClaimStrategyClass keeps the class resolved by loadProperties.
	 */
	public void setClaimStrategy(String claimStrategy) {
		this.claimStrategy = claimStrategy;
	}
	public int getBufferSize() {
		return bufferSize;
	}
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
	public int getConcurrencyFactor() {
		return concurrencyFactor;
	}
	public void setConcurrencyFactor(int concurrencyFactor) {
		this.concurrencyFactor = concurrencyFactor;
	}	
	public int getAlertThresholdPercent() {
		return alertThresholdPercent;
	}
	public void setAlertThresholdPercent(int alertThresholdPercent) {
		this.alertThresholdPercent = alertThresholdPercent;
	}

	/**
	 * The thread name prefix and the alert threshold are not included in the output.
	 */
	@Override
	public String toString() {
		return "SpacesLogConfigMBeanC{ " +
				" enabled=" + enabled +
				", waitStrategy=" + waitStrategy +
				", claimStrategy=" + claimStrategy +
				", bufferSize=" + bufferSize +
				", concurrencyFactor=" + concurrencyFactor +
				'}';
	}
}
