// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * No object of that name (durable, data group, join) exists.
 */
public class nNameDoesNotExistException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nNameDoesNotExistException()
    {
        super();
    }

    public nNameDoesNotExistException(String message)
    {
        super(message);
    }
}
