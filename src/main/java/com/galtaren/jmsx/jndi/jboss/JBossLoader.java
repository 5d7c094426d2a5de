/*
 * JBoss service whose start step makes sure a loader class name has been set and tries to load a
 * second class by name, falling back to a default name and only warning if loading fails. It then
 * reflectively calls the loader class's no-argument static getInstance, casts the result to
 * JMSJNDILoader and calls registerWithJNDI. Its stop step reflectively creates a shutdown task and
 * calls its shutdown method, logging any failure as a warning. Both class names have to be set
 * through the setters before JBoss starts the service.
 */
package com.galtaren.jmsx.jndi.jboss;

import com.galtaren.jmsx.jndi.JMSJNDILoader;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.io.Serializable;
import java.lang.reflect.Method;

import org.jboss.system.ServiceMBeanSupport;

/**
 * JBoss service that loads the configured JNDI loader class and registers it with JNDI.
 *
 */
public class JBossLoader extends ServiceMBeanSupport implements JBossLoaderMBean, Serializable {
	protected String jndiInitClassName;
	protected String mBeanClassName;
	
	/**
	 * Built with getClass(), so a subclass logs under its own class name.
	 */
	protected Log log = LogFactory.getLog(getClass());
	
	/* (non-Javadoc)
	 * @see com.galtaren.jmsx.jndi.jboss.JBossLoaderMBean#setJNDIInitClassName(java.lang.String)
	 */
	public void setJNDIInitClassName(String className) {
		jndiInitClassName = className;
	}

	/* (non-Javadoc)
	 * @see com.galtaren.jmsx.jndi.jboss.JBossLoaderMBean#getJNDIInitClassName()
	 */
	public String getJNDIInitClassName() {
		return jndiInitClassName;
	}
	
	/* (non-Javadoc)
	 * @see com.galtaren.jmsx.jndi.jboss.JBossLoaderMBean#setMBeanClassName(java.lang.String)
	 */
	public void setMBeanClassName(String className) {
		mBeanClassName = className;
	}

	/* (non-Javadoc)
	 * @see com.galtaren.jmsx.jndi.jboss.JBossLoaderMBean#getMBeanClassName()
	 */
	public String getMBeanClassName() {
		return mBeanClassName;
	}
	
	/* (non-Javadoc)
	 * @see org.jboss.system.ServiceMBeanSupport#startService()
	 */
	@Override
	protected void startService() throws Exception {
		super.startService();

		// Checked before anything is loaded, so a missing name fails the start without side
		// effects.
		if (jndiInitClassName == null)
			throw new IllegalArgumentException("JNDI Loader Class Name cannot be null");
		
		try {
			// The default is written back into the field, so getMBeanClassName returns it after
			// start.
			if( mBeanClassName == null ) {
				mBeanClassName = "com.galtaren.jmsx.JMSDBMBeanC";
			}
			// Class.forName also runs the class's static initialisation; an exception here is only
			// logged, and start goes on to the JNDI registration.
			Class.forName(mBeanClassName);
		} catch (Exception e) {
			log.warn("JL.startService : Error loading class : " + mBeanClassName);
		}
		
		// Unlike the step above, any failure from here on (class not found, no getInstance method,
		// a result that is not a JMSJNDILoader) propagates out of startService and fails the
		// start.
		Class jndiInitClass = Class.forName(jndiInitClassName);
		Method m = jndiInitClass.getMethod("getInstance");
		// Passing null as the target works only because getInstance must be static.
		JMSJNDILoader jndiLoader = (JMSJNDILoader)m.invoke(null);
		jndiLoader.registerWithJNDI();
		if( log.isDebugEnabled() )
			log.debug("JL.startService : JNDI registeration completed");
	}
	
	protected void stopService() {
		stopDBService();
	}
	
	// Shuts down the DBService.
		protected void stopDBService() {
			// Every exception is caught, so stopping the service always completes even when the
			// task is absent or its shutdown fails.
			try {
				Class dbServiceClass = Class.forName("com.galtaren.dbservice.DBServiceShutdownTask");
				Object dbService = dbServiceClass.newInstance();
				Method stopMethod = dbServiceClass.getMethod("shutdown");
				stopMethod.invoke(dbService);
			}
			catch (ClassNotFoundException cnf) {
				log.warn("JL.stopDBService : Unable to load DBServiceShutdownTask class. Skipping DBService.shutdown() call.");
			}
			catch (Exception e) {
				log.warn("JL.stopDBService : Error when stopping DBService: " + e.getMessage(), e);
			}
		}


}
