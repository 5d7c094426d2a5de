/*
 * Command-line reader that prints every record of a set of rolled binary log files. It loads the
 * type table from LogTypeIds, then opens base.0.bin, base.1.bin and so on. It uses the .gz form
 * when the plain file is missing and stops at the first index with neither. Each record starts
 * with a long timestamp and an int type id, which select the LogEntry class that reads the rest.
 */
package com.galtaren.blog;

import com.galtaren.blog.entries.LogEntry;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public class LogParser
{
	public static void main(String[] args) throws Exception
	{
		Properties parameters = new Properties();

		if (args.length < 1)
		{
			System.out.println("Missing filename parameter.");
			System.out.println("Usage: LogParser [-debug] <filenameBase>");
			System.exit(0);
		}

		LogTypeIds.loadConfiguration();

		// Any argument starting with "-debug" turns on metadata printing. Any other argument is
		// taken as the base name, and the last one wins.
		for (String arg : args)
		{
			if (arg.startsWith("-debug"))
			{
				parameters.put("debug", "true");
			}
			else
			{
				parameters.put("filename", arg);
			}
		}

		boolean isDebug = Boolean.parseBoolean(parameters.getProperty("debug", "false"));
		String filename = (String) parameters.get("filename");

		// Timestamps print in GMT with milliseconds, whatever the local zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		int rollingIndex = 0;
		DataInputStream istream = getStream(filename, "bin", rollingIndex);
		while (istream != null)
		{
			try
			{
				while (istream.available() > 0)
				{
					long timestamp = istream.readLong();
					int msgType = istream.readInt();

					LogEntry entry = LogTypeIds.createLogEntry(timestamp, msgType);

					// Metadata is looked up by the base filename, not by the roll file being read.
					if (entry.hasMetadata())
					{
						entry.readMetadata(filename);
						if (isDebug)
						{
							entry.printMetadata();
						}
					}
					entry.readLog(istream);

					System.out.println("LOG " + format.format(new Date(entry.getTimestamp())) + " [" + entry.print() + ']');
				}
			}
			catch (EOFException ee)
			{
			}
			catch (NullPointerException ee)
			{
			}
			istream.close();
			// Moves to the next roll index, so a gap in the numbering ends the run.
			istream = getStream(filename, "bin", ++rollingIndex);
		}
	}

	public static DataInputStream getStream(String filename, String extension, int rollingIndex) throws Exception
	{
		// For base "app" and index 2 this tries app.2.bin, then app.2.bin.gz, and returns null if
		// neither exists.
		File file = new File(filename + '.' + rollingIndex + '.' + extension);
		if (file.exists())
		{
			return new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		}
		else
		{
			file = new File(filename + '.' + rollingIndex + '.' + extension + ".gz");
			if (file.exists())
			{
				return new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))));
			}
		}
		return null;
	}
}
