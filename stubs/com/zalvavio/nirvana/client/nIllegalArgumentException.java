// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * An argument given to the client API is not valid.
 */
public class nIllegalArgumentException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nIllegalArgumentException()
    {
        super();
    }

    public nIllegalArgumentException(String message)
    {
        super(message);
    }
}
