/*
 * Appends fixed 24-byte index records, each flushed at once: timestamp (8), message type (4), roll
 * index (4) and start position (8), in DataOutputStream big-endian order.
 */
package com.galtaren.blog;

import java.io.DataOutputStream;
import java.io.IOException;

public class IndexLogWriter extends LogWriter
{
	public IndexLogWriter(String filename)
	{
		super(filename);
	}

	public void updateIndex(long timestamp, int messageType, int rollIndex, long startPos) throws IOException
	{
		DataOutputStream ostream = getDataOutputStream();
		ostream.writeLong(timestamp);
		ostream.writeInt(messageType);
		ostream.writeInt(rollIndex);
		ostream.writeLong(startPos);
		this.flush();
	}
}
