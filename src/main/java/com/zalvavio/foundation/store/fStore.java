package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMaintenanceListener;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zalvavio.foundation.store.index.fFilteredExclusiveIndexManager;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.Closeable;
import java.io.IOException;

public interface fStore extends Closeable
{
    /**
     * Destroys the store
     * @throws IOException
     */
    void destroy() throws IOException;
    
    fEventIndexManager createIndex(String id, long startkey, fFilter filter, fStoreIndexStatus status, boolean indexOwner, StoreLogger logger) throws IOException;
    fFilteredExclusiveIndexManager createFilteredIndex(String id, fFilter filter, fEventIndexManager parentIndex, StoreLogger logger) throws IOException;
    /**
    * Check if a store is used by tasks
    *
    * @return true if any tasks are running against a store
    */
    boolean tasksRunning();

    /**
    * Sets up the event tasks for the store
    */
    void setupEventTasks(Object id, fChangeNotifiable callback, long timer, boolean maxOutstanding);

    /**
     * Return the stores task manager
     */
    fStoreTaskManager getEventTasks();

    /**
     * Return the store
     */
    fEventManager getEventStore();
    
    /**
     * Return the event from the store, null if not found
     */
    fBaseEvent getEvent(long i);
    
    /**
     * Fills the given array with events starting at the given key
     */
    int getEvents(long start, fBaseEvent[] target);
    
    /**
     * Returns all events that match the given filter
     * @return Array of matched Events
     */
    fBaseEvent[] getEvents(fFilter filter);
    
    long getFirstEventKey();
    void setLastEventKey(long last)  throws IOException;
    long getLastEventAvailableKey();
    long getLastEventKey();
    long allocateEventKey();
    long getNumberOfEvents();
    boolean containsEvent(long key);
    float getPercentageFree();
    int removeEvent(long i);
    int removeEvents(long startEventId, long endEventId);
    int removeEvents(long startEventId, long endEventId, fFilter filter);
    void addEvent(fBaseEvent r);
    void replaceEvent(fBaseEvent r);
    void performMaintenance(fMaintenanceListener cbk);
    void renameStore(String name);
    boolean isCorrupt();
    void setSync(boolean sync);
    void setSyncBatchSize(int syncBatch);
    void setSyncBatchTime(int syncTime);
    void removeAll();
    fEventIterator getEventIterator();
    
    long usedSpace();

    void forceEventKeyPersist() throws IOException;

    long getEventTimeStored(long key) throws fException;
    
    float getCacheHitRatio();

    long getUsedMemory();
    
    void add(fEventIndexManager index);
    
    void remove(fEventIndexManager index);
    
}
