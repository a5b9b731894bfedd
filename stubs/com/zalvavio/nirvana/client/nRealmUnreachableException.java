// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * No realm server answered at any of the session's addresses.
 */
public class nRealmUnreachableException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nRealmUnreachableException(String message)
    {
        super(message);
    }

    public nRealmUnreachableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
