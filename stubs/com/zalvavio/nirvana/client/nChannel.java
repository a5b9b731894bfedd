// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.wire.JoinSpec;
import com.zalvavio.nirvana.base.wire.Ops;
import com.zalvavio.nirvana.base.wire.StoreInfoOps;

/**
 * A channel: events are published to it and every subscriber, iterator and durable reads them
 * all, each from its own position. Joins copy its events on to other channels and queues.
 */
public class nChannel extends nAbstractChannel
{
    /** Consumer kinds, as the realm knows them. */
    static final String CHANNEL = "channel", DURABLE = "durable";

    nChannel(nSession session, nChannelAttributes attributes)
    {
        super(session, attributes);
    }

    public nChannelAttributes getChannelAttributes()
    {
        return myAttributes;
    }

    /** The attributes the realm gave the channel (the same as getChannelAttributes). */
    public nChannelAttributes getStoreAttributes()
    {
        return myAttributes;
    }

    /** The EID of the newest event the channel holds now; -1 when it holds none. */
    public long getLastEID() throws nBaseClientException
    {
        return (Long) mySession.call(StoreInfoOps.STORE_LAST_EID, getName());
    }

    /** The number of events the channel holds now. */
    public long getEventCount() throws nBaseClientException
    {
        return (Long) mySession.call(Ops.STORE_COUNT, getName());
    }

    public nDurableManager getDurableManager()
    {
        return new nDurableManager(this);
    }

    public void publish(nConsumeEvent event) throws nBaseClientException
    {
        store(event);
    }

    /** An iterator over all the channel's events, from the oldest it holds on. */
    public nChannelIterator createIterator() throws nBaseClientException
    {
        return createIterator(null, 0);
    }

    /** An iterator over the events matching the selector, from startEID on (-1: only new events). */
    public nChannelIterator createIterator(String selector, long startEID) throws nBaseClientException
    {
        return new nChannelIterator(this, openConsumer(CHANNEL, null, selector, startEID, true), null);
    }

    /** An iterator over the durable's outstanding events. */
    public nChannelIterator createIterator(nDurable durable, String selector, boolean autoAck) throws nBaseClientException
    {
        long id = openConsumer(DURABLE, durable.getName(), selector, 0, autoAck);
        return new nChannelIterator(this, id, autoAck ? null : eid -> mySession.call(Ops.CONSUMER_ACK, id, eid));
    }

    /** Delivers the events matching the selector, from startEID on, to the listener. */
    public void addSubscriber(nEventListener listener, String selector, long startEID) throws nBaseClientException
    {
        long id = openConsumer(CHANNEL, null, selector, startEID, true);
        new Delivery(mySession, id, listener::go, null, "Subscriber of " + getName());
    }

    /** Delivers the durable's outstanding events to the listener. */
    public void addSubscriber(nEventListener listener, nDurable durable, String selector, boolean autoAck) throws nBaseClientException
    {
        long id = openConsumer(DURABLE, durable.getName(), selector, 0, autoAck);
        new Delivery(mySession, id, listener::go, autoAck ? null : eid -> mySession.call(Ops.CONSUMER_ACK, id, eid),
                "Durable subscriber " + durable.getName() + " of " + getName());
    }

    /**
     * Joins this channel to another: the events published here that match the selector are
     * copied there, on for up to hops further joins.
     */
    public void joinChannel(nChannel destination, boolean routed, int hops, String selector, boolean allowPurge) throws nBaseClientException
    {
        join(destination, false, routed, hops, selector, allowPurge);
    }

    /** Joins this channel to a queue. */
    public void joinChannel(nQueue destination, boolean routed, int hops, String selector) throws nBaseClientException
    {
        join(destination, true, routed, hops, selector, true);
    }

    private void join(nAbstractChannel destination, boolean queue, boolean routed, int hops, String selector, boolean allowPurge) throws nBaseClientException
    {
        mySession.call(Ops.JOIN_CREATE, getName(), new JoinSpec(destination.getName(),
                destination.session().getServerRealmName(), queue, routed, hops, selector, allowPurge));
    }

    public void deleteJoin(nChannel destination) throws nBaseClientException
    {
        mySession.call(Ops.JOIN_DELETE, getName(), destination.getName(), destination.session().getServerRealmName());
    }

    public void deleteJoin(nQueue destination) throws nBaseClientException
    {
        mySession.call(Ops.JOIN_DELETE, getName(), destination.getName(), destination.session().getServerRealmName());
    }

    /** The channel's outgoing and incoming joins. */
    public nJoinInformation[] getJoinInformation() throws nBaseClientException
    {
        return joins();
    }

    /** As purgeEvents(start, end, selector), also purging the copies joins made of those events. */
    public void purgeEvents(long start, long end, String selector, boolean purgeJoins) throws nBaseClientException
    {
        mySession.call(Ops.STORE_PURGE, getName(), start, end, selector, purgeJoins);
    }
}
