// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * Makes sessions (connected later by init) and closes them.
 */
public class nSessionFactory
{
    private nSessionFactory()
    {
    }

    /** A session working as the operating system user. */
    public static nSession create(nSessionAttributes attributes) throws nIllegalArgumentException
    {
        return new nSession(check(attributes), null, null);
    }

    /** A session working as the given user. */
    public static nSession create(nSessionAttributes attributes, String user, String password) throws nBaseClientException
    {
        return new nSession(check(attributes), user, null);
    }

    /** A data stream session: events written to the realm's data groups reach the listener. */
    public static nSession create(nSessionAttributes attributes, nDataStreamListener listener) throws nIllegalArgumentException
    {
        return new nSession(check(attributes), null, listener);
    }

    /** A data stream session working as the given user. */
    public static nSession create(nSessionAttributes attributes, nDataStreamListener listener, String user, String password) throws nBaseClientException
    {
        return new nSession(check(attributes), user, listener);
    }

    /** Closes the session; null is ignored. */
    public static void close(nSession session)
    {
        if (session != null)
        {
            session.close();
        }
    }

    private static nSessionAttributes check(nSessionAttributes attributes) throws nIllegalArgumentException
    {
        if (attributes == null)
        {
            throw new nIllegalArgumentException("No session attributes given");
        }
        return attributes;
    }
}
