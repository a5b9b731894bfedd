// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import java.io.Serializable;

/**
 * One join of a store. On the joined channel (outgoing) the destination is set ("name", or
 * "name@realm" for a remote realm); on the destination (incoming) it is null and the source
 * names where events come from.
 */
public class nJoinInformation implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String mySource;
    private final String myDestination;
    private final int myHops;
    private final boolean allowPurge;
    private final boolean isArchival;

    public nJoinInformation(String source, String destination, int hops, boolean allowPurge, boolean archival)
    {
        mySource = source;
        myDestination = destination;
        myHops = hops;
        this.allowPurge = allowPurge;
        isArchival = archival;
    }

    public String getSource()
    {
        return mySource;
    }

    public String getDestination()
    {
        return myDestination;
    }

    public int getHopCount()
    {
        return myHops;
    }

    public boolean allowPurgeRequests()
    {
        return allowPurge;
    }

    public boolean isArchival()
    {
        return isArchival;
    }
}
