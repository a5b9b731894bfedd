// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import java.io.Serializable;

/**
 * How a store keeps its events: maintenance, capacity handling, caching, multicast, disk sync,
 * default priority, dictionary stamping and multi-file layout.
 */
public class nStoreProperties implements Serializable
{
    private static final long serialVersionUID = 1L;

    private boolean performAutomaticMaintenance;
    private boolean honorCapacityWhenFull;
    private boolean enableCaching = true;
    private boolean cacheOnReload = true;
    private boolean enableMulticast;
    private boolean syncOnEachWrite;
    private int syncMaxBatchSize;
    private int syncBatchTime;
    private int priority = 4;
    private int stampDictionary;
    private int multiFileEventsPerSpindle;

    public boolean getPerformAutomaticMaintenance()
    {
        return performAutomaticMaintenance;
    }

    public void setPerformAutomaticMaintenance(boolean value)
    {
        performAutomaticMaintenance = value;
    }

    /** Whether a full store refuses new events instead of dropping its oldest. */
    public boolean getHonorCapacityWhenFull()
    {
        return honorCapacityWhenFull;
    }

    public void setHonorCapacityWhenFull(boolean value)
    {
        honorCapacityWhenFull = value;
    }

    public boolean getEnableCaching()
    {
        return enableCaching;
    }

    public void setEnableCaching(boolean value)
    {
        enableCaching = value;
    }

    public boolean getCacheOnReload()
    {
        return cacheOnReload;
    }

    public void setCacheOnReload(boolean value)
    {
        cacheOnReload = value;
    }

    public boolean enableMulticast()
    {
        return enableMulticast;
    }

    public void enableMulticast(boolean value)
    {
        enableMulticast = value;
    }

    public boolean canSyncOnEachWrite()
    {
        return syncOnEachWrite;
    }

    public void setSyncOnEachWrite(boolean value)
    {
        syncOnEachWrite = value;
    }

    public int getSyncMaxBatchSize()
    {
        return syncMaxBatchSize;
    }

    public void setSyncMaxBatchSize(int value) throws nIllegalArgumentException
    {
        if (value < 0)
        {
            throw new nIllegalArgumentException("The sync batch size must not be negative");
        }
        syncMaxBatchSize = value;
    }

    /** ms between syncs. */
    public int getSyncBatchTime()
    {
        return syncBatchTime;
    }

    public void setSyncBatchTime(int value) throws nIllegalArgumentException
    {
        if (value < 0)
        {
            throw new nIllegalArgumentException("The sync batch time must not be negative");
        }
        syncBatchTime = value;
    }

    /** Default priority (0-9) of the store's events. */
    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int value) throws nIllegalArgumentException
    {
        if (value < 0 || value > 9)
        {
            throw new nIllegalArgumentException("The priority must be 0 to 9");
        }
        priority = value;
    }

    /** -1: never stamp the dictionary, 0: the realm's default, 1: always. */
    public int getStampDictionary()
    {
        return stampDictionary;
    }

    public void setStampDictionary(int value) throws nIllegalArgumentException
    {
        if (value < -1 || value > 1)
        {
            throw new nIllegalArgumentException("The stamp dictionary setting must be -1, 0 or 1");
        }
        stampDictionary = value;
    }

    /** Events per file of a multi-file store; 0 keeps the store in one file. */
    public int getMultiFileEventsPerSpindle()
    {
        return multiFileEventsPerSpindle;
    }

    public void setMultiFileEventsPerSpindle(int value) throws nIllegalArgumentException
    {
        if (value < 0)
        {
            throw new nIllegalArgumentException("The events per spindle must not be negative");
        }
        multiFileEventsPerSpindle = value;
    }
}
