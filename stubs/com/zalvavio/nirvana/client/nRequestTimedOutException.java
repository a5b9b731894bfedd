// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * The realm did not answer a request in time.
 */
public class nRequestTimedOutException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nRequestTimedOutException()
    {
        super();
    }

    public nRequestTimedOutException(String message)
    {
        super(message);
    }
}
