// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.ConnectionInfo;

/**
 * A connection's reader of a queue, with what it has taken and acknowledged.
 */
public class nConnectionNode
{
    final String myConnectionId;
    final ConnectionInfo.Consumer myConsumer;

    nConnectionNode(String connectionId, ConnectionInfo.Consumer consumer)
    {
        myConnectionId = connectionId;
        myConsumer = consumer;
    }

    /** The id of the connection the reader belongs to. */
    public String getId()
    {
        return myConnectionId;
    }

    /** Whether events go to a listener as they come (rather than one read at a time). */
    public boolean isAsync()
    {
        return myConsumer.async;
    }

    /** Most events the reader asked for at once. */
    public int getWindowSize()
    {
        return myConsumer.window;
    }

    /** Events acknowledged (or taken for good). */
    public long getEventsAcked()
    {
        return myConsumer.acked;
    }

    /** Events given back unacknowledged (when a reader closed). */
    public long getEventsRolled()
    {
        return myConsumer.rolledBack;
    }

    /** Events delivered and not acknowledged yet. */
    public long getTransactionDepth()
    {
        return myConsumer.held;
    }

    /** Last delivery to the reader, epoch ms; 0 when none. */
    public long getLastReadTime()
    {
        return myConsumer.lastRead;
    }
}
