/*
 * Maps int type ids to LogEntry classes, read from the classpath resource LoggerTypes.properties,
 * so LogParser can rebuild each record from its id. loadConfiguration must run before
 * createLogEntry.
 */
package com.galtaren.blog;

import com.galtaren.blog.entries.LogEntry;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Properties;

public class LogTypeIds
{
	private static HashMap<Integer, Class<?>>	logEntryClasses;

	public static void loadConfiguration() throws IOException
	{
		logEntryClasses = new HashMap<Integer, Class<?>>();
		Properties properties = new Properties();

		InputStream in = ClassLoader.getSystemResourceAsStream("com/galtaren/blog/LoggerTypes.properties");

		if (in == null)
		{
			throw new IOException("Input Stream handle to file is [null]");
		}
		properties.load(in);

		// The property holds comma-separated "key~entry" class-name pairs.
		String typesProperty = properties.getProperty("LogEntriesClasses");

		if (typesProperty != null)
		{
			String[] types = typesProperty.split(",");

			for (String type : types)
			{
				try
				{
					String[] pair = type.split("~");
					// The id is the hashCode of the first class's name, so a record's type int
					// must equal that hash. A pair whose class cannot be loaded is printed and
					// skipped.
					logEntryClasses.put(Class.forName(pair[0]).getName().hashCode(), Class.forName(pair[1]));
				}
				catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			throw new RuntimeException("No LoggerTypes Properties defined.");
		}
	}

	public static LogEntry createLogEntry(long timestamp, int msgType) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, InstantiationException
	{
		Class<?> objClass = logEntryClasses.get(msgType);

		@SuppressWarnings("unchecked")
		Constructor<LogEntry> constructor = (Constructor<LogEntry>) objClass.getConstructor(long.class);

		return constructor.newInstance(timestamp);
	}
}
