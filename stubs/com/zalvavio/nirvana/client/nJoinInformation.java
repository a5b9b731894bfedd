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
    private final long myLastEID;

    public nJoinInformation(String source, String destination, int hops, boolean allowPurge, boolean archival)
    {
        this(source, destination, hops, allowPurge, archival, -1);
    }

    /** As above, with the EID of the last event of the source the join has dealt with (an outgoing join). */
    public nJoinInformation(String source, String destination, int hops, boolean allowPurge, boolean archival, long lastEID)
    {
        mySource = source;
        myDestination = destination;
        myHops = hops;
        this.allowPurge = allowPurge;
        isArchival = archival;
        myLastEID = lastEID;
    }

    /** Whether the channel this was asked of is the join's source (an outgoing join). */
    public boolean isSource()
    {
        return myDestination != null;
    }

    /**
     * The EID of the last event of the source the join has copied or passed over (its selector);
     * behind the source's last EID when copies failed. -1 for an incoming join.
     */
    public long getLastEID()
    {
        return myLastEID;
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
