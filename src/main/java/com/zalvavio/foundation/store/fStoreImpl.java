/*
 * Wraps one event manager as a store: event reads, writes, purges, key handling, sync settings and
 * maintenance are passed straight to that manager. Alongside it the class keeps its own registry
 * of index managers keyed by name, plus an optional task manager created by setupEventTasks. close
 * and destroy shut things down in a fixed order: the task manager first, then every registered
 * index, and the event manager last.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.persist.fBufferedEventManager;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMaintenanceListener;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zalvavio.foundation.store.index.fFilteredExclusiveIndexManager;
import com.zalvavio.foundation.store.index.fPersistentExclusiveIndexManager;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class fStoreImpl implements fStore
{
	private final fEventManager myEventStore;
	/**
	 * Keyed by index name, so adding a second index with the same name replaces the first entry;
	 * insertion order is kept, so close and destroy visit indexes in the order they were added.
	 */
	private final LinkedHashMap<String, fEventIndexManager> myIndexes;
	private final fStoreAttributes myAttributes;
	/**
	 * Stays null until setupEventTasks runs; tasksRunning, close and destroy all test for null, so
	 * a store without tasks shuts down normally.
	 */
	private fStoreTaskManager myEventManagement;

	public void close() throws IOException
	{
		// The task manager is built over myEventStore, so it is closed before that manager is
		// closed further down.
		if (myEventManagement != null)
		{
			myEventManagement.close();
		}
		// Iterating over a copy lets an index's close or destroy call remove on this store without
		// the map throwing ConcurrentModificationException.
		for (fEventIndexManager m : new ArrayList<fEventIndexManager>(myIndexes.values()))
		{
			m.close();
		}
		myEventStore.close();
	}

	public void destroy() throws IOException
	{
		// destroy follows the same order as close, but the task manager is only closed, while
		// indexes and the event manager are destroyed.
		if (myEventManagement != null)
		{
			myEventManagement.close();
		}
		for (fEventIndexManager m : new ArrayList<fEventIndexManager>(myIndexes.values()))
		{
			m.destroy();
		}
		myEventStore.destroy(true);
	}

	public fEventIndexManager createIndex(String name, long startEID, fFilter filter, fStoreIndexStatus status, boolean isAutoAck, StoreLogger storeLogger) throws IOException
	{
		// The new persistent index is registered under its name, so close and destroy reach it; an
		// older index with the same name drops out of the map without being closed.
		fPersistentExclusiveIndexManager idx = new fPersistentExclusiveIndexManager(this, name, startEID, filter, Constants.BITSET_SIZE,
				status, isAutoAck, storeLogger);
		add(idx);
		return idx;
	}

	public fFilteredExclusiveIndexManager createFilteredIndex(String name, fFilter filter, fEventIndexManager original, StoreLogger logger)
	{
		// Unlike createIndex, the filtered index is not added to myIndexes, so this store's close
		// and destroy never reach it.
		return new fFilteredExclusiveIndexManager(this, name, filter, original, logger);
	}

	public boolean tasksRunning()
	{
		return (myEventManagement != null);
	}

	public void setupEventTasks(Object parent, fChangeNotifiable changeNotifier, long checkPeriod, boolean majorTasks)
	{
		// TTL and capacity are read from the event manager at the moment of this call, and the
		// honour-capacity flag comes from the store attributes.
		myEventManagement = new fStoreTaskManager(parent, changeNotifier, myEventStore, myEventStore.getTTL(), myEventStore.getCapacity(), checkPeriod,
				myAttributes.isHonorCapacity());
		myEventManagement.setAutoPurge(majorTasks);
	}

	public fStoreTaskManager getEventTasks()
	{
		return myEventManagement;
	}

	protected fStoreImpl(fEventManager manager, fStoreAttributes attributes)
	{
		super();
		this.myEventStore = manager;
		this.myIndexes = new LinkedHashMap<String, fEventIndexManager>();
		this.myAttributes = attributes;
	}

	public fEventManager getEventStore()
	{
		return myEventStore;
	}

	public void add(fEventIndexManager index)
	{
		// Both add and remove key on getName(), so remove drops whatever entry currently holds
		// that name, even if it is a different index object.
		myIndexes.put(index.getName(), index);
	}

	public void remove(fEventIndexManager index)
	{
		myIndexes.remove(index.getName());
	}

	public fBaseEvent getEvent(long EID)
	{
		return myEventStore.getEvent(EID);
	}

	public int getEvents(long startEID, fBaseEvent[] events)
	{
		return myEventStore.getEvents(startEID, events);
	}

	public fBaseEvent[] getEvents(fFilter filter)
	{
		return myEventStore.getEvents(filter);
	}

	public long getFirstEventKey()
	{
		return myEventStore.getFirstStoredKey();
	}

	public void setLastEventKey(long eid) throws IOException
	{
		myEventStore.setLastEID(eid);
	}

	public boolean containsEvent(long eid)
	{
		return myEventStore.containsEvent(eid);
	}

	public long getLastEventKey()
	{
		return myEventStore.getLastKey();
	}

	public long getLastEventAvailableKey()
	{
		return myEventStore.getLastStoredKey();
	}

	public long allocateEventKey()
	{
		return myEventStore.getNextKey();
	}

	public long getNumberOfEvents()
	{
		return myEventStore.getNoEvents();
	}

	public float getPercentageFree()
	{
		return myEventStore.getPercentFree();
	}

	public int removeEvent(long EID)
	{
		return myEventStore.purgeEvents(EID);
	}

	public int removeEvents(long startEID, long endEID)
	{
		return myEventStore.purgeEvents(startEID, endEID);
	}

	public int removeEvents(long startEID, long endEID, fFilter filter)
	{
		return myEventStore.purgeEvents(startEID, endEID, filter);
	}

	public void addEvent(fBaseEvent event)
	{
		myEventStore.putEvent(event);
	}

	public void replaceEvent(fBaseEvent event)
	{
		// The swap uses the event's own key, so the new event takes the place of the stored event
		// with the same key.
		myEventStore.atomicSwapEvent(event, event.getKey());
	}

	public void performMaintenance(fMaintenanceListener ml)
	{
		myEventStore.performMaintenance(ml);
	}

	public void renameStore(String newStoreName)
	{
		// The new name goes to the event manager's String overload of performMaintenance; this
		// store keeps no name of its own to update.
		myEventStore.performMaintenance(newStoreName);
	}

	/**
	 * Checks the store for corruption
	 *
	 * @return true if the store supports corruption checking and is corrupted
	 */
	public boolean isCorrupt()
	{
		// Only a buffered event manager can report corruption; every other manager type makes this
		// return false.
		return myEventStore instanceof fBufferedEventManager && ((fBufferedEventManager) myEventStore).isCorrupted();
	}

	public void setSync(boolean sync)
	{
		// The sync flag, batch size and batch time are all set on the event manager's sync
		// manager, fetched again on each call.
		myEventStore.getSyncManager().setSyncFlag(sync);
	}

	public void setSyncBatchSize(int batchsize)
	{
		myEventStore.getSyncManager().setSyncBatchSize(batchsize);
	}

	public void setSyncBatchTime(int mseconds)
	{
		myEventStore.getSyncManager().setSyncBatchTime(mseconds);
	}

	public void forceEventKeyPersist() throws IOException
	{
		myEventStore.updateEventId();
	}

	public void removeAll()
	{
		myEventStore.purgeAll();
	}

	public void setAutoPurge(boolean status)
	{
		if (fConstants.logger.isInfoEnabled())
		{
			// The store's file name from the attributes is logged before the flag is sent to the
			// event manager; this is separate from the task manager's auto-purge flag set in
			// setupEventTasks.
			fConstants.logger.info("Setting enable auto purge to " + status + " for store: " + myAttributes.getFileName());
		}
		myEventStore.setAutoPurge(status);
	}

	public fEventIterator getEventIterator()
	{
		return new fEventIterator(myEventStore);
	}

	public long usedSpace()
	{
		return myEventStore.usedSpace();
	}

	public long getEventTimeStored(long key) throws fException
	{
		return myEventStore.getEventTimeStored(key);
	}

	@Override
	public float getCacheHitRatio()
	{
		return myEventStore.getCacheHitRatio();
	}

	@Override
	public long getUsedMemory()
	{
		return 0;
	}
}
