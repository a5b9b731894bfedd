// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.wire.Ops;
import com.zalvavio.nirvana.base.wire.PeekResult;

/**
 * A reader of a queue; every kind of reader can browse the queue with peek.
 */
public abstract class nQueueReader
{
    final nQueue myQueue;
    final long myConsumerId;
    final nQueueReaderContext myContext;
    private boolean isClosed;

    nQueueReader(nQueue queue, long consumerId, nQueueReaderContext context)
    {
        myQueue = queue;
        myConsumerId = consumerId;
        myContext = context;
    }

    /** A browse of window events at a time, of the events matching the selector. */
    public static nQueuePeekContext createContext(int window, String selector)
    {
        return new nQueuePeekContext(Math.max(1, window), selector);
    }

    /** The next window of events after the ones already browsed; empty at the end. */
    public nConsumeEvent[] peek(nQueuePeekContext context) throws nBaseClientException
    {
        PeekResult result = (PeekResult) myQueue.session().call(Ops.QUEUE_PEEK, myQueue.getName(), context.myLastEID,
                context.myWindow, context.mySelector);
        context.myLastEID = result.lastEID;
        context.hasMore = result.more;
        return result.events;
    }

    void close() throws nBaseClientException
    {
        if (!isClosed)
        {
            isClosed = true;
            if (!myQueue.session().isClosed())
            {
                myQueue.session().call(Ops.CONSUMER_CLOSE, myConsumerId);
            }
        }
    }

    /** Takes the events up to and including eid for good (transactional readers). */
    void commitUpTo(long eid) throws nBaseClientException
    {
        myQueue.session().call(Ops.CONSUMER_ACK, myConsumerId, eid);
    }
}
