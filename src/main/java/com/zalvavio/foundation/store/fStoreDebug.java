/*
 * Decorates another fStore so that nearly every call is bracketed by an fThreadMethodAccessLogger:
 * beginAccess before delegating, and completeAccess in a finally block afterwards, even when the
 * delegate throws. Results and exceptions of the wrapped store pass through unchanged, with two
 * additions. createIndex wraps the new index in fDebugIndexManager and registers that wrapper with
 * the store, and addEvent logs a warning for negative event keys. containsEvent, add and remove
 * forward without touching the logger. close and destroy also close the access logger after the
 * delegate call.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fThreadMethodAccessLogger;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMaintenanceListener;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zalvavio.foundation.store.index.fFilteredExclusiveIndexManager;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.IOException;

/**
 * Used to wrap a fStore instance to provide debugging capabilities of store usage
 */
public class fStoreDebug implements fStore
{
    /**
     * The delegate; every interface method in this class ends in a call on it.
     */
    private final fStore store;
    /**
     * One logger per wrapper, created with it and shared by all bracketed methods.
     */
    private final fThreadMethodAccessLogger accessLogger = new fThreadMethodAccessLogger();

    /**
     * Constructor
     * @param store the store to wrap in a debug mode store
     */
    fStoreDebug( fStore store )
    {
        // The constructor is package-private, so wrappers can only be created from within
        // com.zalvavio.foundation.store.
        this.store = store;
    }

    public void close() throws IOException
    {
        try 
        {
            // beginAccess sits inside the try, so the finally block runs even if beginAccess
            // itself or store.close throws.
            accessLogger.beginAccess();
            store.close();
        } 
        finally 
        {
            // The logger is closed before the access is marked complete, and both happen whether
            // or not store.close succeeded.
            accessLogger.close();
            accessLogger.completeAccess();
        }
    }

    public void destroy() throws IOException
    {
        try 
        {
            accessLogger.beginAccess();
            store.destroy();
        } 
        finally 
        {
            // Same order as close: the logger is closed, then the access is completed, whether or
            // not destroy succeeded.
            accessLogger.close();
            accessLogger.completeAccess();
        }
    }

    public fEventIndexManager createIndex(String id, long startkey, fFilter filter, fStoreIndexStatus status, boolean indexOwner, StoreLogger logger) throws IOException
    {
        try {
            accessLogger.beginAccess();
            // The wrapped store builds the real index, and the caller only ever receives the
            // fDebugIndexManager around it.
            fDebugIndexManager im = new fDebugIndexManager(store.createIndex(id, startkey, filter, status, indexOwner, logger));
            // this.add forwards to store.add, so the store registers the debug wrapper. If
            // createIndex throws, nothing is registered and completeAccess still runs.
            this.add(im);
            return im;
        } finally {
            accessLogger.completeAccess();
        }
    }
    
    public fFilteredExclusiveIndexManager createFilteredIndex(String id, fFilter filter, fEventIndexManager parentIndex, StoreLogger logger) throws IOException
    {
        try {
            accessLogger.beginAccess();
            // Filtered indexes are returned exactly as the store created them, without a debug
            // wrapper.
            return store.createFilteredIndex(id, filter, parentIndex, logger);
        } finally {
            accessLogger.completeAccess();
        }
    }
    
    public boolean tasksRunning()
    {
        try {
            accessLogger.beginAccess();
            return store.tasksRunning();
        } finally {
            accessLogger.completeAccess();
        }
    }

    public void setupEventTasks(Object o, fChangeNotifiable callback, long timer, boolean maxOutstanding)
    {
        try {
            accessLogger.beginAccess();
            store.setupEventTasks(o, callback, timer, maxOutstanding);
        } finally {
            accessLogger.completeAccess();
        }
    }

    public fStoreTaskManager getEventTasks()
    {
        try {
            accessLogger.beginAccess();
            return store.getEventTasks();
        } finally {
            accessLogger.completeAccess();
        }
    }

    public fEventManager getEventStore()
    {
        try {
            accessLogger.beginAccess();
            return store.getEventStore();
        } finally {
            accessLogger.completeAccess();
        }
    }

    public fBaseEvent getEvent(long i)
    {
        try {
            accessLogger.beginAccess();
            return store.getEvent(i);
        } finally {
            accessLogger.completeAccess();
        }
    }

    public int getEvents(long start, fBaseEvent[] target)
    {
        try {
            accessLogger.beginAccess();
            return store.getEvents(start, target);
        } finally {
            accessLogger.completeAccess();
        }
    }

    public fBaseEvent[] getEvents(fFilter filter)
    {
        try {
            accessLogger.beginAccess();
            return store.getEvents(filter);
        } finally {
            accessLogger.completeAccess();
        }
    }

    public long getFirstEventKey()
    {
        try {
            accessLogger.beginAccess();
            return store.getFirstEventKey();
        } finally {
            accessLogger.completeAccess();
        }
    }

    public void setLastEventKey(long last) throws IOException 
    {
        try {
            accessLogger.beginAccess();
            // An IOException from the delegate propagates to the caller after completeAccess has
            // run.
            store.setLastEventKey(last);
        } finally {
            accessLogger.completeAccess();
        }
    }

    
    public long getLastEventKey()
    {
        try {
            accessLogger.beginAccess();
            return store.getLastEventKey();
        } finally {
            accessLogger.completeAccess();
        }
    }

    public long getLastEventAvailableKey()
    {
        try {
            accessLogger.beginAccess();
            return store.getLastEventAvailableKey();
        } finally {
            accessLogger.completeAccess();
        }
    }

    public long allocateEventKey()
    {
        try {
            accessLogger.beginAccess();
            return store.allocateEventKey();
        } finally {
            accessLogger.completeAccess();
        }
    }

    public long getNumberOfEvents()
    {
        try {
            accessLogger.beginAccess();
            return store.getNumberOfEvents();
        } finally {
            accessLogger.completeAccess();
        }
    }

    public boolean containsEvent(long key)
    {
        // Forwards directly; this call is not bracketed with beginAccess and completeAccess.
        return store.containsEvent(key);
    }

    public float getPercentageFree()
    {
        try {
            accessLogger.beginAccess();
            return store.getPercentageFree();
        } finally {
            accessLogger.completeAccess();
        }
    }

    public int removeEvent(long i)
    {
        try {
            accessLogger.beginAccess();
            return store.removeEvent(i);
        } finally {
            accessLogger.completeAccess();
        }
    }

    public int removeEvents(long startEventId, long endEventId)
    {
        try {
            accessLogger.beginAccess();
            return store.removeEvents(startEventId, endEventId);
        } finally {
            accessLogger.completeAccess();
        }
    }

    public int removeEvents(long startEventId, long endEventId, fFilter filter)
    {
        try {
            accessLogger.beginAccess();
            return store.removeEvents(startEventId, endEventId, filter);
        } finally {
            accessLogger.completeAccess();
        }
    }

    public void addEvent(fBaseEvent r)
    {
        try {
            accessLogger.beginAccess();
            // A negative key is reported but not rejected: the event still reaches store.addEvent
            // below.
            if (r.getKey() < 0) {
                // The store name is read from the delegate's event manager, and only on this
                // warning path.
                fConstants.logger.warn("Negative ID set to store: " + store.getEventStore().getName() + ", EID: " + r.getKey());
                if (fConstants.logger.isTraceEnabled()) {
                    // Logging a freshly created Exception at trace level records the caller's
                    // stack trace, showing where the negative key came from.
                    fConstants.logger.trace(new Exception("Negative ID set to store"));
                }
            }
            store.addEvent(r);
        } finally {
            accessLogger.completeAccess();
        }
    }

    public void replaceEvent(fBaseEvent r)
    {
        try {
            accessLogger.beginAccess();
            store.replaceEvent(r);
        } finally {
            accessLogger.completeAccess();
        }
    }

    public void performMaintenance(fMaintenanceListener cbk)
    {
        try {
            accessLogger.beginAccess();
            store.performMaintenance(cbk);
        } finally {
            accessLogger.completeAccess();
        }
    }

    public void renameStore(String name)
    {
        try {
            accessLogger.beginAccess();
            store.renameStore(name);
        } finally {
            accessLogger.completeAccess();
        }
    }

    public boolean isCorrupt()
    {
        try {
            accessLogger.beginAccess();
            return store.isCorrupt();
        } finally {
            accessLogger.completeAccess();
        }
    }

    public void setSync(boolean sync)
    {
        try {
            accessLogger.beginAccess();
            store.setSync(sync);
        } finally {
            accessLogger.completeAccess();
        }
    }

    public void setSyncBatchSize(int syncBatch)
    {
        try {
            accessLogger.beginAccess();
            store.setSyncBatchSize(syncBatch);
        } finally {
            accessLogger.completeAccess();
        }
    }

    public void setSyncBatchTime(int syncTime)
    {
        try {
            accessLogger.beginAccess();
            store.setSyncBatchTime(syncTime);
        } finally {
            accessLogger.completeAccess();
        }
    }

    public void removeAll()
    {
        try {
            accessLogger.beginAccess();
            store.removeAll();
        } finally {
            accessLogger.completeAccess();
        }
    }

    public fEventIterator getEventIterator()
    {
        try {
            accessLogger.beginAccess();
            return store.getEventIterator();
        } finally {
            accessLogger.completeAccess();
        }
    }

    public long usedSpace()
    {
        try {
            accessLogger.beginAccess();
            return store.usedSpace();
        } finally {
            accessLogger.completeAccess();
        }
    }

    public long getEventTimeStored(long key) throws fException
    {
        try {
            accessLogger.beginAccess();
            // An fException from the lookup propagates after completeAccess has run.
            return store.getEventTimeStored(key);
        } finally {
            accessLogger.completeAccess();
        }
    }

    public float getCacheHitRatio()
    {
        try {
            accessLogger.beginAccess();
            return store.getCacheHitRatio();
        } finally {
            accessLogger.completeAccess();
        }
    }

    public long getUsedMemory()
    {
        try {
            accessLogger.beginAccess();
            return store.getUsedMemory();
        } finally {
            accessLogger.completeAccess();
        }
    }

    public void forceEventKeyPersist() throws IOException 
    {
        try {
            accessLogger.beginAccess();
            // Persisting the key counter can throw IOException; the access is still completed
            // first.
            store.forceEventKeyPersist();
        } finally {
            accessLogger.completeAccess();
        }
    }

    public void add(fEventIndexManager index)
    {
        // Bypasses the access logger. createIndex reaches this method while its own access is
        // still open.
        store.add(index);
    }

    public void remove(fEventIndexManager index)
    {
        // Like add, unregistering an index is forwarded without access bracketing.
        store.remove(index);
    }
}
