/*
 * Describes one JMS broker's settings as bean properties: user names and passwords, topic prefix,
 * separator and wildcard, and for each of the topic and queue connection factories a class name,
 * JNDI name, reliability flag, pool size and property string. Free-form settings come in families
 * of a single-key getter, a whole-string getter and setter, a key/value setter and a remover, each
 * with a PropertyMap view at the end.
 */
package com.galtaren.jmsx;

import com.galtaren.util.PropertyMap;

public interface JMSBroker
{

	public String getTopicConnectionFactory_userName();
	public String getTopicConnectionFactory_password();
	public String getQueueConnectionFactory_userName();
	public String getQueueConnectionFactory_password();


	public void setTopicConnectionFactory_userName(String name);
	public void setTopicConnectionFactory_password(String password);
	public void setQueueConnectionFactory_userName(String name);
	public void setQueueConnectionFactory_password(String password);

	public void setTopicPrefix(String prefix);
	public void setTopicSeparator(String separator);
	public void setTopicWildcard(String wildcard);

	/**
	 * If an implementation is configured through BeanProperties.applyBeanProperties, each
	 * one-argument setter here maps to a key made by dropping set and lowercasing the next letter,
	 * e.g. setTopicConnectionFactory_poolSize reads topicConnectionFactory_poolSize.
	 */
	public void setTopicConnectionFactory_className(String classname);
	public void setTopicConnectionFactory_jndiName(String topicConnectionFactoryName);
	/**
	 * Under that reflection path a boolean is read with Boolean.valueOf, so any text but true, in
	 * any letter case, gives false rather than an error.
	 */
	public void setTopicConnectionFactory_reliable(boolean reliability);
	/**
	 * Under that path a non-numeric pool size is logged and the setter is not called, so the
	 * previous value stays.
	 */
	public void setTopicConnectionFactory_poolSize(int poolSize);
	public void setTopicConnectionFactory_props(String props);

	public void setQueueConnectionFactory_className(String classname);
	public void setQueueConnectionFactory_jndiName(String queueConnectionFactoryName);
	public void setQueueConnectionFactory_reliable(boolean reliability);
	public void setQueueConnectionFactory_poolSize(int poolSize);
	public void setQueueConnectionFactory_props(String props);

	public void setTopic_className(String className);
	public void setQueue_className(String className);

	public String getTopicPrefix();
	public String getTopicSeparator();
	public String getTopicWildcard();

	public String getTopicConnectionFactory_className();
	public String getTopicConnectionFactory_jndiName();
	public String getQueueConnectionFactory_props();
	public int getQueueConnectionFactory_poolSize();

	public boolean isQueueConnectionFactory_reliable();

	public String getQueueConnectionFactory_jndiName();
	public String getQueueConnectionFactory_className();

	public String getTopicConnectionFactory_props();
	public int getTopicConnectionFactory_poolSize();

	public boolean isTopicConnectionFactory_reliable();

	public String getTopic_className();
	public String getQueue_className();


	/**
	 * setShortName also takes one String, so the reflection lookup would read a shortName key for
	 * it.
	 */
	public void setShortName(String shortName);
	public String getShortName();
	public String getTopicConnectionFactoryProperty(String key);
	public String getTopicConnectionFactoryProperties();
	public void setTopicConnectionFactoryProperties(String props);
	/**
	 * Takes a key and a value, so the reflection lookup, which only calls one-argument setters,
	 * skips it; it is set by direct calls.
	 */
	public void setTopicConnectionFactoryProperty(String key, String value);
	public void removeTopicConnectionFactoryProperty(String key);

	public String getQueueConnectionFactoryProperty(String key);
	public String getQueueConnectionFactoryProperties();
	public void setQueueConnectionFactoryProperties(String props);
	public void setQueueConnectionFactoryProperty(String key, String value);
	public void removeQueueConnectionFactoryProperty(String key);

	public String getBeanProperty(String key);
	public String getBeanProperties();
	public void setBeanProperties(String properties);
	public void setBeanProperty(String key, String value);
	public void removeBeanProperty(String key);

	public String getTopicConnectionFactory_initProperty(String key);
	public String getTopicConnectionFactory_initProperties();
	public void setTopicConnectionFactory_initProperties(String props);
	public void setTopicConnectionFactory_initProperty(String key, String value);
	public void removeTopicConnectionFactory_initProperty(String key);

	public String getQueueConnectionFactory_initProperty(String key);
	public String getQueueConnectionFactory_initProperties();
	public void setQueueConnectionFactory_initProperties(String props);
	public void setQueueConnectionFactory_initProperty(String key, String value);
	public void removeQueueConnectionFactory_initProperty(String key);

	public String getTopicInitProperty(String key);
	public String getTopicInitProperties();
	public void setTopicInitProperties(String props);
	public void setTopicInitProperty(String key, String value);
	public void removeTopicInitProperty(String key);

	public String getQueueInitProperty(String key);
	public String getQueueInitProperties();
	public void setQueueInitProperties(String props);
	public void setQueueInitProperty(String key, String value);
	public void removeQueueInitProperty(String key);

  public PropertyMap getTopicConnectionFactory_initPropsMap();

  public PropertyMap getTopicConnectionFactoryMap();

  /**
   * Its type matches the PropertyMap overload of BeanProperties.applyBeanProperties, which
   * resolves references in each value through XMLConfigLoader before converting it.
   */
  public PropertyMap getBeanPropertiesMap();

  public PropertyMap getQueueConnectionFactory_initPropsMap();

  public PropertyMap getQueueConnectionFactoryMap();

  public PropertyMap getQueueInitPropertiesMap();

  public PropertyMap getTopicInitPropertiesMap();

}
