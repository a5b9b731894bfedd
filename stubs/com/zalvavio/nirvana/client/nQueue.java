// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * A queue: each event pushed to it is taken (popped) by one reader. Readers can also browse
 * (peek) without taking, and transactional readers take for good only on commit.
 */
public class nQueue extends nAbstractChannel
{
    /** Consumer kinds, as the realm knows them. */
    static final String QUEUE = "queue", QUEUE_TX = "queuetx";

    nQueue(nSession session, nChannelAttributes attributes)
    {
        super(session, attributes);
    }

    public nChannelAttributes getQueueAttributes()
    {
        return myAttributes;
    }

    public void push(nConsumeEvent event) throws nBaseClientException
    {
        store(event);
    }

    public nQueueSyncReader createReader(nQueueReaderContext context) throws nBaseClientException
    {
        return new nQueueSyncReader(this, openConsumer(QUEUE, null, context.getSelector(), 0, true), context);
    }

    public nQueueSyncTransactionReader createTransactionalReader(nQueueReaderContext context) throws nBaseClientException
    {
        return new nQueueSyncTransactionReader(this, openConsumer(QUEUE_TX, null, context.getSelector(), 0, false), context);
    }

    public nQueueAsyncReader createAsyncReader(nQueueReaderContext context) throws nBaseClientException
    {
        return new nQueueAsyncReader(this, openConsumer(QUEUE, null, context.getSelector(), 0, true), context);
    }

    public nQueueAsyncTransactionReader createAsyncTransactionalReader(nQueueReaderContext context) throws nBaseClientException
    {
        return new nQueueAsyncTransactionReader(this, openConsumer(QUEUE_TX, null, context.getSelector(), 0, false), context);
    }

    /** Closes the reader; events a transactional reader took and did not commit go back to the queue. */
    public static void destroyReader(nQueueReader reader) throws nBaseClientException
    {
        reader.close();
    }

    /** The joins that deliver into this queue. */
    public nJoinInformation[] getJoinInformation() throws nBaseClientException
    {
        return joins();
    }
}
