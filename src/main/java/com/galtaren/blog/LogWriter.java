/*
 * Base writer that opens a file for appending through a buffered DataOutputStream. Subclasses
 * write through getDataOutputStream and then flush.
 */
package com.galtaren.blog;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class LogWriter
{
	private DataOutputStream	channel;

	public LogWriter(String filename)
	{
		try
		{
			channel = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename, true)));
		}
		catch (FileNotFoundException e)
		{
			// If the file cannot be opened, the error is printed and channel stays null.
			e.printStackTrace();
		}
	}

	public long position() throws IOException
	{
		// DataOutputStream.size() counts bytes written by this stream, capped at
		// Integer.MAX_VALUE.
		return channel.size();
	}

	public DataOutputStream getDataOutputStream()
	{
		return channel;
	}

	@Override
	public void finalize() throws Throwable
	{
		try
		{
			// Flushes before closing so that buffered bytes are not lost when the writer is
			// collected.
			this.flush();
			this.close();
		}
		catch (IOException ee)
		{
		}
		finally
		{
			super.finalize();
		}
	}

	public void close() throws IOException
	{
		channel.close();
	}

	public void flush() throws IOException
	{
		channel.flush();
	}
}
