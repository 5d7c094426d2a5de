/*
 * Logs a plain text message after the base timestamp and type header; readLog restores only the
 * message, so the timestamp comes from the constructor.
 */
package com.galtaren.blog.entries;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LogGeneralEntry extends LogEntry
{
    /**
     * Derived from the fully qualified class name, so renaming or moving the class changes the
     * type id written with each entry.
     */
    static int typeId = LogGeneralEntry.class.getName().hashCode();

    private String message_;    
    /**
     * message_ stays null until readLog fills it.
     */
    public LogGeneralEntry(long timestamp)
    {
        super(timestamp);
    }

    public LogGeneralEntry(long timestamp, String message) {
        super(timestamp);
        message_ = message;
    }

    public LogGeneralEntry(String message)
    {
        message_ = message;
    }
    
    @Override
    public int getMsgType()
    {
        return typeId;
    }
    @Override
    public void writeLog(DataOutputStream ostream) throws IOException
    {
        super.writeLog(ostream);
        ostream.writeUTF(message_);
    }
    @Override
    public void readLog(DataInputStream istream) throws IOException
    {
        message_ = istream.readUTF();
    }
    @Override
    public String print()
    {
        return message_;
    }
}
