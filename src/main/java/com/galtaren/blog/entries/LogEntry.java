package com.galtaren.blog.entries;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class for a timestamped entry in a binary log.  Subclasses supply
 * their message type and the encoding of their own payload.
 */
public abstract class LogEntry
{
    /**
     * Epoch milliseconds, either passed in or taken when the entry was built.
     */
    private final long timestamp_;

    protected LogEntry(long timestamp)
    {
        timestamp_ = timestamp;
    }
    
    protected LogEntry()
    {
        timestamp_ = System.currentTimeMillis();
    }
    
    public abstract int getMsgType();
    
    /**
     * Writes the common header: timestamp, then message type. Subclasses call this first and
     * append their payload. readLog reads only the payload, so the header must already have been
     * consumed.
     */
    public void writeLog(DataOutputStream ostream) throws IOException
    {
        ostream.writeLong(timestamp_);
        ostream.writeInt(getMsgType());
    }
    
    public abstract void readLog(DataInputStream istream) throws IOException;
    
    public abstract String print();
    
    public long getTimestamp() {
        return timestamp_;
    }
    
    /**
     * This method is used to direct whether metadata will be read when reading messages
     * @return true if metadata should be read before printing this entry
     */
    public boolean hasMetadata() {
        return false;
    }
    
    /**
     * This method is used to load metadata into memory.
     */
    public void readMetadata(String baseFilename) {
    }

    public void printMetadata() {
    }
    
    /**
     * Does nothing by default.
     */
    public void populateData(Object object) {
    }
}
