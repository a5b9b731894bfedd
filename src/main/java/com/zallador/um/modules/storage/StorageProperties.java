package com.zallador.um.modules.storage;

import com.zalvavio.foundation.persist.fPersistentConstants;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zallador.um.modules.event.EventFactory;

/**
 * A properties class used for setting up stores correctly. Those persistent stores will be defined using this 
 * class.
 * 
 * To create your store you must know if your Store maybe posed with potential problems for example Disk Full
 * errors or if you need to improve the write performance of the store done by every storing any events within
 * a RAM based store first. Each value needs to be set correctly and there is a lot of documentation on the 
 * individual methods. However the biggest advantages are gained using the following settings.
 * 
 * cacheEvents,cacheDuringLoad and if speed is of the essence syncOnWrite should be set to true. You should
 * set a reasonable percentage for the free space and also to determine when the Storage should get too large.
 * 
 * Caching and reloading from RAM then allows you to quickly and easily add elements to the Store without worrying
 * about keys or missing data.
 * 
 * There are few limitations on the sizing of your files. If you are using disks that have limitations on the file
 * size then you should be aware of this limitation and make sure that capacity,ttl, percentFree or maximum
 * file size limitations will prevent your file from reaching this limit. Therefore you should use the 
 * {@link #getTTL()} or {@link #setCapacity(int)} methods or the {@link #setPercentFree(int)} method to ensure that 
 * this does not happen.
 */
public class StorageProperties
{
    private StorageType myType;
    private String myStoreName;
    private EventFactory myFactory;
    private int myCapacity;
    private long myTTL;
    private boolean syncOnWrite;
    private boolean cacheEvents;
    private boolean bufferReads;
    private boolean cacheDuringReload;
    private int bufferSize;
    private int percentFree;
    private int eventsBeforeSync;
    private int timeBetweenSync;
    private int eventsPerSpindle;
    private StorageSyncListener listener;
    
    /**
     * Create a set of properties using the type of the store, name of the store and the event factory which 
     * will be used to get correct instances of the Event type. A null event factory can be used if using a 
     * Reliable store
     * @param aType the store type
     * @param aStoreName the name of the store
     * @param aFactory the factory to return new event instances
     */
    public StorageProperties(StorageType aType,String aStoreName,EventFactory aFactory)
    {
        this();
        myType = aType;
        myStoreName = aStoreName;
        myFactory = aFactory;
    }
    /**
     * Get the sync listener for this store. Defaults to null
     * @return The listener for this store
     */
    public StorageSyncListener getSyncListener()
    {
        return listener;
    }
    /**
     * Assign a single sync listener.
     * @see #setSyncOnWrite(boolean)
     * @param aListener the listener to notify.
     */
    public void setSyncListener(StorageSyncListener aListener)
    {
        listener = aListener;
    }
    /**
     * The percentage that should be maintained to be free within the file storage. If the store is an in-memory only then
     * this has no effect. The default is zero.
     * <p>
     * This will cause an executer to be created so that maintenance can be done.
     * <p>
     * If set to a non zero value automatic compaction will be carried out on the datastore to ensure that enough 
     * disk space remains.
     * 
     * @return the percentage of free space that needs to be maintained for the store
     */
    public int getPercentFree()
    {
        return percentFree;
    }
    /**
     * The percentage that should be maintained to be free within the file storage. If the store is an in-memory only then
     * this has no effect. 
     * <p>If set to a non zero value automatic compaction will be carried out on the datastore to ensure that enough 
     * disk space remains.
     * @param aPercentFree the percentage of free space that needs to be maintained for the store. In percent
     */
    public void setPercentFree(int aPercentFree)
    {
        percentFree = aPercentFree;
    }
    /**
     * Is automatic maintenance being used on this store. This will happen if the perecentage Free has been set.
     * @return boolean indicating if automatic compaction is being used.
     */
    public boolean isPerformAutoMaintenance()
    {
        return percentFree != 0;
    }
    /**
     * Should the store cache all events that are written to it. This increases the speed a little at the cost of 
     * memory. All reads are done from memory rather than disk. The less memory available then the sooner the store
     * will start to lock memory during this time.
     * @return boolean indicating if event caching should be done on this store.
     */
    public boolean isCacheDuringReload()
    {
        return cacheDuringReload;
    }
    /**
     * Should the store cache all events that are written to it. This increases the speed a little at the cost of 
     * memory. All reads are done from memory rather than disk. The less memory available then the sooner the store
     * will start to lock memory during this time.
     * 
     * This defaults to true.
     * @param aCacheDuringReload boolean indicating if event caching should be done on this store.
     */
    public void setCacheDuringReload(boolean aCacheDuringReload)
    {
        cacheDuringReload = aCacheDuringReload;
    }
    
    /**
     * This could be used to determine if the buffers should be populated with data. If you are using the underlying
     * fMixedEvent/fPersisted stores. Events ore stored inside buffers. The size of these buffers can be specified
     * using the {@link #getBufferSize()} method.
     * 
     * @return boolean indicating if the store will buffer incoming reads.
     * @deprecated Use {@link #isCacheEvents()} instead
     */
    @Deprecated
    public boolean isBufferReads()
    {
        return bufferReads;
    }
    /**
     * This could be used to determine if the buffers should be populated with data. If you are using the underlying
     * fMixedEvent/fPersisted stores. Events ore stored inside buffers. The size of these buffers can be specified
     * using the {@link #getBufferSize()} method.
     * 
     * @param aFlag boolean indicating if the store will buffer incoming reads.
     * @see #getBufferSize()
     * @deprecated Use {@link #setCacheEvents(boolean)} instead
     */
    @Deprecated
    public void setBufferReads(boolean aFlag)
    {
        bufferReads = aFlag;
    }
    /**
     * Should the store cache all events that are written to it. This increases the speed a little at the cost of 
     * memory. All reads are done from memory rather than disk. The less memory available then the sooner the store
     * will start to lock memory during this time.
     * This defaults to true.
     * @return boolean indicating if event caching should be done on this store.
     */
    public boolean isCacheEvents()
    {
        return cacheEvents;
    }
    /**
     * Should the store cache all events that are written to it. This increases the speed a little at the cost of 
     * memory. All reads are done from memory rather than disk. The less memory available then the sooner the store
     * will start to lock memory.
     * This defaults to true.
     * @param aCacheEvents boolean indicating if event caching should be done on this store.
     */
    public void setCacheEvents(boolean aCacheEvents)
    {
        cacheEvents = aCacheEvents;
    }
    /**
     * Indicates if synchronisation on write should take place. When enabled the store's sync manager is configured
     * with the values of {@link #setEventsBeforeSync(int)} and {@link #setTimeBetweenSync(int)} and a task manager
     * is created for the store. This is used for persisted stores which can be slow at times because it causes
     * periodic disk synchronisation with the store. 
     * @return boolean indicating if syncing on write should be used.
     */
    public boolean isSyncOnWrite()
    {
        return syncOnWrite;
    }
    /**
     * Indicates if synchronisation on write should take place. When enabled the store's sync manager is configured
     * with the values of {@link #setEventsBeforeSync(int)} and {@link #setTimeBetweenSync(int)} and a task manager
     * is created for the store. This is used for persisted stores which can be slow at times because it causes
     * periodic disk synchronisation with the store. 
     *
     * This defaults to false.
     * @param aSyncOnWrite set to true to enable syncing on write.
     */
    public void setSyncOnWrite(boolean aSyncOnWrite)
    {
        syncOnWrite = aSyncOnWrite;
    }
    /**
     * The size of the event buffers used by the persisted stores Store.
     * These buffers are used to store periodic events in RAM. 
     * @return the size of the event buffers
     * @deprecated This has been deprecated as the store has change on the way it uses the event cache. Use {@link #isCacheEvents()} to determine if the store is caching its events
     */
    @Deprecated
    public int getBufferSize()
    {
        return bufferSize;
    }
    /**
     * The size of the event buffers used by the persisted stores Store.
     * These buffers are used to store periodic events in RAM. 
     * @param aBufferSize the size of the event buffers
     * @deprecated This has been deprecated as the store has change on the way it uses the event cache. Use {@link #setCacheEvents(boolean)} to set if the store should be caching its events
     */
    @Deprecated
    public void setBufferSize(int aBufferSize)
    {
        bufferSize = aBufferSize;
    }
    /**
     * The maximum length of time an event should remain within the store. Any events older than this will be deleted
     * The units for this is Milliseconds per event. Defaults to 0.
     * 
     * However TTL is used as a filter but you must be able to determine the relationship between this and the 
     * Percentage free value. This may be blocking on large events and this value may need to be reduced 
     * if large file sizes are an issue. The defaults for maintenance period and minimum file size before 
     * auto-compaction should be tuned to avoid adverse affect on your store availability.
     * @return the maximum age of any stored message specified in milliseconds
     */
    public long getTTL()
    {
        return myTTL;
    }
    /**
     * The maximum length of time an event should remain within the store. Any events older than this will be deleted
     * The units for this is Milliseconds per event.
     * <p> 
     * However TTL is used as a filter but you must be able to determine the relationship between this and the 
     * Percentage free value. This may be blocking on large events and this value may need to be reduced 
     * if large file sizes are an issue. The defaults for maintenance period and minimum file size before 
     * auto-compaction should be tuned to avoid adverse affect on your store availability.
     * @param aTTL the maximum age of any stored message specified in milliseconds. Defaults to 0 which implies for ever
     * The value must be specified in milliseconds.
     */
    public void setTTL(long aTTL)
    {
        myTTL = aTTL;
    }
    /**
     * This is the maximum rowcount or N first ins first outs that should be maintained within the store. Any storing 
     * above this figure will cause the oldest remove to be deleted.
     * The default is 0
     * @return The maximum rowcount that should be maintained
     */
    public int getCapacity()
    {
        return myCapacity;
    }
    /**
     * This is the maximum rowcount or N first ins first outs that should be maintained within the store. Any storing 
     * above this figure will cause the oldest remove to be deleted.
     * The default to 0 
     * @param aCapacity The maximum rowcount that should be maintained
     */
    public void setCapacity(int aCapacity)
    {
        myCapacity = aCapacity;
    }
    /**
     * The store type that should created to be created or opened. There are three different types of store that can be 
     * used. RELIABLE,MIXED,PERSISTENT i.e.
     *
     *      <li>RELIABLE Type is the only memory based store 
     *          <ul>
     *          It has fastest writes due to not being persisted to disk
     *          <li>Fastest access
     *          <li>No get value access via the key value
     *          <li>System Crash and power cuttoffs WILL LOSE ALL DATA
     *          <li>Key values can be shared by multi or single threaded applications for storing data
     *          </ul>
     *      <li>MIXED Type store is a file based store 
     *          <ul>
     *          <li>Slowest method for writing data due to the writes and reads being to and from disk
     *          <li>Key values can be used for direct access to data
     *          <li>Should be fast enough for real-time or time critical data if the caching property within the property
     *          class is set to true @see set/isCacheEvents();
     *          <li>System crashed will not lose all data. Only data stored after the last synchronisation to disk will be
     *          lost
     *          <li>Keys may be shared by multi Stores for multi threads to use.
     *          </ul>
     *      <li>PERSISTENT Type store is a file based store 
     *          <ul>
     *          <li>Slowest method for writing data due to the writes and reads being to and from disk
     *          <li>Key values can be used for direct access to data
     *          <li>Should be fast enough for real-time or time critical data if the caching property within the property
     *          class is set to true @see set/isCacheEvents();
     *          <li>System crashed will not lose all data. Only data stored after the last synchronisation to disk will be
     *          lost
     *          <li>Keys MAY NOT be shared by multi threads to use except OVER CLUSTERS
     *          </ul>
     * 
     * @return the type of the store to be used
     */
    public StorageType getType()
    {
        return myType;
    }
    /**
     * The store type that should be used for this store. There are three different types of store that can be 
     * used. RELIABLE,MIXED,PERSISTENT i.e.
     *
     *      <li>RELIABLE Type is the only memory based store 
     *          <ul>
     *          It has fastest writes due to not being persisted to disk
     *          <li>Fastest access
     *          <li>No get value access via the key value
     *          <li>System Crash and power cuttoffs WILL LOSE ALL DATA
     *          <li>Key values can be shared by multi or single threaded applications for storing data
     *          </ul>
     *      <li>MIXED Type store is a file based store 
     *          <ul>
     *          <li>Slowest method for writing data due to the writes and reads being to and from disk
     *          <li>Key values can be used for direct access to data
     *          <li>Should be fast enough for real-time or time critical data if the caching property within the property
     *          class is set to true @see set/isCacheEvents();
     *          <li>System crashed will not lose all data. Only data stored after the last synchronisation to disk will be
     *          lost
     *          <li>Keys may be shared by multi Stores for multi threads to use.
     *          </ul>
     *      <li>PERSISTENT Type store is a file based store 
     *          <ul>
     *          <li>Slowest method for writing data due to the writes and reads being to and from disk
     *          <li>Key values can be used for direct access to data
     *          <li>Should be fast enough for real-time or time critical data if the caching property within the property
     *          class is set to true @see set/isCacheEvents();
     *          <li>System crashed will not lose all data. Only data stored after the last synchronisation to disk will be
     *          lost
     *          <li>Keys MAY NOT be shared by multi threads to use. 
     *          </ul>
     * @param aType the type of store to be used
     */
    public void setType(StorageType aType)
    {
        myType = aType;
    }
    /**
     * The name of the store to be used. This will NOT involve directories or any other aspects of a path. Store names
     * can be alpha-numeric they maye not contain any illegal characters as defined by the file-system being used. Such
     * as single or double slash ('/') '\' or underscores
     * There is no default for this.
     * 
     * @return The name of the store to be used
     */
    public String getStoreName()
    {
        return myStoreName;
    }
    /**
     * The name of the store to be used. This will NOT involve directories or any other aspects of a path. Store names
     * can be alpha-numeric they maye not contain any illegal characters as defined by the file-system being used. Such
     * as single or double slash ('/') '\' or underscores
     * @param aStoreName the name of the store to be used
     */
    public void setStoreName(String aStoreName)
    {
        myStoreName = aStoreName;
    }
    /**
     * The factory class which should be used to get new Events. If you are using the underlying
     * fMixedEvent/fPersisted stores. Events ore stored inside buffers. Every so often you may want to ensure that you
     * EventListener is preloaded with events or read the whole of the data back. To facilitate this so that events 
     * may be recreated correctly we need to have an event factory set to ensure that we are produce the correct 
     * {@link com.zalvavio.foundation.io.fBaseEvent} event. 
     * @return The factory class to use for creating new {@link com.zalvavio.foundation.io.fBaseEvent}.
     */
    public EventFactory getEventFactory()
    {
        return myFactory;
    }
    /**
     * The factory class which should be used to get new Events. If you are using the underlying
     * fMixedEvent/fPersisted stores. Events ore stored inside buffers. Every so often you may want to ensure that you
     * EventListener is preloaded with events or read the whole of the data back. To facilitate this so that events 
     * may be recreated correctly we need to have an event factory set to ensure that we are produce the correct 
     * {@link com.zalvavio.foundation.io.fBaseEvent} event. 
     * @param aFactory The factory class to use for creating new {@link com.zalvavio.foundation.io.fBaseEvent}.
     */
    public void setEventFactory(EventFactory aFactory)
    {
        myFactory = aFactory;
    }
    /**
     * How many events must be written to the store before the associated sync call will be done.
     * <p>This is only used if syncOnWrite is enabled and is passed to the sync manager of the store.
     * @return The number of events that need to be written before syncing happens
     */
    public int getEventsBeforeSync()
    {
        return eventsBeforeSync;
    }
    /**
     * How many events must be written to the store before the associated sync call will be done.
     * <p>This is only used if syncOnWrite is enabled and is passed to the sync manager of the store.
     * @param aEvents The number of events that need to be written before syncing happens
     */
    public void setEventsBeforeSync(int aEvents)
    {
        eventsBeforeSync = aEvents;
    }
    /**
     * This specifies how long we should its okay to have events synced to disk.
     * <p>This is only used if syncOnWrite is enabled and is passed to the sync manager of the store.
     * @return The number of millis that need to paired to force syncing to happen
     */
    public int getTimeBetweenSync()
    {
        return timeBetweenSync;
    }
    /**
     * This specifies how long we should its okay to have events synced to disk.
     * <p>This is only used if syncOnWrite is enabled and is passed to the sync manager of the store.
     * @param aTime The number of millis that need to paired to force syncing to happen
     */
    public void setTimeBetweenSync(int aTime)
    {
        timeBetweenSync = aTime;
    }
    /**
     * Get the minimum time between scheduling of maintenance tasks. This indicates the smallest time the maintenance tasks
     * have to be scheduled for. For testing this value can be lowered. 
     * @return the scheduling time in milliseconds that is minimum between maintenance tasks
     */
    public static long getMinTimeForScheduler()
    {
        return fStoreTaskManager.getMinScheduleTime();
    }
    /**
     * Set the minimum time between scheduling of maintenance tasks. This indicates the smallest time the maintenance tasks
     * have to be scheduled for. For testing this value can be lowered.
     * @param aTime the number of millis that should exist between each scheduled task
     */
    public static void setMinTimeForScheduler(long aTime)
    {
        fStoreTaskManager.setMinScheduleTime(aTime);
    }
    /**
     * Get the maximum time between scheduling of maintenance tasks. This indicates the biggest  time the maintenance tasks
     * have to be scheduled for. 
     * @return the scheduling time in milliseconds that is maximum between maintenance tasks
     */
    public static long getMaxTimeForScheduler()
    {
        return fStoreTaskManager.getMaxScheduleTime();
    }
    /**
     * This sets the maximum time we are allowed to wait between scheduling of any tasks.
     * @param aTime the  number of millis that should be the maximum between each scheduled task
     */
    public static void setMaxTimeForScheduler(long aTime)
    {
        fStoreTaskManager.setMaxScheduleTime(aTime);
    }
    /**
     * The mimimum file size in bytes before auto-compaction should be attempted. even if the percentage free can be used.
     * If your files use huge amounts of disk space you may need to use this to delay auto-compaction and determine
     * the best point to start compacting your stores.
     * @param aSize The Minimum file size to try auto-compaction on
     */
    public static void setMinFileSizeBeforeAutoMaintenance(long aSize)
    {
        fPersistentConstants.setMaxMemSize((int) aSize);
    }
    /**
     * The mimimum file size in bytes before auto-compaction should be attempted. even if the percentage free can be used.
     * If your files use huge amounts of disk space you may need to use this to delay auto-compaction and determine
     * the best point to start compacting your stores.
     * @return The Minimum file size to try auto-compaction on
     */
     public long getMinFileSizeBeforeAutoMaintenance()
    {
        return fPersistentConstants.getMaxMemSize();
    }
     /**
      * This method is to be used when the size of the default Store is too big and needs to be split across multiple files.
      * If this value is set larger than 0 then the store will automatically switch to using a MULTIFILESTORE. This could
      * be used for datasets that are large but compacting do not cause file sizes to become unmanageable
      * @return the number of events to store in each spindle.
      */
     public int getEventsPerSpindle()
     {
    	 return eventsPerSpindle;
     }
     
     /**
      * This method is to be used when the size of the default Store is too big and needs to be split across multiple files.
      * If this value is set larger than 0 then the store will automatically switch to using a MULTIFILESTORE. This could
      * be used for datasets that are large but compacting do not cause file sizes to become unmanageable
      * @param aEventsPerSpindle the number of events to store in each spindle.
      */
     public void setEventsPerSpindle(int aEventsPerSpindle)
     {
    	 eventsPerSpindle = aEventsPerSpindle;
     }
    

     protected StorageProperties()
     {
         myTTL = 0;
         bufferSize = fPersistentConstants.getBufferSize();
         syncOnWrite = false;
         cacheEvents = true;
         bufferReads = true;
         cacheDuringReload = true;
         percentFree = 0;
         eventsPerSpindle = 0;
     }
}
