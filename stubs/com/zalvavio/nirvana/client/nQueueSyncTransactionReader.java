// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * A synchronous queue reader whose pops are held for it until committed; uncommitted events go
 * back to the queue when the reader closes.
 */
public class nQueueSyncTransactionReader extends nQueueSyncReader
{
    nQueueSyncTransactionReader(nQueue queue, long consumerId, nQueueReaderContext context)
    {
        super(queue, consumerId, context);
    }

    /** Takes the popped events up to and including eid for good. */
    public void commit(long eid) throws nBaseClientException
    {
        commitUpTo(eid);
    }
}
