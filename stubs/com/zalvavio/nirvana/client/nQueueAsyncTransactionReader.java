// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * An asynchronous queue reader whose events are held for it until committed.
 */
public class nQueueAsyncTransactionReader extends nQueueAsyncReader
{
    nQueueAsyncTransactionReader(nQueue queue, long consumerId, nQueueReaderContext context) throws nIllegalArgumentException
    {
        super(queue, consumerId, context);
    }

    /** Takes the delivered events up to and including eid for good. */
    public void commit(long eid) throws nBaseClientException
    {
        commitUpTo(eid);
    }
}
