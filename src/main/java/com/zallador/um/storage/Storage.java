package com.zallador.um.storage;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fBufferedEventManager;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fManagerSyncListener;
import com.zalvavio.foundation.persist.fMultiFileStoreManager;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;

import java.io.IOException;

/**
 * This class represents an Event Store in Universal Messaging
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
	 * Closes the Store.
	 */
	public void close()
	{
		if (!isOpen)
			return;
			
		isOpen = false;
		myEventStorage.close();
		
		if (myManagerThread != null)
		{
			myManagerThread.close();
		}
		
	}
	
	/**
	 * Deletes all events and indexes for the Store. The Store cannot be reused after this method has been called.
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
	 * Returns the {@link StorageProperties} used to create this Store
	 * @return the {@link StorageProperties} used to create this Store
	 */
	public final StorageProperties getProperties()
	{
		return myProperties;
	}
	
	/**
	 * Appends the event to the Store. 
     * 
     * @param event the event to be written
     * @return true if the event was added successfully, false otherwise.
     *
     * @throws IOException Throws {@link IOException} if a write error occurs.
     */
	public boolean addEvent(Event event) throws IOException
	{
		assertStoreOpen();
		return myEventStorage.putEvent(event.getProxy());
	}
	
	/**
	 * Returns the event previously added by the associated key
	 * @param key the event key
	 * @return the event previously added by the associated key, or null if not found
     * @throws IOException Throws {@link IOException} if a read error occurs.
	 */
    public Event getEvent(long key) throws IOException
    {
    	assertStoreOpen();
    	fBaseEvent _event = myEventStorage.getEvent(key);
    	return _event == null ? null : ((Event.EventProxy)_event).getEvent();
    }
    
	/**
	 * Returns the all the events previously added starting from the associate key.
	 * @param key the first event key to be retrieved
	 * @param events the event array to populate
	 * @return a count of the added events
     * @throws IOException Throws {@link IOException} if a read error occurs.
	 */
    public int getEvents(long key, Event[] events) throws IOException
    {
    	assertStoreOpen();
    	Object[] _events = new Object[events.length];
    	int _size = myEventStorage.getEvents(key, _events);
    	for (int i=0 ; i<_size ; i++)
    	{
    		events[i] = ((Event.EventProxy)_events[i]).getEvent();
    	}
    	return _size;
    }
    
	/**
     * This is an atomic swap, simply replaces the old event ref with the new event ref.
     * @param event the new event
     * @param key the key of the event to replace
     *
     * @throws IOException Throws {@link IOException} if a read error occurs.
     */
	public void atomicEventSwap(Event event, long key) throws IOException
    {
    	assertStoreOpen();
    	myEventStorage.atomicSwapEvent(event.getProxy(), key);
    }
    
    
	/**
	 * Removes an event previously added from the store
	 * @param key the Event key to be removed
	 * @return the number of events removed
     * @throws IOException Throws {@link IOException} if a read error occurs.
	 */
	public int removeEvent(long key) throws IOException
	{
    	assertStoreOpen();
		return myEventStorage.purgeEvents(key, key);
	}
	
	/**
	 * Returns the number of events in the Store 
	 * @return the number of events in the Store
     * @throws IOException Throws {@link IOException} if a read error occurs.
	 */
	public long size() throws IOException
	{
    	assertStoreOpen();
		return myEventStorage.getNoEvents();
	}
	
	/**
	 * Returns the total memory size in bytes.
	 * 
	 * @return the total memory size in bytes.
     * @throws IOException Throws {@link IOException} if a read error occurs.
	 */
	public long getUsedMemorySize() throws IOException
	{
    	assertStoreOpen();
		return myEventStorage.getStoreSize();	
	}
	
	/**
	 * Returns the disk usage
	 * @return the disk usage
     * @throws IOException Throws {@link IOException} if a read error occurs.
	 */
	public long getUsedDiskSpace() throws IOException
	{
    	assertStoreOpen();
		if (myEventStorage instanceof fBufferedEventManager || myEventStorage instanceof fMultiFileStoreManager)
			return myEventStorage.getUsage();
		return 0;
	}
	
	/**
	 * Returns the percentage of free file space
	 * @return the percentage of free file space
     * @throws IOException Throws {@link IOException} if a read error occurs.
	 */
	public long getFreeFileSpacePercentage() throws IOException
	{
    	assertStoreOpen();
		return myEventStorage.getPercentFree();
	}
	
	/**
	 * Clear the Store cached memory.
     * @throws IOException Throws {@link IOException} if a read error occurs.
	 */
	public void clearCachedMemory() throws IOException
	{
    	assertStoreOpen();
    	myEventStorage.releaseMemory(true);
	}
	
	/**
	 * Returns the next available key for the store.
	 * 
	 * @return the next available key for the store
	 * 
	 * @throws IOException Throws {@link IOException} if a read error occurs.
	 */
	public long getNextKey() throws IOException
	{
    	assertStoreOpen();
		return myEventStorage.getNextKey();
	}
	
	/**
	 * Returns the first key in the store
	 *
	 * @return the first key stored
	 *
	 * @throws IOException Throws {@link IOException} if a read error occurs.
	 */
	public long getFirstKey() throws IOException
	{
    	assertStoreOpen();
		return myEventStorage.getFirstStoredKey();
	}
	
	/**
	 * Returns the last key in the store
	 * 
	 * @return the last key stored
	 * 
	 * @throws IOException Throws {@link IOException} if a read error occurs.
	 */
	public long getLastKey() throws IOException
	{
    	assertStoreOpen();
		return myEventStorage.getLastKey();
	}
	
	/**
	 * Will force the store to write the events to disk.
	 *
	 * @throws java.io.IOException on file access error
	 */
	public void sync() throws IOException
	{
		myEventStorage.forceSync();
	}
	
     /**
     * Will force the store to perform any housekeeping tasks, for example if a time TTL has 
     * been set, this will force the store to check to see if any events should be deleted now.
     *
     * @throws java.io.IOException on file access error
     */
    public void performMaintenance() throws IOException
    {
    	assertStoreOpen();
        myEventStorage.performMaintenance();
    }

    @Override
    protected void finalize() throws Throwable 
    {
    	super.finalize();
    	close();
    }
    
    protected Storage(fEventManager anEventStorage, fStoreTaskManager aManagerThread, StorageProperties someProperties)
    {
    	myEventStorage = anEventStorage;
    	myManagerThread = aManagerThread;
    	myProperties = someProperties;
    	mySyncListener = someProperties.getSyncListener();
    	if (mySyncListener != null)
    	{
    		myEventStorage.getSyncManager().setSyncListener(new SyncListenerProxy());
    	}
    	isOpen = true;
    }
    
    private final class SyncListenerProxy implements fManagerSyncListener
	{

		/**
		 * Called when a sync is started
		 * @param aManager
		 */
		@Override
		public void syncStart(fEventManager aManager)
		{
			if (mySyncListener != null)
			{
				try
				{
					mySyncListener.started(Storage.this);
				}
				catch (Throwable e)
				{
					//Mask exception
					System.out.println("Uncaught exception in SyncListener.started()");
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Called when a sync is completed
		 * @param aManager
		 */
		@Override
		public void syncComplete(fEventManager aManager)
		{
			if (mySyncListener != null)
			{
				try
				{
					mySyncListener.completed(Storage.this);
				}
				catch (Throwable e)
				{
					//Mask exception
					System.out.println("Uncaught exception in SyncListener.completed()");
					e.printStackTrace();
				}
			}
		}
	}
    
    /**
     * Checks if the store is closed
     * @throws IOException if the store is closed
     */
    private void assertStoreOpen() throws IOException
    {
    	if (!isOpen)
    		throw new IOException("Store is not currently open");
    }
}
