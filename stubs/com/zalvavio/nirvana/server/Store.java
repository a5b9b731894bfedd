// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.wire.DurableStatus;
import com.zalvavio.nirvana.base.wire.StoreRef;
import com.zalvavio.nirvana.base.wire.StoreStatus;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nExceededLimitException;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nStoreProperties;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zallador.um.modules.event.Event;
import com.zallador.um.modules.storage.Storage;
import com.zallador.um.modules.storage.StorageFactory;
import com.zallador.um.modules.storage.StorageProperties;
import com.zallador.um.modules.storage.StorageType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/**
 * A channel or queue of the realm. Its events live in a store of the project's storage API
 * (type R and S in memory, P on disk, M on disk for persistent events), under the realm's data
 * directory; the store keeps an index of the EIDs it holds. Capacity, time to live, publish keys
 * and dead event stores are applied here. Every method that reads or changes events holds the
 * store's monitor; consumers wait on it for new events.
 */
final class Store
{
    final Realm realm;
    final StoreDef def;
    final String name;
    final boolean queue;
    private final Storage myStorage;
    private final TreeSet<Long> myEIDs = new TreeSet<>();
    final LinkedHashMap<String, Durable> durables = new LinkedHashMap<>();
    /** For events that came through a join: EID here -> "source store \u0000 source EID". */
    private final Map<Long, String> myOrigins = new HashMap<>();
    /** Queue events taken by a transactional reader and not yet committed: EID -> reader. */
    final Map<Long, Consumer> taken = new HashMap<>();
    /** How often each event was delivered and then given back (queues). */
    final Map<Long, Integer> redeliveries = new HashMap<>();
    private final List<nPublished> myDead = new ArrayList<>();
    long totalPublished, totalConsumed, totalConsumers, lastWrite = System.currentTimeMillis();
    int consumers;
    boolean isDeleted;
    /** Whether any event was published with its own time to live. */
    private boolean hasEventTTL;

    Store(Realm realm, StoreDef def) throws Exception
    {
        this.realm = realm;
        this.def = def;
        name = def.attributes.getName();
        queue = def.queue;
        def.attributes.setUniqueId(def.id);
        nChannelAttributes attributes = def.attributes;
        StorageType type = attributes.getType() == nConstants.CHAN_PERSISTENT ? StorageType.PERSISTENT
                : attributes.getType() == nConstants.CHAN_MIXED ? StorageType.MIXED : StorageType.RELIABLE;
        StorageProperties properties = new StorageProperties(type, realm.storePath(name), StoredEvent.FACTORY);
        nStoreProperties p = attributes.getProperties();
        properties.setCacheEvents(p.getEnableCaching());
        properties.setCacheDuringReload(p.getCacheOnReload());
        properties.setSyncOnWrite(p.canSyncOnEachWrite());
        properties.setEventsBeforeSync(p.getSyncMaxBatchSize());
        properties.setTimeBetweenSync(p.getSyncBatchTime());
        properties.setPercentFree(p.getPerformAutomaticMaintenance() ? 50 : 0);
        if (type != StorageType.RELIABLE)
        {
            properties.setEventsPerSpindle(p.getMultiFileEventsPerSpindle());
        }
        myStorage = StorageFactory.create(properties);
        for (Durable durable : def.durables)
        {
            durables.put(durable.name, durable);
        }
        reload();
    }

    /** Rebuilds the EID index from what the storage holds (after a restart). */
    private void reload() throws IOException
    {
        Event[] batch = new Event[256];
        long key = myStorage.getFirstKey();
        while (myStorage.size() > 0)
        {
            int n = myStorage.getEvents(key, batch);
            if (n == 0)
            {
                break;
            }
            for (int i = 0; i < n; i++)
            {
                myEIDs.add(batch[i].getKey());
            }
            key = batch[n - 1].getKey() + 1;
        }
    }

    nChannelAttributes attributes()
    {
        return def.attributes;
    }

    StoreRef ref()
    {
        return new StoreRef(def.attributes, queue);
    }

    /**
     * Stores the events, in order, giving each the next EID. A store that honours its capacity
     * refuses a batch that does not fit; otherwise the oldest events make room.
     */
    synchronized long[] add(List<nPublished> events) throws nBaseClientException
    {
        int capacity = def.attributes.getMaxEvents();
        if (capacity > 0 && def.attributes.getProperties().getHonorCapacityWhenFull() && myEIDs.size() + events.size() > capacity)
        {
            throw new nExceededLimitException(name + " is full (capacity " + capacity + ")");
        }
        long[] eids = new long[events.size()];
        boolean persistent = def.attributes.getType() == nConstants.CHAN_PERSISTENT;
        try
        {
            for (int i = 0; i < eids.length; i++)
            {
                nPublished event = events.get(i);
                long eid = myStorage.getNextKey();
                event.setEID(eid);
                event.setChannelAttributesId(def.id);
                if (persistent && !event.isPersistant())
                {
                    event = EventCopy.persistent(event);
                }
                if (event.getPriority() == 0)
                {
                    event.setPriority(def.attributes.getProperties().getPriority());
                }
                if (!myStorage.addEvent(new StoredEvent(event)))
                {
                    throw new IOException("the storage refused event " + eid);
                }
                myEIDs.add(eid);
                hasEventTTL |= event.getTTL() > 0;
                eids[i] = eid;
                totalPublished++;
                applyPublishKeys(event);
            }
        }
        catch (IOException e)
        {
            throw new nUnexpectedResponseException("Cannot store events in " + name + ": " + e.getMessage());
        }
        lastWrite = System.currentTimeMillis();
        while (capacity > 0 && myEIDs.size() > capacity)
        {
            drop(myEIDs.first(), true);
        }
        notifyAll();
        return eids;
    }

    /** Keeps, per value of each publish key, only the newest depth events. */
    private void applyPublishKeys(nPublished added)
    {
        for (nChannelPublishKeys key : def.attributes.getPublishKeys())
        {
            Object value = added.getDictionary() == null ? null : added.getDictionary().get(key.getKeyName());
            if (value == null)
            {
                continue;
            }
            int kept = 0;
            List<Long> older = new ArrayList<>();
            for (Iterator<Long> it = myEIDs.descendingIterator(); it.hasNext();)
            {
                long eid = it.next();
                nPublished event = eid == added.getEID() ? added : readQuietly(eid);
                if (event != null && event.getDictionary() != null && value.equals(event.getDictionary().get(key.getKeyName()))
                        && ++kept > key.getDepth())
                {
                    older.add(eid);
                }
            }
            for (Long eid : older)
            {
                dropQuietly(eid);
            }
        }
    }

    /** Records that the event with this EID is a join's copy of the source store's event. */
    synchronized void setOrigin(long eid, String source, long sourceEID)
    {
        myOrigins.put(eid, source + '\u0000' + sourceEID);
    }

    /** The event, or null when the store no longer holds it (purged, expired). */
    synchronized nPublished get(long eid)
    {
        return myEIDs.contains(eid) ? read(eid) : null;
    }

    /** EIDs held from fromEID on, in order (a copy). */
    synchronized List<Long> eidsFrom(long fromEID)
    {
        return new ArrayList<>(myEIDs.tailSet(fromEID, true));
    }

    /** The first EID held after the given one, or null. */
    synchronized Long nextEID(long after)
    {
        return myEIDs.higher(after);
    }

    synchronized long lastEID()
    {
        return myEIDs.isEmpty() ? -1 : myEIDs.last();
    }

    /** The EID after which only new events come: the last EID the storage gave out. */
    synchronized long lastKey()
    {
        try
        {
            return Math.max(myStorage.getLastKey(), lastEID());
        }
        catch (IOException e)
        {
            return lastEID();
        }
    }

    synchronized long count()
    {
        return myEIDs.size();
    }

    /** The stored event, without dropping anything (safe while iterating the index). */
    private nPublished readQuietly(long eid)
    {
        try
        {
            Event stored = myStorage.getEvent(eid);
            return stored == null ? null : ((StoredEvent) stored).getPublished();
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    private nPublished read(long eid)
    {
        nPublished event = null;
        try
        {
            Event stored = myStorage.getEvent(eid);
            event = stored == null ? null : ((StoredEvent) stored).getPublished();
        }
        catch (IOException | RuntimeException e)
        {
            System.err.println("Realm: cannot read event " + eid + " of " + name + ": " + e);
        }
        if (event == null)
        {
            forget(eid);
            return null;
        }
        if (isExpired(event))
        {
            drop(eid, true);
            return null;
        }
        return event;
    }

    private boolean isExpired(nPublished event)
    {
        long ttl = event.getTTL() > 0 ? event.getTTL() : def.attributes.getTTL();
        return ttl > 0 && event.getTimestamp() + ttl <= System.currentTimeMillis();
    }

    /** Removes the event; dropped by capacity or time to live (dead) it goes to the dead event store. */
    void drop(long eid, boolean dead)
    {
        if (dead && def.attributes.getDeadEventStore() != null)
        {
            try
            {
                Event stored = myStorage.getEvent(eid);
                if (stored != null)
                {
                    myDead.add(((StoredEvent) stored).getPublished());
                }
            }
            catch (IOException e)
            {
                // the event is gone already
            }
        }
        dropQuietly(eid);
        myEIDs.remove(eid);
    }

    private void dropQuietly(long eid)
    {
        try
        {
            myStorage.removeEvent(eid);
        }
        catch (IOException e)
        {
            System.err.println("Realm: cannot remove event " + eid + " of " + name + ": " + e);
        }
        forget(eid);
    }

    private void forget(long eid)
    {
        myEIDs.remove(eid);
        myOrigins.remove(eid);
        taken.remove(eid);
        redeliveries.remove(eid);
    }

    /** The events dropped as dead since the last call, for the dead event store. */
    synchronized List<nPublished> takeDead()
    {
        List<nPublished> dead = new ArrayList<>(myDead);
        myDead.clear();
        return dead;
    }

    /** Drops the events whose time to live has passed. */
    synchronized void expire()
    {
        if (def.attributes.getTTL() <= 0 && !hasEventTTL)
        {
            return;
        }
        for (Long eid : new ArrayList<>(myEIDs))
        {
            read(eid);
        }
    }

    /**
     * Removes the events from start to end (inclusive) that match the selector and returns their
     * EIDs.
     */
    synchronized List<Long> purge(long start, long end, Selector selector)
    {
        List<Long> purged = new ArrayList<>();
        for (Long eid : new ArrayList<>(myEIDs.subSet(start, true, end, true)))
        {
            nPublished event = selector.isAll() ? null : read(eid);
            if (selector.isAll() || (event != null && selector.matches(event)))
            {
                dropQuietly(eid);
                purged.add(eid);
            }
        }
        notifyAll();
        return purged;
    }

    /** Removes the copies this store holds of the source store's events with the given EIDs. */
    synchronized int purgeCopies(String source, List<Long> sourceEIDs)
    {
        List<String> wanted = new ArrayList<>();
        for (Long eid : sourceEIDs)
        {
            wanted.add(source + '\u0000' + eid);
        }
        int purged = 0;
        for (Map.Entry<Long, String> origin : new ArrayList<>(myOrigins.entrySet()))
        {
            if (wanted.contains(origin.getValue()))
            {
                dropQuietly(origin.getKey());
                purged++;
            }
        }
        return purged;
    }

    /** Closes the storage (realm shutdown). */
    synchronized void close()
    {
        myStorage.close();
    }

    /** Deletes the store's events and files. */
    synchronized void delete()
    {
        isDeleted = true;
        myStorage.delete();
        myEIDs.clear();
        notifyAll();
    }

    synchronized StoreStatus status(List<nJoinInformation> joins)
    {
        StoreStatus status = new StoreStatus(ref());
        status.totalPublished = totalPublished;
        status.totalConsumed = totalConsumed;
        status.lastEID = lastEID();
        status.currentConnections = consumers;
        status.totalConnections = totalConsumers;
        status.events = myEIDs.size();
        try
        {
            status.memoryUsage = myStorage.getUsedMemorySize();
            long disk = myStorage.getUsedDiskSpace();
            status.usedSpace = disk > 0 ? disk : status.memoryUsage;
            status.percentFree = myStorage.getFreeFileSpacePercentage();
        }
        catch (IOException e)
        {
            // the figures stay 0
        }
        status.cacheHitRatio = def.attributes.getType() == nConstants.CHAN_PERSISTENT || def.attributes.getType() == nConstants.CHAN_MIXED
                ? (def.attributes.getProperties().getEnableCaching() ? 1f : 0f) : 1f;
        List<DurableStatus> list = new ArrayList<>();
        for (Durable durable : durables.values())
        {
            list.add(durable.status(this));
        }
        status.durables = list.toArray(new DurableStatus[0]);
        status.joins = joins.toArray(new nJoinInformation[0]);
        return status;
    }

    @Override
    public String toString()
    {
        return (queue ? "queue " : "channel ") + name;
    }

    /** Copies of stored events. */
    static final class EventCopy
    {
        private EventCopy()
        {
        }

        /** A copy of the event (EID and store not yet set), persistent as the given store decides. */
        static nPublished of(nPublished event)
        {
            nPublished copy = new nPublished(event.getChannelAttributesId(), event.getTag(), event.getData(), event.getType(),
                    event.getDictionary(), event.getTTL(), event.isPersistant());
            copy.setPublisher(event.getPublisher());
            copy.setPriority(event.getPriority());
            return copy;
        }

        static nPublished persistent(nPublished event)
        {
            nPublished copy = new nPublished(event.getChannelAttributesId(), event.getTag(), event.getData(), event.getType(),
                    event.getDictionary(), event.getTTL(), true);
            copy.setEID(event.getEID());
            copy.setPublisher(event.getPublisher());
            copy.setPriority(event.getPriority());
            return copy;
        }
    }

    /** Whether two selectors are the same text (null and "" are). */
    static boolean sameSelector(String a, String b)
    {
        return Objects.equals(a == null ? "" : a.trim(), b == null ? "" : b.trim());
    }
}
