package com.galtaren.blog.entries.is.message;

import java.nio.ByteBuffer;

/**
 * Holds a copy of an encoded market rate so that it can be written to the binary log.
 */
public class LogV2MarketRateEntryV1Writer extends LogV2MarketRateEntryV1
{
    /**
     * The copy is sized to the source limit and filled from its position, so pass a buffer
     * positioned at 0. The source position ends at its limit.
     */
    public void logMarketRate(ByteBuffer buffer) {
        buffer_ = ByteBuffer.allocate(buffer.limit());
        buffer_.put(buffer);
    }

    @Override
    public String print()
    {
        return null;
    }
}
