// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * A channel or queue of that name already exists on the realm.
 */
public class nChannelAlreadyExistsException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nChannelAlreadyExistsException()
    {
        super();
    }

    public nChannelAlreadyExistsException(String message)
    {
        super(message);
    }
}
