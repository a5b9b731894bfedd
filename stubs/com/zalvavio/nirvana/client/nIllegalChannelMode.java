// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The store is of the other kind: a channel was asked for and it is a queue, or the reverse.
 */
public class nIllegalChannelMode extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nIllegalChannelMode()
    {
        super();
    }

    public nIllegalChannelMode(String message)
    {
        super(message);
    }
}
