// Stand-in wire format between the realm admin API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

/** Names of the cluster, zone and realm-link operations (registered by the server's RealmCluster). */
public final class ClusterOps
{
    private ClusterOps()
    {
    }

    /** () -> ClusterInfo, or null when the realm is in no cluster */
    public static final String CLUSTER_GET = "cluster.get";
    /** (ClusterInfo or null) -> null; the realm's cluster from now on (null: none), kept in cluster.nst */
    public static final String CLUSTER_SET = "cluster.set";
    /** () -> TreeMap of remote cluster name to its ClusterInfo, the clusters linked to the realm's */
    public static final String REMOTE_CLUSTERS_GET = "cluster.remote.get";
    /** (TreeMap as above) -> null; kept in RealmSpecific/remoteclusters.state */
    public static final String REMOTE_CLUSTERS_SET = "cluster.remote.set";
    /** () -> String, the name of the realm's zone, or null when it is in none */
    public static final String ZONE_GET = "zone.get";
    /** (String or null) -> null; the realm's zone from now on (null: none), kept in zone.state */
    public static final String ZONE_SET = "zone.set";
    /** (String realm name) -> null; forgets a remote realm; nRealmNotFoundException when unknown */
    public static final String REALM_DELETE = "realm.delete";
    /** (String op, Object[] args) -> the op's result; a store change another cluster member made, applied here alone */
    public static final String CLUSTER_APPLY = "cluster.apply";
}
