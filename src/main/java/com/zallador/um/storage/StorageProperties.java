package com.zallador.um.storage;

import com.zalvavio.foundation.persist.fPersistentConstants;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;

/**
 * Container class for the {@link StorageFactory storage factory} parameters.  
 *
 */
public class StorageProperties 
{
	private StorageType type;
	private String storeName;
	private EventFactory eventFactory;
	private StorageSyncListener listener;
	private long ttl = 0;
	private int percentFree;
	private int capacity = 0;
	private int bufferSize;
	private int eventsBeforeSync;
	private int timeBetweenSync;
	private int eventsPerSpindle;
	private boolean syncOnWrite;
	private boolean cacheEvents;
	private boolean bufferReads;
	private boolean cacheDuringReload;

	/**
	 * Creates basic properties definitions for the store
	 * 
	 * @param type 	the type of storage required
	 * @param storeName the name of the store
	 * @param eventFactory the event creation factory
	 */
	public StorageProperties(StorageType type, String storeName, EventFactory eventFactory)
	{
		this();
		this.type = type;
		this.storeName = storeName;
		this.eventFactory = eventFactory;
	}

	/**
	 * Returns the sync listener
	 * @return the sync listener
	 */
	public StorageSyncListener getSyncListener() 
	{
		return listener;
	}
	
	/**
	 * Sets the sync listener
	 * @param listener
	 */
	public void setSyncListener(StorageSyncListener listener) 
	{
		this.listener = listener;
	}
	
	/**
	 * Gets the percentage of free file space
	 * @return the percentage of free file space
	 */
	public int getPercentFree()
	{
		return percentFree;
	}
	
	/**
	 * Sets the percentage of free file space
	 * @param percentFree
	 */
	public void setPercentFree(int percentFree)
	{
		this.percentFree = percentFree;
	}
	
	/**
	 * If {@link #setPercentFree(int)} has been set perform automatic maintenance
	 * @return true if maintenance will be performed
	 */
	public boolean isPerformAutoMaintenance()
	{
		return percentFree != 0;
	}

	/**
	 * Determine if restart recovery is done by caching to memory or recovering 
	 * single events on demand.
	 */
	public boolean isCacheDuringReload() 
	{
		return cacheDuringReload;
	}

	/**
	 * Determine if restart recovery is done by caching to memory or recovering 
	 * single events on demand.
	 *  
	 * @param cacheDuringReload
	 */
	public void setCacheDuringReload(boolean cacheDuringReload) 
	{
		this.cacheDuringReload = cacheDuringReload;
	}
	
	/**
	 * Returns the buffer reads flag
	 * @return the buffer reads flag
	 *
	 * @deprecated this does not have any effect on the store
	 */
	@Deprecated
	public boolean isBufferReads()
	{
		return bufferReads;
	}

	/**
	 * Sets the buffer reads flag
	 * @param bufferReads
	 *
	 * @deprecated this does not have any effect on the store
	 */
	@Deprecated
	public void setBufferReads(boolean bufferReads)
	{
		this.bufferReads = bufferReads;
	}

	/**
	 * Configures the Store to cache events
	 * @return true if the Store caches events, false otherwise 
	 */
	public boolean isCacheEvents() 
	{
		return cacheEvents;
	}

	/**
	 * Configures the Store to cache events
	 * @param cacheEvents
	 */
	public void setCacheEvents(boolean cacheEvents) 
	{
		this.cacheEvents = cacheEvents;
	}

	/**
	 * Are events synced to disk when they are written to the store.
	 * @return true if events are synced to disk on write, false otherwise
	 */
	public boolean isSyncOnWrite() 
	{
		return syncOnWrite;
	}

	/**
	 * Sets if events are synced to disk on write
	 * @param syncOnWrite
	 */
	public void setSyncOnWrite(boolean syncOnWrite)
	{
		this.syncOnWrite = syncOnWrite;
	}

	/**
	 * The current size of the buffer.
	 * @return the current size of the buffer
	 * @deprecated this does not have any effect on the store
	 */
	@Deprecated
	public int getBufferSize() 
	{
		return bufferSize;
	}

	/**
	 * Sets the current size of the buffer.
	 * @param bufferSize
	 * @deprecated this does not have any effect on the store
	 */
	@Deprecated
	public void setBufferSize(int bufferSize) 
	{
		this.bufferSize = bufferSize;
	}

	/**
	 * Returns the TTL of the store
	 * @return the TTL of the store
	 */
	public long getTTL()
	{
		return ttl;
	}
	
	/**
	 * Sets the TTL of the store
	 * @param ttl
	 */
	public void setTTL(long ttl) 
	{
		this.ttl = ttl;
	}
	
	/**
	 * Returns the maximum number of events to be held in the Store
	 * @return the maximum number of events to be held in the Store
	 */
	public int getCapacity() 
	{
		return capacity;
	}
	
	/**
	 * Sets the maximum number of events to be held in the Store
	 * @param capacity
	 */
	public void setCapacity(int capacity) 
	{
		this.capacity = capacity;
	}
	
	/**
	 * Returns the type of the Store
	 * @return the type of the Store
	 */
	public StorageType getType() 
	{
		return type;
	}
	
	/**
	 * Sets the type of the Store
	 * @param type
	 */
	public void setType(StorageType type) 
	{
		this.type = type;
	}
	
	/**
	 * Returns the name of the Store
	 * @return the name of the Store
	 */
	public String getStoreName() 
	{
		return storeName;
	}
	
	/**
	 * Sets the name of the Store
	 * @param storeName
	 */
	public void setStoreName(String storeName) 
	{
		this.storeName = storeName;
	}
	
	/**
	 * Returns the event factory
	 * @return the event factory
	 */
	public EventFactory getEventFactory() 
	{
		return eventFactory;
	}
	
	/**
	 * Sets the event factory
	 * @param eventFactory
	 */
	public void setEventFactory(EventFactory eventFactory) 
	{
		this.eventFactory = eventFactory;
	}

	/**
	 * ONLY used if {@link #isSyncOnWrite()} is enabled
	 * @return the numbers of events added before a Store sync is performed
	 */
	public int getEventsBeforeSync()
	{
		return eventsBeforeSync;
	}

	/**
	 * ONLY used if {@link #isSyncOnWrite()} is enabled
	 * @param eventsBeforeSync
	 */
	public void setEventsBeforeSync(int eventsBeforeSync)
	{
		this.eventsBeforeSync = eventsBeforeSync;
	}

	/**
	 * ONLY used if {@link #isSyncOnWrite()} is enabled
	 * @return the time between Store syncs
	 */
	public int getTimeBetweenSync() 
	{
		return timeBetweenSync;
	}

	/**
	 * ONLY used if {@link #isSyncOnWrite()} is enabled
	 * @param timeBetweenSync
	 */
	public void setTimeBetweenSync(int timeBetweenSync) 
	{
		this.timeBetweenSync = timeBetweenSync;
	}

	/**
	 * Sets the minimum schedule time of the store task manager
	 */
	public static void setMinTimeForScheduler(long aTime)
	{
		fStoreTaskManager.setMinScheduleTime(aTime);
	}

	/**
	 * Returns the minimum schedule time of the store task manager
	 */
	public static long getMinTimeForScheduler()
	{
		return fStoreTaskManager.getMinScheduleTime();
	}

	/**
	 * Sets the maximum schedule time of the store task manager
	 */
	public static void setMaxTimeForScheduler(long aTime)
	{
		fStoreTaskManager.setMaxScheduleTime(aTime);
	}

	/**
	 * Returns the maximum schedule time of the store task manager
	 */
	public static long getMaxTimeForScheduler()
	{
		return fStoreTaskManager.getMaxScheduleTime();
	}

	/**
	 * Sets the minimum file size before automatic maintenance is performed
	 */
	public static void setMinFileSizeBeforeAutoMaintenance(long aSize)
	{
		fPersistentConstants.setMaxMemSize((int)aSize);
	}

	/**
	 * Returns the minimum file size before automatic maintenance is performed
	 */
	public long getMinFileSizeBeforeAutoMaintenance()
	{
		return fPersistentConstants.getMaxMemSize();
	}

	/**
	 * Defines that the Store should be based upon a set of files, writing to these multiple files.
	 *
         * @param anEventsPerStore in a split type store, how many events should be stored in each
         * file. A setting of 0 indicates a single file store.
         *
	 */
	public void setEventsPerSpindle(int anEventsPerStore)
	{
		eventsPerSpindle = anEventsPerStore;
	}

	/**
	 * Returns the number of events stored per file
         * @return number of events per file
         * @see StorageProperties#setEventsPerSpindle(int)
	 */
	public int getEventsPerSpindle()
	{
		return eventsPerSpindle;
	}

	protected StorageProperties()
	{
		this.ttl = 0;
		this.bufferSize = fPersistentConstants.getBufferSize();
		this.syncOnWrite = false;
		this.cacheEvents = true;
		this.bufferReads = true;
		this.cacheDuringReload = true;
		this.percentFree = 0;
		this.eventsPerSpindle = 0;
	}
}
