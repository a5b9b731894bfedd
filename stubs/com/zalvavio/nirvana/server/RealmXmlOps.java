// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.base.wire.DataGroupStatus;
import com.zalvavio.nirvana.base.wire.ExportOps;

import java.util.ArrayList;
import java.util.List;

/**
 * What the realm's XML export asks of the realm beyond the client API: the data groups' settings.
 */
final class RealmXmlOps
{
    private RealmXmlOps()
    {
    }

    static void register(Dispatcher d, Realm realm)
    {
        d.register(ExportOps.DATAGROUPS, (link, a) -> {
            List<DataGroupStatus> all = new ArrayList<>();
            synchronized (realm)
            {
                for (String name : realm.dataGroups(""))
                {
                    DataGroup g = realm.group(name);
                    all.add(new DataGroupStatus(g.name, g.confAction, g.confInterval, g.multicast, g.priority));
                }
            }
            return all.toArray(new DataGroupStatus[0]);
        });
    }
}
