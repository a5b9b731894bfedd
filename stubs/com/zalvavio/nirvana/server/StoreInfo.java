// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.base.wire.StoreInfoOps;

/**
 * Store state the health checks compare: a channel's last EID (which its outgoing joins' last EIDs
 * are measured against).
 */
final class StoreInfo
{
    private StoreInfo()
    {
    }

    static void register(Dispatcher d, Realm realm)
    {
        d.register(StoreInfoOps.STORE_LAST_EID, (link, a) -> realm.find((String) a[0]).lastEID());
    }
}
