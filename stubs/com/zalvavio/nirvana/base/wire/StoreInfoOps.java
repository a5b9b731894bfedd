// Stand-in wire format between the realm client API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

/** Names of the store state operations the health checks ask for (registered by the server's StoreInfo). */
public final class StoreInfoOps
{
    private StoreInfoOps()
    {
    }

    /** (String name) -> Long, the EID of the newest event the store holds, -1 when none; nChannelNotFoundException */
    public static final String STORE_LAST_EID = "store.lasteid";
}
