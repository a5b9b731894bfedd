// Stand-in for the realm's shared classes: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.base;

/**
 * An argument was not valid (used outside the client API proper, e.g. by store permissions).
 * Not the client's nIllegalArgumentException.
 */
public class nIllegalArgumentException extends Exception
{
    private static final long serialVersionUID = 1L;

    public nIllegalArgumentException(String message)
    {
        super(message);
    }
}
