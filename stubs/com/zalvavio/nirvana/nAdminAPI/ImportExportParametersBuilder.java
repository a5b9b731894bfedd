// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

/**
 * Which parts of a realm's configuration nRealmNode.exportConfiguration writes and importConfiguration
 * applies. The stand-in handles realm ACLs and security groups, channels, queues, their ACLs,
 * joins, durables, JNDI bindings (the naming context channel), data groups and configuration groups
 * (the realm configuration), the cluster's name (export only) and interfaces; the other parts are
 * accepted and have nothing to carry.
 */
public class ImportExportParametersBuilder
{
    boolean isCluster, isRealms, isRealmCfg, isRealmAcl;
    boolean isChannels, isChannelAcls, isChannelProtobufs, isJoins, isDurables, isJndi;
    boolean isInterfaces, isVia, isPlugins;
    boolean isQueues, isQueueAcls, isQueueProtobufs;

    private ImportExportParametersBuilder()
    {
    }

    public static ImportExportParametersBuilder createParametersBuilder()
    {
        return new ImportExportParametersBuilder();
    }

    public ImportExportParametersBuilder enableAll()
    {
        isCluster = isRealms = isRealmCfg = isRealmAcl = true;
        isChannels = isChannelAcls = isChannelProtobufs = isJoins = isDurables = isJndi = true;
        isInterfaces = isVia = isPlugins = true;
        isQueues = isQueueAcls = isQueueProtobufs = true;
        return this;
    }

    public ImportExportParametersBuilder setClusterProcessing(boolean flag) { isCluster = flag; return this; }

    public ImportExportParametersBuilder setRealmsProcessing(boolean flag) { isRealms = flag; return this; }

    public ImportExportParametersBuilder setRealmCfgProcessing(boolean flag) { isRealmCfg = flag; return this; }

    /** Realm ACL and the security groups its entries (and the stores') may name. */
    public ImportExportParametersBuilder setRealmAclProcessing(boolean flag) { isRealmAcl = flag; return this; }

    public ImportExportParametersBuilder setChannelsProcessing(boolean flag) { isChannels = flag; return this; }

    public ImportExportParametersBuilder setChannelAclsProcessing(boolean flag) { isChannelAcls = flag; return this; }

    public ImportExportParametersBuilder setChannelProtobufsProcessing(boolean flag) { isChannelProtobufs = flag; return this; }

    public ImportExportParametersBuilder setJoinsProcessing(boolean flag) { isJoins = flag; return this; }

    public ImportExportParametersBuilder setDurablesProcessing(boolean flag) { isDurables = flag; return this; }

    public ImportExportParametersBuilder setJndiProcessing(boolean flag) { isJndi = flag; return this; }

    public ImportExportParametersBuilder setInterfacesProcessing(boolean flag) { isInterfaces = flag; return this; }

    public ImportExportParametersBuilder setViaProcessing(boolean flag) { isVia = flag; return this; }

    public ImportExportParametersBuilder setPluginsProcessing(boolean flag) { isPlugins = flag; return this; }

    public ImportExportParametersBuilder setQueuesProcessing(boolean flag) { isQueues = flag; return this; }

    public ImportExportParametersBuilder setQueueAclsProcessing(boolean flag) { isQueueAcls = flag; return this; }

    public ImportExportParametersBuilder setQueueProtobufsProcessing(boolean flag) { isQueueProtobufs = flag; return this; }
}
