// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.wire.DurableStatus;
import com.zalvavio.nirvana.base.wire.JoinSpec;
import com.zalvavio.nirvana.base.wire.Ops;
import com.zalvavio.nirvana.base.wire.PeekResult;
import com.zalvavio.nirvana.base.wire.SessionInfo;
import com.zalvavio.nirvana.base.wire.StoreRef;
import com.zalvavio.nirvana.base.wire.StoreStatus;
import com.zalvavio.nirvana.client.EventConverter;
import com.zalvavio.nirvana.client.ReleaseIdentifier;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nStorePermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The operations of the realm client API (sessions, stores, events, joins, consumers, durables,
 * data groups) and the admin namespace view.
 */
final class ClientOps
{
    private ClientOps()
    {
    }

    @SuppressWarnings("unchecked")
    static void register(Dispatcher d, Realm realm)
    {
        d.register(Ops.SESSION_OPEN, (link, a) -> {
            link.setSubject((String) a[0]);
            ReleaseIdentifier release = ReleaseIdentifier.of(ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE);
            return new SessionInfo(realm.name, release.getReleaseVersion(), release.getProtocol(), realm.isAuthorised(link.getSubject()));
        });
        d.register(Ops.SERVER_TIME, (link, a) -> System.currentTimeMillis());
        d.register(Ops.ADMIN_AUTHORISED, (link, a) -> realm.isAuthorised(link.getSubject()));

        d.register(Ops.REALM_GET, (link, a) -> realm.realm((String) a[0]));
        d.register(Ops.REALM_ADD, (link, a) -> {
            realm.addRealm((nRealm) a[0]);
            return null;
        });
        d.register(Ops.REALM_LIST, (link, a) -> realm.realms().toArray(new nRealm[0]));

        d.register(Ops.STORE_CREATE, (link, a) -> {
            Store store = realm.create((nChannelAttributes) a[0], (Boolean) a[1], (ArrayList<nStorePermission>) a[2], link);
            return store.ref();
        });
        d.register(Ops.STORE_DELETE, (link, a) -> {
            realm.delete((String) a[0], (Boolean) a[1]);
            return null;
        });
        d.register(Ops.STORE_FIND, (link, a) -> realm.find((String) a[0]).ref());
        d.register(Ops.STORE_LIST, (link, a) -> {
            List<StoreRef> refs = new ArrayList<>();
            for (Store store : realm.stores())
            {
                refs.add(store.ref());
            }
            return refs.toArray(new StoreRef[0]);
        });
        d.register(Ops.STORE_COUNT, (link, a) -> realm.find((String) a[0]).count());
        d.register(Ops.STORE_PURGE, (link, a) -> {
            Store store = realm.find((String) a[0]);
            if ((Boolean) a[4] && store.queue)
            {
                throw new nIllegalArgumentException("Purging joins applies to channels only");
            }
            return realm.purge(store, (Long) a[1], (Long) a[2], Selector.parse((String) a[3]), (Boolean) a[4]);
        });
        d.register(Ops.STORE_PUBLISH, (link, a) -> {
            Store store = realm.find((String) a[0]);
            List<nPublished> events = new ArrayList<>();
            for (nConsumeEvent event : (nConsumeEvent[]) a[1])
            {
                events.add(EventConverter.nConsumeEventTonPublished(event, store.def.id, false, link.getSubject()));
            }
            Set<String> visited = new HashSet<>(Collections.singleton(store.name));
            return realm.publish(store, events, Integer.MAX_VALUE, visited);
        });

        d.register(Ops.JOIN_CREATE, (link, a) -> {
            JoinSpec spec = (JoinSpec) a[1];
            String destinationRealm = spec.destinationRealm == null || spec.destinationRealm.equals(realm.name) ? null : spec.destinationRealm;
            if (spec.hops < 1)
            {
                throw new nIllegalArgumentException("A join needs a hop count of at least 1");
            }
            Selector.parse(spec.selector);
            realm.join(realm.find((String) a[0]), new Join(spec.destination, destinationRealm, spec.destinationIsQueue, spec.routed,
                    spec.hops, spec.selector, spec.allowPurge));
            return null;
        });
        d.register(Ops.JOIN_DELETE, (link, a) -> {
            realm.deleteJoin(realm.find((String) a[0]), (String) a[1], (String) a[2]);
            return null;
        });
        d.register(Ops.JOIN_INCOMING, (link, a) -> {
            Store store = realm.find((String) a[0]);
            nJoinInformation join = (nJoinInformation) a[1];
            synchronized (store)
            {
                store.def.remoteIncoming.removeIf(j -> j.getSource().equals(join.getSource()));
                if ((Boolean) a[2])
                {
                    store.def.remoteIncoming.add(join);
                }
            }
            realm.changed();
            return null;
        });
        d.register(Ops.JOIN_LIST, (link, a) -> realm.joinsOf(realm.find((String) a[0])).toArray(new nJoinInformation[0]));

        d.register(Ops.CONSUMER_OPEN, (link, a) -> openConsumer(realm, link, (String) a[0], (String) a[1], (String) a[2],
                (String) a[3], (Long) a[4], (Boolean) a[5]));
        d.register(Ops.CONSUMER_NEXT, (link, a) -> {
            Consumer consumer = link.consumer((Long) a[0]);
            int max = (Integer) a[1];
            long deadline = System.currentTimeMillis() + (Long) a[2];
            Selector override = a[3] == null ? null : Selector.parse((String) a[3]);
            synchronized (consumer.store)
            {
                while (true)
                {
                    List<nConsumeEvent> events = consumer.take(max, override);
                    long left = deadline - System.currentTimeMillis();
                    if (!events.isEmpty() || left <= 0 || consumer.isClosed || consumer.store.isDeleted)
                    {
                        return events.toArray(new nConsumeEvent[0]);
                    }
                    consumer.store.wait(left);
                }
            }
        });
        d.register(Ops.CONSUMER_ACK, (link, a) -> {
            Consumer consumer = link.consumer((Long) a[0]);
            synchronized (consumer.store)
            {
                consumer.ack((Long) a[1]);
            }
            return null;
        });
        d.register(Ops.CONSUMER_CLOSE, (link, a) -> {
            Consumer consumer = link.removeConsumer((Long) a[0]);
            if (consumer != null)
            {
                consumer.close();
            }
            return null;
        });
        d.register(Ops.QUEUE_PEEK, (link, a) -> {
            Store store = realm.find((String) a[0], true);
            long after = (Long) a[1];
            int window = (Integer) a[2];
            Selector selector = Selector.parse((String) a[3]);
            List<nConsumeEvent> events = new ArrayList<>();
            boolean more = false;
            synchronized (store)
            {
                for (Long eid : store.eidsFrom(after + 1))
                {
                    nPublished event = store.get(eid);
                    if (event == null || !selector.matches(event))
                    {
                        continue;
                    }
                    if (events.size() == window)
                    {
                        more = true;
                        break;
                    }
                    events.add(EventConverter.nPublishedTonConsumeEvent(event, store.redeliveries.getOrDefault(eid, 0)));
                    after = eid;
                }
            }
            return new PeekResult(events.toArray(new nConsumeEvent[0]), after, more);
        });

        d.register(Ops.DURABLE_ADD, (link, a) -> {
            Store store = realm.find((String) a[0], false);
            String name = (String) a[1];
            long start = (Long) a[3];
            synchronized (store)
            {
                if (store.durables.containsKey(name))
                {
                    throw new nNameAlreadyBoundException("The channel " + store.name + " already has a durable named " + name);
                }
                Durable durable = new Durable(name, (String) a[2], realm.nextDurableId(), start < 0 ? store.lastKey() + 1 : start);
                if (a.length > 4)
                {
                    durable.myLastAcked = (Long) a[4]; // an imported durable keeps the EID it last had acknowledged
                }
                store.durables.put(name, durable);
                store.def.durables.add(durable);
                return durable.status(store);
            }
        });
        d.register(Ops.DURABLE_GET, (link, a) -> {
            Store store = realm.find((String) a[0], false);
            synchronized (store)
            {
                return durable(store, (String) a[1]).status(store);
            }
        });
        d.register(Ops.DURABLE_LIST, (link, a) -> {
            Store store = realm.find((String) a[0], false);
            List<DurableStatus> all = new ArrayList<>();
            synchronized (store)
            {
                for (Durable durable : store.durables.values())
                {
                    all.add(durable.status(store));
                }
            }
            return all.toArray(new DurableStatus[0]);
        });
        d.register(Ops.DURABLE_DELETE, (link, a) -> {
            Store store = realm.find((String) a[0], false);
            synchronized (store)
            {
                Durable durable = durable(store, (String) a[1]);
                store.durables.remove(durable.name);
                store.def.durables.remove(durable);
                store.notifyAll();
            }
            realm.changed();
            return null;
        });
        d.register(Ops.DURABLE_VIEW, (link, a) -> {
            Store store = realm.find((String) a[0], false);
            synchronized (store)
            {
                return durable(store, (String) a[1]).view(store, (Long) a[2], (Integer) a[3]).toArray(new nConsumeEvent[0]);
            }
        });

        d.register(Ops.DATAGROUP_CREATE, (link, a) -> {
            String name = (String) a[0];
            if (name == null || name.trim().isEmpty())
            {
                throw new nIllegalArgumentException("A data group needs a name");
            }
            realm.createDataGroup(new DataGroup(name, (Integer) a[1], (Integer) a[2], (Boolean) a[3], (Boolean) a[4], (Integer) a[5]));
            return null;
        });
        d.register(Ops.DATAGROUP_LIST, (link, a) -> realm.dataGroups((String) a[0]));
        d.register(Ops.DATAGROUP_DELETE, (link, a) -> {
            realm.deleteDataGroup((String) a[0]);
            return null;
        });
        d.register(Ops.DATAGROUP_ADD, (link, a) -> {
            realm.addDataGroup((String) a[0], (String) a[1]);
            return null;
        });
        d.register(Ops.DATAGROUP_WRITE, (link, a) -> {
            realm.writeDataGroup((String) a[0], (nConsumeEvent) a[1], link.getSubject());
            return null;
        });
        d.register(Ops.DATASTREAM_OPEN, (link, a) -> {
            link.openStream();
            return null;
        });
        d.register(Ops.DATASTREAM_POLL, (link, a) -> link.pollStream((Long) a[0]));

        d.register(Ops.ADMIN_NAMESPACE, (link, a) -> {
            List<StoreStatus> all = new ArrayList<>();
            for (Store store : realm.stores())
            {
                all.add(store.status(realm.joinsOf(store)));
            }
            return all.toArray(new StoreStatus[0]);
        });
    }

    private static Durable durable(Store store, String name) throws nNameDoesNotExistException
    {
        Durable durable = store.durables.get(name);
        if (durable == null)
        {
            throw new nNameDoesNotExistException("The channel " + store.name + " has no durable named " + name);
        }
        return durable;
    }

    private static Long openConsumer(Realm realm, ClientLink link, String storeName, String kind, String durableName,
            String selectorText, long startEID, boolean autoAck) throws Exception
    {
        Selector selector = Selector.parse(selectorText);
        boolean queueKind = kind.startsWith("queue");
        Store store = realm.find(storeName, queueKind);
        Consumer consumer;
        synchronized (store)
        {
            long id = realm.nextConsumerId();
            switch (kind)
            {
                case "channel":
                    consumer = new Consumer(id, store, Consumer.Kind.CHANNEL, null, selector, true, startEID < 0 ? store.lastKey() + 1 : startEID);
                    break;
                case "durable":
                    Durable durable = durable(store, durableName);
                    if (durable.isNamed() && durable.owner != null && !durable.owner.isClosed)
                    {
                        throw new nNameAlreadyBoundException("The durable " + durableName + " already has a consumer");
                    }
                    if (!selector.isAll() && durable.selector != null && !Store.sameSelector(durable.selector, selector.text))
                    {
                        throw new nIllegalArgumentException("The durable " + durableName + " has the selector \"" + durable.selector + "\"");
                    }
                    if (!selector.isAll() && durable.selector == null)
                    {
                        durable.setSelector(selector);
                        realm.changed();
                    }
                    consumer = new Consumer(id, store, Consumer.Kind.DURABLE, durable, durable.selector(), autoAck, 0);
                    if (durable.isNamed())
                    {
                        durable.owner = consumer;
                    }
                    break;
                case "queue":
                    consumer = new Consumer(id, store, Consumer.Kind.QUEUE, null, selector, true, 0);
                    break;
                case "queuetx":
                    consumer = new Consumer(id, store, Consumer.Kind.QUEUE_TX, null, selector, false, 0);
                    break;
                default:
                    throw new nIllegalChannelMode("Unknown consumer kind " + kind);
            }
            store.consumers++;
            store.totalConsumers++;
        }
        link.addConsumer(consumer);
        return consumer.id;
    }
}
