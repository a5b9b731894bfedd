// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.AdminOps;
import com.zalvavio.nirvana.base.wire.ClusterInfo;
import com.zalvavio.nirvana.base.wire.ClusterOps;
import com.zalvavio.nirvana.base.wire.Ops;
import com.zalvavio.nirvana.base.wire.StoreStatus;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nAdminSessionFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A realm as the admin API sees it: the root of its namespace of containers, channels, queues
 * and durables. Once the namespace is loaded (waitForEntireNameSpace), the node asks the realm for
 * fresh statistics every update interval and tells each changed node's observers.
 */
public class nRealmNode extends nContainer
{
    private static final long UPDATE_INTERVAL_MS = 1000;

    private final nAdminSession mySession;
    private final nRealm myRemoteRealm;
    private final Map<String, nLeafNode> myLeaves = new HashMap<>();
    private final Map<String, nContainer> myContainers = new HashMap<>();
    private Thread myUpdater;
    private nClusterNode myCluster;
    private volatile boolean isClosed;

    public nRealmNode(nSessionAttributes attributes) throws nBaseAdminException
    {
        this(attributes, null, null);
    }

    public nRealmNode(nSessionAttributes attributes, String user, String password) throws nBaseAdminException
    {
        super(null, null);
        try
        {
            mySession = nAdminSessionFactory.createAdmin(attributes, user, password);
            mySession.init();
        }
        catch (nBaseClientException e)
        {
            throw new nBaseAdminException("Cannot connect to the realm at " + attributes + ": " + e.getMessage(), e);
        }
        myRemoteRealm = null;
        myContainers.put("", this);
    }

    /** A remote realm known to this one, by name and addresses only (not connected). */
    private nRealmNode(nRealm realm)
    {
        super(null, null);
        nAdminSession session = null;
        try
        {
            // not connected: it carries the realm's addresses for whoever connects to it
            session = nAdminSessionFactory.createAdmin(new nSessionAttributes(realm.getConnections().toArray(new String[0])));
        }
        catch (nBaseClientException e)
        {
            // a realm without usable addresses has no session
        }
        mySession = session;
        myRemoteRealm = realm;
    }

    @Override
    public String getName()
    {
        return myRemoteRealm != null ? myRemoteRealm.getName() : mySession.getServerRealmName();
    }

    /** Loads the realm's namespace and starts following its statistics. */
    public void waitForEntireNameSpace(long timeoutMs)
    {
        if (refresh() && myUpdater == null)
        {
            myUpdater = new Thread(this::follow, "nRealmNode updater " + getName());
            myUpdater.setDaemon(true);
            myUpdater.start();
        }
    }

    /** As waitForEntireNameSpace. */
    public void waitForNameSpace(long timeoutMs)
    {
        waitForEntireNameSpace(timeoutMs);
    }

    /** Whether the realm lets this node's user administer it. */
    public boolean isAuthorised()
    {
        try
        {
            return (Boolean) mySession.call(Ops.ADMIN_AUTHORISED);
        }
        catch (nBaseClientException e)
        {
            return false;
        }
    }

    /** How often (ms) the node refreshes its statistics. */
    public long getUpdateInterval()
    {
        return UPDATE_INTERVAL_MS;
    }

    public nSession getSession()
    {
        return mySession;
    }

    /** This realm's name and addresses. */
    public nRealm getRealm()
    {
        if (myRemoteRealm != null)
        {
            return myRemoteRealm;
        }
        try
        {
            return mySession.getRealm(getName());
        }
        catch (nBaseClientException e)
        {
            return new nRealm(getName(), new Vector<>(mySession.getAttributes().getAddresses()));
        }
    }

    /** The remote realms this realm knows. */
    public Vector<nRealmNode> getRealmList()
    {
        Vector<nRealmNode> realms = new Vector<>();
        if (mySession == null || myRemoteRealm != null || isClosed)
        {
            return realms;
        }
        try
        {
            for (nRealm realm : (nRealm[]) mySession.call(Ops.REALM_LIST))
            {
                realms.add(new nRealmNode(realm));
            }
        }
        catch (nBaseClientException e)
        {
            // an unreachable realm lists no realms
        }
        return realms;
    }

    /** The realm's own access control list as the realm has it now. */
    public nACL getACLs() throws nBaseAdminException
    {
        return (nACL) AdminCalls.call(mySession, AdminOps.ACL_GET, AdminOps.SCOPE_REALM, "/");
    }

    /** The realm's security groups with their members (user@host, or a group's name), as the realm has them now. */
    public java.util.Collection<com.zalvavio.foundation.security.fAclGroup> getACLGroups() throws nBaseAdminException
    {
        java.util.List<com.zalvavio.foundation.security.fAclGroup> groups = new java.util.ArrayList<>();
        for (Object name : (java.util.List<?>) AdminCalls.call(mySession, AdminOps.GROUP_LIST))
        {
            nSecurityGroup group = (nSecurityGroup) AdminCalls.call(mySession, AdminOps.GROUP_GET, name);
            if (group != null)
            {
                java.util.List<com.zalvavio.foundation.security.fSubject> members = new java.util.ArrayList<>();
                for (com.zalvavio.nirvana.client.nSubject member : group.getMembers())
                {
                    members.add(new com.zalvavio.foundation.security.fSubject(member.getName()));
                }
                groups.add(new com.zalvavio.foundation.security.fAclGroup(group.getName(), members));
            }
        }
        return groups;
    }

    /** Adds an entry to the realm's ACL; refused when its subject has one. */
    public void addACLEntry(nRealmACLEntry entry) throws nBaseAdminException
    {
        AdminCalls.call(mySession, AdminOps.ACL_ADD, AdminOps.SCOPE_REALM, "/", entry);
    }

    /** Replaces the realm ACL's entry for entry's subject with entry; refused when it has none. */
    public void modACLEntry(nRealmACLEntry entry) throws nBaseAdminException
    {
        AdminCalls.call(mySession, AdminOps.ACL_MOD, AdminOps.SCOPE_REALM, "/", entry);
    }

    /** Removes the realm ACL's entry for entry's subject; refused when it has none. */
    @Override
    public void removeACLEntry(nACLEntry entry) throws nBaseAdminException
    {
        AdminCalls.call(mySession, AdminOps.ACL_REMOVE, AdminOps.SCOPE_REALM, "/", entry);
    }

    /** The parts of the realm's configuration that parameters select, as the realm has them now. */
    public com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm exportConfiguration(ImportExportParametersBuilder parameters) throws Exception
    {
        return RealmXmlExchange.export(this, mySession, parameters);
    }

    /** Creates in the realm what the selected parts of configuration hold (stores, groups, ACL entries, interfaces). */
    public void importConfiguration(com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm configuration, ImportExportParametersBuilder parameters)
            throws Exception
    {
        RealmXmlExchange.apply(this, mySession, configuration, parameters);
    }

    public nSecurityGroupManager getSecurityGroupManager()
    {
        return new nSecurityGroupManager(mySession);
    }

    public nZoneManager getZoneManager()
    {
        return new nZoneManager(mySession);
    }

    /** The realm's configuration group of that name as it is now, or null when it has none (or cannot be asked). */
    public nConfigGroup getConfigGroup(String name)
    {
        try
        {
            return (nConfigGroup) AdminCalls.call(mySession, com.zalvavio.nirvana.base.wire.ConfigOps.CONFIG_GET, name);
        }
        catch (nBaseAdminException e)
        {
            return null;
        }
    }

    public nInterfaceManager getInterfaceManager()
    {
        return new nInterfaceManager(mySession);
    }

    /** The cluster this realm belongs to now (the same node while it stays in it), or null. */
    public nClusterNode getCluster()
    {
        ClusterInfo info;
        try
        {
            info = (ClusterInfo) AdminCalls.call(mySession, ClusterOps.CLUSTER_GET);
        }
        catch (nBaseAdminException e)
        {
            return null;
        }
        synchronized (myLeaves)
        {
            if (info == null)
            {
                myCluster = null;
            }
            else if (myCluster == null || !myCluster.getName().equals(info.name))
            {
                myCluster = nClusterNode.of(info.name, this);
            }
            return myCluster;
        }
    }

    public boolean isClustered()
    {
        return getCluster() != null;
    }

    /** The store, container or realm at path ("a/b"), or null when there is none. */
    public nNode findNode(String path) throws nAdminIllegalArgumentException
    {
        if (path == null)
        {
            throw new nAdminIllegalArgumentException("No node path given");
        }
        String name = path.trim().replaceAll("^/+", "").replaceAll("/+$", "");
        synchronized (myLeaves)
        {
            nNode node = myLeaves.get(name);
            return node != null ? node : myContainers.get(name);
        }
    }

    /** As findNode(path); with reload, the namespace is loaded again first when the path is not known. */
    public nNode findNode(String path, boolean reload) throws nAdminIllegalArgumentException
    {
        nNode node = findNode(path);
        if (node == null && reload)
        {
            refresh();
            node = findNode(path);
        }
        return node;
    }

    /** Whether this node's admin session still reaches the realm (a known remote realm's node has none). */
    public boolean isConnected()
    {
        return mySession != null && !isClosed && mySession.isConnected();
    }

    /** Stops following the realm and closes the session. */
    public void close()
    {
        isClosed = true;
        if (mySession != null)
        {
            mySession.close();
        }
    }

    // ---- statistics of the server process (asked for at most once an update interval) ----

    private volatile com.zalvavio.nirvana.base.wire.RealmStats myStats;
    private volatile long myStatsTime;
    private ConnectionWatch myConnectionWatch;

    private com.zalvavio.nirvana.base.wire.RealmStats stats()
    {
        com.zalvavio.nirvana.base.wire.RealmStats stats = myStats;
        long now = System.currentTimeMillis();
        if (stats == null || now - myStatsTime >= UPDATE_INTERVAL_MS)
        {
            try
            {
                if (mySession == null)
                {
                    throw new nBaseClientException("A known remote realm's node is not connected");
                }
                stats = (com.zalvavio.nirvana.base.wire.RealmStats) mySession.call(com.zalvavio.nirvana.base.wire.DiagOps.STATS);
                myStats = stats;
                myStatsTime = now;
            }
            catch (nBaseClientException e)
            {
                if (stats == null)
                {
                    // never reached: no figures (0), physical memory unknown
                    stats = new com.zalvavio.nirvana.base.wire.RealmStats();
                    stats.physicalMemory = -1;
                    stats.pools = new com.zalvavio.nirvana.base.wire.RealmStats.Pool[0];
                }
            }
        }
        return stats;
    }

    /** Connections the realm has now (this node's own included); 0 until the realm has answered. */
    public long getCurrentConnections()
    {
        return stats().currentConnections;
    }

    /** Connections made to the realm since it started. */
    public long getTotalConnections()
    {
        return stats().totalConnections;
    }

    /** Heap the server's JVM has taken and not in use (bytes). */
    public long getFreeMemory()
    {
        return stats().freeMemory;
    }

    /** Heap the server's JVM has taken (bytes). */
    public long getTotalMemory()
    {
        return stats().totalMemory;
    }

    /** The most heap the server's JVM may take (bytes). */
    public long getMaxHeapMemory()
    {
        return stats().maxHeapMemory;
    }

    /** Memory taken by events held in memory, in percent of the maximum heap. */
    public double getHeapPercentage()
    {
        com.zalvavio.nirvana.base.wire.RealmStats stats = stats();
        return stats.maxHeapMemory <= 0 ? 0 : stats.usedEventMemory * 100.0 / stats.maxHeapMemory;
    }

    /** Direct memory the server's JVM may still use (bytes). */
    public long getFreeDirectMemory()
    {
        return stats().freeDirectMemory;
    }

    /** The most direct memory the server's JVM may use (bytes). */
    public long getTotalDirectMemory()
    {
        return stats().totalDirectMemory;
    }

    /** The server machine's memory (bytes), -1 when unknown. */
    public long getPhysicalMemory()
    {
        return stats().physicalMemory;
    }

    /** Bytes of events the realm's stores hold in memory. */
    public long getUsedEventMemory()
    {
        return stats().usedEventMemory;
    }

    /** Tasks given to the server's thread pools since it started. */
    public long getNoOfThreads()
    {
        return stats().tasksAdded;
    }

    /** Tasks waiting in the server's thread pools. */
    public long getQueuedThreads()
    {
        return stats().queuedTasks;
    }

    /** Threads of the server's pools busy with a task now. */
    public long getVendedThreads()
    {
        return stats().vendedThreads;
    }

    public Vector<nThreadPool> getThreadPoolDetails()
    {
        Vector<nThreadPool> pools = new Vector<>();
        for (com.zalvavio.nirvana.base.wire.RealmStats.Pool pool : stats().pools)
        {
            pools.add(new nThreadPool(pool));
        }
        return pools;
    }

    /** Garbage collections of the server's JVM since it started. */
    public long getTotalGCCount()
    {
        return stats().gcCount;
    }

    /** Time (ms) the server's JVM spent in garbage collection since it started. */
    public long getTotalGCTime()
    {
        return stats().gcTimeMs;
    }

    /** A dump of every thread of the realm server. */
    public String requestThreadDump() throws java.io.IOException
    {
        try
        {
            return (String) mySession.call(com.zalvavio.nirvana.base.wire.DiagOps.THREAD_DUMP);
        }
        catch (nBaseClientException e)
        {
            throw new java.io.IOException("No thread dump from " + getName() + ": " + e.getMessage(), e);
        }
    }

    /** The listener is told of the realm's connections now, then of those that come and go. */
    public void addConnectionListener(nConnectionListener listener) throws nBaseAdminException
    {
        connectionWatch().add(null, listener);
    }

    synchronized ConnectionWatch connectionWatch()
    {
        if (myConnectionWatch == null)
        {
            myConnectionWatch = new ConnectionWatch(this);
        }
        return myConnectionWatch;
    }

    nLeafNode leaf(String name)
    {
        synchronized (myLeaves)
        {
            return myLeaves.get(name);
        }
    }

    private void follow()
    {
        while (!isClosed)
        {
            try
            {
                Thread.sleep(UPDATE_INTERVAL_MS);
            }
            catch (InterruptedException e)
            {
                return;
            }
            if (!isClosed && !refresh())
            {
                return;
            }
        }
    }

    /** Takes the realm's current namespace; false when the realm cannot be asked. */
    private boolean refresh()
    {
        StoreStatus[] stores;
        try
        {
            stores = (StoreStatus[]) mySession.call(Ops.ADMIN_NAMESPACE);
        }
        catch (nBaseClientException e)
        {
            return false;
        }
        Set<nNode> changed = new HashSet<>();
        synchronized (myLeaves)
        {
            Set<String> present = new HashSet<>();
            for (StoreStatus status : stores)
            {
                String name = status.store.attributes.getName();
                present.add(name);
                nLeafNode leaf = myLeaves.get(name);
                if (leaf != null && (leaf instanceof nQueueNode) == status.store.queue)
                {
                    if (leaf.update(status, changed))
                    {
                        changed.add(leaf);
                    }
                    continue;
                }
                int slash = name.lastIndexOf('/');
                nContainer parent = container(slash < 0 ? "" : name.substring(0, slash));
                String shortName = name.substring(slash + 1);
                leaf = status.store.queue ? new nQueueNode(shortName, parent, status) : new nTopicNode(shortName, parent, status, this);
                myLeaves.put(name, leaf);
                parent.myChildren.put(shortName, leaf);
            }
            myLeaves.entrySet().removeIf(entry -> {
                if (present.contains(entry.getKey()))
                {
                    return false;
                }
                ((nContainer) entry.getValue().getParent()).myChildren.remove(entry.getValue().getName());
                return true;
            });
        }
        for (nNode node : changed)
        {
            node.changed();
        }
        return true;
    }

    private nContainer container(String path)
    {
        nContainer container = myContainers.get(path);
        if (container == null)
        {
            int slash = path.lastIndexOf('/');
            nContainer parent = container(slash < 0 ? "" : path.substring(0, slash));
            container = new nContainer(path.substring(slash + 1), parent);
            parent.myChildren.put(container.getName(), container);
            myContainers.put(path, container);
        }
        return container;
    }
}
