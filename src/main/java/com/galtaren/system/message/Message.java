/*
 * Declares what a message exposes: a date, location, type, user data, user name, trace level and
 * source, each with a setter, plus text expansion with or without a locale and a raw list
 * iterator.
 */
package com.galtaren.system.message;

import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;

public interface Message {
	
	public Date getDate();

	public String getLocation();

	public ListIterator getIterator();

	public MessageType getType();

	public String getUserData();

	public String getUserName();

	public String expandMessage();

	public int getTraceLevel();

	public String getSource();

	public void setDate(Date date);

	public void setLocation(String location);

	public String expandMessage(Locale locale);
	public void setType(MessageType type);

	public void setUserData(String userData);

	public void setUserName(String userName);

	public void setTraceLevel(int traceLevel);

	public void setSource(String source);

	/**
	 * Trace levels run from 0 to 100 in steps of 25, and nothing here checks that a set level
	 * stays in that range.
	 */
	public static final int SYSTEM_TRACE_MIN = 0;

	public static final int SYSTEM_TRACE_LOW = 25;

	public static final int SYSTEM_TRACE_MEDIUM = 50;
	public static final int SYSTEM_TRACE_HIGH = 75;
	public static final int SYSTEM_TRACE_MAX = 100;
 }
