// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The realm refused the request for lack of permission.
 */
public class nSecurityException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nSecurityException()
    {
        super();
    }

    public nSecurityException(String message)
    {
        super(message);
    }
}
