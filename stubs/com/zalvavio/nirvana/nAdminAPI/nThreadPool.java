// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.RealmStats;

/**
 * One of the realm server's thread pools as last reported.
 */
public class nThreadPool
{
    private final RealmStats.Pool myPool;

    nThreadPool(RealmStats.Pool pool)
    {
        myPool = pool;
    }

    public String getName()
    {
        return myPool.name;
    }

    /** Threads of the pool waiting for a task. */
    public int getIdle()
    {
        return myPool.idle;
    }

    /** Tasks waiting for a thread. */
    public int getQueue()
    {
        return myPool.queued;
    }

    /** Threads the pool has. */
    public int getSize()
    {
        return myPool.size;
    }

    /** Tasks given to the pool since the realm started. */
    public long getTotal()
    {
        return myPool.total;
    }
}
