// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The session is paused.
 */
public class nSessionPausedException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nSessionPausedException()
    {
        super();
    }

    public nSessionPausedException(String message)
    {
        super(message);
    }
}
