// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * Rights a channel permission entry can grant.
 */
public enum nChannelStorePermission
{
    MANAGE, FULL_PRIVILEGES, PURGE, SUBSCRIBE, PUBLISH, LAST_EID, NAMED;

    /** This right's bit in a permission mask. */
    public long mask()
    {
        return 1L << ordinal();
    }
}
