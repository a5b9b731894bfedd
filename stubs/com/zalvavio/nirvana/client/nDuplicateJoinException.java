// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The join already exists.
 */
public class nDuplicateJoinException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nDuplicateJoinException()
    {
        super();
    }

    public nDuplicateJoinException(String message)
    {
        super(message);
    }
}
