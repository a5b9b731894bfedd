// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

/**
 * The session's subject may not make the change it asked for.
 */
public class nAdminSecurityException extends nBaseAdminException
{
    private static final long serialVersionUID = 1L;

    public nAdminSecurityException(String message)
    {
        super(message);
    }
}
