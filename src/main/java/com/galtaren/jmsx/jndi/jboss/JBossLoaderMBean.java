/*
 * Management interface of JBossLoader: the two class-name attributes on top of ServiceMBean's
 * standard lifecycle.
 */
package com.galtaren.jmsx.jndi.jboss;

import org.jboss.system.ServiceMBean;

/**
 * The MBean interface for JBossLoader
 *
 */
public interface JBossLoaderMBean extends ServiceMBean {
	
	public void setJNDIInitClassName(String className);
	public String getJNDIInitClassName();
	public void setMBeanClassName(String className);
	public String getMBeanClassName();
}
