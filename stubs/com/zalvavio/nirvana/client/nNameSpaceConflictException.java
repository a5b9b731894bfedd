// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The name clashes with an existing object of another kind.
 */
public class nNameSpaceConflictException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nNameSpaceConflictException()
    {
        super();
    }

    public nNameSpaceConflictException(String message)
    {
        super(message);
    }
}
