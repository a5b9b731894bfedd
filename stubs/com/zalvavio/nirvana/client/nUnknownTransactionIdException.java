// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The realm does not know the transaction id.
 */
public class nUnknownTransactionIdException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nUnknownTransactionIdException()
    {
        super();
    }

    public nUnknownTransactionIdException(String message)
    {
        super(message);
    }
}
