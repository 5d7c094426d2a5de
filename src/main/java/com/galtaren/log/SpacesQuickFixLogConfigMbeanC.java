/*
 * Builds one shared SpacesLogConfigMBean from the SpacesQuickFixLog resource bundle during class
 * initialization. Every bundle entry is copied into a static Properties, then loadProperties()
 * parses the entries into typed fields, applying defaults for missing keys. The wait and claim
 * strategy names are resolved to classes, falling back to BlockingWaitStrategy and
 * MultiThreadedClaimStrategy when the class is not found. SpacesLogRingBufferMgr and
 * SpacesLogEventProcessor read the getters. The setters change only the in-memory fields, not the
 * stored properties.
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

 public class SpacesQuickFixLogConfigMbeanC implements SpacesLogConfigMBean
     {

         /**
          * Built during class initialization, so the bundle is read once, and any exception thrown
          * while loading fails initialization of this class.
          */
         private static SpacesLogConfigMBean current = createInstanceAndLoadProperties();

         private Class<? extends WaitStrategy> waitStrategyClass;
         private Class<? extends ClaimStrategy> claimStrategyClass;

         private boolean enabled;
         private String waitStrategy;
         private String claimStrategy;
         private int bufferSize;
         private int concurrencyFactor;
         // No initializer: it would run after current's and drop the loaded properties.
         private static Properties prop;
         private String threadNamePrefix;
         private int alertThresholdPercent;

         public static SpacesLogConfigMBean getInstance()
         {
             return current;
         }

         public static String getFileName()
         {
             return "SpacesQuickFixLog";
         }

         private static SpacesQuickFixLogConfigMbeanC createInstanceAndLoadProperties()
         {
             SpacesQuickFixLogConfigMbeanC.prop = new java.util.Properties();
             SpacesQuickFixLogConfigMbeanC mbean = new SpacesQuickFixLogConfigMbeanC();

             ResourceBundle bundle = null;
             // The bundle is looked up for the default locale through SpacesLogConfigMBeanC's
             // class loader. getBundle throws MissingResourceException when no SpacesQuickFixLog
             // bundle is found.
             bundle = PropertyResourceBundle.getBundle(getFileName(), Locale.getDefault(), SpacesLogConfigMBeanC.class
                                                       .getClassLoader());
             if (bundle != null)
             {

                 // Every key, including those inherited from parent bundles, is copied as a string
                 // so the typed getters below can apply their defaults.
                 Enumeration keys = bundle.getKeys();
                 while (keys.hasMoreElements())
                 {
                     String key = (String) keys.nextElement();
                     String val = bundle.getString(key);
                     SpacesQuickFixLogConfigMbeanC.prop.setProperty(key, val);
                 }
             }

             mbean.loadProperties();
             return mbean;
         }

         public int getIntProperty(String key, int defaultValue)
         {
             // A missing key yields the default. A present value must parse as an int: "64" gives
             // 64, while "64k" throws NumberFormatException.
             return Integer.parseInt(prop.getProperty(key, Integer.toString(defaultValue)));
         }

         public String getStringProperty(String key, String defaultValue)
         {
             return prop.getProperty(key, defaultValue);
         }

         public boolean getBooleanProperty(String key, boolean defaultValue)
         {
             // Only "yes" or "true", in any letter case, count as true. Any other present value,
             // such as "1" or "on", gives false rather than the default.
             String propertyValue = prop.getProperty(key);

             if (propertyValue != null)
             {
                 return "yes".equalsIgnoreCase(propertyValue) || "true".equalsIgnoreCase(propertyValue);
             }

             return defaultValue;
         }

         /**
          * Overwrites each field from prop or its default. waitStrategy and claimStrategy must be
          * assigned before their Class.forName lookups, which is why each lookup follows its
          * string.
          */
         public void loadProperties()
         {
             boolean tempSpacesEnabled = getBooleanProperty(ENABLED, DEFAULT_ENABLED);
             if (tempSpacesEnabled != this.enabled)
             {
                 this.enabled = tempSpacesEnabled;
             }

             int tempConcurrencyFactor = getIntProperty(CONCURRENCY_FACTOR, DEFAULT_CONCURRENCY_FACTOR);
             if (tempConcurrencyFactor != this.concurrencyFactor)
             {
                 this.concurrencyFactor = tempConcurrencyFactor;
             }

             int tempBufferSize = getIntProperty(BUFFER_SIZE, DEFAULT_BUFFER_SIZE);
             if (tempBufferSize != this.bufferSize)
             {
                 this.bufferSize = tempBufferSize;
             }
             final String tempWaitStrategy = getStringProperty(WAIT_STRATEGY,
                                                               DEFAULT_WAIT_STRATEGY);
             if (tempWaitStrategy != this.waitStrategy)
             {
                 this.waitStrategy = tempWaitStrategy;
             }
             int tempAlertThresholdPercent = getIntProperty(ALERT_THRESHOLD_PERCENT, DEFAULT_ALERT_THRESHOLD_PERCENT);
            if (tempAlertThresholdPercent != this.alertThresholdPercent)
            {
                this.alertThresholdPercent = tempAlertThresholdPercent;
            }
             try
             {
                 // Resolves the configured fully qualified class name. An unknown name falls back
                 // to BlockingWaitStrategy, and because the cast is unchecked, the class is not
                 // verified to be a WaitStrategy here.
                 this.waitStrategyClass = (Class<? extends WaitStrategy>) Class.forName(this.waitStrategy);
             }
             catch (ClassNotFoundException e)
             {
                 this.waitStrategyClass = BlockingWaitStrategy.class;
             }
             final String tempClaimStrategy = getStringProperty(CLAIM_STRATEGY,
                                                                DEFAULT_CLAIM_STRATEGY);
             if (tempClaimStrategy != this.claimStrategy)
             {
                 this.claimStrategy = tempClaimStrategy;
             }

             final String tempThreadNamePrefix = getStringProperty(THREAD_NAME_PREFIX, DEFAULT_THREAD_NAME_PREFIX);
             if (tempThreadNamePrefix != this.threadNamePrefix)
             {
                 this.threadNamePrefix = tempThreadNamePrefix;
             }

             try
             {
                 // Same resolution for the claim strategy. SpacesLogRingBufferMgr later needs a
                 // public (int) constructor on whichever class is chosen.
                 this.claimStrategyClass = (Class<? extends ClaimStrategy>) Class.forName(this.claimStrategy);
             }
             catch (ClassNotFoundException e)
             {
                 this.claimStrategyClass = MultiThreadedClaimStrategy.class;
             }

         }

         /**
          * SpacesLogEventProcessor reads the prefix once in its constructor, so changing it after
          * the lanes are built does not rename their threads.
          */
         public void setThreadNamePrefix(String threadNamePrefix)
         {
             this.threadNamePrefix = threadNamePrefix;
         }

         @Override
         public String getThreadNamePrefix()
         {
             return threadNamePrefix;
         }


         @Override
         public Class<? extends WaitStrategy> getWaitStrategyClass()
         {
             return waitStrategyClass;
         }

         @Override
         public Class<? extends ClaimStrategy> getClaimStrategyClass()
         {
             return claimStrategyClass;
         }

         @Override
         public boolean isEnabled()
         {
             return enabled;
         }

         /**
          * isEnabled() is read by SpacesLogRingBufferMgr's static block, so changing it afterwards
          * does not create or remove that instance.
          */
         public void setEnabled(boolean enabled)
         {
             this.enabled = enabled;
         }

         @Override
         public String getWaitStrategy()
         {
             return waitStrategy;
         }

         /**
          * Changing the name does not update waitStrategyClass; only loadProperties() resolves it.
          */
         public void setWaitStrategy(String waitStrategy)
         {
             this.waitStrategy = waitStrategy;
         }

         @Override
         public String getClaimStrategy()
         {
             return claimStrategy;
         }

         /**
          * Changing the name does not update claimStrategyClass; only loadProperties() resolves
          * it.
          */
         public void setClaimStrategy(String claimStrategy)
         {
             this.claimStrategy = claimStrategy;
         }

         @Override
         public int getBufferSize()
         {
             return bufferSize;
         }

         /**
          * SpacesLogRingBufferMgr reads bufferSize and concurrencyFactor when it builds its lanes,
          * and each processor reads bufferSize in its constructor.
          */
         public void setBufferSize(int bufferSize)
         {
             this.bufferSize = bufferSize;
         }

         @Override
         public int getConcurrencyFactor()
         {
             return concurrencyFactor;
         }

         public void setConcurrencyFactor(int concurrencyFactor)
         {
             this.concurrencyFactor = concurrencyFactor;
         }

        @Override
        public int getAlertThresholdPercent() {
            return alertThresholdPercent;
        }

        /**
         * Each processor turns this percent of bufferSize into its backlog alert threshold when it
         * is constructed.
         */
        public void setAlertThresholdPercent(int alertThresholdPercent) {
            this.alertThresholdPercent = alertThresholdPercent;
        }

        @Override
         public String toString()
         {
             // Leaves out the strategy classes, thread name prefix and alert threshold.
             return "SpacesQuickFixLogConfigMbeanC {" + " enabled=" + enabled + ", waitStrategy='" + waitStrategy + '\'' +
                    ", claimStrategy='" + claimStrategy + '\'' + ", bufferSize=" + bufferSize +
                    ", concurrencyFactor=" + concurrencyFactor + '}';
         }
    }
