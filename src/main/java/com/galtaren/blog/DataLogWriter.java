/*
 * Writes one LogEntry at a time by letting the entry serialise itself, and flushes after each so
 * no record waits in the buffer.
 */
package com.galtaren.blog;

import com.galtaren.blog.entries.LogEntry;

import java.io.IOException;

public class DataLogWriter extends LogWriter
{
	public DataLogWriter(String filename)
	{
		super(filename);
	}

	public void writeLog(LogEntry entry) throws IOException
	{
		entry.writeLog(this.getDataOutputStream());
		this.flush();
	}
}
