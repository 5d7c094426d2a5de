/*
 * Builds a per-file child logger named by the parent's name, a '.', and the filename. It copies
 * the parent's additivity and level and mirrors the parent's asynchronous appenders. A
 * BinaryAppender under a parent async appender is not copied; the shared appender is redirected to
 * the new file with setFile. A RateLogAppender is copied with the filename, and its new async
 * wrapper is started before the child is returned. If no RateLogAppender is found, the parent
 * logger itself is returned.
 */
package com.galtaren.blog;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AsyncAppenderBase;
import ch.qos.logback.core.spi.AppenderAttachable;

import com.galtaren.blog.entries.is.message.RateLogAppender;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlogUtil
{
	public static <T> Logger getLogger(Class<T> c, String filename)
	{
		return getLogger(c.getName(), filename);
	}

	public static <T> Logger getLogger(String c, String filename)
	{
		ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(c);

		ch.qos.logback.classic.Logger newLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(c + '.' + filename);
		// A logger made by an earlier call keeps its running appenders; none are added again.
		Iterator<Appender<ILoggingEvent>> made = newLogger.iteratorForAppenders();
		// Only the first attached appender is checked; if it is started, the earlier setup is
		// reused.
		if (made.hasNext() && made.next().isStarted())
		{
			return newLogger;
		}

		if (logger instanceof AppenderAttachable)
		{
			newLogger.setAdditive(logger.isAdditive());
			newLogger.setLevel(logger.getLevel());

			Iterator<Appender<ILoggingEvent>> i = ((AppenderAttachable<ILoggingEvent>) logger).iteratorForAppenders();
			while (i.hasNext())
			{
				Appender<ILoggingEvent> appender = i.next();
				if (appender instanceof AsyncAppenderBase)
				{
					AsyncAppenderBase<ILoggingEvent> asyncAppender = (AsyncAppenderBase<ILoggingEvent>) appender;

					AsyncAppender newAsyncAppender = new AsyncAppender();
					// The copy takes the original's queue size and Logback context, but gets no
					// attached appenders except the one added below.
					newAsyncAppender.setQueueSize(asyncAppender.getQueueSize());
					newAsyncAppender.setContext(asyncAppender.getContext());
					newLogger.addAppender(newAsyncAppender);

					Iterator<Appender<ILoggingEvent>> j = asyncAppender
							.iteratorForAppenders();
					while (j.hasNext())
					{
						Appender<ILoggingEvent> attachedAppender = j.next();

						if (attachedAppender instanceof BinaryAppender)
						{
							((BinaryAppender) attachedAppender).setFile(filename);
						}
						else if (attachedAppender instanceof RateLogAppender)
						{
							RateLogAppender rateLogAppender = (RateLogAppender) attachedAppender;
							RateLogAppender newRateLogAppender = new RateLogAppender(rateLogAppender, filename);
							newAsyncAppender.addAppender(newRateLogAppender);
							newRateLogAppender.start();

							// The async wrapper is started only here, after its child appender.
							// The method returns at the first RateLogAppender found.
							newAsyncAppender.start();
							return newLogger;
						}
					}
				}
			}
		}
		return logger;
	}
}
