// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.wire.DurableStatus;
import com.zalvavio.nirvana.client.EventConverter;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nSelectorParserException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A durable of a channel: which of the channel's events it has had acknowledged. Every EID up to
 * the watermark is acknowledged, plus the EIDs in acked above it. A Named durable has one
 * consumer and acknowledges cumulatively; Shared hands each event to one of several consumers and
 * takes acknowledgements one by one; Serial is shared but hands out events only while none is
 * awaiting acknowledgement. All methods run under the channel's monitor.
 */
final class Durable implements Serializable
{
    private static final long serialVersionUID = 1L;

    final String name;
    final String type;
    String selector;
    final long uniqueId;
    final long created = System.currentTimeMillis();
    private long myWatermark;
    private final TreeSet<Long> myAcked = new TreeSet<>();
    long myLastAcked = -1;
    private transient Map<Long, Long> myInFlight;
    private transient Map<Long, Integer> myDeliveries;
    private transient Selector mySelector;
    private transient long myLastRead;
    transient Consumer owner;

    Durable(String name, String type, long uniqueId, long startEID)
    {
        this.name = name;
        this.type = type;
        this.uniqueId = uniqueId;
        myWatermark = startEID - 1;
    }

    private Map<Long, Long> inFlight()
    {
        if (myInFlight == null)
        {
            myInFlight = new HashMap<>();
            myDeliveries = new HashMap<>();
        }
        return myInFlight;
    }

    Selector selector()
    {
        if (mySelector == null)
        {
            try
            {
                mySelector = Selector.parse(selector);
            }
            catch (nSelectorParserException e)
            {
                mySelector = Selector.ALL;
            }
        }
        return mySelector;
    }

    void setSelector(Selector parsed)
    {
        selector = parsed.text;
        mySelector = parsed;
    }

    boolean isNamed()
    {
        return "Named".equals(type);
    }

    private boolean isAcked(long eid)
    {
        return eid <= myWatermark || myAcked.contains(eid);
    }

    /** Hands the consumer up to max of the durable's events it may have now. */
    List<nConsumeEvent> take(Store store, Consumer consumer, int max)
    {
        List<nConsumeEvent> events = new ArrayList<>();
        Map<Long, Long> inFlight = inFlight();
        if ("Serial".equals(type) && !inFlight.isEmpty())
        {
            return events;
        }
        long from = isNamed() ? Math.max(consumer.cursor, myWatermark + 1) : myWatermark + 1;
        for (Long eid : store.eidsFrom(from))
        {
            if (events.size() >= max)
            {
                break;
            }
            if (isAcked(eid) || (!isNamed() && inFlight().containsKey(eid)))
            {
                continue;
            }
            nPublished event = store.get(eid);
            consumer.cursor = eid + 1;
            if (event == null || !selector().matches(event))
            {
                continue;
            }
            int before = myDeliveries.getOrDefault(eid, 0);
            myDeliveries.put(eid, before + 1);
            events.add(EventConverter.nPublishedTonConsumeEvent(event, before));
            if (consumer.autoAck)
            {
                ack(store, eid);
            }
            else
            {
                inFlight().put(eid, consumer.id);
            }
        }
        if (!events.isEmpty())
        {
            myLastRead = System.currentTimeMillis();
        }
        return events;
    }

    /** Acknowledges the event (a Named durable: it and every event before it). */
    void ack(Store store, long eid)
    {
        if (isNamed())
        {
            if (eid > myWatermark)
            {
                myWatermark = eid;
                myAcked.headSet(eid, true).clear();
            }
            inFlight().keySet().removeIf(e -> e <= eid);
        }
        else
        {
            inFlight().remove(eid);
            if (!isAcked(eid))
            {
                myAcked.add(eid);
            }
            Long next = store.nextEID(myWatermark);
            while (next != null && myAcked.remove(next))
            {
                myWatermark = next;
                next = store.nextEID(myWatermark);
            }
        }
        inFlight();
        myDeliveries.keySet().removeIf(e -> isAcked(e));
        myLastAcked = Math.max(myLastAcked, eid);
        store.realm.changed();
        store.notifyAll();
    }

    /** Events delivered to the consumer of that id and not acknowledged yet. */
    long inFlightOf(long consumerId)
    {
        return inFlight().values().stream().filter(id -> id == consumerId).count();
    }

    /** The consumer went: the events it had not acknowledged can be delivered again. */
    void release(Store store, Consumer consumer)
    {
        inFlight().values().removeIf(id -> id == consumer.id);
        if (owner == consumer)
        {
            owner = null;
        }
        store.notifyAll();
    }

    /** Up to max outstanding events after afterEID, without delivering them. */
    List<nConsumeEvent> view(Store store, long afterEID, int max)
    {
        List<nConsumeEvent> events = new ArrayList<>();
        for (Long eid : store.eidsFrom(Math.max(afterEID + 1, myWatermark + 1)))
        {
            if (events.size() >= max)
            {
                break;
            }
            nPublished event = isAcked(eid) ? null : store.get(eid);
            if (event != null && selector().matches(event))
            {
                events.add(EventConverter.nPublishedTonConsumeEvent(event, inFlight().containsKey(eid) ? 1 : 0));
            }
        }
        return events;
    }

    /** The durable's record for its channel's .nsb file (written only for stores that outlive a restart). */
    com.zalvavio.nirvana.server.store.consumer.Consumer record()
    {
        return new com.zalvavio.nirvana.server.store.consumer.Consumer(name, type, myLastAcked, uniqueId, selector, true);
    }

    DurableStatus status(Store store)
    {
        long outstanding = 0, size = 0;
        for (Iterator<Long> it = store.eidsFrom(myWatermark + 1).iterator(); it.hasNext();)
        {
            long eid = it.next();
            nPublished event = isAcked(eid) ? null : store.get(eid);
            if (event != null && selector().matches(event))
            {
                outstanding++;
                size += event.getSize();
            }
        }
        return new DurableStatus(store.name, name, type, selector, uniqueId, outstanding, inFlight().size(), size, myLastAcked,
                myLastRead == 0 ? created : myLastRead, Math.max(created, store.lastWrite));
    }
}
