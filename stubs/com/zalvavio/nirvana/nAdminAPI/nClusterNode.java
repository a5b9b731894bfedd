// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.ClusterInfo;
import com.zalvavio.nirvana.base.wire.ClusterOps;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nAdminSessionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A cluster of realms, seen from one member's realm node. Every member realm keeps the whole
 * cluster (name, members, sites) in its cluster.nst; a change is made to the cluster as this node's
 * realm has it and then given to every member. The first reachable member is the master, the other
 * reachable ones are slaves. Equal by name.
 */
public class nClusterNode
{
    private final String myName;
    private final nRealmNode myRealmNode;
    private final List<nRealmNode> myOpened = new ArrayList<>();
    private static final Map<String, nClusterNode> CLUSTERS = new HashMap<>();

    nClusterNode(String name, nRealmNode realmNode)
    {
        myName = name;
        myRealmNode = realmNode;
    }

    /** The one node handed out for the cluster of that name while its realm node still reaches a member. */
    static synchronized nClusterNode of(String name, nRealmNode realmNode)
    {
        nClusterNode node = CLUSTERS.get(name);
        if (node == null || !node.myRealmNode.isConnected() || node.info() == null)
        {
            node = new nClusterNode(name, realmNode);
            CLUSTERS.put(name, node);
        }
        return node;
    }

    /**
     * Makes the realms of the configurations one cluster of that name (each keeping it in its
     * cluster.nst). Refused when a realm already belongs to a cluster. convertLocal is accepted but
     * has no effect: the stand-in does not replicate stores.
     */
    @Deprecated
    public static nClusterNode create(String name, nClusterMemberConfiguration[] members, boolean convertLocal) throws nBaseAdminException
    {
        if (name == null || name.isEmpty() || members.length < 2)
        {
            throw new nAdminIllegalArgumentException("A cluster needs a name and at least two realms");
        }
        ClusterInfo info = new ClusterInfo(name);
        for (nClusterMemberConfiguration member : members)
        {
            nRealmNode node = member.getRealmNode();
            if (AdminCalls.call(node.getSession(), ClusterOps.CLUSTER_GET) != null)
            {
                throw new nAdminIllegalArgumentException("Realm " + node.getName() + " already belongs to a cluster");
            }
            if (info.member(node.getName()) != null)
            {
                throw new nAdminIllegalArgumentException("Realm " + node.getName() + " is given twice");
            }
            info.members.add(new ClusterInfo.Member(node.getName(), node.getRealm().getConnections().get(0)));
        }
        for (nClusterMemberConfiguration member : members)
        {
            AdminCalls.call(member.getRealmNode().getSession(), ClusterOps.CLUSTER_SET, info);
        }
        return members[0].getRealmNode().getCluster();
    }

    public String getName()
    {
        return myName;
    }

    /** The stand-in's clusters have no alias: the name. */
    public String getAliasName()
    {
        return myName;
    }

    /** Whether other is the same cluster (by name). */
    public boolean isMatch(nClusterNode other)
    {
        return other != null && myName.equals(other.myName);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof nClusterNode && isMatch((nClusterNode) other);
    }

    @Override
    public int hashCode()
    {
        return myName.hashCode();
    }

    /** Each member's name and state: Master, Slave, or Offline when it cannot be reached or no longer has this cluster. */
    public Vector<nClusterStatus> getClusterConnectionStatus()
    {
        Vector<nClusterStatus> statuses = new Vector<>();
        ClusterInfo info = info();
        if (info == null)
        {
            return statuses;
        }
        boolean masterFound = false;
        for (ClusterInfo.Member member : info.members)
        {
            ClusterInfo seen = ask(member.rname);
            String state = "Offline";
            if (seen != null && seen.name.equals(myName) && seen.member(member.name) != null)
            {
                state = masterFound ? "Slave" : "Master";
                masterFound = true;
            }
            statuses.add(new nClusterStatus(member.name, state));
        }
        return statuses;
    }

    /** Live realm nodes of the members that can be reached (closed with this cluster node). */
    public Enumeration<nRealmNode> getNodes()
    {
        Vector<nRealmNode> nodes = new Vector<>();
        ClusterInfo info = info();
        if (info != null)
        {
            for (ClusterInfo.Member member : info.members)
            {
                nRealmNode node = open(member);
                if (node != null)
                {
                    nodes.add(node);
                }
            }
        }
        return nodes.elements();
    }

    /** The master's realm node, or null when no member can be reached. */
    public nRealmNode getMaster()
    {
        Enumeration<nRealmNode> nodes = getNodes();
        return nodes.hasMoreElements() ? nodes.nextElement() : null;
    }

    /** Takes every member out of the cluster. deleteStores has no effect (the stores are each realm's own). */
    public void destroy(boolean deleteStores) throws nBaseAdminException
    {
        ClusterInfo info = info();
        if (info == null)
        {
            throw new nAdminIllegalArgumentException("Realm " + myRealmNode.getName() + " is in no cluster");
        }
        give(info, null);
    }

    public nClusterSite getSite(String name)
    {
        Map<String, nClusterSite> sites = sites();
        return sites.get(name);
    }

    /** Makes a site of that name with the member realm firstMember (whose prime flag it takes). */
    public nClusterSite createSite(String name, String firstMember, boolean prime) throws nBaseAdminException
    {
        ClusterInfo info = info();
        ClusterInfo.Member member = info == null ? null : info.member(firstMember);
        if (member == null)
        {
            throw new nAdminIllegalArgumentException("Realm " + firstMember + " is not a member of cluster " + myName);
        }
        if (sites().containsKey(name))
        {
            throw new nAdminIllegalArgumentException("Site " + name + " exists");
        }
        member.site = name;
        member.prime = prime;
        if (prime)
        {
            for (ClusterInfo.Member other : info.members)
            {
                if (other.site != null && !other.site.equals(name))
                {
                    other.prime = false;
                }
            }
        }
        give(info, info);
        return getSite(name);
    }

    public boolean hasSites()
    {
        return !sites().isEmpty();
    }

    public Iterator<nClusterSite> getSites()
    {
        return sites().values().iterator();
    }

    /** The remote clusters linked to this one (for their names only: they are not connected). */
    public Collection<nClusterNode> getKnownRemoteClusters() throws nRealmUnreachableException
    {
        List<nClusterNode> clusters = new ArrayList<>();
        try
        {
            for (String name : remotes(myRealmNode.getSession()).keySet())
            {
                clusters.add(new nClusterNode(name, null));
            }
        }
        catch (nBaseAdminException e)
        {
            throw new nRealmUnreachableException("Cannot ask realm " + myRealmNode.getName() + ": " + e.getMessage());
        }
        return clusters;
    }

    /**
     * Links other to this cluster: every reachable member of this cluster knows it, and knows its
     * member realms as remote realms, from now on.
     */
    public void registerRemoteCluster(nClusterNode other) throws nBaseAdminException
    {
        ClusterInfo otherInfo = other.info();
        if (otherInfo == null || isMatch(other))
        {
            throw new nAdminIllegalArgumentException("Cannot link cluster " + myName + " to " + other.getName());
        }
        changeRemotes(other.getName(), otherInfo);
    }

    /** Unlinks other (and its member realms) from this cluster on every reachable member. */
    public void deregisterRemoteCluster(nClusterNode other) throws nBaseAdminException
    {
        changeRemotes(other.getName(), null);
    }

    public void close()
    {
        for (nRealmNode node : myOpened)
        {
            node.close();
        }
        myOpened.clear();
    }

    // ---- members' cluster.nst ----

    /** The cluster as this node's realm has it now, or null when it no longer has this one. */
    ClusterInfo info()
    {
        if (myRealmNode == null)
        {
            return null;
        }
        try
        {
            ClusterInfo info = (ClusterInfo) AdminCalls.call(myRealmNode.getSession(), ClusterOps.CLUSTER_GET);
            return info != null && info.name.equals(myName) ? info : null;
        }
        catch (nBaseAdminException e)
        {
            return null;
        }
    }

    /** Gives every member of current (as it was) the cluster update (null: none); unreachable members miss it. */
    void give(ClusterInfo current, ClusterInfo update) throws nBaseAdminException
    {
        nBaseAdminException failure = null;
        for (ClusterInfo.Member member : current.members)
        {
            try
            {
                nAdminSession session = connect(member.rname);
                try
                {
                    AdminCalls.call(session, ClusterOps.CLUSTER_SET, update);
                }
                finally
                {
                    session.close();
                }
            }
            catch (nBaseClientException e)
            {
                // an unreachable member keeps its old copy
            }
            catch (nBaseAdminException e)
            {
                failure = e;
            }
        }
        if (failure != null)
        {
            throw failure;
        }
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, ClusterInfo> remotes(nSession session) throws nBaseAdminException
    {
        return (TreeMap<String, ClusterInfo>) AdminCalls.call(session, ClusterOps.REMOTE_CLUSTERS_GET);
    }

    /** Gives every reachable member the link to the remote cluster of that name (other: its cluster; null: unlink). */
    private void changeRemotes(String name, ClusterInfo other) throws nBaseAdminException
    {
        ClusterInfo info = info();
        if (info == null)
        {
            throw new nAdminIllegalArgumentException("The realm is no longer in cluster " + myName);
        }
        for (ClusterInfo.Member member : info.members)
        {
            try
            {
                nAdminSession session = connect(member.rname);
                try
                {
                    TreeMap<String, ClusterInfo> known = remotes(session);
                    ClusterInfo linked = other != null ? other : known.remove(name);
                    if (other != null)
                    {
                        known.put(name, other);
                    }
                    AdminCalls.call(session, ClusterOps.REMOTE_CLUSTERS_SET, known);
                    for (ClusterInfo.Member remote : linked == null ? new ArrayList<ClusterInfo.Member>() : linked.members)
                    {
                        try
                        {
                            if (other != null)
                            {
                                session.addRealm(new nRealm(remote.name, new Vector<>(List.of(remote.rname))));
                            }
                            else
                            {
                                session.deleteRealm(new nRealm(remote.name, new Vector<>(List.of(remote.rname))));
                            }
                        }
                        catch (nRealmAlreadyBoundException | nRealmNotFoundException e)
                        {
                            // linked already / no longer
                        }
                    }
                }
                finally
                {
                    session.close();
                }
            }
            catch (nBaseClientException e)
            {
                // an unreachable member keeps its old links
            }
        }
    }

    private Map<String, nClusterSite> sites()
    {
        Map<String, nClusterSite> sites = new LinkedHashMap<>();
        ClusterInfo info = info();
        if (info != null)
        {
            for (ClusterInfo.Member member : info.members)
            {
                if (member.site != null && !sites.containsKey(member.site))
                {
                    sites.put(member.site, new nClusterSite(this, member.site));
                }
            }
        }
        return sites;
    }

    private static nAdminSession connect(String rname) throws nBaseClientException
    {
        nAdminSession session = nAdminSessionFactory.createAdmin(new nSessionAttributes(rname));
        session.init();
        return session;
    }

    private static ClusterInfo ask(String rname)
    {
        try
        {
            nAdminSession session = connect(rname);
            try
            {
                Object value = session.call(ClusterOps.CLUSTER_GET);
                return value instanceof ClusterInfo ? (ClusterInfo) value : null;
            }
            finally
            {
                session.close();
            }
        }
        catch (nBaseClientException e)
        {
            return null;
        }
    }

    private nRealmNode open(ClusterInfo.Member member)
    {
        for (nRealmNode node : myOpened)
        {
            if (node.getName().equals(member.name))
            {
                return node;
            }
        }
        try
        {
            nRealmNode node = new nRealmNode(new nSessionAttributes(member.rname));
            // like the realm node a tool opens, a member's node shows the member's namespace
            node.waitForEntireNameSpace(30000);
            myOpened.add(node);
            return node;
        }
        catch (nBaseAdminException | nBaseClientException e)
        {
            return null;
        }
    }
}
