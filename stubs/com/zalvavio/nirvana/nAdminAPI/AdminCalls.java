// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSession;

/**
 * Asks the realm for an admin operation (AdminOps) and turns its refusals and any client failure
 * into the admin API's exceptions.
 */
final class AdminCalls
{
    private AdminCalls()
    {
    }

    static Object call(nSession session, String op, Object... args) throws nBaseAdminException
    {
        if (session == null)
        {
            throw new nBaseAdminException("Not connected to the realm");
        }
        Object value;
        try
        {
            value = session.call(op, args);
        }
        catch (nBaseClientException e)
        {
            throw new nBaseAdminException(e.getMessage(), e);
        }
        if (value instanceof nBaseAdminException)
        {
            nBaseAdminException refusal = (nBaseAdminException) value;
            refusal.fillInStackTrace();
            throw refusal;
        }
        return value;
    }
}
