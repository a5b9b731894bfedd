package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fAutoDeleteEventListener;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.persist.fIndexManagement;

/**
 * Class used to configure store persistence
 */
public class fStoreAttributes
{
    /** Reference to fStoreType for the store variant */
    private final fStoreType type;
    /** The File Name used to persist the store */
    private String fileName;
    /** The first event id we want assigned */
    private long initialID;
    /** The index management */
    private fIndexManagement indexManagement;
    /** The event Factory */
    private fBaseEventFactory eventFactory;
    /** The default time to live for events */
    private long ttl;
    /** Disk quota for store */
    private long capacity;
    /** Events per Spindle */
    private int eventsPerSpindle;
    /** Do we persist writes to disk as they happen. */
    private boolean syncWrites;
    /** Do we cache files */
    private boolean allowCaching;
    /** Do we read the entire event store into the cache on reload */
    private boolean cacheOnReload;
    /** The size of buffer used to read from paged files */
    private int bufSize;
    /** The Size of pages in the store file */
    private int pageSize = Constants.INITIAL_PAGE_SIZE;
    /** The initial allocation for the store */
    private int initialAllocation = Constants.INITIAL_PAGE_ALLOCATION;
    /** The events per flush used where syncWrites is true */
    private int syncBatchSize;
    /** The time between flushes used where syncWrites is true */
    private int syncBatchTime;
    /** Do we honor capacity at all times */
    private boolean honorCapacity;
    /**Auto delete event listener */
    private fAutoDeleteEventListener autoDeleteEventHandler;

    /**
     * Constructor
     * @param type
     */
    public fStoreAttributes(fStoreType type)
    {
        this.type = type;
    }
    
    /**
     * @return the type
     */
    public fStoreType getType()
    {
        return type;
    }

    /**
     * The name of the store file
     * @return String
     */
    public String getFileName() {
        return this.fileName;
    }

    /**
     * Set the name of the store file
     * @param fileName
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Get the id the first event will persist under
     * @return long
     */
    public long getInitialID() {
        return this.initialID;
    }

    /**
     * Set the id the first event will persist under
     * @param initialID
     */
    public void setInitialID(long initialID) {
        this.initialID = initialID;
    }

    public fIndexManagement getIndexManagement()
    {
        return indexManagement;
    }

    public void setIndexManagement(fIndexManagement indexManagement)
    {
        this.indexManagement = indexManagement;
    }

    public fBaseEventFactory getEventFactory() {
        return this.eventFactory;
    }

    public void setEventFactory(fBaseEventFactory factory) {
        this.eventFactory = factory;
    }

    public long getTtl()
    {
        return ttl;
    }

    public void setTtl(long newTtl)
    {
        ttl = newTtl;
    }

    public long getCapacity()
    {
        return capacity;
    }

    public void setCapacity(long newCapacity)
    {
        capacity = newCapacity;
    }

    /**
     * @return the eventsPerSpindle
     */
    public int getEventsPerSpindle()
    {
        return eventsPerSpindle;
    }

    /**
     * @param eventsPerSpindle the eventsPerSpindle to set
     */
    public void setEventsPerSpindle(int eventsPerSpindle)
    {
        this.eventsPerSpindle = eventsPerSpindle;
    }

    /**
     * @return the syncWrites
     */
    public boolean isSyncWrites()
    {
        return syncWrites;
    }

    /**
     * @param syncWrites the syncWrites to set
     */
    public void setSyncWrites(boolean syncWrites)
    {
        this.syncWrites = syncWrites;
    }

    /**
     * @return the allowCaching
     */
    public boolean isAllowCaching()
    {
        return allowCaching;
    }

    /**
     * @param allowCaching the allowCaching to set
     */
    public void setAllowCaching(boolean allowCaching)
    {
        this.allowCaching = allowCaching;
    }

    /**
     * @return the cacheOnReload
     */
    public boolean isCacheOnReload()
    {
        return cacheOnReload;
    }

    /**
     * @param cacheOnReload the cacheOnReload to set
     */
    public void setCacheOnReload(boolean cacheOnReload)
    {
        this.cacheOnReload = cacheOnReload;
    }

    /**
     * @return the bufSize
     */
    public int getBufSize()
    {
        return bufSize;
    }

    /**
     * @param bufSize the bufSize to set
     */
    public void setBufSize(int bufSize)
    {
        this.bufSize = bufSize;
    }

    /**
     * @return the pageSize
     */
    public int getPageSize()
    {
        return pageSize;
    }

    /**
     * @param pageSize the pageSize to set
     */
    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

    /**
     * @return the initialAllocation
     */
    public int getInitialAllocation()
    {
        return initialAllocation;
    }

    /**
     * @param initialAllocation the initialAllocation to set
     */
    public void setInitialAllocation(int initialAllocation)
    {
        this.initialAllocation = initialAllocation;
    }

    public int getSyncBatchSize()
    {
        return syncBatchSize;
    }

    public int getSyncBatchTime()
    {
        return syncBatchTime;
    }

    public void setSyncBatchSize(int t)
    {
        syncBatchSize = t;
    }

    public void setSyncBatchTime(int t)
    {
        syncBatchTime = t;
    }

    public void setHonorCapacity(boolean t)
    {
        honorCapacity = t;
    }

    public boolean isHonorCapacity()
    {
        return honorCapacity;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Name:").append(fileName);
        sb.append(" Initial EID:").append(initialID);
        sb.append(" TTL:").append(ttl);
        sb.append(" Capacity:").append(capacity);
        sb.append(" Honor Capacity:").append(honorCapacity);
        sb.append(" Buffer Size:").append(bufSize);
        sb.append(" Page Size:").append(pageSize);
        sb.append(" Initial Allocation:").append(initialAllocation);
        sb.append(" Events per Spindle:").append(eventsPerSpindle);
        sb.append(" AllowCaching:").append(allowCaching);
        sb.append(" CacheOnReload:").append(cacheOnReload);
        sb.append(" SyncWrites:").append(syncWrites);
        if( syncWrites )
        {
            sb.append("\t\tBatch Size:").append(syncBatchSize);
            sb.append("\t\tBatch Time:").append(syncBatchTime);
        }
        return sb.toString();
    }

	public void setAutoDelEventListener(fAutoDeleteEventListener autoDeleteEventHandler) {
		this.autoDeleteEventHandler = autoDeleteEventHandler;
	}

	public fAutoDeleteEventListener getAutoDelEventListener() {
		return this.autoDeleteEventHandler;
	}
}
