// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.wire.Ops;

/**
 * Takes events from a queue one call at a time.
 */
public class nQueueSyncReader extends nQueueReader
{
    nQueueSyncReader(nQueue queue, long consumerId, nQueueReaderContext context)
    {
        super(queue, consumerId, context);
    }

    /** Takes the next event matching the selector (null: the reader's), or null after timeoutMs. */
    public nConsumeEvent pop(long timeoutMs, String selector) throws nBaseClientException
    {
        nConsumeEvent[] events = (nConsumeEvent[]) myQueue.session().callWaiting(Ops.CONSUMER_NEXT, timeoutMs,
                myConsumerId, 1, timeoutMs, selector);
        return events.length == 0 ? null : events[0];
    }
}
