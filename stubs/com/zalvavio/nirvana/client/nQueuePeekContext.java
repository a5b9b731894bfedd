// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * Where a browse of a queue has got to: each peek returns the next window of events.
 */
public class nQueuePeekContext
{
    final int myWindow;
    final String mySelector;
    long myLastEID = -1;
    boolean hasMore = true;

    nQueuePeekContext(int window, String selector)
    {
        myWindow = window;
        mySelector = selector;
    }

    /** Whether a peek may return more events. */
    public boolean hasMore()
    {
        return hasMore;
    }
}
