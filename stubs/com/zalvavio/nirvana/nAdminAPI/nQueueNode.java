// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.StoreStatus;

/**
 * A queue in the namespace.
 */
public class nQueueNode extends nLeafNode
{
    nQueueNode(String name, nNode parent, StoreStatus status)
    {
        super(name, parent, status);
    }

    /** The events waiting in the queue to be consumed. */
    public long getDepth()
    {
        return getCurrentNumberOfEvents();
    }

    /** The queue's readers now (nConnectionNode); none when the realm cannot be asked. */
    public java.util.Iterator<nConnectionNode> getConnections()
    {
        return ConnectionWatch.readers(getRealmNode(), getAttributes().getName(), null).iterator();
    }
}
