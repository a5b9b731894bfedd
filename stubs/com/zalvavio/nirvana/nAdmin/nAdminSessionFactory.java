// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSessionAttributes;

/**
 * Makes admin sessions (connected later by init).
 */
public class nAdminSessionFactory
{
    private nAdminSessionFactory()
    {
    }

    public static nAdminSession createAdmin(nSessionAttributes attributes) throws nBaseClientException
    {
        return createAdmin(attributes, null, null);
    }

    public static nAdminSession createAdmin(nSessionAttributes attributes, String user, String password) throws nBaseClientException
    {
        if (attributes == null)
        {
            throw new nIllegalArgumentException("No session attributes given");
        }
        return new nAdminSession(attributes, user);
    }
}
