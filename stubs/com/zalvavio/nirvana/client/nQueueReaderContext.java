// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * How a queue reader is set up: its selector and, for an asynchronous reader, its listener.
 */
public class nQueueReaderContext
{
    private final nEventListener myListener;
    private final String mySelector;

    public nQueueReaderContext(String selector)
    {
        this(null, selector);
    }

    public nQueueReaderContext(nEventListener listener, String selector)
    {
        myListener = listener;
        mySelector = selector;
    }

    public nEventListener getListener()
    {
        return myListener;
    }

    public String getSelector()
    {
        return mySelector;
    }
}
