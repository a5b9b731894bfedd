// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

/** A realm to make a member of a new cluster (nClusterNode.create). */
public class nClusterMemberConfiguration
{
    private final nRealmNode myRealmNode;

    public nClusterMemberConfiguration(nRealmNode realmNode)
    {
        myRealmNode = realmNode;
    }

    nRealmNode getRealmNode()
    {
        return myRealmNode;
    }

    /** Closes the member's realm node. */
    public void close()
    {
        myRealmNode.close();
    }
}
