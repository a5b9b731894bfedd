// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The outcome of looking up one store with nSession.find: the channel or queue, or the reason
 * it could not be found.
 */
public class nFindResult
{
    private final nChannelAttributes myAttributes;
    private final nAbstractChannel myStore;
    private final Exception myException;

    nFindResult(nChannelAttributes attributes, nAbstractChannel store, Exception exception)
    {
        myAttributes = attributes;
        myStore = store;
        myException = exception;
    }

    public nChannelAttributes getAttributes()
    {
        return myAttributes;
    }

    public boolean wasSuccessful()
    {
        return myStore != null;
    }

    public boolean isChannel()
    {
        return myStore instanceof nChannel;
    }

    /** The channel, or null when the store is a queue or was not found. */
    public nChannel getChannel()
    {
        return myStore instanceof nChannel ? (nChannel) myStore : null;
    }

    /** The queue, or null when the store is a channel or was not found. */
    public nQueue getQueue()
    {
        return myStore instanceof nQueue ? (nQueue) myStore : null;
    }

    /** Why the lookup failed, or null. */
    public Exception getException()
    {
        return myException;
    }
}
