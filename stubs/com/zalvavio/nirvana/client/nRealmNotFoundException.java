// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The realm does not know a realm of that name.
 */
public class nRealmNotFoundException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nRealmNotFoundException()
    {
        super();
    }

    public nRealmNotFoundException(String message)
    {
        super(message);
    }
}
