// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.client.EventConverter;
import com.zalvavio.nirvana.client.nConsumeEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A reader of a store opened by a client connection: a channel iterator or subscriber (CHANNEL,
 * its own position), a durable's consumer (DURABLE), or a queue reader that takes events for good
 * (QUEUE) or holds them until commit (QUEUE_TX). Methods run under the store's monitor.
 */
final class Consumer
{
    enum Kind
    {
        CHANNEL, DURABLE, QUEUE, QUEUE_TX
    }

    final long id;
    final Store store;
    final Kind kind;
    final Durable durable;
    final Selector selector;
    final boolean autoAck;
    long cursor;
    boolean isClosed;
    /** For the admin API: most events asked for at once, last delivery (epoch ms), events acknowledged and given back. */
    int window;
    long lastRead, acked, rolledBack;

    Consumer(long id, Store store, Kind kind, Durable durable, Selector selector, boolean autoAck, long cursor)
    {
        this.id = id;
        this.store = store;
        this.kind = kind;
        this.durable = durable;
        this.selector = selector;
        this.autoAck = autoAck;
        this.cursor = cursor;
    }

    /** Up to max events for this consumer now (none waiting: empty). */
    List<nConsumeEvent> take(int max, Selector override)
    {
        List<nConsumeEvent> events = new ArrayList<>();
        if (isClosed || store.isDeleted)
        {
            return events;
        }
        Selector filter = override != null ? override : selector;
        if (kind == Kind.DURABLE)
        {
            events = durable.take(store, this, max);
        }
        else
        {
            for (Long eid : store.eidsFrom(kind == Kind.CHANNEL ? cursor : 0))
            {
                if (events.size() >= max)
                {
                    break;
                }
                if (kind == Kind.QUEUE_TX && store.taken.containsKey(eid))
                {
                    continue;
                }
                nPublished event = store.get(eid);
                if (kind == Kind.CHANNEL)
                {
                    cursor = eid + 1;
                }
                if (event == null || !filter.matches(event))
                {
                    continue;
                }
                if (kind == Kind.QUEUE && store.taken.containsKey(eid))
                {
                    continue;
                }
                events.add(EventConverter.nPublishedTonConsumeEvent(event, store.redeliveries.getOrDefault(eid, 0)));
                if (kind == Kind.QUEUE)
                {
                    store.drop(eid, false);
                }
                else if (kind == Kind.QUEUE_TX)
                {
                    store.taken.put(eid, this);
                }
            }
        }
        store.totalConsumed += events.size();
        window = Math.max(window, max);
        if (!events.isEmpty())
        {
            lastRead = System.currentTimeMillis();
            acked += autoAck ? events.size() : 0;
        }
        return events;
    }

    /** Acknowledges (durable) or commits up to eid (transactional queue reader). */
    void ack(long eid)
    {
        long before = held();
        ackHeld(eid);
        acked += before - held();
    }

    private void ackHeld(long eid)
    {
        if (kind == Kind.DURABLE)
        {
            durable.ack(store, eid);
        }
        else if (kind == Kind.QUEUE_TX)
        {
            List<Long> committed = new ArrayList<>();
            for (Map.Entry<Long, Consumer> entry : store.taken.entrySet())
            {
                if (entry.getValue() == this && entry.getKey() <= eid)
                {
                    committed.add(entry.getKey());
                }
            }
            for (Long done : committed)
            {
                store.drop(done, false);
            }
        }
    }

    /** Events delivered to the consumer and not acknowledged or committed yet. */
    long held()
    {
        if (kind == Kind.DURABLE)
        {
            return durable.inFlightOf(id);
        }
        long held = 0;
        if (kind == Kind.QUEUE_TX)
        {
            for (Consumer holder : store.taken.values())
            {
                held += holder == this ? 1 : 0;
            }
        }
        return held;
    }

    /** Ends the consumer; what it held and did not acknowledge or commit can be delivered again. */
    void close()
    {
        synchronized (store)
        {
            if (isClosed)
            {
                return;
            }
            rolledBack += held();
            isClosed = true;
            store.consumers--;
            if (kind == Kind.DURABLE)
            {
                durable.release(store, this);
            }
            else if (kind == Kind.QUEUE_TX)
            {
                store.taken.entrySet().removeIf(entry -> {
                    if (entry.getValue() != this)
                    {
                        return false;
                    }
                    store.redeliveries.merge(entry.getKey(), 1, Integer::sum);
                    return true;
                });
            }
            store.notifyAll();
        }
    }
}
