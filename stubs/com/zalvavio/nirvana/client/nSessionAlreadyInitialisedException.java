// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * init was called on a session that is already initialised.
 */
public class nSessionAlreadyInitialisedException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nSessionAlreadyInitialisedException()
    {
        super();
    }

    public nSessionAlreadyInitialisedException(String message)
    {
        super(message);
    }
}
