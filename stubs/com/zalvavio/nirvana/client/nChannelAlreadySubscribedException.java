// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The session already subscribes to the channel.
 */
public class nChannelAlreadySubscribedException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nChannelAlreadySubscribedException()
    {
        super();
    }

    public nChannelAlreadySubscribedException(String message)
    {
        super(message);
    }
}
