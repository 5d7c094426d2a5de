/*
 * Stores one JMS destination's settings as plain fields whose setters store values and nothing
 * more. The exception is properties: setProperties parses the string into propMap, getProperty
 * reads from that map, and addProperty and removeProperty write the map back into the string.
 */
package com.galtaren.jmsx.xml;

import com.galtaren.jmsx.JMSBroker;
import com.galtaren.jmsx.JNDIEntry;
import com.galtaren.util.PropertyMap;

/**
 * Holds one destination read from the XML config. The properties string has a PropertyMap twin,
 * and the keyed add and remove methods rebuild that string from the map so both agree.
 */
public class JNDIXMLEntryC
implements JNDIEntry
 {
	private String scope;
	private String jmsName;
	private JMSBroker jmsBroker;
	private boolean queueEntry;
	private String monitorEntry;
	private long timeToLive;
	private String jndiName;
	private boolean discardable;
	private String properties;
	private int priority;
	private int deliveryMode;

	/**
	 * Starts empty, so getProperty answers from an empty map until setProperties or addProperty
	 * fills it.
	 */
	private PropertyMap propMap = new PropertyMap();

	public String getScope()
	{
		return scope;
	}

	public void setScope(String scope)
	{
		this.scope = scope;
	}

	public void setJmsName(String jmsName)
	{
		this.jmsName = jmsName;
	}

	public String getJmsName()
	{
		return jmsName;
	}

	public void setJmsBroker(JMSBroker jmsBroker)
	{
		this.jmsBroker = jmsBroker;
	}

	public JMSBroker getJmsBroker()
	{
		return jmsBroker;
	}

	public boolean isQueueEntry()
	{
		return queueEntry;
	}

	public void setQueueEntry(boolean queueEntry)
	{
		this.queueEntry = queueEntry;
	}

	public String getMonitorEntry()
	{
		return monitorEntry;
	}

	public boolean isMonitorEntry()
	{
		// Any non-null monitor name, even an empty one, makes this true.
		return monitorEntry != null;
	}

	public void setMonitorEntry(String monitorEntry)
	{
		this.monitorEntry = monitorEntry;
	}

	public long getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setJndiName(String jndiName)
	{
		this.jndiName = jndiName;
	}

	public String getJndiName()
	{
		return jndiName;
	}

	public void setDiscardable(boolean discardable)
	{
		this.discardable = discardable;
	}

	public boolean isDiscardable()
	{
		return discardable;
	}

	public String getProperty(String key)
	{
		return (String)propMap.getProperty(key);
	}

	public String getProperties()
	{
		return properties;
	}

	public void setProperties(String properties)
	{
		this.properties = properties;
		// The string is kept exactly as given; only the later keyed changes replace it with the
		// map's own rendering, which may be formatted differently.
		propMap.setProperties(properties);
	}

	public void addProperty(String key, String value)
	{
		propMap.put(key, value);
		properties = propMap.toString();
	}

	public void removeProperty(String key)
	{
		propMap.remove(key);
		properties = propMap.toString();
	}

	public int getPriority()
	{
		return priority;
	}

	public int getDeliveryMode()
	{
		return deliveryMode;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public void setDeliveryMode(int deliveryMode)
	{
		this.deliveryMode = deliveryMode;
	}

	/**
	 * Returns the live map: changes made through it directly leave the properties string
	 * unchanged, unlike addProperty and removeProperty.
	 */
	public PropertyMap getPropMap()
	{
		return propMap;
	}

	/**
	 * "Queue" or "Topic".
	 */
	public String getType()
	{
		// Any entry not marked as a queue, including one whose flag was never set, reports Topic.
		return queueEntry ? "Queue" : "Topic";
	}
}
