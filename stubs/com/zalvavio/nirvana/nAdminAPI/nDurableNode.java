// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.DurableStatus;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nSession;

/**
 * A durable of a channel, with the state the realm last reported for it.
 */
public class nDurableNode extends nNode
{
    private final nSession mySession;
    private volatile DurableStatus myStatus;

    nDurableNode(nTopicNode channel, DurableStatus status, nSession session)
    {
        super(status.name, channel);
        myStatus = status;
        mySession = session;
    }

    /** Takes the realm's latest report; true when anything changed. */
    boolean update(DurableStatus status)
    {
        DurableStatus old = myStatus;
        myStatus = status;
        return old.outstanding != status.outstanding || old.inFlight != status.inFlight || old.lastEID != status.lastEID
                || old.lastReadTime != status.lastReadTime || old.lastWriteTime != status.lastWriteTime
                || old.storeSize != status.storeSize;
    }

    /** The durable's consumers now (nDurableConnectionNode); none when the realm cannot be asked. */
    public java.util.Iterator<nConnectionNode> getConnections()
    {
        return ConnectionWatch.readers(getRealmNode(), myStatus.channel, getName()).iterator();
    }

    public nDurable getDurable()
    {
        return new nDurable(mySession, myStatus);
    }

    public long getUniqueId()
    {
        return myStatus.uniqueId;
    }

    /** Highest EID the durable has had acknowledged, -1 when none. */
    public long getLastEventId()
    {
        return myStatus.lastEID;
    }

    /** Outstanding (unacknowledged) events. */
    public long getDepth()
    {
        return myStatus.outstanding;
    }

    /** Events delivered and awaiting acknowledgement. */
    public long getTransactionDepth()
    {
        return myStatus.inFlight;
    }

    /** Bytes of the outstanding events. */
    public long getStoreSize()
    {
        return myStatus.storeSize;
    }

    /** Last delivery to a consumer, or the durable's creation (epoch ms). */
    public long getLastReadTime()
    {
        return myStatus.lastReadTime;
    }

    /** Last event stored for the durable, or its creation (epoch ms). */
    public long getLastWriteTime()
    {
        return myStatus.lastWriteTime;
    }

    public boolean isShared()
    {
        return "Shared".equals(myStatus.type);
    }

    public boolean isSerial()
    {
        return "Serial".equals(myStatus.type);
    }
}
