// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * A selector could not be parsed.
 */
public class nSelectorParserException extends nBaseClientException
{
    private static final long serialVersionUID = 1L;

    public nSelectorParserException()
    {
        super();
    }

    public nSelectorParserException(String message)
    {
        super(message);
    }
}
