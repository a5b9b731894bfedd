// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The object is not in a state that allows the call.
 */
public class nIllegalStateException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nIllegalStateException()
    {
        super();
    }

    public nIllegalStateException(String message)
    {
        super(message);
    }
}
