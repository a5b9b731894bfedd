// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

/**
 * Root of the checked exceptions of the admin API; unrelated to the client exceptions.
 */
public class nBaseAdminException extends Exception
{
    private static final long serialVersionUID = 1L;

    public nBaseAdminException(String message)
    {
        super(message);
    }

    public nBaseAdminException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
