// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * Root of the checked exceptions the realm client API throws. The specific exceptions extend it
 * directly, so each maps to its own tool exit code.
 */
public class nBaseClientException extends Exception
{
    private static final long serialVersionUID = 1L;

    public nBaseClientException()
    {
        super();
    }

    public nBaseClientException(String message)
    {
        super(message);
    }

    public nBaseClientException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
