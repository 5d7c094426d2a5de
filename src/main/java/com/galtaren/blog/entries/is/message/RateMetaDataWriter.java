/*
 * Appends name records for the rate log to the stream supplied by LogWriter, each a type byte (0
 * organization, 1 currency, 2 stream of an organization) followed by its fields, matching what
 * LogV2MarketRateEntryV1Reader reads. Methods are synchronized so records from different threads
 * do not interleave, and each record is flushed once written.
 */
package com.galtaren.blog.entries.is.message;

import com.galtaren.blog.LogWriter;
import com.galtaren.blog.metadata.ratelog.RateLogMetadataListener;

import java.io.DataOutputStream;
import java.io.IOException;

public class RateMetaDataWriter extends LogWriter implements RateLogMetadataListener
{
    public RateMetaDataWriter(String filename)
    {
        super(filename);
    }

    @Override
    public synchronized void addOrganization(int index, String shortName)
    {
        DataOutputStream os = getDataOutputStream();
        try
        {
            os.writeByte(0);
            os.writeInt(index);
            os.writeUTF(shortName);
            // A write failure is ignored, so a record can be lost or left partial without notice.
            os.flush();
        } catch(IOException e)
        {
            //ignore
        }
    }

    @Override
    public synchronized void addCurrency(int index, String shortName)
    {
        DataOutputStream os = getDataOutputStream();
        try
        {
            os.writeByte(1);
            os.writeInt(index);
            os.writeUTF(shortName);
            os.flush();
        } catch(IOException e)
        {
            //ignore
        }
    }

    @Override
    public synchronized void addOrgStream(Integer streamIndex, int orgIndex, String stream)
    {
        DataOutputStream os = getDataOutputStream();
        try
        {
            os.writeByte(2);
            // Stream index comes before the organization index, the order the reader reads them.
            os.writeInt(streamIndex);
            os.writeInt(orgIndex);
            os.writeUTF(stream);
            os.flush();
        } catch(IOException e)
        {
            //ignore
        }
    }
}
