// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * Takes events from a queue as they arrive and hands each to the context's listener.
 */
public class nQueueAsyncReader extends nQueueReader
{
    private final Delivery myDelivery;

    nQueueAsyncReader(nQueue queue, long consumerId, nQueueReaderContext context) throws nIllegalArgumentException
    {
        super(queue, consumerId, context);
        if (context.getListener() == null)
        {
            throw new nIllegalArgumentException("An asynchronous queue reader needs a listener");
        }
        myDelivery = new Delivery(queue.session(), consumerId, context.getListener()::go, null, "Reader of queue " + queue.getName());
    }

    @Override
    void close() throws nBaseClientException
    {
        myDelivery.stop();
        super.close();
    }
}
