// Stand-in wire format between the realm client API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

import com.zalvavio.nirvana.client.nJoinInformation;

import java.io.Serializable;

/**
 * A channel or queue with its statistics, durables and joins, as the admin API sees it.
 */
public final class StoreStatus implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final StoreRef store;
    public long totalPublished;
    public long totalConsumed;
    public long lastEID;
    public long currentConnections;
    public long totalConnections;
    public long usedSpace;
    public long events;
    public long memoryUsage;
    public long percentFree;
    public float cacheHitRatio;
    public DurableStatus[] durables;
    public nJoinInformation[] joins;

    public StoreStatus(StoreRef store)
    {
        this.store = store;
    }
}
