/*
 * Configuration bean that loads its XML settings from the resource path in XML_CONFIG, passing
 * null as the first super argument.
 */
package com.galtaren.jmsx;

import com.galtaren.system.configuration.IdcXMLMBean;

public class JMSAppletXMLMBean extends IdcXMLMBean
{

  public static final String XML_CONFIG =
     "com/galtaren/jmsx/JMSAppletMBean";

  public static final String TOPIC_SEPARATOR_TAG = "TopicSeparator";

  public static final String TOPIC_WILDCARD_TAG = "TopicWildcard";

	public JMSAppletXMLMBean()
	{
		super(null, XML_CONFIG);
	}
}
