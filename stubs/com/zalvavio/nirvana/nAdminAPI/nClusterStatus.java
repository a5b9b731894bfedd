// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

/** A cluster member's realm name and state ("Master", "Slave" or "Offline"). */
public class nClusterStatus
{
    private final String myName;
    private final String myState;

    nClusterStatus(String name, String state)
    {
        myName = name;
        myState = state;
    }

    public String getName()
    {
        return myName;
    }

    public String getState()
    {
        return myState;
    }
}
