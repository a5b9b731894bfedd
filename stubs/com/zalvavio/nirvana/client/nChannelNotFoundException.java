// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * No channel or queue of that name exists on the realm.
 */
public class nChannelNotFoundException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nChannelNotFoundException()
    {
        super();
    }

    public nChannelNotFoundException(String message)
    {
        super(message);
    }
}
