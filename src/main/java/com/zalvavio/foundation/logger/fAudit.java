package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.persist.fEventManager;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The audit log: each entry is an event (of the id given to setOut, made by the given factory)
 * whose dictionary holds category, data, severity, type and time, stored under the next key of
 * the audit store. Until setOut is called entries go nowhere.
 */
public final class fAudit
{
    /** The audit log entries are written through. */
    public static final fAudit log = new fAudit();

    private fEventManager myStore;
    private fBaseEventFactory myFactory;
    private int myEventId;
    private String myPath;

    private fAudit()
    {
    }

    /**
     * Sends the audit entries to the store; a store set before is closed. The store's key
     * sequence is moved past the entries it already holds (a reloaded persistent store starts from
     * the key saved in its header), so new entries follow the old ones.
     *
     * @param store the audit store
     * @param factory makes the audit events
     * @param eventId the id of the audit event
     * @param path where the store lives (for messages)
     * @throws UncheckedIOException if the store's key sequence cannot be saved
     */
    public static void setOut(fEventManager store, fBaseEventFactory factory, int eventId, String path)
    {
        if (store.getNoEvents() > 0 && store.getLastKey() < store.getLastStoredKey())
        {
            try
            {
                store.setLastEID(store.getLastStoredKey());
            }
            catch (IOException e)
            {
                throw new UncheckedIOException("Cannot continue the audit log in " + path, e);
            }
        }
        synchronized (log)
        {
            if (log.myStore != null && log.myStore != store)
            {
                log.myStore.close();
            }
            log.myStore = store;
            log.myFactory = factory;
            log.myEventId = eventId;
            log.myPath = path;
        }
    }

    /**
     * Writes one entry to the audit store.
     *
     * @param category what the entry is about (e.g. the tool's name)
     * @param data the entry's text
     * @param severity its severity
     * @param type its type
     * @throws IllegalStateException if the store refuses the entry
     */
    public synchronized void audit(String category, String data, int severity, int type)
    {
        if (myStore == null)
        {
            return;
        }
        fEventDictionary entry = new fEventDictionary();
        entry.put("category", category);
        entry.put("data", data);
        entry.put("severity", Integer.valueOf(severity));
        entry.put("type", Integer.valueOf(type));
        entry.put("time", Long.valueOf(System.currentTimeMillis()));
        fBaseEvent event = myFactory.getEvent(myEventId);
        event.setDictionary(entry);
        event.setKey(myStore.getNextKey());
        if (!myStore.putEvent(event))
        {
            throw new IllegalStateException("Failed to write audit entry to " + myPath);
        }
    }
}
