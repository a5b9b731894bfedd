// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The session has no connection to its realm (never initialised, closed, or lost).
 */
public class nSessionNotConnectedException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nSessionNotConnectedException()
    {
        super();
    }

    public nSessionNotConnectedException(String message)
    {
        super(message);
    }
}
