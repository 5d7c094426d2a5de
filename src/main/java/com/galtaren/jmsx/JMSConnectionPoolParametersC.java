/*
 * Process-wide holder, created eagerly once, for the maximum sizes of topic and queue connection
 * pools, each defaulting to 1000; callers share the one instance through getInstance.
 */
package com.galtaren.jmsx;

public class JMSConnectionPoolParametersC
{

	private static JMSConnectionPoolParametersC _jmsConnectionPoolParameters
    = new JMSConnectionPoolParametersC();

	private int topicConnectionPoolMaximum = 1000;

	private int queueConnectionPoolMaximum = 1000;

	private JMSConnectionPoolParametersC()
	{
	}

	public static JMSConnectionPoolParametersC getInstance()
	{
		return _jmsConnectionPoolParameters;
	}

	public int getTopicConnectionPoolMaximum()
	{
		return topicConnectionPoolMaximum;
	}

	/**
	 * Stores the value as given with no range check, so zero or negative maximums are kept.
	 */
	public void setTopicConnectionPoolMaximum(int topicConnectionPoolMaximum)
	{
		this.topicConnectionPoolMaximum = topicConnectionPoolMaximum;
	}

	public int getQueueConnectionPoolMaximum()
	{
		return queueConnectionPoolMaximum;
	}

	public void setQueueConnectionPoolMaximum(int queueConnectionPoolMaximum)
	{
		this.queueConnectionPoolMaximum = queueConnectionPoolMaximum;
	}
}
