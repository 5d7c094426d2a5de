/*
 * Writes Logback events as binary records to files named directory/root_yyyy-MM-dd-HH.N.bin, where
 * root is the file root and N is the roll index. setFile fixes the root, picks the first free roll
 * index and computes the next hour boundary. start opens a DataLogWriter on that name. Each append
 * first checks whether the hour has passed, which starts a new hourly name at index 0. It then
 * writes the record and moves to the next index once the writer has taken more than 1 GiB.
 */
package com.galtaren.blog;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.galtaren.blog.entries.LogEntry;
import com.galtaren.blog.entries.LogGeneralEntry;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BinaryAppender extends AppenderBase<ILoggingEvent>
{

	/**
	 * Current writer. It is replaced on each hourly or size roll and closed by stop and setFile.
	 */
	private DataLogWriter	dataLogFileChannel;
	/**
	 * Epoch millis of the next whole hour. It stays 0 until setFile runs, so without setFile the
	 * first append rolls at once.
	 */
	private long			nextRollTime_		= 0;
	private String			directory_			= "./";
	private String			filenameRoot_		= "";
	/**
	 * Root plus hour stamp, without directory, roll index or extension.
	 */
	private String			filename_;
	private int				currentRollIndex_;

	@Override
	public void start()
	{
		dataLogFileChannel = new DataLogWriter(directory_ + '/' + filename_ + '.' + currentRollIndex_ + ".bin");
		super.start();
	}

	/**
	 * Closes the file; start opens it again.
	 */
	@Override
	public synchronized void stop()
	{
		super.stop();
		this.closeFiles();
	}

	public void setDirectory(String path)
	{
		this.directory_ = path;
	}

	public String getDirectory()
	{
		return this.directory_;
	}

	public void setFile(String file)
	{
		// A null or unchanged root is ignored, so calling setFile again with the same name keeps
		// the open file and index.
		if (file == null || file.equals(this.filenameRoot_))
		{
			return;
		}

		this.filenameRoot_ = file;
		this.closeFiles();

		Date now = new Date();
		now.setTime(System.currentTimeMillis());

		this.filename_ = file.trim() + '_' + new SimpleDateFormat("yyyy-MM-dd-HH").format(now);

		// find the first roll index that has no file yet
		int rollingIndex = 0;
		// Probes index 0, 1, 2 and so on. With .0.bin and .1.bin already present, the appender
		// resumes at index 2 instead of appending to an older roll.
		for (;;)
		{
			File newFile = new File(this.directory_ + '/' + this.filename_ + '.' + rollingIndex + ".bin");
			if (!newFile.exists())
			{
				break;
			}
			rollingIndex++;
		}
		this.currentRollIndex_ = rollingIndex;

		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(now);
		// Rounds up to the next full hour: 14:25:10.500 gives 15:00:00.000, so the first roll
		// happens at that boundary.
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		this.nextRollTime_ = calendar.getTimeInMillis();

		// A running appender reopens the writer under the new name; otherwise start() opens it.
		if (this.isStarted())
			this.start();
	}

	public String getFile()
	{
		return this.filename_;
	}

	@Override
	protected void append(ILoggingEvent eventObject)
	{
		try
		{
			Object[] arguments = eventObject.getArgumentArray();

			// Runs before writing, so once the boundary has passed no record lands in the previous
			// hour's file.
			this.checkRollingFile();

			// A LogEntry passed as the first argument is written as it is. Any other event becomes
			// a LogGeneralEntry carrying the event timestamp and formatted text.
			if (arguments != null && arguments.length > 0 && arguments[0] instanceof LogEntry)
			{
				LogEntry entry = (LogEntry) arguments[0];
				this.dataLogFileChannel.writeLog(entry);
			}
			else
			{
				LogGeneralEntry entry = new LogGeneralEntry(eventObject.getTimeStamp(), eventObject
						.getFormattedMessage());
				this.dataLogFileChannel.writeLog(entry);
			}

			// position() counts bytes written through this writer since it was opened, not bytes
			// already in the file.
			long endPos = this.dataLogFileChannel.position();

			// roll to the next index once the file exceeds 1 GiB
			if (endPos > 1024 * 1024 * 1024)
			{
				this.dataLogFileChannel.close();
				this.currentRollIndex_++;
				this.dataLogFileChannel = new DataLogWriter(this.directory_ + '/' + this.filename_ + '.'
						+ this.currentRollIndex_ + ".bin");
			}
		}
		catch (IOException e)
		{
			// The failure is reported through Logback's status system and the event is dropped,
			// while the appender keeps running.
			this.addError("Failed to write to " + this.filename_, e);
		}
	}

	private void closeFiles()
	{
		try
		{
			if (this.dataLogFileChannel != null)
			{
				this.dataLogFileChannel.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	private void checkRollingFile()
	{
		long current = System.currentTimeMillis();

		// check for roll over time
		if (current > this.nextRollTime_)
		{
			try
			{
				this.dataLogFileChannel.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// A new hour starts again at index 0 with the new hour stamp.
			this.currentRollIndex_ = 0;

			Date now = new Date();
			now.setTime(current);
			this.filename_ = this.filenameRoot_.trim() + '_' + new SimpleDateFormat("yyyy-MM-dd-HH").format(now);
			this.dataLogFileChannel = new DataLogWriter(this.directory_ + '/' + this.filename_
					+ '.' + this.currentRollIndex_ + ".bin");

			// update the time to roll over to next time
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(now);
			calendar.add(Calendar.HOUR_OF_DAY, 1);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			this.nextRollTime_ = calendar.getTimeInMillis();
		}
	}
}
