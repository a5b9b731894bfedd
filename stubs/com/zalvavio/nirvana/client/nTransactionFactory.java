// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * Starts transactions.
 */
public class nTransactionFactory
{
    private nTransactionFactory()
    {
    }

    public static nTransaction create(nTransactionAttributes attributes)
    {
        return new nTransaction(attributes);
    }
}
