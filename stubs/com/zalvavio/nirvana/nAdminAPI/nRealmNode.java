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
                myCluster = new nClusterNode(info.name, this);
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
