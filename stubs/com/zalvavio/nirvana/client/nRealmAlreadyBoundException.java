// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * A realm is already bound under that name.
 */
public class nRealmAlreadyBoundException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nRealmAlreadyBoundException()
    {
        super();
    }

    public nRealmAlreadyBoundException(String message)
    {
        super(message);
    }
}
