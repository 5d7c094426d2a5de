/*
 * Holds one broker's configuration as bean properties: a short name, topic naming settings, and
 * for the topic and queue connection factories a class name, credentials, JNDI name, reliability
 * flag, pool size and two property strings, plus class names and init strings for topics and
 * queues and a general bean property string. Each property string has a PropertyMap twin.
 * Whole-string setters such as setTopicConnectionFactoryProperties store the text and pass it to
 * the map's setProperties, while per-key setters and removers edit the map and then rebuild the
 * text from its toString(). Other accessors just store or return a field.
 */
package com.galtaren.jmsx.xml;

import com.galtaren.jmsx.JMSBroker;
import com.galtaren.util.PropertyMap;

public class JMSXMLBrokerC
implements JMSBroker
 {
	private String shortName; 
	private String topicPrefix;
	private String topicSeparator;
	private String topicWildcard;
	
	/**
	 * Scalar topic connection factory settings are held exactly as given; no setter checks them,
	 * so null, empty or negative values are kept.
	 */
	private String topicConnectionFactory_className;
	private String topicConnectionFactory_userName;
	private String topicConnectionFactory_password;
	private String topicConnectionFactory_jndiName;
	/**
	 * Defaults to false, and poolSize to 0, until their setters run.
	 */
	private boolean topicConnectionFactory_reliable;
	private int topicConnectionFactory_poolSize;
	/**
	 * Text form of topicConnectionFactory_propsMap. The per-key methods rewrite it from the map,
	 * while setTopicConnectionFactory_props replaces it without touching the map.
	 */
	private String topicConnectionFactory_props;
	/**
	 * Text form of topicConnectionFactory_initPropsMap; it has no plain setter, so it changes only
	 * through the init property methods.
	 */
	private String topicConnectionFactory_initProps;
	
	/**
	 * Queue connection factory settings mirror the topic group one for one, with the same
	 * defaults.
	 */
	private String queueConnectionFactory_className;
	private String queueConnectionFactory_userName;
	private String queueConnectionFactory_password;
	private String queueConnectionFactory_jndiName;
	private boolean queueConnectionFactory_reliable;
	private int queueConnectionFactory_poolSize;
	/**
	 * Text form of queueConnectionFactory_propsMap; setQueueConnectionFactory_props replaces it
	 * without touching the map.
	 */
	private String queueConnectionFactory_props;
	private String queueConnectionFactory_initProps;
	
	/**
	 * Topic class name and init string; the init string follows topic_initPropsMap through the
	 * init property methods.
	 */
	private String topic_className;
	private String topic_initProps;

	private String queue_className;
	private String queue_initProps;
	
	/**
	 * Text form of beanProperties_propsMap, kept in step by the bean property methods.
	 */
	private String beanProperties;
	
	/**
	 * Each map is created empty along with the object, so per-key getters, setters and removers
	 * can be called before any whole-string setter without a null map.
	 */
	private PropertyMap queueConnectionFactory_initPropsMap = new PropertyMap();
	private PropertyMap topicConnectionFactory_initPropsMap = new PropertyMap();
	
	private PropertyMap topicConnectionFactory_propsMap = new PropertyMap();
	private PropertyMap queueConnectionFactory_propsMap = new PropertyMap();
	
	private PropertyMap topic_initPropsMap = new PropertyMap();
	private PropertyMap queue_initPropsMap = new PropertyMap();
	
	private PropertyMap beanProperties_propsMap = new PropertyMap();
	
	/**
	 * Credentials are returned as stored, including null when never set.
	 */
	public String getTopicConnectionFactory_userName()
	{
		return this.topicConnectionFactory_userName;
	}

	public String getTopicConnectionFactory_password()
	{
		return this.topicConnectionFactory_password;
	}

	public String getQueueConnectionFactory_userName()
	{
		return this.queueConnectionFactory_userName;
	}

	public String getQueueConnectionFactory_password()
	{
		return this.queueConnectionFactory_password;
	}

	public void setTopicConnectionFactory_userName(String topicConnectionFactory_userName)
	{
		this.topicConnectionFactory_userName = topicConnectionFactory_userName;
	}

	public void setTopicConnectionFactory_password(String topicConnectionFactory_password)
	{
		this.topicConnectionFactory_password = topicConnectionFactory_password;
	}

	public void setQueueConnectionFactory_userName(String queueConnectionFactory_userName)
	{
		this.queueConnectionFactory_userName = queueConnectionFactory_userName;
	}

	public void setQueueConnectionFactory_password(String queueConnectionFactory_password)
	{
		this.queueConnectionFactory_password = queueConnectionFactory_password;
	}

	public void setTopicPrefix(String topicPrefix)
	{
		this.topicPrefix = topicPrefix;
	}

	public void setTopicSeparator(String topicSeparator)
	{
		this.topicSeparator = topicSeparator;
	}

	public void setTopicWildcard(String topicWildcard)
	{
		this.topicWildcard = topicWildcard;
	}

	public void setTopicConnectionFactory_className(
	String topicConnectionFactory_className)
	{
		this.topicConnectionFactory_className = topicConnectionFactory_className;
	}

	public void setTopicConnectionFactory_jndiName(String topicConnectionFactory_jndiName)
	{
		this.topicConnectionFactory_jndiName = topicConnectionFactory_jndiName;
	}

	public void setTopicConnectionFactory_reliable(boolean topicConnectionFactory_reliable)
	{
		this.topicConnectionFactory_reliable = topicConnectionFactory_reliable;
	}

	public void setTopicConnectionFactory_poolSize(int topicConnectionFactory_poolSize)
	{
		this.topicConnectionFactory_poolSize = topicConnectionFactory_poolSize;
	}

	/**
	 * Replaces only the raw string, so topicConnectionFactory_propsMap, and with it
	 * getTopicConnectionFactoryProperty, keeps answering from the earlier contents;
	 * setTopicConnectionFactoryProperties updates both.
	 */
	public void setTopicConnectionFactory_props(String topicConnectionFactory_props)
	{
		this.topicConnectionFactory_props = topicConnectionFactory_props;
	}

	public void setQueueConnectionFactory_className(String queueConnectionFactory_className)
	{
		this.queueConnectionFactory_className = queueConnectionFactory_className;
	}

	public void setQueueConnectionFactory_jndiName(String queueConnectionFactory_jndiName)
	{
		this.queueConnectionFactory_jndiName = queueConnectionFactory_jndiName;
	}

	public void setQueueConnectionFactory_reliable(boolean queueConnectionFactory_reliable)
	{
		this.queueConnectionFactory_reliable = queueConnectionFactory_reliable;
	}

	public void setQueueConnectionFactory_poolSize(int queueConnectionFactory_poolSize)
	{
		this.queueConnectionFactory_poolSize = queueConnectionFactory_poolSize;
	}

	/**
	 * Replaces only the raw string, leaving queueConnectionFactory_propsMap as it was;
	 * setQueueConnectionFactoryProperties updates both.
	 */
	public void setQueueConnectionFactory_props(String queueConnectionFactory_props)
	{
		this.queueConnectionFactory_props = queueConnectionFactory_props;
	}

	public void setTopic_className(String topic_className)
	{
		this.topic_className = topic_className;
	}

	public void setQueue_className(String queue_className)
	{
		this.queue_className = queue_className;
	}

	public String getTopicPrefix()
	{
		return topicPrefix;
	}

	public String getTopicSeparator()
	{
		return topicSeparator;
	}

	public String getTopicWildcard()
	{
		return topicWildcard;
	}

	public String getTopicConnectionFactory_className()
	{
		return topicConnectionFactory_className;
	}

	public String getTopicConnectionFactory_jndiName()
	{
		return topicConnectionFactory_jndiName;
	}

	/**
	 * Reads the same field as getQueueConnectionFactoryProperties.
	 */
	public String getQueueConnectionFactory_props()
	{
		return queueConnectionFactory_props;
	}

	public int getQueueConnectionFactory_poolSize()
	{
		return queueConnectionFactory_poolSize;
	}

	public boolean isQueueConnectionFactory_reliable()
	{
		return queueConnectionFactory_reliable;
	}

	public String getQueueConnectionFactory_jndiName()
	{
		return queueConnectionFactory_jndiName;
	}

	public String getQueueConnectionFactory_className()
	{
		return queueConnectionFactory_className;
	}

	/**
	 * Reads the same field as getTopicConnectionFactoryProperties.
	 */
	public String getTopicConnectionFactory_props()
	{
		return topicConnectionFactory_props;
	}

	public int getTopicConnectionFactory_poolSize()
	{
		return topicConnectionFactory_poolSize;
	}

	public boolean isTopicConnectionFactory_reliable()
	{
		return topicConnectionFactory_reliable;
	}

	public String getTopic_className()
	{
		return topic_className;
	}

	public String getQueue_className()
	{
		return queue_className;
	}

	/**
	 * sets the name of the broker's childnode
	 *
	 * @param brokerName
	 */
	public void setShortName(String brokerName)
	{
		shortName = brokerName;
	}

	/**
	 * gets the name associated with the broker's childnode
	 *
	 * @return the name of the broker's child node
	 *
	 */
	public String getShortName()
	{
		return shortName;
	}

	/**
	 * Answers from the map, not the raw string, and casts the value to String, so a non-String
	 * value stored under the key would throw ClassCastException.
	 */
	public String getTopicConnectionFactoryProperty(String key)
	{
		return (String)this.topicConnectionFactory_propsMap.getProperty(key);
	}
	
	/**
	 * Returns the live map rather than a copy. Changes made through it show up in the per-key
	 * getter but leave topicConnectionFactory_props unchanged until a per-key setter or remover
	 * rebuilds it.
	 */
	public PropertyMap getTopicConnectionFactoryMap()
	{
		return this.topicConnectionFactory_propsMap;
	}
	
	public String getTopicConnectionFactoryProperties()
	{
		return topicConnectionFactory_props;
	}

	public void setTopicConnectionFactoryProperties(String properties)
	{
		// The string is assigned before setProperties runs, so if that call throws, the field
		// already holds the new text while the map may not.
		this.topicConnectionFactory_props = properties;
		
		this.topicConnectionFactory_propsMap.setProperties(properties);
	}
	
	/**
	 * The put must come before the rebuild so that the text produced by toString() is taken from
	 * the map after the change.
	 */
	public void setTopicConnectionFactoryProperty(String key, String val)
	{
		this.topicConnectionFactory_propsMap.put(key, val);
		topicConnectionFactory_props = this.topicConnectionFactory_propsMap.toString();
	}
	
	/**
	 * Same order as the setter: remove the key from the map, then rebuild the string from it.
	 */
	public void removeTopicConnectionFactoryProperty(String key)
	{
		this.topicConnectionFactory_propsMap.remove(key);
		topicConnectionFactory_props = this.topicConnectionFactory_propsMap.toString();
	}
	
	/**
	 * Looks up the parsed queue map and casts the result to String, like its topic counterpart.
	 */
	public String getQueueConnectionFactoryProperty(String key)
	{
		return (String)this.queueConnectionFactory_propsMap.getProperty(key);
	}
	
	public String getQueueConnectionFactoryProperties()
	{
		return queueConnectionFactory_props;
	}

	/**
	 * Live map, not a copy; direct edits bypass queueConnectionFactory_props.
	 */
	public PropertyMap getQueueConnectionFactoryMap()
	{
		return this.queueConnectionFactory_propsMap;
	}
	
	/**
	 * Stores the text before passing it to setProperties, matching the topic version.
	 */
	public void setQueueConnectionFactoryProperties(String properties)
	{
		this.queueConnectionFactory_props = properties;
		
		this.queueConnectionFactory_propsMap.setProperties(properties);
	}
	
	/**
	 * Puts into the map, then rewrites queueConnectionFactory_props from the map's toString().
	 */
	public void setQueueConnectionFactoryProperty(String key, String val)
	{
		this.queueConnectionFactory_propsMap.put(key, val);
		queueConnectionFactory_props = this.queueConnectionFactory_propsMap.toString();
	}
	
	/**
	 * Removal follows the same map-then-string order.
	 */
	public void removeQueueConnectionFactoryProperty(String key)
	{
		this.queueConnectionFactory_propsMap.remove(key);
		queueConnectionFactory_props = this.queueConnectionFactory_propsMap.toString();
	}
	
	/**
	 * Reads from beanProperties_propsMap with a String cast; the raw beanProperties text is not
	 * consulted.
	 */
	public String getBeanProperty(String key)
	{
		return (String)this.beanProperties_propsMap.getProperty(key);
	}
	
	public String getBeanProperties()
	{
		return beanProperties;
	}

	
	/**
	 * Live map; edits made through it do not update beanProperties.
	 */
	public PropertyMap getBeanPropertiesMap()
	{
		return this.beanProperties_propsMap;
	}
	
	/**
	 * Unlike the connection factory groups, this is the only whole-string setter for the bean
	 * properties, so the string and the map are always assigned together.
	 */
	public void setBeanProperties(String properties)
	{
		this.beanProperties = properties;
		
		this.beanProperties_propsMap.setProperties(properties);
	}
	
	/**
	 * The map is edited first and the text rebuilt after, so setBeanProperty and
	 * removeBeanProperty leave beanProperties equal to the map's toString().
	 */
	public void setBeanProperty(String key, String val)
	{
		this.beanProperties_propsMap.put(key, val);
		this.beanProperties = this.beanProperties_propsMap.toString();
	}
	
	public void removeBeanProperty(String key)
	{
		this.beanProperties_propsMap.remove(key);
		this.beanProperties = this.beanProperties_propsMap.toString();
	}
	
	/**
	 * Reads the parsed init map for the topic connection factory, casting to String.
	 */
	public String getTopicConnectionFactory_initProperty(String key)
	{
		return (String)this.topicConnectionFactory_initPropsMap.getProperty(key);
	}
	
	public String getTopicConnectionFactory_initProperties()
	{
		return topicConnectionFactory_initProps;
	}
	
	public PropertyMap getTopicConnectionFactory_initPropsMap()
	{
		return this.topicConnectionFactory_initPropsMap;
	}
	
	/**
	 * The only setter that takes the whole init string; it stores the text and then passes it to
	 * setProperties.
	 */
	public void setTopicConnectionFactory_initProperties(String properties)
	{
		this.topicConnectionFactory_initProps = properties;
		
		this.topicConnectionFactory_initPropsMap.setProperties(properties);
	}
	
	/**
	 * Per-key edit of the init map; the init string is then regenerated from the map.
	 */
	public void setTopicConnectionFactory_initProperty(String key, String val)
	{
		this.topicConnectionFactory_initPropsMap.put(key, val);
		this.topicConnectionFactory_initProps = 
		this.topicConnectionFactory_initPropsMap.toString();
	}
	
	public void removeTopicConnectionFactory_initProperty(String key)
	{
		this.topicConnectionFactory_initPropsMap.remove(key);
		this.topicConnectionFactory_initProps = 
		this.topicConnectionFactory_initPropsMap.toString();
	}
	
	/**
	 * Queue counterpart of the topic connection factory init lookup.
	 */
	public String getQueueConnectionFactory_initProperty(String key)
	{
		return (String)this.queueConnectionFactory_initPropsMap.getProperty(key);
	}
	
	public String getQueueConnectionFactory_initProperties()
	{
		return queueConnectionFactory_initProps;
	}
	
	public PropertyMap getQueueConnectionFactory_initPropsMap()
	{
		return this.queueConnectionFactory_initPropsMap;
	}
	
	/**
	 * Stores the queue init text, then passes it to the map's setProperties.
	 */
	public void setQueueConnectionFactory_initProperties(String properties)
	{
		this.queueConnectionFactory_initProps = properties;
		
		this.queueConnectionFactory_initPropsMap.setProperties(properties);
	}
	
	/**
	 * The map is updated before queueConnectionFactory_initProps is regenerated from it.
	 */
	public void setQueueConnectionFactory_initProperty(String key, String val)
	{
		this.queueConnectionFactory_initPropsMap.put(key, val);
		this.queueConnectionFactory_initProps = 
		this.queueConnectionFactory_initPropsMap.toString();
	}
	
	public void removeQueueConnectionFactory_initProperty(String key)
	{
		this.queueConnectionFactory_initPropsMap.remove(key);
		this.queueConnectionFactory_initProps = 
		this.queueConnectionFactory_initPropsMap.toString();
	}
	
	/**
	 * Topic init lookups use topic_initPropsMap, which is separate from the connection factory
	 * init map.
	 */
	public String getTopicInitProperty(String key)
	{
		return (String)this.topic_initPropsMap.getProperty(key);
	}
	
	public String getTopicInitProperties()
	{
		return topic_initProps;
	}
	
	public PropertyMap getTopicInitPropertiesMap()
	{
		return this.topic_initPropsMap;
	}
	
	/**
	 * Assigns topic_initProps before setProperties, like the other whole-string setters.
	 */
	public void setTopicInitProperties(String properties)
	{
		this.topic_initProps = properties;
		
		this.topic_initPropsMap.setProperties(properties);
	}
	
	/**
	 * Put then rebuild, leaving topic_initProps equal to the map's toString() after the call.
	 */
	public void setTopicInitProperty(String key, String val)
	{
		this.topic_initPropsMap.put(key, val);
		this.topic_initProps = this.topic_initPropsMap.toString();
	}
	
	public void removeTopicInitProperty(String key)
	{
		this.topic_initPropsMap.remove(key);
		this.topic_initProps = this.topic_initPropsMap.toString();
	}
	
	/**
	 * Queue init lookups read queue_initPropsMap with a String cast.
	 */
	public String getQueueInitProperty(String key)
	{
		return (String)this.queue_initPropsMap.getProperty(key);
	}
	
	public String getQueueInitProperties()
	{
		return queue_initProps;
	}
	
	public PropertyMap getQueueInitPropertiesMap()
	{
		return this.queue_initPropsMap;
	}
	
	/**
	 * Stores queue_initProps, then passes the same text to setProperties.
	 */
	public void setQueueInitProperties(String properties)
	{
		this.queue_initProps = properties;
		
		this.queue_initPropsMap.setProperties(properties);
	}
	
	public void setQueueInitProperty(String key, String val)
	{
		this.queue_initPropsMap.put(key, val);
		this.queue_initProps = this.queue_initPropsMap.toString();
	}
	
	/**
	 * Removes the key from the map first, then rebuilds queue_initProps from it.
	 */
	public void removeQueueInitProperty(String key)
	{
		this.queue_initPropsMap.remove(key);
		this.queue_initProps = this.queue_initPropsMap.toString();
	}
 }
