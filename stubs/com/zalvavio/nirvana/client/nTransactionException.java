// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * A transaction could not be carried out.
 */
public class nTransactionException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nTransactionException()
    {
        super();
    }

    public nTransactionException(String message)
    {
        super(message);
    }
}
