/*
 * Maps a packed binary market rate record to fields: writeLog copies the raw bytes held in buffer_
 * after the base header with a length prefix, and readLog reads them back and decodes them in one
 * fixed order. QuoteId, Tier and MarketPrice each consume their own part of the buffer as they are
 * constructed, so construction order is the wire order. Within one record, prices that omit their
 * provider index or quote id inherit the value last seen on the same side, kept in a
 * PreviousValues shared by all tiers of that record.
 */
package com.galtaren.blog.entries.is.message;

import com.galtaren.blog.entries.LogEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class is the basis for mapping the binary data format for reading and writing
 * Market Rate data.
 */
public abstract class LogV2MarketRateEntryV1 extends LogEntry
{
    private static int typeId = LogV2MarketRateEntryV1.class.getName().hashCode();
    
    protected ByteBuffer buffer_;
    
    /**
     * Bits of the record-level marketRateFlag_; the long quote id bit picks how QuoteId decodes
     * the record's quote id.
     */
    private static final int MASK_IS_QUOTEID_LONG           = 0x01;
    private static final int MASK_IS_STALE                  = 0x02;
    private static final int MASK_IS_AGGREGATED             = 0x04;
    private static final int MASK_IS_INCREMENTAL            = 0x08;

    /**
     * Bits of each tier's bid or offer flag byte; bid and offer both use 0x01 because each side
     * has its own flag byte.
     */
    protected static final int MASK_HAS_BID                 = 0x01;
    protected static final int MASK_HAS_OFFER               = 0x01;
    protected static final int MASK_HAS_PROVIDER_INDEX      = 0x02;
    protected static final int MASK_HAS_PROVIDER_QUOTEID    = 0x04;
    protected static final int MASK_IS_PROVIDER_QUOTEID_LONG= 0x08;
    protected static final int MASK_HAS_MIN_LIMIT           = 0x10;
    protected static final int MASK_IS_LIMIT_LONG           = 0x20;
    protected static final int MASK_IS_MIN_LIMIT_LONG       = 0x40;
    protected static final int MASK_HAS_SIDE_RATES          = 0x80;
 
    protected byte version_;
    protected int providerIndex_;
    protected byte streamIndex_;
    protected byte baseCcyIndex_;
    protected byte varCcyIndex_;
    protected byte tenor_;
    protected long rateEffectiveTime_;
    protected long rateReceivedByAdaptorTime_;
    protected short rateSentByAdaptorTime_;
    protected byte marketRateFlag_;
    protected QuoteId quoteId_;
    protected byte limitCcyIndex_;
    protected long valueDate_;
    protected byte priceType_;
    protected byte numTiers_;
    protected Tier[] tiers_;

    public LogV2MarketRateEntryV1() {
    }
    
    public LogV2MarketRateEntryV1(long timestamp) {
        super(timestamp);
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
        // Writes the byte count, then array bytes 0 to limit, so the buffer must be array-backed
        // with its content starting at index 0; its position is not used.
        ostream.writeInt(buffer_.limit());
        ostream.write(buffer_.array(), 0, buffer_.limit());
    }

    @Override
    public void readLog(DataInputStream istream) throws IOException
    {
        // A negative length makes allocate throw IllegalArgumentException, and a stream ending
        // before that many bytes makes readFully throw EOFException.
        int limit = istream.readInt();
        buffer_ = ByteBuffer.allocate(limit);
        istream.readFully(buffer_.array(), 0, limit);
        decodeFields();
    }
    
    private void decodeFields() {
        // Fields sit back to back in big-endian order: the first ten take 28 bytes
        // (1+4+1+1+1+1+8+8+2+1) before the quote id, and reading past the limit throws
        // BufferUnderflowException.
        buffer_.position(0);
        version_ = buffer_.get();
        providerIndex_ = buffer_.getInt();
        streamIndex_ = buffer_.get();
        baseCcyIndex_ = buffer_.get();
        varCcyIndex_ = buffer_.get();
        tenor_ = buffer_.get();
        rateEffectiveTime_ = buffer_.getLong();
        rateReceivedByAdaptorTime_ = buffer_.getLong();
        rateSentByAdaptorTime_ = buffer_.getShort();
        marketRateFlag_ = buffer_.get();
        quoteId_ = new QuoteId(buffer_, marketRateFlag_);
        limitCcyIndex_ = buffer_.get();
        valueDate_ = buffer_.getLong();
        priceType_ = buffer_.get();
        // numTiers_ is a signed byte, so a count byte above 0x7F reads negative and the array
        // creation below throws NegativeArraySizeException.
        numTiers_ = buffer_.get();
        // A fresh PreviousValues per record, so inherited provider values never cross from one
        // record to the next.
        PreviousValues previousValues = new PreviousValues();
        tiers_ = new Tier[numTiers_];
        for(byte i=0;i<numTiers_;i++) {
            tiers_[i] = new Tier(buffer_, previousValues);
        }
    }

    protected static class QuoteId {
        protected boolean isLong_;
        protected long asLong_;
        protected ByteBuffer asBytes_;

        /**
         * A set quote id bit means an 8-byte long; otherwise bytes are copied until the
         * terminator, which is consumed but not kept, so three text bytes plus the terminator
         * advance the buffer four bytes and give a 3-byte asBytes_.
         */
        private QuoteId (ByteBuffer bufferIn, byte marketRateFlag) {
            if((marketRateFlag & MASK_IS_QUOTEID_LONG) != 0) {
                asLong_ = bufferIn.getLong();
                isLong_ = true;
            } else {
                // textual quote id, terminated by '|'
                ByteBuffer temp = ByteBuffer.allocate(bufferIn.remaining());
                byte currentByte = bufferIn.get();
                // Running out of bytes before the terminator throws BufferUnderflowException; temp
                // is sized to what remained before the first get, so it cannot overflow.
                while(currentByte != 0x7C) {
                    temp.put(currentByte);
                    currentByte = bufferIn.get();
                }
                temp.flip();
                asBytes_ = ByteBuffer.allocate(temp.limit());
                asBytes_.put(temp);
                isLong_ = false;
            }
        }
        
        /**
         * Same decoding as the flag constructor, with the choice passed in from the tier flag's
         * long quote id bit.
         */
        private QuoteId (ByteBuffer bufferIn, boolean isLong) {
            isLong_ = isLong;
            if(isLong_) {
                asLong_ = bufferIn.getLong();
            } else {
                ByteBuffer temp = ByteBuffer.allocate(bufferIn.remaining());
                byte currentByte = bufferIn.get();
                while(currentByte != 0x7C) {
                    temp.put(currentByte);
                    currentByte = bufferIn.get();
                }
                temp.flip();
                asBytes_ = ByteBuffer.allocate(temp.limit());
                asBytes_.put(temp);
            }
        }
    }
    
    protected static class Tier {
        protected byte bidTierFlag_;
        protected MarketPrice bid_;
        protected byte offerTierFlag_;
        protected MarketPrice offer_;
        
        /**
         * Both flag bytes are read even when a side is absent, so a one-sided tier still consumes
         * its other flag byte and every tier takes at least 2 bytes.
         */
        private Tier(ByteBuffer bufferIn, PreviousValues previous) {
            bidTierFlag_ = bufferIn.get();
            if((bidTierFlag_ & MASK_HAS_BID) != 0) {
                bid_ = new MarketPrice(bufferIn, bidTierFlag_, previous.bid_);
            }
            offerTierFlag_ = bufferIn.get();
            if((offerTierFlag_ & MASK_HAS_OFFER) != 0) {
                offer_= new MarketPrice(bufferIn, offerTierFlag_, previous.offer_);
            }
        }
    }
    
    protected static class MarketPrice {
        protected int providerIndex_;
        protected QuoteId providerQuoteId_;
        protected long minLimit_;
        protected long limit_;
        protected double rate_;

        /**
         * Reads in this order: provider index (4 bytes) if flagged, provider quote id if flagged,
         * minimum limit if flagged, then the limit and an 8-byte rate, both always. Example: a
         * flag of 0x01 alone reads a 4-byte limit and the rate, 12 bytes, and inherits index and
         * quote id.
         */
        private MarketPrice(ByteBuffer bufferIn, byte tierFlag, ProviderQuote previous) {
            if((tierFlag & MASK_HAS_PROVIDER_INDEX) != 0) {
                providerIndex_ = bufferIn.getInt();
                // Recording the value lets later tiers on the same side omit it.
                previous.providerIndex_ = providerIndex_;
            } else {
                providerIndex_ = previous.providerIndex_;
            }
            if((tierFlag & MASK_HAS_PROVIDER_QUOTEID) != 0) {
                if((tierFlag & MASK_IS_PROVIDER_QUOTEID_LONG) != 0) {
                    providerQuoteId_ = new QuoteId(bufferIn, true);
                } else {
                    providerQuoteId_ = new QuoteId(bufferIn, false);
                }
                previous.quoteId_ = providerQuoteId_;
            } else {
                // Null when no earlier tier on this side carried a quote id.
                providerQuoteId_ = previous.quoteId_;
            }
            if((tierFlag & MASK_HAS_MIN_LIMIT) != 0) {
                if((tierFlag & MASK_IS_MIN_LIMIT_LONG) != 0) {
                    minLimit_ = bufferIn.getLong();
                } else {
                    // A 4-byte limit is sign-extended into the long.
                    minLimit_ = bufferIn.getInt();
                }
            } else {
                minLimit_ = 0;
            }
            if((tierFlag & MASK_IS_LIMIT_LONG) != 0) {
                limit_ = bufferIn.getLong();
            } else {
                limit_ = bufferIn.getInt();
            }
            rate_ = bufferIn.getDouble();
        }
    }

    private static class PreviousValues {
        private ProviderQuote bid_;
        private ProviderQuote offer_;
        
        private PreviousValues() {
            bid_ = new ProviderQuote();
            offer_ = new ProviderQuote();
        }
    }
    
    private static class ProviderQuote {
        private int providerIndex_;
        private QuoteId quoteId_;
        
        private ProviderQuote() {
            // Zero is the index inherited by a first price that omits its own.
            providerIndex_ = 0;
        }
    }
}
