// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The realm answered a request with something the client did not expect.
 */
public class nUnexpectedResponseException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nUnexpectedResponseException()
    {
        super();
    }

    public nUnexpectedResponseException(String message)
    {
        super(message);
    }
}
