// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The transaction was not completed.
 */
public class nTransactionIncompleteException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nTransactionIncompleteException()
    {
        super();
    }

    public nTransactionIncompleteException(String message)
    {
        super(message);
    }
}
