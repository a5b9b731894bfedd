// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

/**
 * An argument given to the admin API is not valid.
 */
public class nAdminIllegalArgumentException extends nBaseAdminException
{
    private static final long serialVersionUID = 1L;

    public nAdminIllegalArgumentException()
    {
        super("Illegal argument");
    }

    public nAdminIllegalArgumentException(String message)
    {
        super(message);
    }

    /** The argument named by what was refused for the reason cause gives. */
    public nAdminIllegalArgumentException(String what, nAdminIllegalArgumentException cause)
    {
        super(what + ": " + cause.getMessage(), cause);
    }
}
