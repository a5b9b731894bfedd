package com.zallador.um.modules.storage;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fBufferedEventManager;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fManagerSyncListener;
import com.zalvavio.foundation.persist.fMultiFileStoreManager;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zallador.um.modules.event.Event;

import java.io.IOException;

/**
 * This class is the main class for the Store module. To construct an instance of this use the StorageFactory 
 * {@link StorageFactory#create(StorageProperties)} method. This can be used to supply different combinations of 
 * Datastores for your data.
 *
 * You have the choice of Reliable,Persistent or Mixed storage. Please read the documentation on these to determine the
 * correct type of store to use.
 *  
 * Putting and getting events from a store is relatively simple process and you should always try to ensure that the 
 * store is open and accessible before trying to do any operations.
 *
 */
public class Storage
{
    private final fEventManager myEventStorage;
    private final fStoreTaskManager myManagerThread;
    private final StorageProperties myProperties;
    private final StorageSyncListener mySyncListener;
    private boolean isOpen;

    /**
     * Close the store. This will close and release all resources associated with this store
     */
    public void close()
    {
        if (!isOpen) 
        {
        	return;
        }
        isOpen = false;
        myEventStorage.close();
        if (myManagerThread != null)
        {
            myManagerThread.close();
        }
    }
    /**
     * Delete the store. This will remove the store from the disk. Or this will simply close the reliable stores.
     */
    public void delete()
    {
    	isOpen = false;
        myEventStorage.destroy(true);
        if (myManagerThread != null)
        {
            myManagerThread.close();
        }
    }
    /**
     * Get the associated properties which are currently being used by this store.
     * @return the set of properties being used to define this store.
     */
    public final StorageProperties getProperties()
    {
        return myProperties;
    }
    /**
     * Add an event to the store. This is used to have the edmapi doing the genertion of keys. If your application
     * does not want keys to generated you can set the key of the actual event before calling this method. To 
     * facilitate this use the {@link Event#setKey(long)} method. 
     * @param aEvent the event to add
     * @throws IOException if any errors occur.
     * @return boolean if the event is added or not.
     */
    public boolean addEvent(Event aEvent) throws IOException
    {
    	assertStoreOpen();
        return myEventStorage.putEvent(aEvent.getProxy());
    }
    /**
     * Get a single event with the associated key.
     * @param aKey the key to use to get the event
     * @throws IOException if an error occurs.
     * @return the event associated with this key or null if that key does not exist within the store.
     */
    public Event getEvent(long aKey) throws IOException
    {
    	assertStoreOpen();
        fBaseEvent t = myEventStorage.getEvent(aKey);
        if (t == null) return null;
        return ((Event.EventProxy) t).getEvent();
    }
    /**
     * Get up to n events from the store based from and starting at, the supplied key value. The supplied that is 
     * filled with any available event, upto the length of the array. The minimum value for the key is One.
     * 
     * Use the {@link #getLastKey()} or {@link #getFirstKey()} methods to determine the lowest and highest keys available
     * in a store. The {@link #getNextKey()} will tell you what the next key generated will be.
     * @param aKey The key to start get events from, must be greater than zero.
     * @param aEvents the events that have been found, this is only filled if results are found
     * @throws IOException if an error occurs
     * @return the number of events found and added to the list
     */
    public int getEvents(long aKey, Event[] aEvents) throws IOException
    {
    	assertStoreOpen();
        Object[] t = new Object[aEvents.length];
        int count = myEventStorage.getEvents(aKey,t);
        for (int i=0;i<count;i++)
        {
            aEvents[i] = ((Event.EventProxy) t[i]).getEvent();
        }
        return count;
    }
    /**
     * This is an atomic event swap method. This will atomically remove the event with the <code>aKey</code> value
     * and then add the supplied event directly into the same event that has been removed. This will happen atomically
     * and will not touch any ordering of events a processing such as with a Queue (Based on not using position keys for ordering) 
     * @param aEvent the event to replace the event with the give key with.
     * @param aKey the key to remove if possible
     * @throws IOException if any error occurs.
     */
    public void atomicEventSwap(Event aEvent,long aKey) throws IOException
    {
    	assertStoreOpen();
        myEventStorage.atomicSwapEvent(aEvent.getProxy(),aKey);
    }
    /**
     * Remove an event from the store for the provided key.
     * @param aKey The key to used to remove the event
     * @throws IOException if something goes wrong whilst trying to remove the event
     * @return the result of purging the key from the underlying store
     */
    public int removeEvent(long aKey) throws IOException
    {
    	assertStoreOpen();
        return myEventStorage.purgeEvents(aKey,aKey);
    }
    /**
     * Get the size of the current number of events in the store.
     * @return the number of events
     * @throws IOException if any error occurs.
     */
    public long size()  throws IOException
    {
    	assertStoreOpen();
        return myEventStorage.getNoEvents();
    }
    /**
     * Get the size of the current memory used by the store. This is the mount of memory used for the in-memory elements
     * of this object. 
     * @return the current block size used by this store in bytes
     * @throws IOException if any errors occur
     */
    public long getUsedMemorySize()  throws IOException
    {
    	assertStoreOpen();
        return myEventStorage.getStoreSize();
    }
    /**
     * Get the size of the current disk space used by this store. This is the disk usage used for this store.
     * @return the total amount of disk space used so far. The value will be in bytes. Will be 0 if reliable.
     * @throws IOException if any error occurs.
     */
    public long getUsedDiskSpace()  throws IOException
    {
    	assertStoreOpen();
        if (!(myEventStorage instanceof fBufferedEventManager || myEventStorage instanceof fMultiFileStoreManager)) 
        {
        	return 0;
        }
        return myEventStorage.getUsage();
    }
    /**
     * Get the free size of the current persisted file. This is a percentage value which indicates how many possible 
     * entries can be stored. 
     * @return the current free space percentage available for storage.
     * @throws IOException if any errors occur.
     */
    public long getFreeFileSpacePercentage()  throws IOException
    {
    	assertStoreOpen();
        return myEventStorage.getPercentFree();
    }
    /**
     * Only cached memory will be cleared. Only non-critical memory will be cleared by this method
     * @throws IOException if any errors occur
     */
    public void clearCachedMemory() throws IOException
    {
    	assertStoreOpen();
        myEventStorage.releaseMemory(true);
    }
    /**
     * get the next key which will be used to store and event to the underlying store
     * @return the next key which will be used for the next entry
     * @throws IOException if there are any errors
     */
    public long getNextKey()  throws IOException
    {
    	assertStoreOpen();
        return myEventStorage.getNextKey();
    }
    /**
     * Get the first key which has been used for storing events to the underlying store
     * @return the first key which has been used for the first entry
     * @throws IOException if there are any errors
     */
    public long getFirstKey()  throws IOException
    {
    	assertStoreOpen();
        return myEventStorage.getFirstStoredKey();
    }
    /**
     * get the last key which has been used for storing data to the underlying store
     * @return The last key used for the last entry
     * @throws IOException if there are any errors
     */
    public long getLastKey()  throws IOException
    {
    	assertStoreOpen();
        return myEventStorage.getLastKey();
    }
    /**
     * Performs an immediate sync to the store.
     * @throws IOException if any errors occur.
     */
    public void sync() throws IOException
    {
        myEventStorage.forceSync();
    }
    /**
     * Performs immediate file maintenance on this store. This is an optional routine that can also be called every so 
     * often based on the {@link StorageProperties#setPercentFree(int)} method. 
     * If the setPercentFree is set then periodic maintenance is performed automatically based on the threasholds.
     * @throws IOException if any errors occur.
     * @see StorageProperties#setPercentFree(int)
     * @see #sync()
    */
    public void performMaintenance() throws IOException
    {
    	assertStoreOpen();
        myEventStorage.performMaintenance();
    }
    /**
     * Overridden method to make sure the file is closed
     * @throws Throwable if any errors occur
     */
    protected void finalize()
    throws Throwable
    {
    	super.finalize();
    	close();
    }
    /**
     * Do not use. Constructor internal usage only
     * @param aStorage The {@link fEventManager} that will be used for storing data
     * @param aThread The {@link fStoreTaskManager} that will be used to schedulled tasks on the data
     * @param aProperties The persisted{@link StorageProperties} associated with this store
     */
    protected Storage(fEventManager aStorage,fStoreTaskManager aThread,StorageProperties aProperties)
    {
        myEventStorage = aStorage;
        myManagerThread = aThread;
        myProperties = aProperties;
        mySyncListener = aProperties.getSyncListener();
        if (mySyncListener != null)
        {
            myEventStorage.getSyncManager().setSyncListener(new SyncListenerProxy());
        }
        isOpen = true;
    }

    public void removeEvents()
    {
        myEventStorage.purgeAll();
    }
    
    private final class SyncListenerProxy implements fManagerSyncListener
    {

        public void syncStart(fEventManager aPerformer)
        {
            if (mySyncListener != null)
            {
                try
                {
                    mySyncListener.started(Storage.this);
                }
                catch (Throwable t)
                {
                    System.out.println("Uncaught exception in SyncListener.started()");
                    t.printStackTrace();
                }
            }
        }

        public void syncComplete(fEventManager aPerformer)
        {
            if (mySyncListener != null)
            {
                try
                {
                    mySyncListener.completed(Storage.this);
                }
                catch (Throwable t)
                {
                    System.out.println("Uncaught exception in SyncListener.completed()");
                    t.printStackTrace();
                }
            }
        }
        
    }

	private void assertStoreOpen() throws IOException
    {
        if (!isOpen)
        {
            throw new IOException("Store is not currently open");
        }
    }
}
