// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.wire.Ops;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of events published together: nothing reaches the store before commit, and commit stores
 * them all at once, in order. A transaction commits once.
 */
public class nTransaction
{
    private final nTransactionAttributes myAttributes;
    private final List<nConsumeEvent> myEvents = new ArrayList<>();
    private boolean isCommitted;
    private static final java.util.concurrent.atomic.AtomicLong sLastTXID = new java.util.concurrent.atomic.AtomicLong();
    private final long myTXID = sLastTXID.incrementAndGet();

    nTransaction(nTransactionAttributes attributes)
    {
        myAttributes = attributes;
    }

    public void publish(nConsumeEvent event) throws nBaseClientException
    {
        if (isCommitted)
        {
            throw new nTransactionIncompleteException("The transaction has already been committed");
        }
        myEvents.add(event);
    }

    /** Adds the events (nConsumeEvents), in order. */
    public void publish(java.util.Vector<?> events) throws nBaseClientException
    {
        for (Object event : events)
        {
            publish((nConsumeEvent) event);
        }
    }

    /** The transaction's id, unique in this client. */
    public long getTXID()
    {
        return myTXID;
    }

    public void commit() throws nBaseClientException
    {
        if (isCommitted)
        {
            throw new nTransactionIncompleteException("The transaction has already been committed");
        }
        nAbstractChannel store = myAttributes.myStore;
        store.session().callWaiting(Ops.STORE_PUBLISH, myAttributes.myTimeout, store.getName(), myEvents.toArray(new nConsumeEvent[0]));
        isCommitted = true;
    }
}
