// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.wire.Ops;
import com.zalvavio.nirvana.client.EventConverter;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nStorePermission;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The state of the stand-in realm: its stores, data groups and the remote realms it knows, and
 * the connections that are data streams. Definitions are kept in realm.state in the data
 * directory (written shortly after each change) and events in the stores' own files, so the
 * realm comes back as it was after a restart.
 */
public final class Realm
{
    static final String STATE_FILE = "realm.state";
    private static final int STATE_VERSION = 1;

    final String name;
    final File dataDir;
    private final Vector<String> myConnections;
    private final Map<String, Store> myStores = new TreeMap<>();
    private final Map<String, DataGroup> myGroups = new TreeMap<>();
    private final Map<String, nRealm> myRealms = new TreeMap<>();
    private final Map<String, nSession> myRemoteSessions = new ConcurrentHashMap<>();
    private final Set<ClientLink> myLinks = ConcurrentHashMap.newKeySet();
    private final AtomicLong myConsumerIds = new AtomicLong();
    private final AtomicLong myStreamEIDs = new AtomicLong();
    private long myNextStoreId = 1, myNextDurableId = 1;
    private volatile boolean isDirty;

    Realm(String name, File dataDir, Vector<String> connections) throws IOException
    {
        this.name = name;
        this.dataDir = dataDir;
        myConnections = connections;
        load();
    }

    /** This realm by name and addresses. */
    nRealm self()
    {
        return new nRealm(name, myConnections);
    }

    /** Decides isAuthorised (RealmSecurity sets it from the realm's ACL); null lets everyone in. */
    volatile java.util.function.Predicate<String> authoriser;

    /** Whether the subject may administer the realm, as the realm's ACL says. */
    boolean isAuthorised(String subject)
    {
        java.util.function.Predicate<String> check = authoriser;
        return check == null || check.test(subject);
    }

    /** Where the store of that name keeps its files: the data directory, the name made file-safe. */
    String storePath(String storeName)
    {
        StringBuilder path = new StringBuilder();
        for (byte b : storeName.getBytes(StandardCharsets.UTF_8))
        {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-')
            {
                path.append(c);
            }
            else
            {
                path.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return new File(dataDir, path.toString()).getPath();
    }

    long nextConsumerId()
    {
        return myConsumerIds.incrementAndGet();
    }

    /** Notes that definitions changed; the state file is written soon after. */
    void changed()
    {
        isDirty = true;
    }

    /** Connections made to the realm since it started. */
    final AtomicLong totalLinks = new AtomicLong();

    void addLink(ClientLink link)
    {
        myLinks.add(link);
        totalLinks.incrementAndGet();
    }

    /** The realm's connections now (a copy). */
    List<ClientLink> links()
    {
        return new ArrayList<>(myLinks);
    }

    void removeLink(ClientLink link)
    {
        myLinks.remove(link);
    }

    // ---- stores ----

    Store create(nChannelAttributes attributes, boolean queue, ArrayList<nStorePermission> permissions, ClientLink creator) throws Exception
    {
        Store store;
        synchronized (this)
        {
            String storeName = attributes.getName();
            if (storeName == null)
            {
                throw new nIllegalArgumentException("A store needs a name");
            }
            for (String existing : myStores.keySet())
            {
                if (existing.equals(storeName))
                {
                    throw new nChannelAlreadyExistsException((myStores.get(existing).queue ? "A queue" : "A channel") + " named " + storeName + " already exists");
                }
                if (existing.startsWith(storeName + "/") || storeName.startsWith(existing + "/"))
                {
                    throw new nNameSpaceConflictException(storeName + " clashes with the store " + existing);
                }
            }
            for (nStorePermission permission : permissions)
            {
                if (permission.isGroup() && !securityGroups().contains(permission.getSubject()))
                {
                    throw new nIllegalArgumentException("There is no security group " + permission.getSubject());
                }
            }
            if (attributes.getDeadEventStore() != null)
            {
                Store dead = myStores.get(attributes.getDeadEventStore());
                if (dead == null || dead.queue != attributes.isDeadEventStoreQueue())
                {
                    throw new nChannelNotFoundException("Dead event store " + attributes.getDeadEventStore() + " not found");
                }
            }
            store = new Store(this, new StoreDef(attributes, queue, myNextStoreId++, permissions));
            myStores.put(storeName, store);
        }
        if (attributes.isAutoDelete())
        {
            creator.onClose(() -> delete(store));
        }
        changed();
        return store;
    }

    /** The security groups permission entries may name; none until the realm has a security model. */
    Set<String> securityGroups()
    {
        return new HashSet<>();
    }

    synchronized Store find(String storeName) throws nChannelNotFoundException
    {
        Store store = myStores.get(storeName == null ? "" : storeName.replaceAll("^/+", ""));
        if (store == null)
        {
            throw new nChannelNotFoundException("No channel or queue named " + storeName);
        }
        return store;
    }

    /** The store, of the kind asked for. */
    Store find(String storeName, boolean queue) throws nBaseClientException
    {
        Store store = find(storeName);
        if (store.queue != queue)
        {
            throw new nIllegalChannelMode(storeName + (store.queue ? " is a queue" : " is a channel"));
        }
        return store;
    }

    synchronized List<Store> stores()
    {
        return new ArrayList<>(myStores.values());
    }

    void delete(String storeName, boolean queue) throws nBaseClientException
    {
        delete(find(storeName, queue));
    }

    private void delete(Store store)
    {
        synchronized (this)
        {
            if (myStores.get(store.name) != store)
            {
                return;
            }
            myStores.remove(store.name);
            for (Store other : myStores.values())
            {
                synchronized (other)
                {
                    other.def.joins.removeIf(join -> join.realm == null && join.destination.equals(store.name));
                }
            }
        }
        store.delete();
        try
        {
            com.zalvavio.nirvana.server.store.consumer.ConsumerManager.save(storePath(store.name), List.of());
        }
        catch (IOException e)
        {
            System.err.println("Realm: cannot remove the durables file of " + store.name + ": " + e);
        }
        changed();
    }

    /**
     * Stores the events in the store and passes copies on along its joins: each copy may travel
     * as many further joins as the smaller of hopsLeft and the join's hop count allows (a join
     * that is not routed ends the journey), and never into a store it has been through.
     */
    long[] publish(Store store, List<nPublished> events, int hopsLeft, Set<String> visited) throws nBaseClientException
    {
        long[] eids = store.add(events);
        publishDead(store);
        List<Join> joins;
        synchronized (store)
        {
            joins = new ArrayList<>(store.def.joins);
        }
        for (Join join : joins)
        {
            long before = join.lastEID;
            if (!join.behind && eids.length > 0)
            {
                join.lastEID = Math.max(before, eids[eids.length - 1]);
            }
            int hops = Math.min(hopsLeft, join.hops);
            if (hops < 1 || visited.contains(join.target()))
            {
                continue;
            }
            Selector selector = Selector.parse(join.selector);
            List<nPublished> copies = new ArrayList<>();
            List<Long> sources = new ArrayList<>();
            for (int i = 0; i < events.size(); i++)
            {
                if (selector.matches(events.get(i)))
                {
                    copies.add(Store.EventCopy.of(events.get(i)));
                    sources.add(eids[i]);
                }
            }
            if (copies.isEmpty())
            {
                continue;
            }
            try
            {
                if (join.realm != null)
                {
                    List<nConsumeEvent> remote = new ArrayList<>();
                    for (nPublished copy : copies)
                    {
                        remote.add(EventConverter.nPublishedTonConsumeEvent(copy));
                    }
                    remote(join.realm).call(Ops.STORE_PUBLISH, join.destination, remote.toArray(new nConsumeEvent[0]));
                    continue;
                }
                Store destination = find(join.destination);
                Set<String> through = new HashSet<>(visited);
                through.add(join.target());
                long[] copied = publish(destination, copies, join.routed ? hops - 1 : 0, through);
                for (int i = 0; i < copied.length; i++)
                {
                    destination.setOrigin(copied[i], store.name, sources.get(i));
                }
            }
            catch (nBaseClientException e)
            {
                System.err.println("Realm: join " + store.name + " -> " + join.target() + " failed: " + e.getMessage());
                join.lastEID = before;
                join.behind = true;
            }
        }
        return eids;
    }

    /** Sends the events a store dropped (capacity, time to live) to its dead event store. */
    void publishDead(Store store)
    {
        List<nPublished> dead = store.takeDead();
        if (dead.isEmpty())
        {
            return;
        }
        try
        {
            List<nPublished> copies = new ArrayList<>();
            for (nPublished event : dead)
            {
                copies.add(Store.EventCopy.of(event));
            }
            Store target = find(store.def.attributes.getDeadEventStore());
            target.add(copies);
            publishDead(target);
        }
        catch (nBaseClientException e)
        {
            System.err.println("Realm: dead events of " + store.name + " lost: " + e.getMessage());
        }
    }

    /** Purges a store; with purgeJoins also the copies its purge-allowing joins made of those events. */
    int purge(Store store, long start, long end, Selector selector, boolean purgeJoins) throws nBaseClientException
    {
        List<Long> purged = store.purge(start, end, selector);
        if (purgeJoins)
        {
            List<Join> joins;
            synchronized (store)
            {
                joins = new ArrayList<>(store.def.joins);
            }
            for (Join join : joins)
            {
                if (join.allowPurge && join.realm == null)
                {
                    find(join.destination).purgeCopies(store.name, purged);
                }
            }
        }
        return purged.size();
    }

    // ---- joins ----

    void join(Store source, Join join) throws nBaseClientException
    {
        if (source.queue)
        {
            throw new nIllegalChannelMode("Joins start from a channel; " + source.name + " is a queue");
        }
        if (join.realm == null)
        {
            Store destination = find(join.destination, join.destinationIsQueue);
            if (destination == source)
            {
                throw new nIllegalArgumentException("A channel cannot be joined to itself");
            }
        }
        else
        {
            remote(join.realm).call(Ops.STORE_FIND, join.destination);
        }
        synchronized (source)
        {
            for (Join existing : source.def.joins)
            {
                if (existing.target().equals(join.target()))
                {
                    throw new com.zalvavio.nirvana.client.nDuplicateJoinException(source.name + " is already joined to " + join.target());
                }
            }
            join.lastEID = source.lastEID();
            source.def.joins.add(join);
        }
        if (join.realm != null)
        {
            remote(join.realm).call(Ops.JOIN_INCOMING, join.destination,
                    new nJoinInformation(source.name + "@" + name, null, join.hops, join.allowPurge, false), true);
        }
        changed();
    }

    void deleteJoin(Store source, String destination, String realm) throws nBaseClientException
    {
        String target = realm == null || realm.equals(name) ? destination : destination + "@" + realm;
        Join removed = null;
        synchronized (source)
        {
            for (Join join : source.def.joins)
            {
                if (join.target().equals(target))
                {
                    removed = join;
                }
            }
            if (removed == null)
            {
                throw new com.zalvavio.nirvana.client.nNameDoesNotExistException("No join from " + source.name + " to " + target);
            }
            source.def.joins.remove(removed);
        }
        if (removed.realm != null)
        {
            remote(removed.realm).call(Ops.JOIN_INCOMING, removed.destination,
                    new nJoinInformation(source.name + "@" + name, null, removed.hops, removed.allowPurge, false), false);
        }
        changed();
    }

    /** The store's outgoing joins and the joins that deliver into it. */
    List<nJoinInformation> joinsOf(Store store)
    {
        List<nJoinInformation> joins = new ArrayList<>();
        synchronized (store)
        {
            for (Join join : store.def.joins)
            {
                joins.add(new nJoinInformation(store.name, join.target(), join.hops, join.allowPurge, false, join.lastEID));
            }
            joins.addAll(store.def.remoteIncoming);
        }
        for (Store other : stores())
        {
            synchronized (other)
            {
                for (Join join : other.def.joins)
                {
                    if (join.realm == null && join.destination.equals(store.name))
                    {
                        joins.add(new nJoinInformation(other.name, null, join.hops, join.allowPurge, false));
                    }
                }
            }
        }
        return joins;
    }

    // ---- remote realms ----

    synchronized nRealm realm(String realmName) throws com.zalvavio.nirvana.client.nRealmNotFoundException
    {
        if (name.equals(realmName))
        {
            return self();
        }
        nRealm realm = myRealms.get(realmName);
        if (realm == null)
        {
            throw new com.zalvavio.nirvana.client.nRealmNotFoundException("The realm " + name + " does not know a realm named " + realmName);
        }
        return realm;
    }

    synchronized void addRealm(nRealm realm) throws nBaseClientException
    {
        if (realm.getName().equals(name))
        {
            throw new com.zalvavio.nirvana.client.nRealmAlreadyBoundException(name + " is this realm");
        }
        myRealms.put(realm.getName(), realm);
        changed();
    }

    synchronized void removeRealm(String realmName) throws nBaseClientException
    {
        if (myRealms.remove(realmName) == null)
        {
            throw new com.zalvavio.nirvana.client.nRealmNotFoundException("The realm " + name + " does not know a realm named " + realmName);
        }
        changed();
    }

    synchronized Collection<nRealm> realms()
    {
        return new ArrayList<>(myRealms.values());
    }

    /** A session of this realm on a known remote realm. */
    nSession remote(String realmName) throws nBaseClientException
    {
        nSession session = myRemoteSessions.get(realmName);
        if (session != null && session.isConnected())
        {
            return session;
        }
        nRealm realm;
        synchronized (this)
        {
            realm = myRealms.get(realmName);
        }
        if (realm == null)
        {
            throw new nUnknownRemoteRealmException("The realm " + name + " does not know a realm named " + realmName);
        }
        session = nSessionFactory.create(new nSessionAttributes(realm.getConnections().toArray(new String[0])), "realm-" + name, null);
        session.init();
        myRemoteSessions.put(realmName, session);
        return session;
    }

    // ---- data groups ----

    synchronized void createDataGroup(DataGroup group) throws nBaseClientException
    {
        if (myGroups.containsKey(group.name))
        {
            throw new com.zalvavio.nirvana.client.nNameAlreadyBoundException("A data group named " + group.name + " already exists");
        }
        myGroups.put(group.name, group);
        changed();
    }

    synchronized String[] dataGroups(String prefix)
    {
        List<String> names = new ArrayList<>();
        for (String group : myGroups.keySet())
        {
            if (group.startsWith(prefix))
            {
                names.add(group);
            }
        }
        return names.toArray(new String[0]);
    }

    synchronized void deleteDataGroup(String groupName) throws nBaseClientException
    {
        group(groupName);
        myGroups.remove(groupName);
        for (DataGroup group : myGroups.values())
        {
            group.children.remove(groupName);
        }
        changed();
    }

    /** Nests child in parent; a group cannot end up inside itself. */
    synchronized void addDataGroup(String parentName, String childName) throws nBaseClientException
    {
        DataGroup parent = group(parentName);
        DataGroup child = group(childName);
        if (contains(child, parent.name))
        {
            throw new nIllegalArgumentException("Adding " + childName + " to " + parentName + " would put " + parentName + " inside itself");
        }
        parent.children.add(child.name);
        changed();
    }

    private boolean contains(DataGroup group, String name)
    {
        if (group.name.equals(name))
        {
            return true;
        }
        for (String child : group.children)
        {
            DataGroup nested = myGroups.get(child);
            if (nested != null && contains(nested, name))
            {
                return true;
            }
        }
        return false;
    }

    DataGroup group(String groupName) throws nBaseClientException
    {
        DataGroup group = myGroups.get(groupName);
        if (group == null)
        {
            throw new com.zalvavio.nirvana.client.nNameDoesNotExistException("No data group named " + groupName);
        }
        return group;
    }

    /**
     * Writes an event to a data group. The stand-in's data streams all sit in the realm's default
     * group, which receives every data-group write, so each stream connection gets the event.
     */
    void writeDataGroup(String groupName, nConsumeEvent event, String publisher) throws nBaseClientException
    {
        DataGroup group;
        synchronized (this)
        {
            group = group(groupName);
        }
        nPublished published = EventConverter.nConsumeEventTonPublished(event, 0, false, publisher);
        published.setEID(myStreamEIDs.getAndIncrement());
        published.setPriority(group.priority);
        for (ClientLink link : myLinks)
        {
            if (link.isStream())
            {
                link.deliverToStream(EventConverter.nPublishedTonConsumeEvent(published));
            }
        }
    }

    // ---- persistence ----

    /** Writes realm.state if anything changed since the last write. */
    void saveIfChanged()
    {
        if (!isDirty)
        {
            return;
        }
        isDirty = false;
        File state = new File(dataDir, STATE_FILE);
        try
        {
            StateFile.save(state, STATE_VERSION, out -> {
                synchronized (this)
                {
                    out.writeLong(myNextStoreId);
                    out.writeLong(myNextDurableId);
                    List<Store> kept = new ArrayList<>();
                    for (Store store : myStores.values())
                    {
                        if (store.def.attributes.isDurable() && !store.def.attributes.isAutoDelete())
                        {
                            kept.add(store);
                        }
                    }
                    out.writeInt(kept.size());
                    for (Store store : kept)
                    {
                        synchronized (store)
                        {
                            out.writeObject(store.def);
                            out.reset();
                            saveDurables(store);
                        }
                    }
                    out.writeObject(new ArrayList<>(myGroups.values()));
                    out.writeObject(new ArrayList<>(myRealms.values()));
                }
            });
        }
        catch (IOException e)
        {
            isDirty = true;
            System.err.println("Realm: cannot write " + state + ": " + e);
        }
    }

    /** Writes the store's durables to its .nsb file through ConsumerManager (none: no file). */
    private void saveDurables(Store store) throws IOException
    {
        List<com.zalvavio.nirvana.server.store.consumer.Consumer> records = new ArrayList<>();
        for (Durable durable : store.durables.values())
        {
            records.add(durable.record());
        }
        com.zalvavio.nirvana.server.store.consumer.ConsumerManager.save(storePath(store.name), records);
    }

    @SuppressWarnings("unchecked")
    private void load() throws IOException
    {
        StateFile.load(new File(dataDir, STATE_FILE), STATE_VERSION, in -> {
            myNextStoreId = in.readLong();
            myNextDurableId = in.readLong();
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                StoreDef def = (StoreDef) in.readObject();
                try
                {
                    myStores.put(def.attributes.getName(), new Store(this, def));
                }
                catch (Exception e)
                {
                    System.err.println("Realm: cannot reopen " + def.attributes.getName() + ": " + e);
                }
            }
            for (DataGroup group : (ArrayList<DataGroup>) in.readObject())
            {
                myGroups.put(group.name, group);
            }
            for (nRealm realm : (ArrayList<nRealm>) in.readObject())
            {
                myRealms.put(realm.getName(), realm);
            }
        });
    }

    synchronized long nextDurableId()
    {
        changed();
        return myNextDurableId++;
    }

    /** Drops the expired events of every store. */
    void expire()
    {
        for (Store store : stores())
        {
            store.expire();
            publishDead(store);
        }
    }

    /** Writes the state and closes every store and remote session. */
    void close()
    {
        changed();
        saveIfChanged();
        for (Store store : stores())
        {
            store.close();
        }
        for (nSession session : myRemoteSessions.values())
        {
            session.close();
        }
        for (ClientLink link : myLinks)
        {
            link.close();
        }
    }
}
