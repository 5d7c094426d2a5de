/*
 * Hands out fixed-size slices of one preallocated byte array, using the first byte of each slice
 * as an in-use flag. getNextBuffer scans round-robin from currBuffer, claims the first free slice
 * and moves the cursor past it. If every slice is flagged, it counts a wrap and returns a
 * standalone array instead. Callers write from offset() for up to size() bytes, then call
 * returnBuffer to clear the flag. SkipMetrics counts skipped slices and wraps and is registered
 * with MetricsManager.
 */
package com.galtaren.pool.bytes;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.pipeline.metrics.Metrics;
import com.galtaren.pipeline.metrics.MetricsManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class ByteBufferMemoryManager
{
    protected final Log log;

    final int numBuffers;
    final int bufferSize;

    volatile byte[] memoryBank;

    int currBuffer = 0;
    final int port;
    final SkipMetrics metrics = new SkipMetrics();

    public ByteBufferMemoryManager(final int port)
    {
        // The defaults give 10000 slices of 2048 bytes, a bank of 20,480,000 bytes.
        this(port, 2048, 10000);
    }

    public ByteBufferMemoryManager(final int port, final int bufferSize,
            final int numBuffers)
    {
        this.port = port;
        this.bufferSize = bufferSize;
        this.numBuffers = numBuffers;
        this.memoryBank = new byte[bufferSize * numBuffers];
        log = LogFactory.getLog(getClass().getName() + ".port_" + port);
        log.info("Initialized memory manager with numBuffers=" + numBuffers
                + ", bufferSize=" + bufferSize);
        MetricsManager.instance().register(metrics);
    }

    public ManagedByteBuffer getNextBuffer()
    {
        for (int i = 0; i < numBuffers; i++)
        {
            // Checks at most numBuffers slices, wrapping with modulo; with 10000 slices and
            // currBuffer 9998 it checks 9998, 9999, 0, 1 and so on.
            int n = (currBuffer + i) % numBuffers;
            // Slot n starts at n * bufferSize; with 2048-byte slices, slot 3 has its flag at 6144
            // and its data from 6145.
            int offset = n * bufferSize;
            byte dirtyByte = this.memoryBank[offset];
            if (dirtyByte == 0)
            {
                this.memoryBank[offset] = 1;
                ManagedByteBuffer mbb = new ManagedByteBuffer(this.memoryBank,
                        offset);

                // The next scan starts just after the claimed slice, wrapping to 0 after the last
                // one.
                if (n == this.numBuffers - 1)
                    this.currBuffer = 0;
                else
                    this.currBuffer = n + 1;

                return mbb;
            }
            else
            {
                this.metrics.skipCounter++;
            }
        }

        // Every slice was flagged, so the wrap is counted and the next scan restarts at 0. The
        // fallback array's offset of -1 makes offset() return 0 and makes returnBuffer leave the
        // bank alone.
        this.metrics.wrapCounter++;
        this.currBuffer = 0;

        if (this.log.isDebugEnabled()) this.log
                .debug("Reached End of memory Bank");

        // return a temporary buffer of bufferSize outside the memory bank
        return new ManagedByteBuffer(new byte[bufferSize], -1);
    }

    public class ManagedByteBuffer
    {
        final int memoryBankOffset;

        /**
         * Starts true and returnBuffer flips it once, so returning the same buffer a second time
         * throws NotOwnerAssertion.
         */
        final AtomicBoolean owned = new AtomicBoolean(true);

        final byte[] bytes;

        public long createdTs;

        public long createdTsNanos;

        public int length;

        public ManagedByteBuffer(final byte[] bytes, final int memoryBankOffset)
        {
            this.bytes = bytes;
            this.memoryBankOffset = memoryBankOffset;
        }

        public byte[] array()
        {
            return this.bytes;
        }

        public int offset()
        {
            return this.memoryBankOffset + 1;
        }

        /**
         * One byte less than bufferSize because the slice's first byte is the in-use flag.
         */
        public int size()
        {
            return bufferSize - 1;
        }

        public void setLength(final int length)
        {
            this.length = length;
        }

        public int length()
        {
            return length;
        }

        public void returnBuffer()
        {
            if (!this.owned.compareAndSet(true, false))
            {
                throw new NotOwnerAssertion(
                        "Attempting to return a ManagedByteBuffer that is no longer owned by this thread.");
            }

            if (this.memoryBankOffset >= 0) this.bytes[this.memoryBankOffset] = 0;
        }
    }

    private class SkipMetrics implements Metrics
    {
        public volatile int skipCounter = 0;

        public volatile int wrapCounter = 0;

        private Log log = LogFactory
                .getLog(MetricsManager.METRICS_CATEGORY + ".MemoryManager");

        public StringBuilder report()
        {
            StringBuilder builder = new StringBuilder();
            if (this.skipCounter > 0 || this.wrapCounter > 0)
            {
                builder.append("port=").append(port).append(" skipCount=")
                        .append(this.skipCounter);
                builder.append(", wrapCount=").append(this.wrapCounter);

                if (this.skipCounter > 0)
                {
                    this.log.warn(builder.toString());
                }
                else
                {
                    this.log.info(builder.toString());
                }

                // Counters are cleared after each non-empty report, so each report covers only the
                // interval since the previous one.
                this.skipCounter = 0;
                this.wrapCounter = 0;
            }

            return builder;
        }
    }

    private static class NotOwnerAssertion extends RuntimeException
    {
        private NotOwnerAssertion(final String message)
        {
            super(message);
        }
    }
}
