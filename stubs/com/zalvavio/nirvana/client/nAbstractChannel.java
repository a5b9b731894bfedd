// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.wire.Ops;

/**
 * What channels and queues have in common: a name on a realm, reached through a session.
 */
public abstract class nAbstractChannel
{
    final nSession mySession;
    final nChannelAttributes myAttributes;

    nAbstractChannel(nSession session, nChannelAttributes attributes)
    {
        mySession = session;
        myAttributes = attributes;
    }

    public String getName()
    {
        return myAttributes.getName();
    }

    /** Removes the events with EIDs from start to end (inclusive) that match the selector ("" or null: all). */
    public void purgeEvents(long start, long end, String selector) throws nBaseClientException
    {
        mySession.call(Ops.STORE_PURGE, getName(), start, end, selector, false);
    }

    /** Stores the events at once, in order; used by publish, push and transactions. */
    long[] store(nConsumeEvent... events) throws nBaseClientException
    {
        return (long[]) mySession.call(Ops.STORE_PUBLISH, getName(), events);
    }

    nJoinInformation[] joins() throws nBaseClientException
    {
        return (nJoinInformation[]) mySession.call(Ops.JOIN_LIST, getName());
    }

    /** Opens a consumer of the given kind on the realm and returns its id. */
    long openConsumer(String kind, String durable, String selector, long startEID, boolean autoAck) throws nBaseClientException
    {
        return (Long) mySession.call(Ops.CONSUMER_OPEN, getName(), kind, durable, selector, startEID, autoAck);
    }

    nSession session()
    {
        return mySession;
    }

    @Override
    public String toString()
    {
        return myAttributes.toString();
    }
}
