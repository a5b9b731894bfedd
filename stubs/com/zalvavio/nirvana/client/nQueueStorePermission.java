// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * Rights a queue permission entry can grant.
 */
public enum nQueueStorePermission
{
    MANAGE, FULL_PRIVILEGES, PURGE, PUSH, PEEK, POP;

    /** This right's bit in a permission mask. */
    public long mask()
    {
        return 1L << ordinal();
    }
}
