// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The realm is in use and cannot be changed.
 */
public class nRealmInUseException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nRealmInUseException()
    {
        super();
    }

    public nRealmInUseException(String message)
    {
        super(message);
    }
}
