/*
 * Keeps one process-wide registry of organization, currency and per-organization stream names
 * keyed by integer index, and forwards each addition to registered listeners. It is itself a
 * RateLogMetadataListener, so a feed can push into it like into any listener. Each add stores into
 * a concurrent map and then calls every observer in turn. A new observer is first replayed
 * everything already stored. Streams are grouped per organization in the inner OrgStreamTable,
 * which creates each organization's map on first use.
 */
package com.galtaren.blog.metadata.ratelog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RateLogMetadata implements RateLogMetadataListener
{
    /**
     * Built eagerly; the private constructor leaves instance() as the only way to reach it.
     */
    private static RateLogMetadata instance_ = new RateLogMetadata();
    
    /**
     * Index to short name; putIfAbsent below means the first name stored for an index is kept.
     */
    private ConcurrentMap<Integer, String> organizationTable_ = new ConcurrentHashMap<Integer, String>();
    private ConcurrentMap<Integer, String> currencyTable_ = new ConcurrentHashMap<Integer, String>();
    
    private OrgStreamTable orgStreamTable_ = new OrgStreamTable();
    
    /**
     * Copy-on-write, so a notification loop iterates a fixed snapshot while listeners are added or
     * removed; addIfAbsent keeps one registration per listener by equals.
     */
    private CopyOnWriteArrayList<RateLogMetadataListener> observers_ = new CopyOnWriteArrayList<RateLogMetadataListener>();
    
    private RateLogMetadata()
    {
    }
    
    public static RateLogMetadata instance()
    {
        return instance_; 
    }
    
    @Override
    public void addOrganization(int index, String shortName)
    {
        // Observers are told on every call, even when the index already existed; they then get
        // this call's name while the table keeps the earlier one.
        organizationTable_.putIfAbsent(index, shortName);
        notifyObserversForOrganization(index, shortName);
    }

    @Override
    public void addCurrency(int index, String shortName)
    {
        currencyTable_.putIfAbsent(index, shortName);
        notifyObserversForCurrency(index, shortName);
    }

    @Override
    public void addOrgStream(Integer streamIndex, int orgIndex, String stream)
    {
        boolean toNotify = false;
        ConcurrentHashMap<Integer, String> streamTable = orgStreamTable_.getStreamTable(orgIndex);
        // Streams notify only when new, since putIfAbsent returns null just for the first value.
        // Example: addOrgStream(7, 3, "x") creates org 3's table, stores 7 and notifies; a repeat
        // returns "x" and sends nothing.
        toNotify = (streamTable.putIfAbsent(streamIndex, stream) == null);
        if ( toNotify )
            notifyObserversForStream(streamIndex, orgIndex, stream);
    }
    
    public void addRateLogMetadataListener(RateLogMetadataListener observer) 
    {   
        // Registering before the replay means an entry added concurrently may reach this observer
        // twice, live and replayed, but is not missed.
        observers_.addIfAbsent(observer);
        
        for ( Map.Entry<Integer, String> i : organizationTable_.entrySet() )
            observer.addOrganization(i.getKey(), i.getValue());
        for ( Map.Entry<Integer, String> i : currencyTable_.entrySet() )
            observer.addCurrency(i.getKey(), i.getValue());
        
        
        // Streams are replayed after all organizations and currencies, one organization at a time
        // in getAllOrgIndexes order.
        for ( int i : orgStreamTable_.getAllOrgIndexes() )
        {
            ConcurrentHashMap<Integer, String> streamTable = orgStreamTable_.getStreamTable(i);
            if ( streamTable != null )
            {
                for ( Map.Entry<Integer, String> j : streamTable.entrySet() )
                {   
                    observer.addOrgStream(j.getKey(), i, j.getValue());
                }
            }
        }
    }
    
    public void removeRateLogMetadataListener(RateLogMetadataListener observer) 
    {
        observers_.remove(observer);
    }
    
    private void notifyObserversForOrganization(int index, String shortName)
    {
        for ( RateLogMetadataListener i : observers_ )
        {
            i.addOrganization(index, shortName);
        }
    }
    
    private void notifyObserversForCurrency(int index, String shortName)
    {
        for ( RateLogMetadataListener i : observers_ )
        {
            i.addCurrency(index, shortName);
        }
    }

    private void notifyObserversForStream(int streamIndex, int orgIndex, String stream)
    {
        for ( RateLogMetadataListener i : observers_ )
        {
            i.addOrgStream(streamIndex, orgIndex, stream);
        }        
    }

    /**
     * Keeps each organization's stream map in an array slot for indexes 0 to MAX_ORG_INDEX and in
     * a concurrent map above that; a negative index throws ArrayIndexOutOfBoundsException, so
     * indexes must be non-negative.
     */
    private class OrgStreamTable
    {
        private static final int MAX_ORG_INDEX = 255;
        
        private ConcurrentHashMap<Integer, String>[] orgStreamTable = new ConcurrentHashMap[MAX_ORG_INDEX + 1];
        private ConcurrentMap<Integer, ConcurrentHashMap<Integer, String>> overflowOrgStreamTable = new ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, String>>();
        
        /**
         * Never returns null: a missing table is created empty and stored. The first read takes no
         * lock; only a miss does.
         */
        public ConcurrentHashMap<Integer, String> getStreamTable(int orgIndex)
        {
            ConcurrentHashMap<Integer, String> streamTable = this.getTable(orgIndex);
            if ( streamTable == null )
            {
                synchronized ( this )
                {
                    // Reread under the lock so a table another thread just created is returned
                    // rather than replaced, which would lose streams already put into it.
                    streamTable = getTable(orgIndex);
                    if ( streamTable == null )
                    {
                        streamTable = new ConcurrentHashMap<Integer, String>();                        
                        if ( orgIndex <= MAX_ORG_INDEX )
                            orgStreamTable[orgIndex] = streamTable;
                        else
                            overflowOrgStreamTable.put(orgIndex, streamTable);                            
                    }
                }
            }
            
            return streamTable;
        }
        
        private ConcurrentHashMap<Integer, String> getTable(int orgIndex)
        {
            ConcurrentHashMap<Integer, String> streamTable;
            if ( orgIndex <= MAX_ORG_INDEX )
                streamTable = orgStreamTable[orgIndex];
            else
                streamTable = overflowOrgStreamTable.get(orgIndex);
            
            return streamTable;
        }
        
        /**
         * Array slots come out in ascending order, then overflow keys in map order; tables for
         * orgs 3 and 300 give [3, 300].
         */
        public Collection<Integer> getAllOrgIndexes()
        {
            Collection<Integer> orgs = new ArrayList<Integer>(MAX_ORG_INDEX + 1 + overflowOrgStreamTable.size());
            for ( int i = 0; i <= MAX_ORG_INDEX; i++ )
            {
                if ( orgStreamTable[i] != null )
                    orgs.add(i);
            }
            if ( overflowOrgStreamTable.size() > 0 )
            {
                orgs.addAll(overflowOrgStreamTable.keySet());
            }
            
            return orgs;
        }
    }
}
