/*
 * Gives callers an Event-based front end over one fEventManager and an optional fStoreTaskManager
 * that StorageFactory builds. Every data method checks the open flag first and throws IOException
 * once the store is closed or deleted; sync is the only operation that skips the check. Events go
 * in as their EventProxy, and results come back by casting to EventProxy and asking it for its
 * Event. A sync listener from the properties is hooked in through SyncListenerProxy, which shields
 * the manager from listener exceptions.
 */
package com.zallador.um.storage;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fBufferedEventManager;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fManagerSyncListener;
import com.zalvavio.foundation.persist.fMultiFileStoreManager;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;

import java.io.IOException;

public class Storage
{
    private final fEventManager myEventStorage;
    private final fStoreTaskManager myManagerThread;
    private final StorageProperties myProperties;
    /**
     * Read from the properties once at construction; later changes to the properties are not seen.
     */
    private final StorageSyncListener mySyncListener;
    /**
     * True from construction until close() or delete(); assertStoreOpen checks it.
     */
    private boolean isOpen;
    
    public void close()
    {
        // A second close returns here, so the manager and task thread are closed only once.
        if(!isOpen)
            return;
        isOpen = false;
        myEventStorage.close();
        if(myManagerThread != null)
            myManagerThread.close();
    }
    
    public void delete()
    {
        // Unlike close, there is no early return, so each call runs destroy again even on a closed
        // store.
        isOpen = false;
        myEventStorage.destroy(true);
        if(myManagerThread != null)
            myManagerThread.close();
    }
    
    public final StorageProperties getProperties()
    {
        return myProperties;
    }
    
    public boolean addEvent(Event aEvent) throws IOException
    {
        assertStoreOpen();
        return myEventStorage.putEvent(aEvent.getProxy());
    }
    
    public Event getEvent(long aKey) throws IOException
    {
        assertStoreOpen();
        final fBaseEvent myEvent = myEventStorage.getEvent(aKey);
        if (myEvent == null)
            return null;
        else
            return ((Event.EventProxy) myEvent).getEvent();
    }
    
    public int getEvents(long aKey, Event[] aEvents) throws IOException
    {
        assertStoreOpen();
        // Temporary array the same length as the caller's; only the first myCount slots of aEvents
        // are filled, and the rest keep their old contents.
        final Object[] myEvents = new Object[aEvents.length];
        int myCount = myEventStorage.getEvents(aKey, myEvents);
        for(int i=0;i<myCount;i++)
            aEvents[i] = ((Event.EventProxy)myEvents[i]).getEvent();
        return myCount;
    }
    
    public void atomicEventSwap(Event aEvent, long aKeyToRemove) throws IOException
    {
        assertStoreOpen();
        myEventStorage.atomicSwapEvent(aEvent.getProxy(), aKeyToRemove);
    }
    
    public int removeEvent(long aKey) throws IOException
    {
        assertStoreOpen();
        // A purge range from aKey to aKey covers exactly one key; the manager's result is returned
        // as is.
        return myEventStorage.purgeEvents(aKey, aKey);
    }
    
    public long size() throws IOException
    {
        assertStoreOpen();
        return myEventStorage.getNoEvents();
    }
    
    public long getUsedMemorySize() throws IOException
    {
        assertStoreOpen();
        return myEventStorage.getStoreSize();
    }
    
    public long getUsedDiskSpace() throws IOException
    {
        assertStoreOpen();
        // Only these two manager types report disk usage; every other store type returns 0.
        if (myEventStorage instanceof fBufferedEventManager
                || myEventStorage instanceof fMultiFileStoreManager)
        {
            return myEventStorage.getUsage();
        }
        return 0;
    }
    
    public long getFreeFileSpacePercentage() throws IOException
    {
        assertStoreOpen();
        return myEventStorage.getPercentFree();
    }
    
    public void clearCachedMemory() throws IOException
    {
        assertStoreOpen();
        myEventStorage.releaseMemory(true);
    }
    
    public long getNextKey() throws IOException
    {
        assertStoreOpen();
        return myEventStorage.getNextKey();
    }
    
    public long getFirstKey() throws IOException
    {
        assertStoreOpen();
        return myEventStorage.getFirstStoredKey();
    }
    
    public long getLastKey() throws IOException
    {
        assertStoreOpen();
        return myEventStorage.getLastKey();
    }
    
    public void sync() throws IOException
    {
        // No open check here, so a sync request reaches the manager even after close.
        myEventStorage.forceSync();
    }
    
    public void performMaintenance() throws IOException
    {
        assertStoreOpen();
        myEventStorage.performMaintenance();
    }
    
    protected void finalize() throws Throwable
    {
        super.finalize();
        // close() returns early if the store is already closed, so finalizing after an explicit
        // close does nothing more.
        close();
    }
    
    /**
     * Adapts manager sync callbacks to the user's StorageSyncListener, passing this Storage
     * instead of the manager.
     */
    private final class SyncListenerProxy implements fManagerSyncListener
    {

        public void syncComplete(fEventManager arg0)
        {
            if(mySyncListener != null)
            {
                // Any Throwable from user code is caught and printed, so it never propagates back
                // into the manager's sync processing.
                try
                {
                mySyncListener.completed(Storage.this);
                }
                catch(Throwable t)
                {
                    System.out.println("Uncaught exception in SyncListener.completed()");
                    t.printStackTrace();
                }
            }
            
        }

        public void syncStart(fEventManager arg0)
        {
            if(mySyncListener != null)
            {
                // Same guard as syncComplete, for the start callback.
                try
                {
                 mySyncListener.started(Storage.this);
                }
                catch(Throwable t)
                {
                    System.out.println("Uncaught exception in SyncListener.started()");
                    t.printStackTrace();
                }
            }   
        }
        
    }

    protected Storage(fEventManager aEventStorage, fStoreTaskManager aManagerThread, StorageProperties aProperties)
    {
        myEventStorage = aEventStorage;
        myManagerThread = aManagerThread;
        myProperties = aProperties;
        mySyncListener = myProperties.getSyncListener();
        if(mySyncListener != null)
        {
            // Installed only when a listener is configured, so stores without one leave the sync
            // manager's listener unset.
            myEventStorage.getSyncManager().setSyncListener(new SyncListenerProxy());
        }
        // Set last, after the manager and listener are wired up.
        isOpen = true;
    }

    private void assertStoreOpen() throws IOException
    {
        if(!isOpen)
            throw new IOException("Store is not currently open");
    }
}
