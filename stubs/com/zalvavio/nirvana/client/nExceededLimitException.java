// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * A limit was exceeded, e.g. a store that honours its capacity is full.
 */
public class nExceededLimitException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nExceededLimitException()
    {
        super();
    }

    public nExceededLimitException(String message)
    {
        super(message);
    }
}
