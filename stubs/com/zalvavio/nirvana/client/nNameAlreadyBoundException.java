// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * An object of that name (durable, data group) already exists, or the durable is already in use.
 */
public class nNameAlreadyBoundException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nNameAlreadyBoundException()
    {
        super();
    }

    public nNameAlreadyBoundException(String message)
    {
        super(message);
    }
}
