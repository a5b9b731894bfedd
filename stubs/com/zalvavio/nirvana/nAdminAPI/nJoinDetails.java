// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

/**
 * An outgoing join of a channel: the store it delivers to and that store's realm.
 */
public class nJoinDetails
{
    private final nLeafNode myRemoteNode;
    private final String myRealmName;

    nJoinDetails(nLeafNode remoteNode, String realmName)
    {
        myRemoteNode = remoteNode;
        myRealmName = realmName;
    }

    /** The destination store (its attributes carry its name). */
    public nLeafNode getRemoteNode()
    {
        return myRemoteNode;
    }

    public String getRealmName()
    {
        return myRealmName;
    }
}
