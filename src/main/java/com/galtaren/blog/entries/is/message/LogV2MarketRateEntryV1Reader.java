/*
 * Turns decoded market rate entries into text, one line per tier, replacing provider, currency and
 * stream indexes with names from static tables. The tables are loaded from the log's rolled
 * metadata files and shared by all reader instances; hasMetadata reports true until readMetadata
 * has run. Indexes without a name print as a placeholder built from the index, such as Provider_7.
 */
package com.galtaren.blog.entries.is.message;

import com.galtaren.blog.LogParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class reads the binary market rate data format and prints it using the
 * organization, currency and stream names from the metadata files.
 */
public class LogV2MarketRateEntryV1Reader extends LogV2MarketRateEntryV1
{
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss:SSS");
    private static final String INACTIVE_STATUS="InActive ";
    private static final String ACTIVE_STATUS="Active ";
    private static final String TIMEZONE="GMT ";
    private static final String TIER="TIER ";

    /**
     * Set after a load attempt whether or not it succeeded, so a failed load is not retried.
     */
    private static boolean isMetadataInitialized_ = false;
    private static final Map<Integer, String> organizationTable_ = new HashMap<Integer, String>();
    private static final Map<Integer, String> currencyTable_ = new HashMap<Integer, String>();
    private static final Map<Integer, Map<Integer, String>> orgStreamTable_ = new HashMap<Integer, Map<Integer, String>>();

    public LogV2MarketRateEntryV1Reader(long timestamp) {
        super(timestamp);
    }

    @Override
    public boolean hasMetadata() {
        return !isMetadataInitialized_;
    }

    @Override
    public void readMetadata(String baseFilename) {
        initializeMetadata(baseFilename);
        isMetadataInitialized_ = true;
    }

    @Override
    public void printMetadata() {
        // Only the organization and currency tables are printed; stream names are not.
        System.out.println("OrganizationTable:");
        for(Map.Entry<Integer, String> i:organizationTable_.entrySet())
        {
            System.out.println("\t[" + i.getKey().toString() + "]=>[" + i.getValue() +']');
        }
        System.out.println("CurrencyTable:");
        for(Map.Entry<Integer, String> i:currencyTable_.entrySet())
        {
            System.out.println("\t[" + i.getKey().toString() + "]=>[" + i.getValue() +']');
        }
    }

    @Override
    public String print()
    {
        // Values shared by every tier line are formatted once and repeated at the start of each
        // line.
        String rateReceivedByAdaptorTime = printTime(rateReceivedByAdaptorTime_);
        String rateEffectiveTime = printTime(rateEffectiveTime_);
        String providerShortName = printProviderShortName(providerIndex_);
        String baseCcy = printBaseCcy(baseCcyIndex_);
        String variableCcy = printVariableCcy(varCcyIndex_);
        StringBuilder buf = new StringBuilder();
        for(byte i=0;i<numTiers_;i++) {
            buf.append(rateReceivedByAdaptorTime)
               .append(rateEffectiveTime)
               .append(providerShortName)
               .append(baseCcy)
               .append(variableCcy)
               .append(printPrice(tiers_[i].bid_))
               .append(printPrice(tiers_[i].offer_));
            // A tier is reported as inactive only when both its limits are zero; an absent side
            // counts as zero.
            if((tiers_[i].bid_ == null || tiers_[i].bid_.limit_==0) && (tiers_[i].offer_ == null || tiers_[i].offer_.limit_==0)) {
                buf.append(INACTIVE_STATUS);
            } else {
                buf.append(ACTIVE_STATUS);
            }
            // Tiers are numbered from 1, so a two-tier record prints lines ending in TIER 1 and
            // TIER 2 with a stream name looked up under the record's provider index.
            buf.append(TIMEZONE)
               .append(printQuoteId(quoteId_))
               .append(printProviderQuoteId(tiers_[i]))
               .append(printTime(valueDate_))
               .append(TIER)
               .append(i+1)
               .append(' ')
               .append(printStreamId(providerIndex_, streamIndex_))
               .append('\n');
        }
        return buf.toString();
    }

    /**
     * Rate and limit of one side; the absent side of a one-sided tier prints as 0.0 0.
     */
    private static String printPrice(MarketPrice price)
    {
        return price != null ? price.rate_ + " " + price.limit_ + ' ' : "0.0 0 ";
    }

    /**
     * Zero or negative times print as null instead of a date.
     */
    private static String printTime(long time)
    {
        return time > 0 ? sdf.format(new Date(time)) + ' ' : "null ";
    }
    
    private static String printProviderShortName(int index)
    {
        String shortName = organizationTable_.get(index);
        return shortName != null ? shortName + ' ' : "Provider_" + index + ' ';
    }
    
    private static String printBaseCcy(int index)
    {
        // Base and variable currency share the currency table and differ only in their placeholder
        // prefix.
        String shortName = currencyTable_.get(index);
        return shortName != null ? shortName + ' ' : "baseCcy_" + index + ' ';
    }

    private static String printVariableCcy(int index)
    {
        String shortName = currencyTable_.get(index);
        return shortName != null ? shortName + ' ' : "varCcy_" + index + ' ';
    }
    
    /**
     * A long id prints with an Id= prefix; a text id prints its bytes decoded with the platform
     * default charset; null prints nothing, which covers an inherited quote id that was never set.
     */
    private static String printQuoteId(QuoteId quoteId) {
        if(quoteId != null) {
            if(quoteId.isLong_) {
                return "Id=" + quoteId.asLong_ + ' ';
            } else {
                return new String(quoteId.asBytes_.array()) + ' ';
            }
        } else {
            return "";
        }
    }
    
    /**
     * Sides are chosen by their flag bits, which match the non-null bid_ and offer_ set by Tier.
     */
    private static String printProviderQuoteId(Tier tier) {
        StringBuffer buf = new StringBuffer();
        if((tier.bidTierFlag_ & MASK_HAS_BID) != 0) {
            buf.append(printQuoteId(tier.bid_.providerQuoteId_));
        }
        if((tier.offerTierFlag_ & MASK_HAS_OFFER) != 0) {
            buf.append(printQuoteId(tier.offer_.providerQuoteId_));
        }
        return buf.toString();
    }
    
    private static String printStreamId(int orgIndex, byte index)
    {
        Map<Integer, String> streamTable = orgStreamTable_.get(orgIndex);
        if(streamTable != null) {
            // The byte is widened with sign before boxing, so it matches only keys from -128 to
            // 127; a missing organization or stream falls back to StrIdx_ with the index.
            String stream = streamTable.get(new Integer(index));
            if(stream != null) {
                return stream + ' ';
            }
        }
        return "StrIdx_" + index + ' ';
    }
    

    /**
     * Reads the metadata files with rolling index 0, 1, 2 and so on until getStream returns null.
     * Each record is a type byte followed by fields in the order RateMetaDataWriter writes them: 0
     * organization, 1 currency, 2 stream of an organization. A later record with the same key
     * replaces the earlier name.
     */
    private static void initializeMetadata(String baseFilename)
    {
        int rollingIndex = 0;
        try
        {
            DataInputStream istream = LogParser.getStream(baseFilename, "meta", rollingIndex);
            while(istream != null) {
                try {
                    while(istream.available() > 0)
                    {
                        byte metadataType = istream.readByte();
                        switch(metadataType)
                        {
                        case 0: {
                            // organization
                            int index = istream.readInt();
                            String shortName = istream.readUTF();
                            organizationTable_.put(index, shortName);
                        } break;
                        case 1: {
                            // currency
                            int index = istream.readInt();
                            String shortName = istream.readUTF();
                            currencyTable_.put(index, shortName);
                        } break;
                        case 2: {
                            // stream of an organization
                            int streamIndex = istream.readInt();
                            int orgIndex = istream.readInt();
                            String stream = istream.readUTF();
                            // Stream tables are created per organization on first use.
                            Map<Integer, String> streamTable = orgStreamTable_.get(orgIndex);
                            if(streamTable == null) {
                                streamTable = new HashMap<Integer, String>();
                                orgStreamTable_.put(orgIndex, streamTable);
                            }
                            streamTable.put(streamIndex, stream);
                        } break;
                        // An unknown type consumes only its type byte; the next byte is read as a
                        // new type.
                        default: {
                        } break;
                        }
                    }
                } catch (EOFException e) {
                } catch (NullPointerException e) {
                }
                // A truncated record ends reading of that file only, and the next rolling index is
                // then tried; an exception outside the inner block ends the whole load, and the
                // tables keep what was read.
                istream.close();
                rollingIndex++;
                istream = LogParser.getStream(baseFilename, "meta", rollingIndex);
            }
        }
        catch(Exception e)
        {
        }
    }
}
