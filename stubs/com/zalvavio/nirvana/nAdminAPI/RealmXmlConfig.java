// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.ConfigOps;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.nAdminAPI.xml.ClusterEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ClusterSet;
import com.zalvavio.nirvana.nAdminAPI.xml.ConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.xml.ConfigItem;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmConfiguration;

/**
 * The realm XML's build information, cluster and configuration groups: RealmXmlExchange's export
 * and import of them.
 */
final class RealmXmlConfig
{
    private RealmXmlConfig()
    {
    }

    /** Sets the build info (always), the cluster (p's cluster part) and the configuration groups (p's realm configuration part). */
    static void export(nRealmNode realm, nSession session, ImportExportParametersBuilder p, NirvanaRealm xml) throws nBaseAdminException
    {
        nConfigGroup environment = (nConfigGroup) AdminCalls.call(session, ConfigOps.CONFIG_GET, "Environment Config");
        nConfigEntry release = environment == null ? null : environment.find("ServerReleaseDetails");
        xml.setBuildInfo(release == null ? null : release.getValue());
        nClusterNode cluster = p.isCluster ? realm.getCluster() : null;
        if (cluster != null)
        {
            ClusterSet clusters = new ClusterSet();
            ClusterEntry entry = new ClusterEntry();
            entry.setName(cluster.getName());
            clusters.getClusterEntry().add(entry);
            xml.setClusterSet(clusters);
        }
        if (p.isRealmCfg)
        {
            RealmConfiguration configuration = new RealmConfiguration();
            for (nConfigGroup group : (nConfigGroup[]) AdminCalls.call(session, ConfigOps.CONFIG_LIST))
            {
                ConfigGroup g = new ConfigGroup();
                g.setName(group.getName());
                for (nConfigEntry entry : group.getEntries())
                {
                    ConfigItem item = new ConfigItem();
                    item.setName(entry.getName());
                    item.setValue(entry.getValue());
                    g.getConfigItem().add(item);
                }
                configuration.getConfigGroup().add(g);
            }
            xml.setRealmConfiguration(configuration);
        }
    }

    /** With p's realm configuration part, sets each item of the file's configuration groups in the realm (refused: unknown or read-only). */
    static void apply(nSession session, NirvanaRealm xml, ImportExportParametersBuilder p) throws nBaseAdminException
    {
        if (!p.isRealmCfg || xml.getRealmConfiguration() == null)
        {
            return;
        }
        for (ConfigGroup group : xml.getRealmConfiguration().getConfigGroup())
        {
            for (ConfigItem item : group.getConfigItem())
            {
                AdminCalls.call(session, ConfigOps.CONFIG_SET, group.getName(), item.getName(), item.getValue());
            }
        }
    }
}
