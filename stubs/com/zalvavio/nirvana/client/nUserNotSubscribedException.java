// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The session does not subscribe to the channel.
 */
public class nUserNotSubscribedException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nUserNotSubscribedException()
    {
        super();
    }

    public nUserNotSubscribedException(String message)
    {
        super(message);
    }
}
