// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * What a transaction publishes to (a channel or queue) and how long its commit may take.
 */
public class nTransactionAttributes
{
    final nAbstractChannel myStore;
    final long myTimeout;

    /** A transaction on the store whose commit may take up to a minute. */
    public nTransactionAttributes(nAbstractChannel store)
    {
        this(store, 60000L);
    }

    public nTransactionAttributes(nAbstractChannel store, long timeoutMs)
    {
        myStore = store;
        myTimeout = timeoutMs;
    }
}
