// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The named remote realm is not known to the realm.
 */
public class nUnknownRemoteRealmException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nUnknownRemoteRealmException()
    {
        super();
    }

    public nUnknownRemoteRealmException(String message)
    {
        super(message);
    }
}
