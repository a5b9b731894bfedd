// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

/**
 * A cluster of realms. The stand-in realm runs unclustered for now, so nRealmNode.getCluster()
 * returns null and nothing makes these yet.
 */
public class nClusterNode
{
    private final String myName;

    nClusterNode(String name)
    {
        myName = name;
    }

    public String getName()
    {
        return myName;
    }

    public void close()
    {
    }
}
