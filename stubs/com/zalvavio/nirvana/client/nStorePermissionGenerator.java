// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import java.util.Set;

/**
 * Folds a set of rights into the permission mask of a store permission entry. Full privileges
 * grant every right.
 */
public class nStorePermissionGenerator
{
    private nStorePermissionGenerator()
    {
    }

    public static long getChannelPermissions(Set<nChannelStorePermission> permissions)
    {
        long mask = 0;
        for (nChannelStorePermission permission : permissions)
        {
            mask |= permission == nChannelStorePermission.FULL_PRIVILEGES ? all(nChannelStorePermission.values().length) : permission.mask();
        }
        return mask;
    }

    public static long getQueuePermissions(Set<nQueueStorePermission> permissions)
    {
        long mask = 0;
        for (nQueueStorePermission permission : permissions)
        {
            mask |= permission == nQueueStorePermission.FULL_PRIVILEGES ? all(nQueueStorePermission.values().length) : permission.mask();
        }
        return mask;
    }

    private static long all(int rights)
    {
        return (1L << rights) - 1;
    }
}
