/*
 * Builds a Storage from StorageProperties. The type picks the fEventManager implementation, and
 * some types change their choice based on events per spindle. Afterwards the sync manager is tuned
 * when sync-on-write is set, and an fStoreTaskManager is created only when TTL, capacity, auto
 * maintenance or sync calls for one. Loading the class runs InitEnvironment once, which starts the
 * timer and thread scheduler and turns on reference based memory management for the process-wide
 * fMemoryManager. The reference setting is shared by all stores, so changing it affects every
 * store at once.
 */
package com.zallador.um.storage;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMemoryMappedManager;
import com.zalvavio.foundation.persist.fMixedEventManager;
import com.zalvavio.foundation.persist.fMultiFileStoreManager;
import com.zalvavio.foundation.persist.fOffHeapManager;
import com.zalvavio.foundation.persist.fPersistantEventManager;
import com.zalvavio.foundation.persist.fReliableEventManager;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zalvavio.foundation.threads.fThreadScheduler;

public class StorageFactory
{
    /**
     * Turn on or off any reference based memory management features in the Store API.
     * 
     * This applies to all stores.   
     * 
     * @param aSetting boolean setting of true == on false == off
     */
    public static void setReferenceBasedMemoryManagement(boolean aSetting)
    {
        // Calling this first initializes the class, which sets the value to true, and then applies
        // aSetting, so the caller's value wins.
        fMemoryManager.getInstance().setWeakReferenceEnabled(aSetting);            
    }

    /**
     * Get the current setting of the reference based memory management settings for the stores.
     * @return boolean for the setting of the reference based memory management feature.
     */
    public static boolean isReferenceBasedMemoryManagement()
    {
        return fMemoryManager.getInstance().isWeakReferenceEnabled();
    }

    
    
    /**
     * Create and open a new Storage object from the supplied store type and options.
     *  
     * @param aProperties The parameters the storage will use.
     * 
     * @return A <code>Storage</code> initialized according to the given properties.
     * @throws Exception if the store type is not supported or the store cannot be created
     */
    public static Storage create(final StorageProperties aProperties) throws Exception
    {
        // Stays null unless a case below assigns it; the default case throws before anything reads
        // it.
        fEventManager myEventStorage = null;
        fStoreTaskManager myManagerThread = null;
        switch(aProperties.getType())
        {
        case MIXED:
            {
                // A positive events-per-spindle picks the multi-file manager, which gets no
                // sync-on-write or caching flags. Its boolean argument is false here and true in
                // the PERSISTENT branch, the only difference between them.
                if(aProperties.getEventsPerSpindle() > 0)
                    myEventStorage = new fMultiFileStoreManager(aProperties.getStoreName(),
                                                                aProperties.getEventFactory().getProxyFactory(), 
                                                                0, null, aProperties.getTTL(), 
                                                                aProperties.getCapacity(), 
                                                                false, 
                                                                aProperties.getEventsPerSpindle());
                else
                    myEventStorage = new fMixedEventManager(aProperties.getStoreName(), 
                            aProperties.getEventFactory().getProxyFactory(), 
                            0, null, aProperties.getTTL(), 
                            aProperties.getCapacity(), 
                            aProperties.isSyncOnWrite(),
                            aProperties.isCacheEvents(),
                            aProperties.isCacheDuringReload());
            }
            break;
        case PERSISTENT:
        {
            // Same choice as MIXED: a positive events-per-spindle uses the multi-file manager with
            // its boolean set to true.
            if(aProperties.getEventsPerSpindle() > 0)
                myEventStorage = new fMultiFileStoreManager(aProperties.getStoreName(),
                                                            aProperties.getEventFactory().getProxyFactory(), 
                                                            0, null, aProperties.getTTL(), 
                                                            aProperties.getCapacity(), 
                                                            true, 
                                                            aProperties.getEventsPerSpindle());
            else
                myEventStorage = new fPersistantEventManager(aProperties.getStoreName(),
                                                             aProperties.getEventFactory().getProxyFactory(), 
                                                             0, null, aProperties.getTTL(), 
                                                             aProperties.getCapacity(), 
                                                             aProperties.isSyncOnWrite(),
                                                             aProperties.isCacheEvents(),
                                                             aProperties.isCacheDuringReload());
        }
            break;
        case RELIABLE:
        {
            // The only type built without the event factory's proxy factory.
            myEventStorage = new fReliableEventManager(aProperties.getStoreName(), true, 
                                   0, null, aProperties.getTTL(), aProperties.getCapacity());
        }
        break;
        case PAGED:
        {
            // Only the paged manager takes the buffer size from the properties.
            myEventStorage = new fMemoryMappedManager(aProperties.getStoreName(), 
                                   aProperties.getEventFactory().getProxyFactory(), 
                                   null, 0, 
                                   aProperties.getTTL(), 
                                   aProperties.getCapacity(), 
                                   aProperties.getBufferSize(),100);
        }
        break;
        case OFF_HEAP:
        {
            // Gets the cacheEvents flag, but no sync-on-write or reload-caching flag.
            myEventStorage = new fOffHeapManager(aProperties.getStoreName(), 
                    aProperties.getEventFactory().getProxyFactory(), 
                    null, 
                    aProperties.getTTL(), 
                    aProperties.getCapacity(), 
                    aProperties.isCacheEvents());
        }
        break;
        default:
            // All five StorageType constants have cases, so this throws only for a constant
            // without one; a null type makes the switch throw NullPointerException before reaching
            // here.
            throw new Exception("Store not supported");
        }
        // Batch size and batch time are applied only when sync-on-write is on, so inside this
        // block the sync flag is always set to true.
        boolean myCustomSync = aProperties.isSyncOnWrite();
        if(myCustomSync)
        {
            myEventStorage.getSyncManager().setSyncBatchSize(aProperties.getEventsBeforeSync());        
            myEventStorage.getSyncManager().setSyncBatchTime(aProperties.getTimeBetweenSync());
            myEventStorage.getSyncManager().setSyncFlag(aProperties.isSyncOnWrite());
        }
        // A task manager is needed for TTL, capacity, auto maintenance or custom sync. Example:
        // TTL 0, capacity 0, no maintenance and no sync-on-write leave it null, and Storage then
        // skips closing it.
        if(aProperties.getTTL() != 0
            || aProperties.getCapacity() != 0
            || aProperties.isPerformAutoMaintenance()
            || myCustomSync)        
            myManagerThread = new fStoreTaskManager(myEventStorage, aProperties.getTTL(), 
                                           aProperties.getCapacity(), aProperties.getPercentFree());
        
        return new Storage(myEventStorage, myManagerThread, aProperties);
    }
    
    /**
     * Its constructor runs once, through the static field below, before any StorageFactory method
     * runs.
     */
    private static final class InitEnvironment
    {
        public InitEnvironment()
        {
            fTimer.currentTimeMillis();   //Initialize timer
            fThreadScheduler.getInstance(); //Create thread pools
            // Makes reference based memory management on by default for every store.
            fMemoryManager.getInstance().setWeakReferenceEnabled(true);
        }
    }
    
    /**
     * Initialized when the class loads, so the first use of StorageFactory triggers the setup
     * above.
     */
    private static final InitEnvironment env = new InitEnvironment();
}
